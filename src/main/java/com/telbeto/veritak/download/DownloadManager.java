/*
 * Runs a single shared download queue backed by LocalDataStore, starting each item as an HTTP
 * download or an S3 task and keying running tasks by slot id. Static entry points create the
 * instance on first use. replaceAndStart stores the item, cancelling an older in-progress entry
 * with a different url, and fillQueue pulls queued items from the store up to the configured
 * limit. Tasks report back through the DownloadListener methods, which save state, run handler
 * tasks, send local broadcasts for every type except 8 and refill the queue when a task finishes.
 */
package com.telbeto.veritak.download;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.download.tasks.HttpDownloader;
import com.telbeto.veritak.download.tasks.S3DownloadTask;

import java.io.File;

public class DownloadManager implements DownloadListener {

	/**
	 * Created lazily by each static entry point; the constructor also assigns it.
	 */
	private static DownloadManager				instance;
	private final String						tag					= "LKDM";
	private LocalDataStore						database;
	/**
	 * Running tasks keyed by slotId, one map per downloader kind.
	 */
	private SparseArray<HttpDownloader>			activeDownloads;
	private SparseArray<S3DownloadTask>			activeFileTasks;

	/**
	 * Limit read from resources; fillQueue counts only activeDownloads against it.
	 */
	private int									maxParallelDownloads	= 0;

	private DownloadManager() {
		instance = this;
		database = new LocalDataStore(LKApp.instance);
		database.open();
		maxParallelDownloads = LKApp.instance.getResources().getInteger(R.integer.max_parallel_downloads);
		activeDownloads = new SparseArray<HttpDownloader>();
		activeFileTasks = new SparseArray<S3DownloadTask>();
	}

	public static void start() {
		if (instance == null)
			instance = new DownloadManager();

		instance.fillQueue();
	}

	public static void enqueue(DownloadItem item, boolean fileTask) {
		// Only URLs on the configured S3 bucket host may use an S3 task; others take the HTTP
		// path.
		if (!item.url.contains(ServerConfig.awsBucketName + ".s3.amazonaws.com"))
			fileTask = false;

		if (instance == null)
			instance = new DownloadManager();

		instance.startItemOfType(item, fileTask);
	}

	public static void replaceAndStart(DownloadItem item, boolean insertFirst, boolean fileTask) {
		if (!item.url.contains(ServerConfig.awsBucketName + ".s3.amazonaws.com"))
			fileTask = false;

		if (instance == null)
			instance = new DownloadManager();

		instance.replaceItem(item, fileTask);
		// With insertFirst this item starts before the queue is refilled; otherwise it waits for
		// fillQueue to pick it up from the store.
		if (insertFirst)
			instance.startItem(item, fileTask);

		instance.fillQueue();
	}

	/**
	 * Broadcast an intent with a name describing the operation taking place on the specific download
	 * 
	 * @param act
	 *            The action name of the Broadcast
	 * @param bundle
	 *            The extras describing the download item
	 */
	private void broadcast(String act, Bundle bundle) {
		Intent intent = new Intent(act);
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(LKApp.instance).sendBroadcast(intent);
	}

	/**
	 * Check for available slots and fill them with items in queue
	 */
	private synchronized void fillQueue() {
		// E.g. a limit of 3 with 1 HTTP download running asks the store for at most 2 queued
		// items. Each one uses S3 or HTTP depending on whether AWS is configured, not on its URL.
		int slotsLeft = maxParallelDownloads - activeDownloads.size();

		if (slotsLeft > 0) {
			DownloadItem[] queuedItems = database.getQueuedItems(slotsLeft);
			if (queuedItems != null)
				for (DownloadItem item : queuedItems)
					startItem(item, ServerConfig.awsConfigured);
		}

		if (slotsLeft == maxParallelDownloads && activeDownloads.size() == 0) {
		}
	}

	/**
	 * If a different entry exists for the same item, cancel its download when in progress. The new item is then stored,
	 * unless the same entry is already complete.
	 * 
	 * @param item
	 *            The new item to replace any that match
	 * 
	 */
	private synchronized void replaceTaskItem(DownloadItem item) {
		DownloadItem existingItem = database.findItem(item.itemId, item.type, item.url);

		if (existingItem == null || existingItem.url.equals(item.url)) {
			// 1: complete
			if (existingItem != null && existingItem.status == 1) {
				return;
			}
		}
		else {
			// Cancel any active downloads (3: in progress)
			if (existingItem.status == 3) {
				// The old entry's slotId locates the task; the new item is saved whether or not a
				// task was found.
				HttpDownloader ongoingTask = activeDownloads.get(existingItem.slotId);
				if (ongoingTask != null)
					ongoingTask.cancel();
			}
		}

		database.saveItem(item);
	}

	/**
	 * Same rules as replaceTaskItem, but cancels the task from the S3 task map.
	 */
	private synchronized void replaceFileItem(DownloadItem item) {
		DownloadItem existingItem = database.findItem(item.itemId, item.type, item.url);

		if (existingItem == null || existingItem.url.equals(item.url)) {
			// 1: complete
			if (existingItem != null && existingItem.status == 1) {
				return;
			}
		}
		else {
			// Cancel any active downloads (3: in progress)
			if (existingItem.status == 3) {
				S3DownloadTask ongoingTask = activeFileTasks.get(existingItem.slotId);
				if (ongoingTask != null)
					ongoingTask.cancel();
			}
		}

		database.saveItem(item);
	}

	private void replaceItem(DownloadItem item, boolean useS3) {
		if (useS3)
			replaceFileItem(item);
		else
			replaceTaskItem(item);
	}

	/**
	 * Start downloading the stored entry of the item unless it is already active; if its file is already complete,
	 * broadcast success instead
	 * 
	 * @param item
	 *            The item to check
	 */
	private synchronized void startTask(DownloadItem item) {
		DownloadItem queuedItem = database.findItem(item.itemId, item.type, item.url);

		// Works from the stored entry, so its slotId and path decide activity and completion;
		// nothing starts if that slot is already busy.
		if (queuedItem == null || queuedItem.url.isEmpty() || activeDownloads.get(queuedItem.slotId) != null)
			return;

		if (queuedItem.status != 1 || !new File(queuedItem.path).exists()) {
			HttpDownloader downloader = new HttpDownloader(queuedItem, DownloadManager.this);
			downloader.start();
			activeDownloads.put(queuedItem.slotId, downloader);
		}
		// items of type 8 are not broadcast
		else if (queuedItem.type != 8)
			broadcast("DownloadManager.Action.Success", itemBundle(queuedItem));
	}

	private void startItem(DownloadItem item, boolean useS3) {
		if (useS3) {
			// Any exception while starting an S3 task marks the item failed and broadcasts Failed.
			try {
				startFileTask(item);
			}
			catch (Exception ex) {
				failFileTask(item);
			}
		}
		else
			startTask(item);
	}

	private synchronized void startFileTask(DownloadItem item) {
		DownloadItem queuedItem = database.findItem(item.itemId, item.type, item.url);
		// Unlike startTask, an empty url is not rejected here.
		if (queuedItem == null || activeFileTasks.get(queuedItem.slotId) != null)
			return;

		if (queuedItem.status != 1 || !new File(queuedItem.path).exists()) {
			S3DownloadTask downloader = new S3DownloadTask(LKApp.instance, queuedItem, DownloadManager.this);
			downloader.start();
			activeFileTasks.put(queuedItem.slotId, downloader);
		}
		else if (queuedItem.type != 8)
			broadcast("DownloadManager.Action.Success", itemBundle(queuedItem));
	}

	private void startItemOfType(DownloadItem item, boolean useS3) {
		if (useS3)
			failFileTask(item);
		else
			failTask(item);
	}

	/**
	 * Cancel the task being executed for the item and remove its slot from the database
	 * 
	 * @param item
	 *            The item to cancel
	 */
	private synchronized void failTask(DownloadItem item) {
		// A value of -1 means the item holds no slot, so there is nothing to cancel or remove.
		int slotId = database.getSlotId(item);

		if (slotId != -1) {
			HttpDownloader task = activeDownloads.get(slotId);
			if (task != null)
				task.cancel();

			database.removeSlot(slotId);
		}

		// The loader runs on construction, so no reference is kept.
		new DownloadStateLoader(item, database);
		if (item.type != 8)
			broadcast("DownloadManager.Action.Failed", itemBundle(item));
	}

	private synchronized void failFileTask(DownloadItem item) {
		int slotId = database.getSlotId(item);

		if (slotId != -1) {
			S3DownloadTask task = activeFileTasks.get(slotId);
			if (task != null)
				task.cancel();

			database.removeSlot(slotId);
		}

		new DownloadStateLoader(item, database);
		if (item.type != 8)
			broadcast("DownloadManager.Action.Failed", itemBundle(item));
	}

	private Bundle itemBundle(DownloadItem item) {
		Bundle bundle = new Bundle();
		bundle.putLong("itemId", item.itemId);
		bundle.putInt("itemType", item.type);
		bundle.putInt("itemStatus", item.status);
		bundle.putString("itemUrl", item.url);
		bundle.putString("itemPath", item.path);
		bundle.putString("fileName", item.fileName);

		return bundle;
	}

	@Override
	public void onStarted(DownloadItem item) {
		// Constructed only for its side effect, since its handler runs at once; this callback is
		// not synchronized.
		new DownloadTracker(item, database);
		if (item.type != 8)
			broadcast("DownloadManager.Action.Started", itemBundle(item));
	}

	@Override
	public void onProgress(DownloadItem item, int size, int loaded) {
		Bundle b = itemBundle(item);
		b.putInt("itemSize", size);
		b.putInt("itemDownloaded", loaded);

		if (item.type != 8)
			broadcast("DownloadManager.Action.Progress", b);
	}

	@Override
	public synchronized void onFinished(DownloadItem item, boolean success) {
		// Both maps drop the slot because either task kind may have finished.
		database.saveItem(item);
		activeDownloads.remove(item.slotId);
		activeFileTasks.remove(item.slotId);

		// Recomputing the path after saving means the broadcasts carry the derived path.
		item.updatePath();
		new DownloadStateLoader(item, database);

		// Type 8 gets no broadcast and keeps its slot in the store; other types release their slot
		// only on success.
		if (item.type != 8)
			if (success) {
				broadcast("DownloadManager.Action.Success", itemBundle(item));
				database.removeSlot(item.slotId);
			}
			else {
				// type 5: compressed chapters
				if (item.type == 5) {
					// A failed chapter archive also sets the chapter download state to 1 and sends
					// a generic failure broadcast.
					database.setChapterDownloadState(1);
					broadcast("DOWNLOAD_FAILED", new Bundle());
				}
				broadcast("DownloadManager.Action.Failed", itemBundle(item));
			}

		// Refills the freed slot from the queue.
		fillQueue();
	}
}
