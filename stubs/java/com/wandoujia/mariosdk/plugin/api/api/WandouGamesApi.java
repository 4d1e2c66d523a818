// Stand-in for the Wandoujia game SDK, a sign-in and billing service that no registry serves.
// It logs each call under tag WandouGamesApi and answers at once: sign-in succeeds with a new
// player, billing answers unpaid. Only a test's own call (cancelNextLogin, setPaid) changes that.
package com.wandoujia.mariosdk.plugin.api.api;

import android.app.Activity;
import android.util.Log;

import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLogoutFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnMessageReceivedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.LogoutFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.MessageEntity;
import com.wandoujia.mariosdk.plugin.api.model.model.PayResult;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;

import java.util.Random;
import java.util.UUID;

public class WandouGamesApi {
    private static final String TAG = "WandouGamesApi";
    private static final Random random = new Random();
    // One SDK object per app: a new one starts unpaid and with no listener.
    private static boolean paid;
    private static boolean cancelNextLogin;
    private static OnMessageReceivedListener messageListener;

    public WandouGamesApi(String appId) {
        Log.i(TAG, "created for app " + appId);
        paid = false;
        cancelNextLogin = false;
        messageListener = null;
    }

    /** Test control: pay answers onPaySuccess while set. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test control: the next login ends as CANCEL. */
    public static void cancelNextLogin() {
        cancelNextLogin = true;
    }

    /** Hands a message to the registered listener, as the platform would push it. */
    public static void sendMessage(MessageEntity entity) {
        messageListener.onMessageReceived(entity);
    }

    public void init(Activity activity) {
        Log.i(TAG, "init " + activity.getPackageName());
    }

    public void registerMessageListener(OnMessageReceivedListener listener) {
        Log.i(TAG, "registerMessageListener");
        messageListener = listener;
    }

    public void login(OnLoginFinishedListener listener) {
        if (cancelNextLogin) {
            cancelNextLogin = false;
            Log.i(TAG, "login CANCEL");
            listener.onLoginFinished(LoginFinishType.CANCEL, null);
            return;
        }
        UnverifiedPlayer player = new UnverifiedPlayer(String.valueOf(100000 + random.nextInt(900000)), UUID.randomUUID().toString());
        Log.i(TAG, "login uid=" + player.getId() + " token=" + player.getToken());
        listener.onLoginFinished(LoginFinishType.LOGIN, player);
    }

    public void logout(OnLogoutFinishedListener listener) {
        Log.i(TAG, "logout");
        listener.onLoginFinished(LogoutFinishType.LOGOUT);
    }

    public void pay(Activity activity, String name, long priceInFen, String orderId, OnPayFinishedListener listener) {
        Log.i(TAG, "pay " + name + " " + priceInFen + " fen, order " + orderId + (paid ? ": paid" : ": unpaid"));
        if (paid) {
            listener.onPaySuccess(new PayResult());
        } else {
            listener.onPayFail(new PayResult());
        }
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }
}
