/*
 * Volley request that hands over the response body as raw bytes. parseNetworkResponse wraps
 * response.data with the cache entry parsed from the response headers, and Volley then passes that
 * array to deliverResponse, which gives it to the listener.
 */
package com.aldenor.blesdk.client;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET whose body is handed over as raw bytes (the site map image or archive).
 */
class InputStreamRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;

    InputStreamRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The bytes are not decoded, so any content type arrives unchanged.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
