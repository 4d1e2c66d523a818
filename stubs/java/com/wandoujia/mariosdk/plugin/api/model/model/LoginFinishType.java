// Stand-in for the Wandoujia game SDK, a sign-in and billing service that no registry serves.
package com.wandoujia.mariosdk.plugin.api.model.model;

public enum LoginFinishType {
    LOGIN, CANCEL
}
