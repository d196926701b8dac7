/*
 * Downloads a message description through DownloadManager and stores its text in the local
 * database. The constructor schedules startDownload on the main looper, which sets description
 * status 1, registers two receivers and starts the download. Each receiver matches broadcasts by
 * item id against kastId and unregisters both receivers on the first match. On success,
 * saveDescription reads the file, sets status 2, saves the text and broadcasts NewMsg.
 */
package com.telbeto.veritak.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DescDownloadHandler {
    private final String tag = "DescDownloadHandler";
    private Context context;
    private long channelId, kastId;
    private String filePath, label;
    private LocalDataStore database;
    private DownloadItem request;
    /**
     * Download broadcasts are shared by all downloads, so each receiver ignores intents whose
     * itemId is not this message's id.
     */
    BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long _id = intent.getLongExtra("itemId", 0);
            if (_id == kastId) {
                unregisterReceivers();
                File downloaded = new File(request.path);
                if (downloaded.exists()) {
                    try {
                        // An IOException while reading is dropped; by then the status is already
                        // 2, and no NewMsg is sent.
                        saveDescription(downloaded, intent.getLongExtra("itemId", 0));
                    } catch (IOException e) {
                    }
                }
            }
        }
    };
    BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long _id = intent.getLongExtra("itemId", 0);
            if (_id == kastId) {
                unregisterReceivers();
            }
        }
    };

    public DescDownloadHandler(Context context, long channelID, long msgId, String url) {
        this.context = context;
        this.channelId = channelID;
        this.kastId = msgId;
        this.label = url;
        database = new LocalDataStore(context);
        filePath = context.getCacheDir().getAbsolutePath() + File.separator + "DESC" + File.separator + "desc" + channelID + "-" + msgId + ".txt";

        // The 100 ms delay makes startDownload run on the main thread after the constructor has
        // returned, never inside it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startDownload();
            }
        }, 100);
    }

    private void startDownload() {
        database.setDescDownloadStatus(kastId, 1);
        request = new DownloadItem();
        request.itemId = kastId;
        request.type = 13;
        request.url = label;
        request.folder = String.valueOf(channelId);
        request.updatePath();

        File toDelete = new File(filePath);
        if (toDelete.exists()) {
            toDelete.delete();
        }
        // Receivers are registered before replaceAndStart, so a download that finishes quickly
        // cannot report before anything is listening.
        registerReceivers();
        DownloadManager.replaceAndStart(request, true, ServerConfig.awsConfigured);
    }

    private void saveDescription(File downloaded, long kastId) throws IOException {
        database.setDescDownloadStatus(kastId, 2);
        String content = "";
        String sCurrentLine;
        BufferedReader reader = new BufferedReader(new FileReader(downloaded));
        try {
            // Each line is kept with a trailing newline, and a line that is exactly one space gets
            // one extra newline; lines a, space, b become "a\n \n\nb\n".
            while ((sCurrentLine = reader.readLine()) != null) {
                content = content + sCurrentLine;
                if (sCurrentLine.equals(" ")) {
                    content += "\n";
                }
                content += "\n";
            }
        } finally {
            reader.close();
        }
        // NewMsg, carrying the channel and message ids, is sent only when the database reports
        // that the description was updated.
        if (database.updateKastDescription(content, kastId)) {
            broadcastNewMessage();
        }
    }

    private void registerReceivers() {
        LKApp.instance.registerReceiverCompat(successReceiver, new IntentFilter("DownloadManager.Action.Success"), true);
        LKApp.instance.registerReceiverCompat(failureReceiver, new IntentFilter("DownloadManager.Action.Failed"), true);
    }

    private void unregisterReceivers() {
        LKApp.instance.unregisterReceiverCompat(successReceiver,true);
        LKApp.instance.unregisterReceiverCompat(failureReceiver,true);
    }


    private void broadcastNewMessage() {
        if (LKApp.instance != null) {
            Intent intent = new Intent();
            intent.setAction("NewMsg");
            intent.putExtra("serverchannelid", channelId);
            intent.putExtra("serverkastid", kastId);
            LKApp.instance.sendBroadcast(intent);
        }
    }
}
