/*
 * Receives either a response string or an error message from an HTTP request.
 */
package com.elrebex.cache;

public interface HttpCallback {
    void onHttpResponse(String response);

    void onHttpFailure(String errorMsg);
}
