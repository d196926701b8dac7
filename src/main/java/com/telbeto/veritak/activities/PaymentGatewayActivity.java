/*
 * Runs a payment in a WebView and reports the outcome to the caller. onCreate reads the
 * transaction from the "paymentBundle" extra and the pay, success and failure URLs from
 * LocalDataStore, then POSTs a URL-encoded form to the pay URL. paymentStatus is set in two ways:
 * when a page matching the success or failure URL finishes loading, or when a "PAYMENT_STATUS"
 * broadcast for the same transaction id arrives, which also closes the activity at once. Back, the
 * back key and the home button step through WebView history until a result page is reached, then
 * return the result.
 */
package com.telbeto.veritak.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class PaymentGatewayActivity extends ReceiverBaseActivity {

    WebView webView;
    Bundle paymentBundle;
    String transactionId;
    String payUrl = "";
    String failureUrl = "";
    String successUrl = "";
    /**
     * Becomes true once the success or failure page has finished loading; after that, back returns
     * the result instead of moving through history.
     */
    boolean resultReached = false;
    /**
     * Codes handed to the caller: 0 means no outcome yet, 1 success, 2 failure, and 3 comes from a
     * broadcast status of 2.
     */
    int paymentStatus = 0;
    String amount = "0";
    String currency = "";
    int paymentType = 0;
    String itemJsonArray = "";
    String statusMessage = "";

    /**
     * Broadcasts for other transaction ids are ignored. The status maps 1→1, 0→2, 2→3, and
     * anything else (a missing extra reads as -1) maps to 0. The result is returned right away,
     * whatever page the WebView is on.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String txId = intent.getStringExtra("txnid");

            if(transactionId.equals(txId)){
                statusMessage = intent.getStringExtra("txmessage");
                int status = intent.getIntExtra("status", -1);
                switch(status){
                    case 1:

                        paymentStatus = 1;
                        break;
                    case 2:

                        paymentStatus = 3;
                        break;

                    case 0:

                        paymentStatus = 2;
                        break;

                    default:
                        paymentStatus = 0;
                        break;
                }

                returnResult();
            }

        }
    };

    /**
     * Encodes form-style: "a b&c" becomes "a+b%26c". If the encoding throws, the raw string is
     * sent unchanged.
     */
    private String urlEncode(String url){
        String encodedUrl = url;

        try {
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return  encodedUrl;
    }

    private void loadPaymentPage(){

        // Any non-empty URL beginning with "http" passes, which includes https URLs.
        if(!payUrl.isEmpty() && (payUrl.startsWith("http") || payUrl.startsWith("https"))){

            String postData = "";
            String deviceId = LKApp.instance.session.deviceId;

            // Builds an application/x-www-form-urlencoded body, e.g.
            // "deviceid=…&txnid=…&amount=10.50&currency=…&paymenttype=1&itemjsonarray=…", with
            // each value encoded.
            postData += "deviceid="+urlEncode(deviceId)+
                        "&txnid="+urlEncode(transactionId)+
                        "&amount="+urlEncode(amount)+
                        "&currency="+urlEncode(currency)+
                        "&paymenttype="+urlEncode(String.valueOf(paymentType))+
                        "&itemjsonarray="+urlEncode(itemJsonArray);

            webView = (WebView) findViewById(R.id.payment_view);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // Caching is turned off and cleared just below, so the payment page is always fetched
            // fresh.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);

            webView.clearHistory();
            webView.clearCache(true);
            // Every value is URL-encoded, so the body is plain ASCII and the default charset used
            // by getBytes does not change it.
            webView.postUrl(payUrl, postData.getBytes());
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Matching is exact string equality, so a URL that differs in any way, such as
                    // extra query parameters, is not treated as a result page.
                    if(url.equals(failureUrl)){
                        resultReached = true;
                        paymentStatus = 2;
                    }
                    else if(url.equals(successUrl)){
                        resultReached = true;
                        paymentStatus = 1;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }
            });
        }
        else{
            // The activity stays open with webView still null, so the next back press returns the
            // result with paymentStatus 0.
            LKApp.instance.session.showToast("Invalid Payment URL", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Leaves when there is no WebView, no history to go back to, or a result page was reached.
     * Otherwise it goes back one page.
     */
    private void handleBack(){
        if(webView == null || !webView.canGoBack() || (resultReached)){
            returnResult();
        }
        else{
            webView.goBack();
        }

    }

    /**
     * Always reports RESULT_OK, so the caller must read paymentStatus to learn the outcome.
     * statusMessage stays empty unless a broadcast set it.
     */
    private void returnResult(){

        Intent resultIntent = new Intent();
        resultIntent.putExtra("paymentStatus", paymentStatus);
        resultIntent.putExtra("transid", transactionId);
        resultIntent.putExtra("amount", amount);
        resultIntent.putExtra("currency", currency);
        resultIntent.putExtra("statusMessage", statusMessage);

        setResult(Activity.RESULT_OK, resultIntent);
        this.finish();
    }

    private void setupToolbar(){
        Toolbar toolBar = (Toolbar) findViewById(R.id.payment_toolbar);

        setSupportActionBar(toolBar);
        // Any exception from these calls is caught, so the toolbar styling below still runs.
        try{
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        catch(Exception e){

        }

        DeviceRegistrationRequest.applyToolbarBackground(toolBar);
        DeviceRegistrationRequest.tintNavigationIcon(toolBar);
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.payment_title));
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway);
        // Sets the app-wide flag showing that a payment screen is open.
        LKApp.paymentInProgress = true;

        paymentBundle = getIntent().getBundleExtra("paymentBundle");
        transactionId = paymentBundle.getString("lkTransId");
        amount = paymentBundle.getString("amount");
        currency = paymentBundle.getString("currency");
        // paymentType defaults to 1 when the bundle lacks it.
        paymentType = paymentBundle.getInt("paymentType", 1);
        itemJsonArray = paymentBundle.getString("itemJsonArray");

        LocalDataStore ds = new LocalDataStore(this);

        Bundle paymentResponse = ds.getPaymentUrls();

        payUrl = paymentResponse.getString("payurl");
        successUrl = paymentResponse.getString("paysurl");
        failureUrl = paymentResponse.getString("payfurl");

        // Registered before the page loads so no status broadcast is missed. It is unregistered
        // with the same flag in onDestroy.
        registerScopedReceiver(statusReceiver, new IntentFilter("PAYMENT_STATUS"), true);

        setupToolbar();
        loadPaymentPage();
    }

    @Override
    protected void onDestroy() {
        unregisterScopedReceiver(statusReceiver, true);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on ACTION_DOWN and sent to handleBack, so it moves through
        // WebView history instead of closing the screen.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch(keyCode){

                case KeyEvent.KEYCODE_BACK:
                    handleBack();
                    return true;

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:
                handleBack();
                break;

        }

        return super.onOptionsItemSelected(item);
    }
}
