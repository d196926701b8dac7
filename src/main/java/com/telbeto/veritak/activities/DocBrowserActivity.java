/*
 * Lets the user pick a PDF from device storage. setupList starts ScanDocsTask, which shows a
 * cancellable progress dialog while it scans. The task walks external storage recursively when it
 * is mounted, then the data directory. It collects each file ending in .pdf into docs as a
 * DocItem, and on completion binds them to the list and dismisses the dialog. Tapping an entry
 * finishes with RESULT_OK and the file path as the result data. Back and the home arrow finish
 * with result code 26 and no data.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.FileListAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.models.DocItem;

import java.io.File;
import java.util.ArrayList;

public class DocBrowserActivity extends ReceiverBaseActivity {
    ListView fileList;
    FileListAdapter adapter;
    ArrayList<DocItem> docs = new ArrayList<DocItem>();
    /**
     * Sequential id for the next DocItem; it starts at 1 and each scan resets it.
     */
    int nextDocId = 1;

    Activity self = this;

    ScanDocsTask scanTask;


    private class ScanDocsTask extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog progressDialog = new ProgressDialog(self);

        @Override
        protected void onPreExecute()
        {
            // Each run starts from an empty list and id 1, so a rescan does not duplicate entries.
            docs.clear();
            nextDocId = 1;
            progressDialog.setMessage(getString(R.string.doc_loading));
            progressDialog.setCancelable(true);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused)
        {
            scanStorage();
            return null;
        }

        public void scanStorage()
        {
            if(isStorageMounted())
            {
                File sdCard = Environment.getExternalStorageDirectory();
                scanDirectory(sdCard);
            }

            // The data directory is scanned whether or not external storage is mounted.
            File root = Environment.getDataDirectory();
            scanDirectory(root);
        }

        /**
         * Depth-first walk. listFiles returns null for an unreadable path or a non-directory,
         * which ends that branch.
         */
        public void scanDirectory(File directory)
        {
            File[] list = directory.listFiles();

            if(list == null) return;

            for(int i = 0; i < list.length; i++)
            {
                if(list[i].isDirectory())
                {
                    scanDirectory(list[i]);
                }
                else
                {
                    // Matching is case-sensitive: report.pdf is listed but REPORT.PDF is not.
                    if(list[i].getName().endsWith(".pdf"))
                    {
                        // The size is passed in whole units of 1000 bytes, truncated; a
                        // 2,500,999-byte file gives 2500.
                        DocItem item = new DocItem(nextDocId,
                                                   list[i].getName(),
                                                   (int)(list[i].length() / 1000),
                                                   list[i].getAbsolutePath(),
                                                   list[i].lastModified());
                        docs.add(item);
                        nextDocId++;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onScanFinished(result);
        }

        protected void onScanFinished(Void unused)
        {
            // A new adapter is built over the filled docs list once the scan is done, on the UI
            // thread.
            adapter = new FileListAdapter(self, docs);
            fileList.setAdapter(adapter);

            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }

        public boolean isStorageMounted()
        {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
    }

    public void setupList()
    {
        fileList = (ListView)findViewById(R.id.a_file_list);
        fileList.setEmptyView(findViewById(android.R.id.empty));

        scanTask = new ScanDocsTask();
        // From API 11 the task runs on the thread pool executor, so it does not wait behind other
        // AsyncTasks on the serial executor.
        if(Build.VERSION.SDK_INT >= 11)
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            scanTask.execute();

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DocItem item = (DocItem) fileList.getAdapter().getItem(position);

                Intent ret = new Intent();
                // The chosen file's absolute path is returned as the intent's data URI.
                ret.setData(Uri.parse(item.path));
                setResult(RESULT_OK, ret);

                finish();
            }
        });
    }

    public void finishWithResult(){
        Intent ret = new Intent();
        setResult(26, ret);

        finish();
    }


    @Override
    public void onBackPressed(){
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_browser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_doc_browser_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(0);
        getSupportActionBar().setTitle("");
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);

        TextView tb = (TextView) findViewById(R.id.a_doc_browser_toolbar_title);
        tb.setText(getString(R.string.title_activity_doc_browser));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        setupList();
    }

    @Override
    protected void onDestroy() {
        // The scan is cancelled and its dialog dismissed before the activity goes away, so the
        // dialog does not outlive its window.
        if(scanTask != null) {
            scanTask.cancel(true);
            if(scanTask.progressDialog.isShowing()) {
                scanTask.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()){
            case android.R.id.home:
                finishWithResult();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
