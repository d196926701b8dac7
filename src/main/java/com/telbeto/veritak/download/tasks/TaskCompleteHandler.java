/*
 * Writes database state for download items of type 2 or 3, setting their downloading status to 1,
 * unlike the 2 or 3 that TaskActionHandler writes. execute only delegates to dispatchAction.
 */
package com.telbeto.veritak.download.tasks;

import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.download.DownloadItem;

public abstract class TaskCompleteHandler {
    LocalDataStore dataStore;
    DownloadItem task;

    protected void execute() {
        // Execute completion action

        dispatchAction();
    }

    protected TaskCompleteHandler(DownloadItem item, LocalDataStore store) {
        this.dataStore = store;
        this.task = item;
    }

    protected void dispatchAction() {
        // Dispatch action based on type
        switch (task.type) {
            case 2:

                // Update download status
                dataStore.setMediaDownloading(task.itemId, 1);
                break;

            case 3:

                // Update download status
                dataStore.updateMediaPath(task.fileName, task.itemId, 0);
                dataStore.setMediaDownloadStatus(task.itemId, 1);
                break;

            default:
                // Ignore
                break;
        }
    }
}
