/*
 * Fetches the parts of a form on a background AsyncTask and records their state in LocalDataStore.
 * In form mode, the HTML, view HTML and field XML values are each downloaded when they start with
 * "http", or kept as given otherwise, with a per-part status written before and after.
 * notifyFormChanged then saves the results and broadcasts LKAPP.FORM.CHANGE. In library mode a
 * single file is downloaded and moved to FormLib/mobileclient.js. Both constructors start the task
 * themselves, and onPostExecute broadcasts LKAPP.FORM.DOWNLOAD and calls the listener.
 */
package com.telbeto.veritak.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FormDownloadTask extends AsyncTask<Void, Void, Void> {


    private Context context;
    private String url, title, fieldsPath, htmlPath, viewPath;
    private long formId;
    private String htmlUrl, viewUrl, fieldsUrl, formName, thumbnailUrl;
    private boolean libraryOnly = false;
    private FormDownloadListener listener = null;
    /**
     * Set by downloadFile when a download throws; library mode checks it before recording the URL.
     */
    boolean failed = false;

    /** The parts of a stored form (a row of LK_FormMaster, positioned on) as this task takes them. */
    public static Bundle partsOf(Cursor form) {
        Bundle parts = new Bundle();
        parts.putLong("formid", form.getLong(form.getColumnIndex("FormID")));
        parts.putString("formhtml", form.getString(form.getColumnIndex("HtmlDataBody")));
        parts.putString("viewhtml", form.getString(form.getColumnIndex("ViewHtmlDataBody")));
        parts.putString("formfieldsxml", form.getString(form.getColumnIndex("XmlDataField")));
        parts.putString("formname", form.getString(form.getColumnIndex("FormName")));
        parts.putString("formthumbnail", form.getString(form.getColumnIndex("FormThumbnail")));
        return parts;
    }

    /**
     * Reads the keys that partsOf writes. Because execute runs here, the task starts as soon as it
     * is built, so construction must happen on the main thread, as AsyncTask requires.
     */
    public FormDownloadTask(Bundle bundle, FormDownloadListener listener, Context context) {
        this.context = context;
        this.listener = listener;
        formId = bundle.getLong("formid");
        htmlUrl = bundle.getString("formhtml");
        viewUrl = bundle.getString("viewhtml");
        fieldsUrl = bundle.getString("formfieldsxml");
        formName = bundle.getString("formname");
        thumbnailUrl = bundle.getString("formthumbnail");
        execute();
    }

    public FormDownloadTask(Context context, String url, String title) {
        libraryOnly = true;
        this.url = url;
        this.title = title;
        this.context = context;
        // With a null or empty URL the task never runs, so nothing is downloaded or broadcast.
        if (url != null && !url.isEmpty()) {
            execute();
        }
    }

    /**
     * Returns the downloaded text for a form part, an empty string for a library or thumbnail
     * file, and targetURL itself when anything throws. target is the part number given to
     * updateDownloadStatus: 1 for fields, 2 for HTML and 3 for view in downloadAll; 0 touches no
     * status on failure.
     */
    private String downloadFile(String targetURL, int target) {
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        byte[] buffer;
        int bufferLength;
        try {

            URL url1 = new URL(targetURL);
            URLConnection urlConnection = url1.openConnection();
            urlConnection.setConnectTimeout(60000);
            urlConnection.connect();

            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // Every download goes through this single temporary file, so parts must be fetched one
            // after another, as downloadAll does.
            File targetFile = new File(context.getDir("filesdir", Context.MODE_PRIVATE) + File.separator + "Html" + formId + ".data");
            if (targetFile.exists()) {
                targetFile.delete();
            }
            targetFile.createNewFile();
            fileOutput = new FileOutputStream(targetFile);
            buffer = new byte[1024 * 5];
            bufferLength = 0;
            while ((bufferLength = inputStream.read(buffer)) != -1) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.flush();
            fileOutput.close();
            inputStream.close();

            // Form parts are read back line by line, each line ending with a newline, and their
            // text is returned in place of a path.
            if (!targetURL.equals(thumbnailUrl) && !libraryOnly) {
                BufferedReader br = new BufferedReader(new FileReader(targetFile));
                try {
                    StringBuilder sb = new StringBuilder();
                    String line = br.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append("\n");
                        line = br.readLine();
                    }
                    return sb.toString();
                } finally {
                    br.close();
                }
            } else {
                if (targetFile.exists()) {
                    if (libraryOnly) {
                        moveFile(targetFile, new File(context.getDir("FormLib", Context.MODE_PRIVATE) + File.separator + "mobileclient.js"));
                    } else {
                        moveFile(targetFile, new File(context.getDir("Forms", Context.MODE_PRIVATE) + File.separator + formId + ".svg"));
                    }
                }
                // If renameTo failed, the temporary file is still present and is deleted here.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            }
            return "";
        } catch (Exception e) {
            Log.v("SRL", "" + e);
            failed = true;
            // The part's status is reset to 0. The returned URL still starts with http, so
            // notifyFormChanged does not mark that part 2.
            if (target != 0) {
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateDownloadStatus(formId, target, 0);
            }
        } finally {
            // Closing again here also releases the streams on exception paths; closing an already
            // closed stream has no effect.
            closeQuietly(fileOutput);
            closeQuietly(inputStream);
        }
        return targetURL;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.v("SRL", "" + e);
            }
        }
    }

    private void downloadAll() {
        if (!libraryOnly) {
            // Status 1 is written just before a part is downloaded, and status 2 when its value is
            // used as given.
            if (htmlUrl.startsWith("http")) {
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateDownloadStatus(formId, 2, 1);
                htmlPath = downloadFile(htmlUrl, 2);
            } else {
                htmlPath = htmlUrl;
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateDownloadStatus(formId, 2, 2);
            }
            if (viewUrl.startsWith("http")) {
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateDownloadStatus(formId, 3, 1);
                viewPath = downloadFile(viewUrl, 3);
            } else {
                viewPath = viewUrl;
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateDownloadStatus(formId, 3, 2);
            }
            if (fieldsUrl.startsWith("http")) {
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateDownloadStatus(formId, 1, 1);
                fieldsPath = downloadFile(fieldsUrl, 1);
            } else {
                fieldsPath = fieldsUrl;
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateDownloadStatus(formId, 1, 2);
            }
            notifyFormChanged();
        } else {
            // Target 0 means a failure writes no part status. Only a run with failed still false
            // records the URL and title and calls initDependencies.
            downloadFile(url, 0);
            if (!failed) {
                LocalDataStore store = new LocalDataStore(LKApp.instance);
                store.updateFormUrl(url, title, 1);
                LKApp.instance.initDependencies();
            }
        }
    }

    private boolean moveFile(File src, File dst) {
        if (dst.exists()) {
            dst.delete();
        }
        return src.renameTo(dst);
    }

    /**
     * Saves all six values with updateFormContent, then marks status 2 for each part no longer
     * starting with http. Example: if the view download failed, viewPath is still its URL and
     * keeps the 0 written by downloadFile, while the downloaded HTML text is marked 2.
     */
    private void notifyFormChanged() {
        Bundle bundle = new Bundle();
        bundle.putLong("formid", formId);
        bundle.putString("formhtml", htmlPath);
        bundle.putString("viewhtml", viewPath);
        bundle.putString("formfieldsxml", fieldsPath);
        bundle.putString("formname", formName);
        bundle.putString("formthumbnail", thumbnailUrl);
        LocalDataStore store = new LocalDataStore(LKApp.instance);
        store.updateFormContent(bundle);
        if (!htmlPath.startsWith("http")) {
            store.updateDownloadStatus(formId, 2, 2);
        }
        if (!viewPath.startsWith("http")) {
            store.updateDownloadStatus(formId, 3, 2);
        }
        if (!fieldsPath.startsWith("http")) {
            store.updateDownloadStatus(formId, 1, 2);
        }
        Intent intent = new Intent();
        intent.setAction("LKAPP.FORM.CHANGE");
        intent.putExtras(bundle);
        LKApp.instance.sendBroadcast(intent);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Start the task
        downloadAll();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after downloadAll. In library mode formId was never set, so the
        // broadcast carries 0.
        if(LKApp.instance != null) {
            Intent intent = new Intent();
            intent.setAction("LKAPP.FORM.DOWNLOAD");
            intent.putExtra("formid", formId);
            LKApp.instance.sendBroadcastCompat(intent, true);
        }
        // Only the form-mode constructor sets a listener.
        if(listener != null){
            listener.onFormDownloaded(formId);
        }
    }

    public interface FormDownloadListener {
        public void onFormDownloaded(long formID);
    }
}
