/*
 * Runs one asynchronous HTTP call and turns its outcome into RequestCallback calls, acting as its
 * own response handler. Each constructor builds a client whose basic auth comes from either the
 * session's web credentials or the given pair. execute checks session access and then
 * connectivity, reporting 603 or 601 with a message; otherwise it posts the params.
 * executeWithMethod can send GET, and executeTagged sets the tag echoed back to the callback. A
 * successful body is decoded as UTF-8 JSON, and 602 is reported when that fails.
 */
package com.telbeto.veritak.network.request;

import cz.msebera.android.httpclient.Header;

import android.content.Context;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class HttpRequest extends AsyncHttpResponseHandler {
    public enum Method {GET, POST}

    private AsyncHttpClient client;
    private RequestParams params;
    private String url;
    private RequestCallback callback;
    private String tag;

    private Context context;

    public HttpRequest(Context context, RequestParams params, String url, RequestCallback callback) {
        client = new AsyncHttpClient();
        // The value is in milliseconds, so requests time out after 60 seconds.
        client.setTimeout(60000);
        this.params = params;
        this.callback = callback;
        this.context = context;
        client.setBasicAuth(LKApp.instance.session.webUserId, LKApp.instance.session.webPwd);
        this.url = url;
    }

    public HttpRequest(Context context, String user, String password, RequestParams params, String url, RequestCallback callback) {
        client = new AsyncHttpClient();
        client.setTimeout(60000);
        this.params = params;
        this.callback = callback;
        this.context = context;
        // Auth is set only when both user and password are non-empty; otherwise no credentials are
        // sent.
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
            client.setBasicAuth(user, password);
        }
        this.url = url;
    }

    public void execute() {
        if (LKApp.instance.session.accessWebservices == 0) {
            // The session's block details, when non-empty, are preferred over the generic
            // access-denied text.
            if (LKApp.instance.session.deviceBlockInfo != null && !LKApp.instance.session.deviceBlockInfo.isEmpty())
                callback.onError(url, 603, LKApp.instance.session.deviceBlockInfo, tag);
            else
                callback.onError(url, 603, context.getString(R.string.access_denied), tag);
        } else if (!LKApp.instance.session.isNetworkConnected()) {
            callback.onError(url, 601, context.getString(R.string.toast_nonw), tag);
        } else {
            // A null or empty url sends nothing and calls no callback method.
            if (url != null && !url.isEmpty()) {
                client.setURLEncodingEnabled(true);
                client.post(context, url, params, this);
            }
        }
    }

    public void executeWithMethod(Method method) {
        if (!LKApp.instance.session.isNetworkConnected()) {
            callback.onError(url, 601, context.getString(R.string.toast_nonw), tag);
        } else {
            // POST, or any method while access is 0, is routed through execute so the 603 check
            // applies. Only an allowed GET goes out directly.
            if (method == Method.POST || LKApp.instance.session.accessWebservices == 0) {
                execute();
            } else {
                client.setURLEncodingEnabled(true);
                if (url != null && !url.isEmpty()) {
                    client.get(context, url, params, this);
                }
            }
        }
    }

    /**
     * The tag stays on the instance; plain execute leaves it null.
     */
    public void executeTagged(String tag) {
        this.tag = tag;
        execute();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
        if (callback != null)
            callback.onError(url, statusCode, throwable.getMessage(), tag);
        throwable.printStackTrace();
    }

    @Override
    public void onProgress(long total, long current) {
        if (callback != null)
            callback.onProgress(url, total, current);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        String response;
        JSONObject jsonObject;
        try {
            // Null bytes, invalid text, or a body that is not a JSON object (such as a top-level
            // array) all land in the catch and report 602.
            response = new String(responseBytes, "UTF-8");
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
            if (callback != null)
                callback.onError(url, 602, context.getString(R.string.invalid_server_data), tag);
            return;
        }
        callback.onResult(url, jsonObject, tag);
    }
}
