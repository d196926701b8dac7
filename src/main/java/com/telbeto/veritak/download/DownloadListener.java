/*
 * Callbacks a download task makes, in order: started, progress, then finished with its outcome.
 */
package com.telbeto.veritak.download;

public interface DownloadListener {

	void onStarted(DownloadItem item);

	void onProgress(DownloadItem item, int size, int loaded);

	void onFinished(DownloadItem item, boolean success);

}
