/*
 * Downloads a channel's sync archive through DownloadManager, unpacks it into a per-channel cache
 * folder and imports the records it holds into the local database. The constructor schedules
 * startSync on the main thread, and startSync registers the success and failure receivers before
 * starting the download. Whichever broadcast carries this itemId unregisters both receivers. On
 * success the archive is extracted by unzip, and a ZipImportTask walks the extracted tree on a
 * background thread, cutting each file into messages that end in </lkkast> and saving kasts or
 * cabinet folders. After an import without IOException, the sync status becomes 0 and a cabinet
 * sync broadcast is sent.
 */
package com.telbeto.veritak.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHandler {
    private final String TAG = "ZIPHandler";
    private String zipPath, tempDir;
    private Context context;
    private long channelId, itemId;
    private LocalDataStore dbHelper;
    private DownloadItem syncRequest;
    private String channelName = "";
    public ZipHandler(Context context, long channelId, long itemId, String channelName) {
        this.context = context;
        this.channelName = channelName;
        this.itemId = itemId;
        this.channelId = channelId;
        dbHelper = new LocalDataStore(context);
        // Both paths are built from channelId. For example, channelId 42 gives
        // <cache>/ZIP/ch42.zip and the extraction folder <cache>/ZIP/Temp/42.
        zipPath = context.getCacheDir().getAbsolutePath() + File.separator + "ZIP" + File.separator + "ch" + channelId + ".zip";
        tempDir = context.getCacheDir().getAbsolutePath() + File.separator + "ZIP" + File.separator + "Temp" + File.separator + channelId;
        // The download starts 100 ms later on the main looper, not inside the constructor.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSync();
            }
        }, 100);
    }

    /**
     * Builds the download request for this channel, clears any old archive at zipPath and starts
     * the download.
     */
    private void startSync() {
        syncRequest = new DownloadItem();
        syncRequest.itemId = itemId;
        syncRequest.type = 5;
        syncRequest.url = channelName;
        syncRequest.folder = String.valueOf(channelId);
        syncRequest.updatePath();

        File zip = new File(zipPath);
        if (zip.exists()) {
            zip.delete();
        }

        // Receivers are registered before the download starts, so a completion broadcast that
        // arrives quickly is not lost.
        registerReceivers();

        DownloadManager.replaceAndStart(syncRequest, true, ServerConfig.awsConfigured);
    }

    /**
     * Extracts every entry of source under toLocation, creating directories as needed. Errors are
     * logged and rethrown to the caller.
     */
    private void unzip(File source, File toLocation) throws IOException {
        int BUFFER_SIZE = 8192;

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));
        try {

            ZipEntry ze = null;
            // Each entry's canonical path must equal the base or start with base plus a separator.
            // An entry such as "../x" resolves outside the base and aborts extraction with an
            // IOException.
            String basePath = toLocation.getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(toLocation, ze.getName());
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator))
                    throw new IOException("Entry outside target directory: " + ze.getName());
                // For a file entry only its parent folder is ensured; a directory entry is ensured
                // itself and then skipped.
                File dir = ze.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, so each loop
                    // copies exactly one entry.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            throw e;
        } finally {
            zis.close();
            // The archive is deleted whether extraction succeeded or failed.
            source.delete();
        }
    }

    /**
     * Imports the extracted files off the main thread and reports the result on the main thread.
     */
    private class ZipImportTask extends AsyncTask<Void, Void, Void> {
        String path;
        /**
         * Set only when processPath throws an IOException; finishSync checks it.
         */
        boolean failed;

        ZipImportTask(String path) {
            this.path = path;
        }

        /**
         * Replaces the channel's stored kasts with the records in one file. It then deletes the
         * file and broadcasts the update.
         */
        private void importFile(File file) throws IOException {
            SQLiteDatabase db = new LocalDataStore(LKApp.instance).getDatabase();
            // Synchronous writes are turned off for the bulk insert and set back to NORMAL once
            // the reader has closed normally.
            db.execSQL("PRAGMA synchronous=OFF");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {

                String line;
                int count = 0;
                String msg = "";
                new LocalDataStore(LKApp.instance).deleteChannelKasts(channelId);
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with newlines until the buffer ends with </lkkast>. For
                    // example, "<lkkast>" then "a</lkkast>" yields "<lkkast>\na</lkkast>", which
                    // goes to handleMessage.
                    msg = msg + line;
                    if (msg.endsWith("</lkkast>")) {
                        handleMessage(msg);
                        msg = "";
                        count++;
                        if (count == 100) {

                        }
                    } else {
                        msg += "\n";
                    }
                }
            } finally {
                reader.close();
            }
            db.execSQL("PRAGMA synchronous=NORMAL");
            file.delete();
            notifyChannelUpdated();
        }

        /**
         * Walks the path depth-first, importing every regular file. Each file or folder is deleted
         * after its contents are handled; a folder removes itself only once it is empty.
         */
        private void processPath(String path) throws IOException {
            File file = new File(path);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.isDirectory()) {
                        processPath(f.getAbsolutePath());
                    } else {
                        importFile(f);
                    }
                }
            } else {
                importFile(file);
            }
            if (file.exists()) {
                file.delete();
            }
        }

        /**
         * Parses one message into a Bundle and saves it by type. Only KAST_SYNC and FOLDER_SYNC
         * are stored; any other msgtype leaves msgtype at -1, and nothing is saved.
         */
        private void handleMessage(String msg) {

            Bundle b = ConnectionHolder.getInstance(LKApp.instance).parseBundle(msg);
            // Messages that do not parse are dropped silently.
            if (b == null) {
                return;
            }
            try {
                int msgtype = -1;

                String msgtypestr = b.getString("msgtype");
                switch (msgtypestr) {
                    case "KAST_SYNC":
                        msgtype = 0;
                        break;
                    case "FOLDER_SYNC":
                        msgtype = 1;
                        break;
                }
                switch (msgtype) {
                    case 0:
                        new LocalDataStore(LKApp.instance).saveKast(b);
                        break;
                    case 1:
                        long folderid = b.getLong("folderid");
                        long parentid = b.getLong("parentid");
                        long serverchannelid = b.getLong("serverchannelid");
                        String foldername = b.getString("foldername");
                        String updatedon = b.getString("updatedon");
                        int haschild = b.getInt("haschild");
                        new LocalDataStore(LKApp.instance).saveCabinetFolder(folderid, parentid, 0, serverchannelid, foldername, updatedon, haschild);
                        break;
                }


            } catch (Exception ex) {

                // Any failure while saving a single message is printed and does not stop the
                // import.
                ex.printStackTrace();

            }
        }

        /**
         * Runs the whole import from doInBackground and records an IOException in failed instead
         * of throwing it.
         */
        protected Void importAll(Void... files) {
            try {
                processPath(path);
            } catch (IOException ex) {
                failed = true;
                Log.e(TAG, "" + ex);
            }
            return null;
        }

        protected void finishSync(Void v) {
            // Status 0 is written and the broadcast sent only after a successful import.
            if (failed) {
                return;
            }
            // The channel and itemId are marked with status 0, and listeners of
            // CHANNEL.DATA.CABINET.SYNC receive the channel id.
            dbHelper.updateChannelSyncStatus(channelId, itemId, 0);
            Intent i = new Intent("CHANNEL.DATA.CABINET.SYNC");
            i.putExtra("serverchannelid", channelId);
            LKApp.instance.sendBroadcast(i);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return importAll(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            finishSync(v);
        }

    }

    BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an itemId extra reads as 0 and matches only a handler whose
            // itemId is 0.
            long itemId = intent.getLongExtra("itemId", 0);
            if (itemId == ZipHandler.this.itemId) {
                // Both receivers are removed on the first matching outcome, so each handler reacts
                // to its download once.
                unregisterReceivers();
                File downloadedZIP = new File(syncRequest.path);
                if (downloadedZIP.exists()) {
                    // Status 3 is written before extraction and is replaced by 0 only when the
                    // import succeeds.
                    dbHelper.updateChannelSyncStatus(channelId, itemId, 3);
                    try {
                        unzip(downloadedZIP, new File(tempDir));
                        // Extraction runs on the receiver's thread; only the database import is
                        // moved to the background task.
                        new ZipImportTask(tempDir).execute();
                    } catch (Exception e) {

                    }
                }
            }
        }
    };

    BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("itemId", 0);
            if (itemId == ZipHandler.this.itemId) {
                // A failed download only logs the request's url, and the sync status is left
                // unchanged.
                unregisterReceivers();
                Log.e(TAG, "Error : " + syncRequest.url);
            }
        }
    };

    private void registerReceivers() {
        LKApp.instance.registerReceiverCompat(successReceiver, new IntentFilter("DownloadManager.Action.Success"), true);
        LKApp.instance.registerReceiverCompat(failureReceiver, new IntentFilter("DownloadManager.Action.Failed"), true);
    }

    private void unregisterReceivers() {
        LKApp.instance.unregisterReceiverCompat(successReceiver, true);
        LKApp.instance.unregisterReceiverCompat(failureReceiver, true);
    }

    /**
     * Called after each imported file: it sends a NewMsg broadcast with the channel id and, for
     * channels of type 6, asks the store to send a zip deletion request.
     */
    private void notifyChannelUpdated() {
        if (LKApp.instance != null) {
            Intent i = new Intent();
            i.setAction("NewMsg");
            i.putExtra("serverchannelid", channelId);
            LKApp.instance.sendBroadcast(i);
        }
        if(new LocalDataStore(LKApp.instance).getChannelType(channelId) == 6)
        {
            new LocalDataStore(LKApp.instance).sendDeleteZipRequest(channelId,itemId);
        }
    }

}
