/*
 * Shows a local PDF file in a WebView under a toolbar titled "Reader View", with a progress dialog
 * while the page loads. onCreate runs setupToolbar, loadPdf and then setupWebViewClient in that
 * order, because loadPdf assigns the webView and loadingDialog fields that setupWebViewClient and
 * its callbacks use.
 */
package com.telbeto.veritak.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;

public class ReaderViewActivity extends ReceiverBaseActivity {

    WebView webView;
    ProgressDialog loadingDialog;


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.reader_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setTitle("");
        }
        TextView titleTxtView = (TextView) findViewById(R.id.reader_toolbar_title);
        titleTxtView.setText("Reader View");

        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        DeviceRegistrationRequest.applyBoldSecondaryText(findViewById(R.id.reader_toolbar_title));
    }

    /**
     * Enables JavaScript, builds a non-cancelable loading dialog without showing it, and starts
     * loading a fixed file URL.
     */
    private void loadPdf() {
        webView = ((WebView) findViewById(R.id.reader_view));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle("PDF");
        loadingDialog.setMessage("Loading...");
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(false);

        webView.loadUrl("file:///data/data/com.telbeto.veritak/files/LK/2/1238.pdf");
    }

    private void setupWebViewClient() {
        // The client shows the dialog when a page starts and dismisses it when the page finishes;
        // since the dialog cannot be cancelled, the user waits until onPageFinished.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingDialog.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_view);
        setupToolbar();
        loadPdf();
        setupWebViewClient();
    }
}
