/*
 * Sends three requests in turn through a two-thread JSONHttpRequest and records each listener
 * answer as a string: a status query that returns an empty array, an empty form that the server
 * refuses, and a port with nothing listening. Waiting for each answer before sending the next
 * keeps the recorded order fixed despite the worker pool.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class JSONHttpRequestTest
{
    private final List<String> answers = new ArrayList<String>();

    private final JSONHttpRequestListener listener = new JSONHttpRequestListener()
    {
        public void OnJSONRequestDone(JSONHttpRequestStub stub)
        {
            answers.add("done " + stub.mJSONArray);
        }

        public void OnJSONRequestError(JSONHttpRequestStub stub, int code)
        {
            answers.add("error " + code);
        }

        public void OnJSONRequestCancel(JSONHttpRequestStub stub)
        {
            answers.add("cancel");
        }
    };

    /**
     * Listener calls are posted to the main looper, which Robolectric runs only on idle(). After
     * 200 rounds of 20 ms, about 4 s, this gives up and the final assertEquals fails.
     */
    private void awaitAnswers(int count) throws InterruptedException
    {
        for (int i = 0; i < 200 && answers.size() < count; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void answersArrayRepliesAndErrorCodes() throws Exception
    {
        OrderServer server = new OrderServer();
        JSONHttpRequest http = new JSONHttpRequest(RuntimeEnvironment.getApplication(), 2);
        List<NameValuePair> poll = new ArrayList<NameValuePair>();
        poll.add(new BasicNameValuePair("model", "2"));
        poll.add(new BasicNameValuePair("payIds", "unknown"));
        Object userData = new Object();

        assertSame(userData, http.request(server.getURL(), poll, listener, userData).mUserData);
        awaitAnswers(1);
        // An empty list posts an empty body, which the server reads as one empty field with no
        // model, so it answers 400.
        http.request(server.getURL(), new ArrayList<NameValuePair>(), listener, null);
        awaitAnswers(2);
        int closedPort;
        // Binding a free port and closing it at once leaves a port that refuses connections, so
        // post() returns -1.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = socket.getLocalPort();
        }
        http.request("http://localhost:" + closedPort + "/order", poll, listener, null);
        awaitAnswers(3);
        server.stop();
        assertEquals(List.of("done []", "error 400", "error -1"), answers);
    }
}
