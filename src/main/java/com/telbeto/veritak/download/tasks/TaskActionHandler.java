/*
 * Applies a finished download's outcome to the local database, choosing the update from the item's
 * type and whether its status is 1 (succeeded). execute only calls dispatchAction; the store and
 * item are fixed at construction.
 */
package com.telbeto.veritak.download.tasks;

import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.download.DownloadItem;

public abstract class TaskActionHandler {

    private LocalDataStore dataStore;
    private DownloadItem task;

    public TaskActionHandler(DownloadItem item, LocalDataStore store) {
        // Initialize

        this.task = item;
        this.dataStore = store;
    }

    protected void execute() {
        // Execute task action

        dispatchAction();
    }

    protected void dispatchAction() {

        // Dispatch action based on type; status 1 means the download succeeded
        switch (this.task.type) {
            case 1:
                // Channel logo
                if (task.status == 1) {
                    // Save path to cached file

                    dataStore.setChannelLogo(task.fileName, task.itemId);
                }
                break;

            case 2:
                // Kast media
                if (task.status == 1) {
                    // On success, type 2 records the file path with flag 0. The downloading state
                    // then becomes 2 on success and 3 for any other status.
                    dataStore.setKastMediaPath(task.fileName, task.itemId, 0);
                }

                // Update download status
                dataStore.setMediaDownloading(task.itemId, (task.status == 1 ? 2 : 3));
                break;

            case 3:
                // Message media
                if (task.status == 1) {
                    dataStore.updateMediaPath(task.fileName, task.itemId, 2);
                }
                dataStore.setMediaDownloadStatus(task.itemId, (task.status == 1 ? 2 : 3));
                break;

            case 8:
                // Message preview
                if (task.status == 1) {
                    // The preview path comes from the item id, so item 42 gives "42pv.png"; the
                    // item's own file name is not used.
                    dataStore.setKastMediaPath(task.itemId + "pv.png", task.itemId, 1);
                }
                break;

            case 12:
                // Message preview image
                if (task.status == 1) {
                    // For a preview image, only a failure changes the download status, setting it
                    // to 3.
                    dataStore.setChatMessagePreviewMedia(task.itemId, 1);
                } else {
                    dataStore.setMediaDownloadStatus(task.itemId, 3);
                }
                break;

            // Type 5 and any type not listed leave the database untouched.
            case 5:
                if (task.status == 1) {
                }
                break;
        }
    }
}
