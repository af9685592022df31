/*
 * Fetches a TourML document over HTTP through Volley. The init block gives each request a 5-second
 * timeout with Volley's default retry count and backoff, and parseNetworkResponse turns the raw
 * body into text before it reaches the listener.
 */
package com.aldenor.orpheodroidcontroller.download.tourml

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import java.nio.charset.StandardCharsets

internal class TourMLRequest(
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(url, listener, errorListener) {

    companion object {
        /**
         * Timeout in milliseconds for each attempt, passed to the retry policy.
         */
        private const val requestTimeoutMs = 5000
    }

    init {
        retryPolicy = DefaultRetryPolicy(
            requestTimeoutMs,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
        // The body is decoded as UTF-8 whatever charset the headers declare, and a null response
        // yields an empty string.
        val bytes = response?.data ?: ByteArray(0)
        val string = String(bytes, StandardCharsets.UTF_8)

        return Response.success(
            string,
            HttpHeaderParser.parseCacheHeaders(response)
        )
    }

}
