/*
 * Shared between the caller, a worker thread and the main looper: post() writes the JSON fields
 * before the answer is posted, and mFinished decides whether a later answer still reaches
 * mListener.
 */
package com.zennobex.android.jgxcore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request of a JSONHttpRequest. A reply that is a JSON object goes into mJSONObject, one that
 * is an array into mJSONArray; mUserData is what the caller handed to request().
 */
public class JSONHttpRequestStub
{
    public JSONObject mJSONObject = null;
    public JSONArray mJSONArray = null;
    public Object mUserData = null;

    JSONHttpRequestListener mListener = null;
    // Set once the listener has been answered (done, error or cancel); it is not called again.
    boolean mFinished = false;
}
