/*
 * Executes the inherited TaskCompleteHandler work for an item immediately on construction;
 * DownloadManager.onStarted creates one per started download.
 */
package com.telbeto.veritak.download;

import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.download.tasks.TaskCompleteHandler;

public class DownloadTracker extends TaskCompleteHandler {

	protected DownloadTracker(DownloadItem item, LocalDataStore database) {
		super(item, database);
		execute();
	}
}
