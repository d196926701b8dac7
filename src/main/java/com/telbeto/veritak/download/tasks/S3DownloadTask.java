/*
 * Downloads one DownloadItem from an S3 bucket through TransferUtility and turns the transfer's
 * callbacks into DownloadListener calls and item status codes. start builds a client from the keys
 * and bucket name in ServerConfig and turns the item's URL into an object key. It then starts the
 * transfer into the item's path and registers this object as the listener. After that, the
 * transfer drives onProgressChanged, onStateChanged and onError, and cancel stops the transfer by
 * the id kept from start.
 */
package com.telbeto.veritak.download.tasks;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.download.DownloadItem;
import com.telbeto.veritak.download.DownloadListener;

import java.io.File;

/**
 * Download item from S3
 */
public class S3DownloadTask implements TransferListener {

    Context context;

    private DownloadItem task;
    private DownloadListener callback;
    private boolean cancelled = false;

    /**
     * Stays -1 until start records the observer's id; cancel uses it to stop that transfer.
     */
    private int transferId = -1;

    TransferUtility transferUtility;

    public S3DownloadTask(Context context, DownloadItem item, DownloadListener callback) {
        // Initialize
        this.context = context;
        this.task = item;
        this.callback = callback;
    }

    private String toS3Key(String url) {
        // Generate S3 key from URL path

        String baseEndpoint = url.substring(0, url.indexOf(ServerConfig.awsBucketName + ".s3.amazonaws.com"));
        String endpoint = baseEndpoint + ServerConfig.awsBucketName + ".s3.amazonaws.com" + "/";

        int startPos = url.indexOf(endpoint);
        return url.substring(startPos + endpoint.length());
    }

    public void start() {
        // Start download task

        // Create client and connect to S3
        AmazonS3Client s3 = new AmazonS3Client(new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return ServerConfig.awsAccessKey;
            }

            @Override
            public String getAWSSecretKey() {
                return ServerConfig.awsSecretKey;
            }
        });

        // Start download
        transferUtility = new TransferUtility(s3, context);
        TransferObserver observer = transferUtility.download(
                ServerConfig.awsBucketName, toS3Key(task.url), new File(task.path)
        );

        // Set listener
        observer.setTransferListener(this);

        transferId = observer.getId();

        // Set status (3 = processing) and trigger started
        task.status = 3;
        // Status 3 marks the item as in progress until a final state sets 1 or 2.
        if (callback != null) {
            callback.onStarted(task);
        }
    }

    @Override
    public void onProgressChanged(int id, long current, long total) {
        // Download progress updated
        if (callback != null && total != 0) {
            // Progress with a zero total is dropped; the long byte counts are narrowed to int for
            // the listener.
            callback.onProgress(task, (int) total, (int) current);
        }
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        // Download state changed; status 1 = done, 2 = error

        switch (state) {
            case FAILED:
                task.status = 2;
                if (callback != null) {
                    callback.onFinished(task, false);
                }
                break;

            // These in-between and waiting states change nothing; only final states report a
            // result.
            case IN_PROGRESS:
            case PART_COMPLETED:
            case PAUSED:
            case RESUMED_WAITING:
            case PENDING_PAUSE:
            case WAITING_FOR_NETWORK:
            case WAITING:
                // Ignore
                break;

            case COMPLETED:
                // A completion that arrives after cancel was called still reports failure, with
                // status 2.
                task.status = (!cancelled ? 1 : 2);
                if (callback != null) {
                    callback.onFinished(task, (!cancelled));
                }
                break;

            case CANCELED:
                task.status = 2;
                if (callback != null) {
                    callback.onFinished(task, false);
                }
                break;

            // Any state not listed above is treated as failure.
            case UNKNOWN:
            default:
                task.status = 2;
                if (callback != null) {
                    callback.onFinished(task, false);
                }
                break;
        }
    }

    /**
     * Any transfer error is reported as failure with status 2.
     */
    @Override
    public void onError(int id, Exception ex) {
        // Finished with error
        task.status = 2;
        if (callback != null) {
            callback.onFinished(task, false);
        }
    }

    /**
     * If cancel is called before start, only the flag is set, so a transfer started later reports
     * failure even when it completes.
     */
    public void cancel() {
        // Cancel download task

        cancelled = true;
        if (transferUtility != null) {
            // Cancel current transfer
            transferUtility.cancel(this.transferId);
        }
    }
}
