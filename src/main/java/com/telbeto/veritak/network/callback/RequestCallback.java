/*
 * Receives an HTTP request's JSON result, its error code and message, or byte progress, each
 * together with the url.
 */
package com.telbeto.veritak.network.callback;

import org.json.JSONObject;

public interface RequestCallback {
    void onResult(String url, JSONObject result, String tag);
    void onError(String url, int statusCode, String errorMsg, String tag);

    void onProgress(String url, long bytesWritten, long totalSize);
}
