// Stand-in for the Wandoujia game SDK, a sign-in and billing service that no registry serves.
package com.wandoujia.mariosdk.plugin.api.model.callback;

import com.wandoujia.mariosdk.plugin.api.model.model.MessageEntity;

public interface OnMessageReceivedListener {
    void onMessageReceived(MessageEntity entity);
}
