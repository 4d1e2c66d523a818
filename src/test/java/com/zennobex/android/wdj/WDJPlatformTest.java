/*
 * Checks WDJPlatform against a fresh OrderServer per test and the SDK stub, observing it only from
 * outside: server records, log lines under tags jgxwdj, WandouGamesApi and Platform, toasts,
 * dialogs and the history file. Posted work runs only when the main looper is idled, so the waits
 * go through frames(), which also calls update(), with a 10 s limit. setPaid and cancelNextLogin
 * stay in force until the next WandouGamesApi is constructed.
 */
package com.zennobex.android.wdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;
import com.wandoujia.mariosdk.plugin.api.model.model.MessageEntity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class WDJPlatformTest
{
    private OrderServer server;
    private Activity activity;
    private WDJPlatform platform;

    @Before
    public void setUp() throws Exception
    {
        server = new OrderServer();
        // mRequestURL is static, so each test points it at its own server's port before building
        // the platform.
        Constants.mRequestURL = server.getURL();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fixes the device id so the imei field of an order has a known value.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        platform = new WDJPlatform(activity);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** Runs game frames (main looper, then update()) until done holds, for 10 s at most. */
    private void frames(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            frame();
        }
        assertTrue(done.getAsBoolean());
    }

    private void frame() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        platform.update();
        Thread.sleep(50);
    }

    private static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    private void login() throws InterruptedException
    {
        platform.login();
        frames(() -> platform.isLogined());
    }

    /** Buys item, waits for its order and returns the payId. */
    private String buy(String item) throws InterruptedException
    {
        // Orders are counted before posting, so the wait below needs this purchase's own order and
        // not an earlier one.
        int issued = server.mOrders.size();
        platform.payPurchase(item, "Gold", "6", "http://cb", "u1", "ch1", "data-" + item);
        // Waits until the server has issued the order and the SDK's pay log line names its payId,
        // which shows that the reply came back and pay was called.
        frames(() -> server.mOrders.size() > issued && logs("WandouGamesApi").stream().anyMatch(m -> m.contains(lastPayId())));
        return lastPayId();
    }

    private String lastPayId()
    {
        return server.mOrders.get(server.mOrders.size() - 1).get("payId");
    }

    private boolean nativeGot(String message)
    {
        // The test treats lines logged under jgxwdj as messages delivered to the native side. An
        // example is nativeOnPayDone 0 p1 <payId> data-p1, which gives the result (1 paid, 0 not),
        // the item, the payId and the data argument.
        return logs("jgxwdj").contains(message);
    }

    private long payReports()
    {
        return logs("jgxwdj").stream().filter(m -> m.startsWith("nativeOnPayDone")).count();
    }

    private File history()
    {
        // The tests expect orders saved here to survive a new WDJPlatform on the same Activity.
        return new File(activity.getFilesDir(), "wdjhistory.dat");
    }

    @Test
    public void startRegistersWithSdkAndNativeSide()
    {
        // sendMessage calls whatever listener the SDK stub holds, so the Platform log line shows
        // that the WDJPlatform constructor registered one.
        WandouGamesApi.sendMessage(new MessageEntity("hello"));
        assertTrue(logs("Platform").contains("registerMessageListener--> hello"));
        assertTrue(nativeGot("setJavaObject"));
    }

    @Test
    public void loginGivesSessionAndNotifiesNative() throws Exception
    {
        login();
        JSONObject session = new JSONObject(platform.getSession());
        assertEquals("wandoujia", session.getString("type"));
        assertEquals(Constants.AppId, session.getString("appkey_id"));
        assertFalse(session.getString("uid").isEmpty());
        assertFalse(session.getString("token").isEmpty());
        // The native notice is waited for separately because it may come in a frame after
        // isLogined() turns true.
        frames(() -> nativeGot("nativeOnLoginDone 1"));
    }

    @Test
    public void cancelledLoginGivesNoSession() throws Exception
    {
        WandouGamesApi.cancelNextLogin();
        platform.login();
        frames(() -> nativeGot("nativeOnLoginDone 0"));
        assertFalse(platform.isLogined());
        assertEquals("", platform.getSession());
    }

    @Test
    public void logoutClearsSessionAndDoesNothingWhenLoggedOut() throws Exception
    {
        platform.logout();
        // Idled so that any logout posted to the main looper has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logs("WandouGamesApi").contains("logout"));

        login();
        platform.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("WandouGamesApi").contains("logout"));
        assertFalse(platform.isLogined());
        assertEquals("", platform.getSession());
    }

    @Test
    public void unpaidPurchaseIsOrderedSavedAndReportedAsFailed() throws Exception
    {
        login();
        platform.startPurchase(1, 3);
        String payId = buy("p1");
        // The server saw the device id set in setUp, game version 1.0 and the app id.
        assertEquals("860000000000001", server.mOrders.get(0).get("imei"));
        assertEquals("1.0", server.mOrders.get(0).get("gversion"));
        assertEquals(Constants.AppId, server.mOrders.get(0).get("appid"));
        // The price "6" reaches pay as 600 fen, a hundredfold. Without setPaid, the stub answers
        // unpaid.
        assertTrue(logs("WandouGamesApi").contains("pay Gold 600 fen, order " + payId + ": unpaid"));
        assertTrue(history().exists());
        frames(() -> nativeGot("nativeOnPayDone 0 p1 " + payId + " data-p1"));
    }

    @Test
    public void paidPurchaseIsPolledAndReported() throws Exception
    {
        WandouGamesApi.setPaid(true);
        login();
        platform.startPurchase(1, 3);
        String payId = buy("p1");
        // The test waits for a poll of this payId before marking it paid (status 1), so the report
        // of 1 comes from a later poll.
        frames(() -> server.mPolls.contains(payId));
        server.setStatus(payId, 1);
        frames(() -> nativeGot("nativeOnPayDone 1 p1 " + payId + " data-p1"));
    }

    @Test
    public void purchaseNeedsLoginAndAValidReply() throws Exception
    {
        platform.payPurchase("p1", "Gold", "6", "http://cb", "u1", "ch1", "d");
        // With no login, no order may reach the server once the posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.mOrders.size());

        login();
        // The server answers an unparseable price with a 200 JSON error and no payId, which the
        // test expects to surface as the network-error toast.
        platform.payPurchase("p1", "Gold", "not a price", "http://cb", "u1", "ch1", "d");
        frames(() -> "网络错误，请重试.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // A path with no handler on the server gives a non-200 status and the same toast.
        Constants.mRequestURL = server.getURL().replace("/order", "/none");
        platform.payPurchase("p1", "Gold", "6", "http://cb", "u1", "ch1", "d");
        frames(() -> "网络错误，请重试.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.mOrders.size());
        assertFalse(history().exists());
    }

    @Test
    public void cancelledRequestsAreNeverAnswered() throws Exception
    {
        login();
        // Backlog 5 lets connections in, but this socket never accepts or answers, so a request to
        // it stays open until close().
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Constants.mRequestURL = "http://localhost:" + silent.getLocalPort() + "/order";
        platform.payPurchase("p1", "Gold", "6", "http://cb", "u1", "ch1", "d");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A newer purchase cancels the earlier request; closing the socket fails both old ones.
        platform.payPurchase("p2", "Gold", "6", "http://cb", "u1", "ch1", "d");
        shadowOf(Looper.getMainLooper()).idle();
        Constants.mRequestURL = server.getURL();
        platform.payPurchase("p3", "Gold", "6", "http://cb", "u1", "ch1", "d");
        silent.close();
        frames(() -> logs("WandouGamesApi").stream().anyMatch(m -> m.startsWith("pay Gold")));
        // A toast here would mean that one of the cancelled requests still got its error answer.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.mOrders.size());
        assertEquals("p3", server.mOrders.get(0).get("itemid"));
    }

    @Test
    public void pollingReportsFailureRepollsInProgressAndDropsClaimed() throws Exception
    {
        WandouGamesApi.setPaid(true);
        login();
        platform.startPurchase(1, 3);
        // Three paid orders, each at status 3 until set below: p1 fails (2), p2 stays in progress,
        // and p3 gets 4, the status the test name calls claimed.
        String failed = buy("p1");
        String pending = buy("p2");
        String claimed = buy("p3");
        server.setStatus(claimed, 4);
        server.setStatus(failed, 2);
        frames(() -> nativeGot("nativeOnPayDone 0 p1 " + failed + " data-p1"));
        // A query already under way may still ask for the claimed order once more.
        int polls = server.mPolls.size();
        frames(() -> server.mPolls.size() > polls + 1);
        // The latest query names only the pending payId, so the failed and claimed orders have
        // left the poll list.
        assertEquals(pending, server.mPolls.get(server.mPolls.size() - 1));
        assertEquals(1, payReports());
    }

    @Test
    public void savedOrdersAreReportedOrPolledAtMostCountTimesAfterRestart() throws Exception
    {
        login();
        String reported = buy("p1");
        String pending = buy("p2");

        // A new WDJPlatform on the same Activity stands in the test for a restart with the orders
        // saved by the earlier one.
        platform = new WDJPlatform(activity);
        // This is the count in the test name: with 2 here, p2 is polled exactly twice and then no
        // more.
        platform.startPurchase(1, 2);
        frames(() -> nativeGot("nativeOnPayDone 0 p1 " + reported + " data-p1"));
        frames(() -> server.mPolls.size() == 2);
        // Fifty more frames, at least 2.5 s, give any third poll time to appear.
        for (int i = 0; i < 50; i++)
        {
            frame();
        }
        assertEquals(List.of(pending, pending), server.mPolls);
        assertFalse(logs("jgxwdj").stream().anyMatch(m -> m.contains(pending)));
    }

    @Test
    public void stopPurchaseHoldsReportsUntilStartedAgain() throws Exception
    {
        login();
        platform.startPurchase(1, 3);
        // The order is still issued while stopped, but its report is held.
        platform.stopPurchase();
        String payId = buy("p1");
        platform.update();
        assertEquals(0, payReports());
        platform.startPurchase(1, 3);
        frames(() -> nativeGot("nativeOnPayDone 0 p1 " + payId + " data-p1"));
    }

    @Test
    public void finishedOrderIsNeitherPolledNorReportedAgain() throws Exception
    {
        login();
        String payId = buy("p1");
        // Finishing the payId before the restart keeps the new platform from polling or reporting
        // the saved order.
        platform.finishPurchase(payId);

        platform = new WDJPlatform(activity);
        platform.startPurchase(1, 3);
        for (int i = 0; i < 20; i++)
        {
            frame();
        }
        assertEquals(0, payReports());
        assertTrue(server.mPolls.isEmpty());
    }

    @Test
    public void toastsShowFromAnyThread() throws Exception
    {
        platform.ShowToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Thread thread = new Thread(() -> platform.showMessage("from a thread"));
        thread.start();
        thread.join();
        // From another thread the message shows only after the main looper runs, which the check
        // needs here but not for ShowToast on the main thread above.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from a thread", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleIsHandedToSdk()
    {
        platform.onResume();
        platform.onPause();
        assertTrue(logs("WandouGamesApi").containsAll(List.of("onResume", "onPause")));
    }
}
