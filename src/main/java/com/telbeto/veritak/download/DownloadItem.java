/*
 * Holds one download record and derives its local file name, path and storage class from its type,
 * id, url and folder; DownloadManager reads the stored path and slotId to start, skip or report a
 * download.
 */
package com.telbeto.veritak.download;

import android.content.Context;

import com.telbeto.veritak.core.LKApp;

public class DownloadItem {

	public DownloadItem() {
	}

	/**
	 * Stays -1 until an id is assigned; updatePath builds names from it.
	 */
	public long		itemId			= -1;
	public int		type;
	public String	url;
	public String	path;
	public String	folder			= null;
	public int		status;
	public int		slotId;
	public String	fileName;

	// 0, 1 or 2 depending on the item type
	public int		storageType		= 2;
	public long		startTime		= 0;
	public long		endTime			= 0;
	public long		lastUpdateTime	= 0;

	/**
	 * Returns early on a null or empty url. Types 4, 6, 7 and 9 to 11 set only storageType, and
	 * unknown types change nothing. E.g. type 2, id 42, folder B and a url ending in a.mp3 give
	 * 42.mp3 under the files dir at LK/B. A url with no dot makes substring(-1) throw.
	 */
	public void updatePath() {

		if (url == null || url.isEmpty())
			return;

		Context c = LKApp.instance;

		switch (type) {
		case 1:
			storageType = 1;
			fileName = "icon" + Long.toString(itemId) + ".png";
			path = c.getFilesDir() + "/LK/" + itemId + "/" + fileName;
		break;
		case 2:
			storageType = 2;
			fileName = Long.toString(itemId) + url.substring(url.lastIndexOf("."));
			path = c.getFilesDir() + "/LK/" + folder + "/" + fileName;
		break;
		case 3:
			storageType = 2;
			fileName = Long.toString(itemId) + url.substring(url.lastIndexOf("."));
			path = c.getFilesDir() + "/LK/Chat/" + folder + "/" + fileName;
		break;
		case 4:
			storageType = 2;
		break;
		case 5:
			storageType = 2;
			fileName = "ch" + folder + ".zip";
			path = c.getFilesDir() + "/ZIP/" + folder + "/" + fileName;
		break;
		case 6:
			storageType = 0;
		break;
		case 7:
			storageType = 2;
		break;
		case 8:
			storageType = 1;
			fileName = Long.toString(itemId) + url.substring(url.lastIndexOf("."));
			// Type 8 writes to an id-plus-pv.png path rather than to fileName.
			path = c.getFilesDir() + "/LK/" + folder + "/" + itemId + "pv.png";
		break;
		case 9:
			storageType = 2;
		break;
		case 10:
			storageType = 2;
		break;
		case 11:
			storageType = 2;
		break;
		case 12:
			storageType = 1;
			fileName = "pv" + Long.toString(itemId) + ".jpeg";
			path = c.getFilesDir() + "/LK/Chat/" + folder + "/" + fileName;
		break;
		case 13:
			storageType = 2;
			fileName = "desc" + folder + "-" + itemId + ".txt";
			path = c.getFilesDir() + "/DESC/" + folder + "/" + fileName;
		break;
		default:
		break;
		}
	}
}
