/*
 * Drives WDJPlatform as a game would, against an OrderServer on a free local port. frames() plays
 * the part of the native loop, and payResults() counts the nativeOnPayDone lines logged under tag
 * jgxwdj, so each purchase is waited out before the next one begins.
 */
package com.zennobex.android.wdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import orderserver.OrderServer;

/**
 * The game's part, run under Robolectric (README: `mvn -q test -Dtest=ExampleGame`): signs in,
 * buys two items one after the other and runs frames, as the native loop does, until the native
 * side has both pay results. Every log line prints.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
    private WDJPlatform platform;

    /** Runs frames (main looper, then update()) until done holds, for 10 s at most. */
    private void frames(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            // Robolectric runs main-looper work only when the looper is idled; without this,
            // answers posted there would never arrive and every wait would run to its limit.
            shadowOf(Looper.getMainLooper()).idle();
            platform.update();
            Thread.sleep(50);
        }
    }

    private static long payResults()
    {
        return ShadowLog.getLogsForTag("jgxwdj").stream().filter(item -> item.msg.startsWith("nativeOnPayDone")).count();
    }

    @Test
    public void play() throws Exception
    {
        ShadowLog.stream = System.out;
        OrderServer server = new OrderServer();
        // Set before any request goes out, so orders reach this server instead of the port 8080
        // default.
        Constants.mRequestURL = server.getURL();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        platform = new WDJPlatform(activity);
        platform.onResume();
        platform.login();
        platform.startPurchase(1, 3);
        frames(() -> platform.isLogined());
        String uid = new JSONObject(platform.getSession()).getString("uid");

        platform.payPurchase("gold100", "100 Gold", "6", "http://localhost/callback", uid, "wdj", "slot-1");
        frames(() -> payResults() == 1);
        platform.payPurchase("gem10", "10 Gems", "12.5", "http://localhost/callback", uid, "wdj", "slot-2");
        frames(() -> payResults() == 2);

        platform.onPause();
        server.stop();
    }
}
