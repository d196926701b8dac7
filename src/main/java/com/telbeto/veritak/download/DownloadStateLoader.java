/*
 * Runs the inherited TaskActionHandler work for one item and store as soon as it is constructed,
 * so callers create it with new and keep no reference.
 */
package com.telbeto.veritak.download;

import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.download.tasks.TaskActionHandler;

class DownloadStateLoader extends TaskActionHandler {

	DownloadStateLoader(DownloadItem item, LocalDataStore database) {
		super(item, database);
		execute();
	}

}
