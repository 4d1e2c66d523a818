/*
 * Receives the outcome of each JSONHttpRequest.request() call: done means HTTP 200 with the stub's
 * mJSONObject or mJSONArray filled, and every other outcome arrives as an error code.
 */
package com.zennobex.android.jgxcore;

/**
 * Answers of a JSONHttpRequest, called on the main looper of the request's Context, or on the
 * caller's thread for a cancel. At most one of them is called for each stub.
 */
public interface JSONHttpRequestListener
{
    public void OnJSONRequestDone(JSONHttpRequestStub stub);

    /** code is the HTTP status, or negative when the connection or the JSON failed. */
    public void OnJSONRequestError(JSONHttpRequestStub stub, int code);

    public void OnJSONRequestCancel(JSONHttpRequestStub stub);
}
