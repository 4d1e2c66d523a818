// Stand-in for the Wandoujia game SDK, a sign-in and billing service that no registry serves.
package com.wandoujia.mariosdk.plugin.api.model.model;

public class MessageEntity {
    private final String messageContent;

    public MessageEntity(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getMessageContent() {
        return messageContent;
    }
}
