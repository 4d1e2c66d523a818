/*
 * Wraps a games SDK and a JSON order server for a host with native code, handling login, payment
 * and delivery of payment results. A purchase first asks the server for an order id, then opens
 * the SDK payment screen, then polls the server for the order's status on a timer until it
 * settles. Orders are kept in mOrderList and saved to a file, so unsettled orders survive a
 * restart and are polled again. Results wait in mNotifyList until the host calls update(), which
 * passes them to native code on the host's own thread. Public calls that touch the SDK are posted
 * to mHandler rather than run directly.
 */
package com.zennobex.android.wdj;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLogoutFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnMessageReceivedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.LogoutFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.MessageEntity;
import com.wandoujia.mariosdk.plugin.api.model.model.PayResult;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDJPlatform {
    /**
     * The native methods declared below need this library loaded before any instance calls them.
     */
    static
    {
        System.loadLibrary("jgxwdj");
    }

    private String TAG = "Platform";
    /**
     * Lives in the app's private files directory; written by save() and read once by load() in the
     * constructor.
     */
    private final String mHistoryFileName = "wdjhistory.dat";
    /**
     * Holds the telephony device id, or the Wi-Fi MAC address when no device id is available; sent
     * as "imei" with each order request.
     */
    private String mIMEI = "";
    private String mPackageName = "";
    private String mGVersion = "";

    private Activity mActivity = null;
    private WandouGamesApi wandouGamesApi;//这是SDK提供的操作类
    /**
     * A JSON string built by getJSONStr after a successful login, and reset to null on logout;
     * getSession() returns "" while it is null.
     */
    private String Session = null;
    private boolean isLogined = false;
    
    /**
     * Set by the SDK login callback and cleared by update(), so the native login callback runs on
     * the host's thread and not inside the SDK callback.
     */
    private boolean mNeedNotifyLoginStatus = false;//是否需要通知是否登录成功
    /**
     * 1 after a login that was not cancelled, 0 after a cancel, and -1 until the first login
     * finishes.
     */
    private int loginStatus = -1;//登录结果状态

    private ProgressDialog mProgressDialog = null;

    private JSONHttpRequestStub mRequestOrder = null;
    private Timer mRequestScheduleTimer = null;
    private JSONHttpRequest mJSONHttpRequest = null;

    /**
     * In milliseconds; startPurchase replaces it with its interval argument times 1000.
     */
    private int mRequestInterval = 20000;
    /**
     * Copied into every stored order's mRequestCount by startPurchase, which caps how many times
     * that order is polled.
     */
    private int mTryRequestCount = 10;//重试次数
    
    /**
     * While false, update() leaves payment results queued, so none reach native code before
     * startPurchase or after stopPurchase.
     */
    private boolean mStarted = false;
    
    /**
     * Orders with a settled result, waiting for update() to pass them to native code.
     */
    private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();
    /**
     * Orders whose status query is in flight, keyed by order id; requestOrderInfo skips them so no
     * order is queried twice at once.
     */
    private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
    /**
     * Every known order keyed by server order id; an order stays here until finishPurchase, or a
     * server status of 4, removes it.
     */
    private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
    
    /**
     * The purchase in progress; set by payPurchase and cleared by the SDK pay callbacks.
     */
    private PayInfo mCurPayInfo = null;
    
    private final int LOGIN = 1;
    private final int SETINFO = 2;
    private final int ENTRYBBS = 3;
    private final int LOGOUT = 4;    
    private final int ACCOUNTCENTER = 6;
    private final int REQUESTORDERINFO = 7;
    private final int REQUESTORDERID = 8;
    
    /**
     * Runs the posted work on the Looper of the thread that built this object. ENTRYBBS and
     * ACCOUNTCENTER reach this switch but match no case, so they do nothing.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case LOGIN:
                {
                    Log.v(TAG, "doLogin");
                    doLogin();
                }
                break;
                case LOGOUT:
                {
                    doLogout();
                }
                break;

                case REQUESTORDERINFO:
                {
                    requestOrderInfo();
                }
                break;
                case REQUESTORDERID:
                {
                    doRequestOrderId();
                }
                break;
            }
        }
    };

    /**
     * Handles the reply to the order-id request made by doRequestOrderId.
     */
    private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener()
    {
        public void OnJSONRequestDone(JSONHttpRequestStub stub)
        {
            // A reply for a stub that has since been cancelled or replaced no longer equals
            // mRequestOrder, so it is ignored.
            if (mRequestOrder == stub)
            {
                mRequestOrder = null;
                // A reply that lacks "payId" counts as a failure, and the SDK payment screen is
                // not opened.
                if (stub.mJSONObject != null && stub.mJSONObject.has("payId"))
                {
                    try
                    {
                        mCurPayInfo.mOrderID = stub.mJSONObject.getString("payId");
                    }
                    catch (Exception e)
                    {
                        onError();
                        return;
                    }

                    // The order is recorded and saved before payment starts, so it is polled later
                    // even if the app stops during payment.
                    synchronized (mOrderList)
                    {        
                        mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
                        save();
                    }
                    doPay();
                    hideProgressDialog();
                }
                else
                {
                    onError();
                }
            }
        }

        // Unlike a cancel, an error also shows the network-error toast through onError.
        public void OnJSONRequestError(JSONHttpRequestStub stub, int code)
        {
            mRequestOrder = null;
            hideProgressDialog();
            onError();
        }
        
        public void OnJSONRequestCancel(JSONHttpRequestStub stub)
        {
            mRequestOrder = null;
            hideProgressDialog();
        }
    };
    
    /**
     * Handles the reply to a batch status query. Whatever the outcome, it frees the batch's orders
     * for querying again and schedules the next poll.
     */
    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener()
    {
        public void OnJSONRequestDone(JSONHttpRequestStub stub)
        {                      
            try
            {
                // The reply is expected to be an array of objects with "payId" and "status";
                // entries lacking either key, or naming an unknown order, are skipped.
                if (stub.mJSONArray != null)
                {
                    JSONArray jsarray = stub.mJSONArray;                
                    synchronized (mOrderList)
                    {
                        for (int i = 0; i < jsarray.length(); i++)
                        {
                            JSONObject item = jsarray.getJSONObject(i);
                            if (item.has("payId") && item.has("status"))
                            {
                                String orderid = item.getString("payId");
                                PayInfo payinfo = mOrderList.get(orderid);
                                if (payinfo != null)
                                {
                                    payinfo.mServerStatus = item.getInt("status");
                                    // Statuses 1 and 2 settle the order and queue it for the host;
                                    // 4 drops it from the list; 3 and any other value keep it
                                    // pending so it is polled again.
                                    switch (payinfo.mServerStatus)
                                    {
                                        case 1:// 充值成功
                                            payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
                                            synchronized (mNotifyList)
                                            {
                                                mNotifyList.add(payinfo);
                                            }
                                            break;
                                        case 2:// 充值失败
                                            payinfo.mStatus = PayInfo.STATUS_FAILED;
                                            synchronized (mNotifyList)
                                            {
                                                mNotifyList.add(payinfo);
                                            }
                                            break;
                                        case 3:// 充值中
                                            payinfo.mServerStatus = PayInfo.STATUS_FAILED;
                                            break;
                                        case 4:// 已领取
                                            mOrderList.remove(orderid);
                                            break;
                                        default:
                                            payinfo.mServerStatus = PayInfo.STATUS_FAILED;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {

            }

            // This is the same Vector that requestOrderInfo passed as user data, so exactly the
            // orders queried in this batch are released.
            Vector<PayInfo> requestlist = (Vector<PayInfo>) stub.mUserData;
            if (requestlist != null)
            {
                int n = requestlist.size();
                
                synchronized (mRequestStatusList)
                {
                    for (int i = 0; i < n; i++)
                    {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
                    }
                }
            }

            // The loop goes on only while replies keep arriving; each reply, error or cancel
            // schedules one more query after mRequestInterval.
            scheduleNextRequest(mRequestInterval);
        }

        // Releases the batch just as a successful reply does, so a network error delays the query
        // but does not lose it.
        public void OnJSONRequestError(JSONHttpRequestStub stub, int code)
        {
            Vector<PayInfo> requestlist = (Vector<PayInfo>) stub.mUserData;
            if (requestlist != null)
            {
                int n = requestlist.size();
                
                synchronized (mRequestStatusList)
                {
                    for (int i = 0; i < n; i++)
                    {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
                    }
                }

            }

            scheduleNextRequest(mRequestInterval);
        }
        
        public void OnJSONRequestCancel(JSONHttpRequestStub stub)
        {
            Vector<PayInfo> requestlist = (Vector<PayInfo>) stub.mUserData;
            if (requestlist != null)
            {
                int n = requestlist.size();
                
                synchronized (mRequestStatusList)
                {
                    for (int i = 0; i < n; i++)
                    {
                        mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
                    }
                }

            }

            scheduleNextRequest(mRequestInterval);
        }
    };    
    
    /**
     * Needs an Activity for the SDK, the system services and the files directory.
     */
    public WDJPlatform(Activity activity)
    {
        mActivity = activity;
        
        // Runs first, so the SDK is ready before any call below or any login.
        initSDK();
        initMessage();

        mJSONHttpRequest = new JSONHttpRequest(mActivity, 2);

        // Restores saved orders before the native side is linked, so startPurchase can find them.
        load(); 
        setJavaObject(); 
    }

    /**
     * Gathers the device and package values sent with each order request.
     */
    private void initMessage()
    {        
        TelephonyManager tel = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null)
        {
            mIMEI = tel.getDeviceId();
        }
        
        // When the device id is null or empty, the Wi-Fi MAC address is used instead.
        if (TextUtils.isEmpty(mIMEI))
        {
            // 取不到IMEI时使用MAC地址
            WifiManager wm = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
            if (wm != null)
            {
                mIMEI = wm.getConnectionInfo().getMacAddress();
            }
        }
        
        mPackageName = mActivity.getPackageName();
        try
        {
            // A package that cannot be looked up gives "0" as the version.
            mGVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        }
        catch (Exception e)
        {
            mGVersion = "0";
        }
    }
    
    /*
     * SDK初始化
     */
    private void initSDK(){
        //1.获取WandouGamesApi对象
        wandouGamesApi = MarioPluginApplication.getWandouGamesApi();
        //2.初始化SDK
        wandouGamesApi.init(mActivity);
        //增加系统消息监听
        wandouGamesApi.registerMessageListener(new OnMessageReceivedListener() {

            @Override
            public void onMessageReceived(MessageEntity entity) {
                Log.v(TAG, "registerMessageListener--> " + entity.getMessageContent());

            }
        });
    }
    
    /**
     * 将字段传入并返回JSON
     */
    public String getJSONStr(String type, String uid, String appkey_id, String token) {
        // Builds a flat object with the four given strings, for example
        // {"type":"wandoujia","uid":...,"appkey_id":...,"token":...}. If a put fails, the keys
        // added before it are still returned.
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("uid", uid);
            jo.put("appkey_id", appkey_id);
            jo.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
    
    /**
     * Meant to be called often from the host's loop; native callbacks run on the calling thread.
     */
    public void update()
    {
        // The flag is cleared before the callback, so each login result is delivered once.
        if (mNeedNotifyLoginStatus)
        {
            mNeedNotifyLoginStatus = false;
            nativeOnLoginDone(loginStatus);
        }
        
        // While stopped, queued results are kept, and they are delivered on the first update()
        // after startPurchase.
        if (mStarted)
        {
            synchronized (mNotifyList)
            {
                for (int i = 0; i < mNotifyList.size(); i++)
                {
                    PayInfo payinfo = mNotifyList.elementAt(i);
                    Log.v(TAG, "update方法内: " + payinfo.mOrderID);
                    nativeOnPayDone(payinfo.mStatus, payinfo.mProductId, payinfo.mOrderID, payinfo.mUserData);
                    Log.v(TAG, "nativeOnPayDone end");
                }

                // The whole queue is cleared after the loop, so each result is passed to native
                // code once per queue entry.
                mNotifyList.clear();
            }
        }
    }
    
    public void login()
    {
        Log.v(TAG, "login");
        mHandler.sendEmptyMessage(LOGIN);
    }

    public void logout()
    {
        mHandler.sendEmptyMessage(LOGOUT);
    }

    public boolean isLogined()
    {

        return isLogined;
    }

    public String getSession()
    {
        return Session == null ? "" : Session;
    }

    public void accountCenter()
    {
        mHandler.sendEmptyMessage(ACCOUNTCENTER);
    }
    
    public void entryBBS()
    {
        mHandler.sendEmptyMessage(ENTRYBBS);
    }

    /**
     * interval is in seconds (20 gives 20000 ms); count caps the polls per order.
     */
    public void startPurchase(int interval, int count)
    {
        Log.v(TAG, "startPurchase-----------------------");
        mStarted = true;
        // A large interval overflows int here, since the product is computed as int.
        mRequestInterval = interval * 1000;
        mTryRequestCount = count;
        mNotifyList.clear();
        
        synchronized (mOrderList)
        {
            Enumeration<PayInfo> enumeration = mOrderList.elements();
            if (enumeration != null)
            {
                while (enumeration.hasMoreElements())
                {
                    PayInfo payinfo = enumeration.nextElement();
                    payinfo.mRequestCount = mTryRequestCount;
                    // An order with mStatus other than -1 was settled earlier but never finished,
                    // so its result is queued again for the host.
                    if (-1 != payinfo.mStatus)
                    {
                        synchronized (mNotifyList)
                        {
                            mNotifyList.add(payinfo);
                        }
                    }
                }
            }
        }
        
        // Starts the polling loop at once instead of waiting one interval.
        requestOrderInfo();
    }

    /**
     * The host calls this after handling a result; the order is dropped from memory and from the
     * file, so it is neither polled nor reported again.
     */
    public void finishPurchase(String orderid)
    {
        Log.v(TAG, "finishPay " + mOrderList.size());
        PayInfo payinfo = mOrderList.get(orderid);

        if (payinfo != null)
        {
            synchronized (mOrderList)
            {
                mOrderList.remove(orderid);
                save();
            }
        }

        Log.v(TAG, "finishPay " + mOrderList.size());
    }

    public void stopPurchase()
    {
        Log.v(TAG, "stopPurchase ");
        mStarted = false;
    }

    public native void setJavaObject();
    private native void nativeOnPayDone(int status, String productId, String orderId, String userData);
    public native void nativeOnLoginDone(int status);
    
    /**
     * All values arrive as strings; price is read later as a decimal in whole units. Nothing is
     * requested while logged out, though mCurPayInfo is still replaced.
     */
    public void payPurchase(final String productid, final String name, final String price, final String cburl, final String uid, final String channel, final String userdata)
    {
        Log.v(TAG, "payPurchase");
        mCurPayInfo = new PayInfo();
        mCurPayInfo.mProductId = productid;
        mCurPayInfo.mName = name;
        mCurPayInfo.mPrice = price;
        mCurPayInfo.mCBURL = cburl;
        mCurPayInfo.mUID = uid;
        mCurPayInfo.mChannelID = channel;
        mCurPayInfo.mUserData = userdata;
        Log.v(TAG, mCurPayInfo.toString());
        // The request is posted so that doRequestOrderId runs on the handler's thread.
        if(isLogined()){
            mHandler.sendEmptyMessage(REQUESTORDERID);
        }
    }

    /**
     * Asks the server, with model "1", for a new order id for mCurPayInfo; the reply goes to
     * mRequestOrderListener.
     */
    private void doRequestOrderId()
    {
        // Only one order-id request is kept; starting a new one cancels the last.
        if (mRequestOrder != null)
        {
            mJSONHttpRequest.cancel(mRequestOrder);
        }
        
        Log.v(TAG, "requestOrderid");
        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
        paramPairs.add(new BasicNameValuePair("model", "1"));
        paramPairs.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
        paramPairs.add(new BasicNameValuePair("itemid", mCurPayInfo.mProductId));
        paramPairs.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
        paramPairs.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
        paramPairs.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
        paramPairs.add(new BasicNameValuePair("appid", Constants.AppId));
        paramPairs.add(new BasicNameValuePair("pkgid",  mActivity.getPackageName()));
        paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
        paramPairs.add(new BasicNameValuePair("imei", mIMEI));
        paramPairs.add(new BasicNameValuePair("gversion", mGVersion));
        paramPairs.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
        paramPairs.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.SDK));
        // The returned stub is kept so that the listener can tell this reply from stale ones.
        mRequestOrder = mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mRequestOrderListener, mCurPayInfo);
        showProgressDialog();
    }
    
    /**
     * Shows at most one spinner; a second call while one is up does nothing.
     */
    private void showProgressDialog()
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("连接中...");
            // Cancelling by back press runs cancel(), which also stops the pending order-id
            // request.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                public void onCancel(DialogInterface dialog)
                {
                    mProgressDialog = null;
                    cancel();
                }
            });

            mProgressDialog.show();
        }
    }

    private void hideProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void ShowToast(String message)
    {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the current purchase attempt while keeping any order the server has already numbered.
     */
    private void cancel()
    {        
        if (mCurPayInfo != null)
        {
            // An order that already has a server id is kept and saved so it will be polled; one
            // without an id is not stored.
            if(!mCurPayInfo.mOrderID.equals("")){
                synchronized (mOrderList)
                {
                    mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
                    save();
                }
            }
        }
        
        if (mRequestOrder != null)
        {
            mJSONHttpRequest.cancel(mRequestOrder);
            mRequestOrder = null;
        }
    }

    private void onError()
    {
        ShowToast("网络错误，请重试.");
        cancel();
    }

    /**
     * One purchase. mStatus stays -1 until the order is settled, then becomes STATUS_SUCCESSFUL or
     * STATUS_FAILED.
     */
    private class PayInfo
    {
        public int mStatus = -1;
        /**
         * When this equals STATUS_FAILED (0), the order is still waiting for a server answer, and
         * it is the only value requestOrderInfo polls.
         */
        public int mServerStatus = -1;
        public String mOrderID = "";
        public String mProductId = "";

        public String mPrice = "";
        public String mUID = "";
        public String mCBURL = "";
        public String mChannelID = "";
        public String mUserData = "";
        public String mName = "";
        
        public static final int STATUS_SUCCESSFUL = 1;
        public static final int STATUS_FAILED = 0;
        
        /**
         * -1 means no limit; any other value is the number of polls left, and 0 stops polling.
         */
        public int mRequestCount = -1;

        @Override
        public String toString()
        {
            return "PayInfo [mStatus=" + mStatus + ", mServerStatus=" + mServerStatus + ", mOrderID=" + mOrderID
                    + ", mProductId=" + mProductId + ", mPrice=" + mPrice + ", mUID=" + mUID + ", mCBURL=" + mCBURL
                    + ", mChannelID=" + mChannelID + ", mUserData=" + mUserData + ", mName=" + mName + ", mRequestCount="
                    + mRequestCount + "]";
        }
        
        
    }

    /**
     * Reads the file written by save(): an int count, then for each order two ints and five UTF
     * strings. A missing or damaged file ends the read silently, and orders read before the fault
     * are kept.
     */
    private void load()
    {
        try
        {
            DataInputStream dis = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(), mHistoryFileName)));

            int n = dis.readInt();

            for (int i = 0; i < n; i++)
            {
                PayInfo payinfo = new PayInfo();
                payinfo.mStatus = dis.readInt();
                payinfo.mServerStatus = dis.readInt();
                
                // An order saved before it got a server status is set to pending, so it is polled
                // after restart.
                if (-1 == payinfo.mServerStatus)
                {
                    payinfo.mServerStatus = PayInfo.STATUS_FAILED;
                }
                
                // The read order must match the write order in save(); price, uid and name are not
                // stored and come back empty.
                payinfo.mProductId = dis.readUTF();
                payinfo.mOrderID = dis.readUTF();
                payinfo.mCBURL = dis.readUTF();
                payinfo.mChannelID = dis.readUTF();
                payinfo.mUserData = dis.readUTF();

                mOrderList.put(payinfo.mOrderID, payinfo);
            }

            dis.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Rewrites the whole file from mOrderList. Callers hold the mOrderList lock so the count and
     * the entries match; write errors are ignored.
     */
    private void save()
    {
        try
        {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mActivity.getFilesDir(), mHistoryFileName)));
            // The count comes first so that load() knows how many records follow.
            dos.writeInt(mOrderList.size());
            Enumeration<PayInfo> enumeration = mOrderList.elements();
            if (enumeration != null)
            {
                while (enumeration.hasMoreElements())
                {
                    PayInfo payinfo = enumeration.nextElement();

                    dos.writeInt(payinfo.mStatus);
                    dos.writeInt(payinfo.mServerStatus);
                    dos.writeUTF(payinfo.mProductId);
                    dos.writeUTF(payinfo.mOrderID);
                    dos.writeUTF(payinfo.mCBURL);
                    dos.writeUTF(payinfo.mChannelID);
                    dos.writeUTF(payinfo.mUserData);
                }
            }

            dos.flush();
            dos.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends one batch query, with model "2", for every pending order that has polls left and is
     * not already being queried.
     */
    private void requestOrderInfo()
    {
        if (mRequestScheduleTimer != null)
        {
            mRequestScheduleTimer.cancel();
        }
        
        mRequestScheduleTimer = null;

        Vector<PayInfo> requestlist = new Vector<PayInfo>();
        synchronized (mOrderList)
        {
            Enumeration<PayInfo> enu = mOrderList.elements();
            if (enu != null)
            {

                while (enu.hasMoreElements())
                {
                    PayInfo payinfo = enu.nextElement();
                    // For example, a count of 10 allows ten polls: the count reaches 0 after the
                    // tenth, and the order is then skipped.
                    if (-1 == payinfo.mRequestCount || payinfo.mRequestCount > 0)
                    {
                        // 请求次数为-1时不限次数
                        if (-1 != payinfo.mRequestCount)
                        {
                            payinfo.mRequestCount--;
                        }

                        // The poll count is spent even for an order that is not pending.
                        if (payinfo.mServerStatus == PayInfo.STATUS_FAILED)
                        {
                            synchronized (mRequestStatusList)
                            {
                                // An order already in flight is left out, so two overlapping calls
                                // do not query it twice.
                                if (mRequestStatusList.get(payinfo.mOrderID) == null)
                                {
                                    mRequestStatusList.put(payinfo.mOrderID, payinfo);
                                    requestlist.add(payinfo);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Orders are joined with commas, such as "A,B,C". With no orders to query nothing is sent
        // and no next poll is scheduled, so polling stops until something calls this method again.
        if (!requestlist.isEmpty())
        {
            String orders = "";
            for (int i = 0; i < requestlist.size(); i++)
            {
                String orderid = requestlist.elementAt(i).mOrderID;
                orders += orderid;
                if (i != requestlist.size() - 1)
                {
                    orders += ",";
                }
            }

            List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
            paramPairs.add(new BasicNameValuePair("model", "2"));
            paramPairs.add(new BasicNameValuePair("payIds", orders));
            mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mGetOrdersStatusListener, requestlist);
        }
    }

    /**
     * Fires once after time milliseconds and posts REQUESTORDERINFO, so the query runs on the
     * handler's thread and not on the Timer's thread.
     */
    private void scheduleNextRequest(int time)
    {
        if (mRequestScheduleTimer != null)
        {
            mRequestScheduleTimer.cancel();
        }
        // Each call makes a new Timer thread; the old one is cancelled first, so only one poll is
        // pending.
        mRequestScheduleTimer = new Timer();
        mRequestScheduleTimer.schedule(new TimerTask()
        {

            public void run()
            {
                mHandler.sendEmptyMessage(REQUESTORDERINFO);
            }
        }, time);
    }
    
    /**
     * Posts to the UI thread, unlike ShowToast, so it can be called from any thread.
     */
    public void showMessage(final String str){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Opens the SDK login; its result is stored here and later reported by update().
     */
    public void doLogin(){
        Log.v(TAG, "1");
        wandouGamesApi.login(new OnLoginFinishedListener() {
            public void onLoginFinished(LoginFinishType type, UnverifiedPlayer player) {
                // 对登录错误或取账号未验证的处理
                Log.v(TAG, "" + type);
                // Any finish type except CANCEL counts as logged in, and the player's id and token
                // become the session JSON.
                if (type != LoginFinishType.CANCEL) {
                    loginStatus = 1;
                    mNeedNotifyLoginStatus = true;
                    String uid = player.getId();
                    String token = player.getToken();
                    // Constants.AppId is sent as appkey_id, the same value used as appid in order
                    // requests.
                    Session = getJSONStr("wandoujia", uid, Constants.AppId, token);
                    Log.v(TAG, "第一次登陆：" + uid);
                    isLogined = true;
                } else {
                    loginStatus = 0;
                    mNeedNotifyLoginStatus = true;
                    isLogined = false;
                }
            }
        });
        Log.v(TAG, "2");
    }
    
    /**
     * Opens the SDK payment screen for mCurPayInfo, which must already hold a server order id.
     */
    public void doPay(){
        Log.v(TAG, "doPay()");
        //输入相关的商品信息
        long orderPriceInFen = (long) (Float.parseFloat(mCurPayInfo.mPrice)*100);
        // The price is turned into the smallest currency unit by multiplying by 100, so "6"
        // becomes 600; a price that is not a number throws here.
        wandouGamesApi.pay(mActivity, mCurPayInfo.mName, orderPriceInFen, mCurPayInfo.mOrderID, new OnPayFinishedListener() {

            public void onPaySuccess(PayResult payResult) {
                // 对支付成功的处理
                // 充值成功，向服务器查询订单状态
                mCurPayInfo.mServerStatus = PayInfo.STATUS_FAILED;
                // The SDK's success is not final: the order is marked pending and the server is
                // polled for its status.
                requestOrderInfo();
                mCurPayInfo = null;
                Log.v(TAG, "支付成功 ");
            }

            public void onPayFail(PayResult payResult) {
                // 对支付失败的处理
                // 充值失败
                mCurPayInfo.mServerStatus = 2;
                // A failure from the SDK is reported to the host without asking the server.
                mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
                synchronized (mNotifyList)
                {
                    mNotifyList.add(mCurPayInfo);
                }
                mCurPayInfo = null;
                Log.v(TAG, "支付失败");
            }
        });  
        Log.v(TAG, "doPay END");
    }
    
    /**
     * Does nothing while logged out; otherwise it clears the session at once, without waiting for
     * the SDK callback.
     */
    public void doLogout(){
        Log.v(TAG, "logout");
        if (isLogined()) {
            wandouGamesApi.logout(new OnLogoutFinishedListener() {
                public void onLoginFinished(LogoutFinishType type) {
                }
            });
            Session = null;
            isLogined = false;
        }
    }
    
    /**
     * Forwards the Activity lifecycle to the SDK; the host should call these from its own onResume
     * and onPause.
     */
    public void onResume(){
        wandouGamesApi.onResume(mActivity);
    };
    
    public void onPause(){
        wandouGamesApi.onPause(mActivity);
    }
    
}
