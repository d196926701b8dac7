/*
 * Downloads one DownloadItem over a plain URL connection on its own thread. It writes the body to
 * the item's path in 1024-byte chunks and reports start, progress and finish to an optional
 * DownloadListener. run calls download, checks that the file exists, and sets status 1 or 2 before
 * calling onFinished. cancel sets a flag that download checks between each step and after each
 * chunk is read.
 */
package com.telbeto.veritak.download.tasks;

import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader extends Thread {

    private DownloadItem task;
    private DownloadListener callback;
    /**
     * Volatile because cancel runs on the caller's thread while download reads the flag on this
     * thread.
     */
    private volatile boolean cancelled = false;

    /**
     * Content length from the server, sent as the total in every progress call. For example, a
     * length of 4096 with 3072 bytes read gives onProgress(task, 4096, 3072).
     */
    private int totalBytes = 0;

    public HttpDownloader(DownloadItem item, DownloadListener listener) {
        // Initialize

        this.task = item;
        this.callback = listener;
    }

    private void publishProgress(int current) {
        // Publish download progress

        if (callback != null) {
            callback.onProgress(task, totalBytes, current);
        }
    }

    private boolean download() {

        // Check if callback given
        if (callback != null) {
            callback.onStarted(task);
        }

        String path = "";
        BufferedInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufOutputStream = null;

        try {
            // Initialize source stream
            URL url = new URL(task.url);

            // Check if task cancelled
            if (cancelled) {
                return false;
            }

            // Open connection
            URLConnection connection = url.openConnection();

            // Check if task cancelled
            if (cancelled) {
                return false;
            }

            // Make sure directory exists
            File file = new File(task.path);
            File parentDir = file.getParentFile();
            // Creates any missing folders so the FileOutputStream below can open the path.
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Initialize destination stream
            path = task.path;

            // Check if task cancelled
            if (cancelled) {
                return false;
            }

            // Connect
            connection.setConnectTimeout(3000);
            // A failure to connect within the 3 s timeout throws into the catch, which sets status
            // 2.
            connection.connect();

            // Check if task cancelled
            if (cancelled) {
                return false;
            }

            // Init total
            totalBytes = connection.getContentLength();
            // A server that sends no length (-1) fails the download before the file is opened or
            // written.
            if (totalBytes == -1) {
                return false;
            }

            // Setup streams
            inputStream = new BufferedInputStream(connection.getInputStream());

            fileOutputStream = new FileOutputStream(path);
            bufOutputStream = new BufferedOutputStream(fileOutputStream, 1024);

            byte data[] = new byte[1024];
            int downloaded = 0;
            int count = 0;

            // Loop and extract
            while ((count = inputStream.read(data, 0, data.length)) != -1) {
                // Check if task cancelled
                if (cancelled) {
                    // Stopping mid-stream leaves the partial file on disk, but the final
                    // !cancelled still reports failure.
                    break;
                }

                // Write data to device
                bufOutputStream.write(data, 0, count);

                // Update downloaded
                downloaded += count;

                // Publish progress
                publishProgress(downloaded);
            }

            // Cleanup
            fileOutputStream.flush();
            bufOutputStream.flush();

            inputStream.close();
            fileOutputStream.close();
            bufOutputStream.close();

        } catch (Exception ex) {

            // Any error, such as a malformed URL or an I/O failure, sets status 2; run then sets
            // the status again from the false result.
            task.status = 2;
            return false;
        } finally {
            // Closing again here covers early returns and exceptions; closeQuietly ignores any
            // IOException.
            closeQuietly(bufOutputStream);
            closeQuietly(fileOutputStream);
            closeQuietly(inputStream);
        }

        // True only when the read loop ended without cancel being seen.
        return !cancelled;
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns whether the thread is still running. If it is, run later overwrites this status 2
     * with one based on its own result.
     */
    public boolean cancel() {
        // Cancel download for current task

        cancelled = true;
        task.status = 2;
        return this.isAlive();
    }

    @Override
    public void run() {
        // Run task

        boolean result = download();

        // Check if item exists after download
        if (!new File(task.path).exists()) {
            result = false;
        }

        // Status 1 = done, 2 = error
        task.status = (result ? 1 : 2);
        if (callback != null) {
            callback.onFinished(task, result);
        }
    }
}
