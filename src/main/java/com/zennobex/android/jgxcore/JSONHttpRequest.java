/*
 * Takes a request on the caller's thread, runs the blocking POST on the fixed worker pool, then
 * posts the outcome back through mHandler so the listener hears it on the main looper. The
 * JSONHttpRequestStub returned at once holds the shared state: post() fills its JSON fields on the
 * worker before the answer is posted. cancel() and the posted answer both check and set its
 * mFinished flag, so whichever of them runs first is the only listener call for that stub.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * POSTs form fields to a URL on a pool of worker threads and hands the JSON reply to a listener on
 * the Context's main looper.
 */
public class JSONHttpRequest
{
    /**
     * Bound to the Context's main looper, so listener calls wait until that looper runs (under
     * Robolectric, until idle() is called).
     */
    private Handler mHandler;
    /**
     * A fixed pool of the given size; further requests wait in its queue while earlier ones block
     * on the network.
     */
    private ExecutorService mExecutor;

    public JSONHttpRequest(Context context, int threads)
    {
        mHandler = new Handler(context.getMainLooper());
        mExecutor = Executors.newFixedThreadPool(threads);
    }

    /**
     * Returns before any network work starts. The caller keeps the stub to read the reply later or
     * to cancel it, and userData comes back untouched in stub.mUserData.
     */
    public JSONHttpRequestStub request(final String url, final List<NameValuePair> params, JSONHttpRequestListener listener, Object userData)
    {
        final JSONHttpRequestStub stub = new JSONHttpRequestStub();
        stub.mListener = listener;
        stub.mUserData = userData;
        mExecutor.execute(new Runnable()
        {
            public void run()
            {
                final int code = post(stub, url, params);
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // A cancel() that ran while the POST was in flight has already answered,
                        // so this reply is dropped.
                        if (!stub.mFinished)
                        {
                            stub.mFinished = true;
                            // Only status 200 counts as done. OrderServer's 400 for an unknown
                            // model, or -1 for a refused connection, both go to OnJSONRequestError
                            // with that code.
                            if (code == HttpURLConnection.HTTP_OK)
                            {
                                stub.mListener.OnJSONRequestDone(stub);
                            }
                            else
                            {
                                stub.mListener.OnJSONRequestError(stub, code);
                            }
                        }
                    }
                });
            }
        });
        return stub;
    }

    /** Answers OnJSONRequestCancel now; the stub's listener hears nothing more of it. */
    public void cancel(JSONHttpRequestStub stub)
    {
        // When the stub is already finished, a late cancel does nothing, so it never contradicts a
        // done or error answer already given.
        if (!stub.mFinished)
        {
            stub.mFinished = true;
            stub.mListener.OnJSONRequestCancel(stub);
        }
    }

    /** Returns the HTTP status, or -1 when the connection fails or a 200 reply is not JSON. */
    private int post(JSONHttpRequestStub stub, String url, List<NameValuePair> params)
    {
        try
        {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params)
            {
                // Fields are joined with '&' after each name and value is encoded, e.g. model=2
                // and payIds=a,b become model=2&payIds=a%2Cb.
                if (form.length() > 0)
                {
                    form.append('&');
                }
                // A null name or value makes URLEncoder throw, and the catch turns that into -1.
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output and writing a body makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // Blocks until the status line arrives. A refused connection has already thrown at
            // getOutputStream and gives -1.
            int code = connection.getResponseCode();
            // Any other status leaves the body unread and both JSON fields null.
            if (code == HttpURLConnection.HTTP_OK)
            {
                InputStream in = connection.getInputStream();
                Object json = new JSONTokener(new String(in.readAllBytes(), "UTF-8")).nextValue();
                in.close();
                // A reply that parses to neither an array nor an object, such as a bare string,
                // fails the cast below and also yields -1.
                if (json instanceof JSONArray)
                {
                    stub.mJSONArray = (JSONArray) json;
                }
                else
                {
                    stub.mJSONObject = (JSONObject) json;
                }
            }
            connection.disconnect();
            return code;
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
