/*
 * Shows an HTML form inside a WebView and drives it from Java. loadFormData wraps the given markup
 * in a fixed head, which loads jQuery Mobile and the client scripts, and loads it against a base
 * URL. Later calls reach the page by loading javascript: URLs that call page functions, while the
 * page calls back through the JsBridge registered as "MyHandler", whose listener setCallBack
 * supplies. The first finished page load runs initFormAndroid with initFlag, so a flag set by
 * loadFormData or injectData before that moment is the one the page receives.
 */
package com.telbeto.veritak.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.telbeto.veritak.utils.JsBridge;

import java.io.File;

/**
 * Eform viewer component
 *
 */

public class FormView extends RelativeLayout {

    /**
     * These stay null while isInEditMode is true, because initView assigns them only outside edit
     * mode.
     */
    WebView webView;
    ProgressBar progressBar;

    JsBridge jsBridge;

    final String TAG = "FormView";

    /**
     * Defaults to the bundled asset folder. loadFormData switches it to the private FormLib
     * directory once mobileclient.js exists there, and the relative mobileclient.js script in
     * htmlHead resolves against it.
     */
    String baseUrl = "file:///android_asset/formlib/";

    /**
     * The markup given to loadFormData is placed between this head and htmlFooter to make a full
     * document.
     */
    String htmlHead = "<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"format-detection\" content=\"telephone=yes\"/><meta name=\"format-detection\" content=\"email=yes\" /><meta name=\"format-detection\" content=\"url=yes\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<link rel=\"stylesheet\" href=\"file:///android_asset/formlib/jquery.mobile-1.4.5.min.css\">\n<script src=\"file:///android_asset/formlib/jquery-1.11.3.min.js\"></script>\n<script src=\"file:///android_asset/formlib/jquery.mobile-1.4.5.min.js\"></script>\n<script src=\"file:///android_asset/formlib/MobileClientInterface.js\" async></script>\n<script src=\"mobileclient.js\" async></script>\n<link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/css/font-awesome.min.css\"></head>\n<body>";
    String htmlFooter = "</body>\n</html>";

    /**
     * Sent to initFormAndroid. The last write by loadFormData (fromCache) or injectData (send)
     * wins.
     */
    boolean initFlag = false;
    /**
     * Makes initForm run only on the first onPageFinished. Nothing in this class resets it, so
     * later loads such as loadBlank or a second loadFormData do not run initForm again.
     */
    public boolean pageLoaded = false;


    public FormView(Context context) {
        super(context);
        initView();
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initView() {
        inflate(getContext(), R.layout.form_view, this);
        if(!this.isInEditMode()) {

            // The client script is requested only when the session says it is not available
            // offline and its version is not "0", compared ignoring case. The task object is built
            // here and not kept.
            if (((!LKApp.instance.session.jsAvailableOffline) && (!(LKApp.instance.session.jsMobileClintVersion.equalsIgnoreCase("0"))))) {

                new FormDownloadTask(LKApp.instance, LKApp.instance.session.jsClintUrl, LKApp.instance.session.jsMobileClintVersion);

            }

            webView = (WebView) findViewById(R.id.webView);
            progressBar = (ProgressBar) findViewById(R.id.view_loading);
            progressBar.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.getSettings().setBuiltInZoomControls(true);
            // Display zoom controls need API 11 and the file-URL access settings need API 16, so
            // older devices keep their defaults.
            if (Build.VERSION.SDK_INT >= 11)
                webView.getSettings().setDisplayZoomControls(false);
            if (Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            webView.clearCache(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The flag is set before initForm runs, so a second finish event cannot start
                    // initialization twice.
                    if (!pageLoaded) {
                        pageLoaded = true;
                        initForm();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // mailto, tel and any URL starting with "http", which includes https, leave
                    // the WebView through an Intent. Returning true stops the WebView from loading
                    // them itself.
                    if (url.startsWith("mailto:")) {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
                        getContext().startActivity(emailIntent);
                        return true;
                    } else if (url.startsWith("tel:")) {
                        Intent intentDial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        getContext().startActivity(intentDial);
                        return true;
                    } else if (url.startsWith("http")) {
                        Intent intentDial = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intentDial);
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            webView.setWebChromeClient(new WebChromeClient());


            this.jsBridge = new JsBridge();

        }

        // Remote debugging of web contents is turned on only for debuggable builds on KitKat or
        // later. This runs even in edit mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) ) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Calls the page's init function with initFlag and then hides the loading spinner.
     */
    private void initForm() {
        this.webView.clearCache(true);
        this.webView.loadUrl("javascript:initFormAndroid(" + this.initFlag + ");");
        this.progressBar.setVisibility(View.GONE);
    }

    public void loadBlank()
    {
        this.webView.loadUrl("about:blank");
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
     * doubled. For example, O'Neil becomes O\'Neil. A null input returns null, and concatenation
     * then writes the text null inside the quotes.
     */
    private static String jsEscape(String s)
    {
        if (s == null) return null;
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void setTimeout(long milliseconds)
    {
    }

    public void setGalleryMedia(String fileName, int keyCode, String filePath)
    {
        this.webView.clearCache(true);
        // keyCode goes in unquoted as a JavaScript number, and the path and name go in as
        // single-quoted strings.
        this.webView.loadUrl("javascript:setMediaFromGallery(" + keyCode + ",'" + jsEscape(filePath) + "','"+ jsEscape(fileName) +"');");
    }

    public void sendUserProfile(String name, String nameZone, String nameAddInfo)
    {
        this.webView.clearCache(true);
        this.webView.loadUrl("javascript:sendUserProfileToForm('" + jsEscape(name) + "','"+ jsEscape(nameZone) +"','" + jsEscape(nameAddInfo) +"');");
    }

    public void postPayProcess(String orderID, String eventName, String paymentID, int paymentMethod)
    {
        this.webView.loadUrl("javascript:onPostPayProcess('" + orderID + "','" + eventName + "','" + paymentID + "'," + paymentMethod +");");
    }


    /**
     * Stores fromCache for initForm and clears old form data and history before choosing the base
     * URL and loading.
     */
    public void loadFormData(String strHTML, boolean fromCache)
    {
        this.initFlag = fromCache;

        webView.clearFormData();
        webView.clearHistory();

        // Checks the private FormLib directory for a downloaded mobileclient.js, which is then
        // preferred over the asset path.
        File file = new File(getContext().getDir("FormLib", Context.MODE_PRIVATE) + File.separator + "mobileclient.js");
        if (file.exists())
        {
            baseUrl = "file://" + getContext().getDir("FormLib",  Context.MODE_PRIVATE) + File.separator;
        }

        // Registers the bridge on every call, so the page can reach it under the name MyHandler.
        webView.addJavascriptInterface(jsBridge,"MyHandler");


        if (strHTML.startsWith("http") || strHTML.isEmpty()) {
            findViewById(R.id.webView).setVisibility(GONE);
            findViewById(R.id.errorLabel).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.webView).setVisibility(VISIBLE);
            findViewById(R.id.errorLabel).setVisibility(GONE);

            webView.loadDataWithBaseURL( this.baseUrl, htmlHead + strHTML + htmlFooter,"text/html", "utf-8", null);
        }
    }

    public void submitValidations(boolean lazyValidation, boolean autoSendData)
    {
        // Both booleans go into the script as the JavaScript literals true or false.
        this.webView.loadUrl("javascript:submitFormValidations(" + lazyValidation + "," + autoSendData +");");
    }

    public void injectUserProfile(String name, String nameZone, String nameAddInfo)
    {
        this.webView.clearCache(true);
        this.webView.loadUrl("javascript:sendUserProfileDataToForm('" + jsEscape(name) + "','"+ jsEscape(nameZone) +"','" + jsEscape(nameAddInfo) + "');");
    }

    /**
     * Also overwrites initFlag with send. This only reaches the page through initForm if the first
     * page load has not finished yet.
     */
    public void injectData(String strFormData, boolean send)
    {
        this.initFlag = send;
        // The form data is escaped so it can sit inside a single-quoted JavaScript string.
        String json = jsEscape(strFormData);

        this.webView.clearCache(true);
        this.webView.loadUrl("javascript:injectDataToForm('" + json + "',"+ send +");");
    }

    public void getDataAsync()
    {
        // The result is not returned here. The page is expected to deliver it back through the
        // bridge listener set with setCallBack.
        this.webView.loadUrl("javascript:getData();");
    }

    public void setCallBack(JsBridge.JsBridgeListener handler)
    {
        // jsBridge exists only when the view was built outside edit mode.
        jsBridge.setListener(handler);
    }

}
