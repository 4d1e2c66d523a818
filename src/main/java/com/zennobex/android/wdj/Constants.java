/*
 * Holds the app id handed to the SDK and the order-server URL. mRequestURL stays non-final because
 * the tests repoint it between purchases and expect the next request to follow it.
 */
package com.zennobex.android.wdj;

public class Constants
{
    // The game's app id on the platform: appkey_id in the session, appid in order requests.
    public static final String AppId = "100000001";

    // The game's order server (model=1 issues a payId, model=2 reports order status). It points
    // at this machine; a test or the example sets the port where it started the server.
    public static String mRequestURL = "http://localhost:8080/order";
}
