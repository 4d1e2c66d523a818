/*
 * Builds the one WandouGamesApi from Constants.AppId when the process starts and serves it
 * statically, so getWandouGamesApi() returns null to any code that runs before onCreate.
 */
package com.zennobex.android.wdj;

import android.app.Application;

import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;

/**
 * The Application named in AndroidManifest.xml: Android creates it before any Activity, and it
 * holds the app's one SDK object.
 */
public class MarioPluginApplication extends Application
{
    private static WandouGamesApi wandouGamesApi;

    @Override
    public void onCreate()
    {
        super.onCreate();
        wandouGamesApi = new WandouGamesApi(Constants.AppId);
    }

    public static WandouGamesApi getWandouGamesApi()
    {
        return wandouGamesApi;
    }
}
