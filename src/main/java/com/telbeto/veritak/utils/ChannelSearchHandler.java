/*
 * Opens a channel by the handle taken from LKApp.instance.deviceKey. The local store is checked
 * first, and a match opens ChannelViewActivity at once. Otherwise, when the network is available,
 * a ChannelSearchLoader search starts with this object as its listener, and onMessagesLoaded later
 * opens SubscribeActivity or shows a not-found toast.
 */
package com.telbeto.veritak.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.ChannelViewActivity;
import com.telbeto.veritak.activities.SubscribeActivity;
import com.telbeto.veritak.callbacks.MessagesListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.ContactDetails;

import java.util.ArrayList;

public class ChannelSearchHandler implements MessagesListener {

	DeviceRegistrationRequest settings = LKApp.instance.session;
	public Context context;
	String searchText;

	public ChannelSearchHandler(Context context) {
		this.context = context;
		// The key is read and then cleared, so a handler built later sees null and its
		// searchChannel returns false instead of repeating the search.
		searchText = LKApp.instance.deviceKey;
		LKApp.instance.deviceKey = null;
	}

	/**
	 * Returns true once a screen is opened or a network search is started. Returns false for a
	 * null or empty handle, or when no local channel matches and ensureNetwork fails.
	 */
	public boolean searchChannel() {
		boolean success = false;
		if (searchText != null && !searchText.isEmpty()) {
			LocalDataStore db = new LocalDataStore(context);
			long channelID = db.getChannelIdByHandle(searchText);
			// An ID of 0 is taken to mean no local channel has this handle.
			if (channelID != 0L) {
				Intent i = new Intent(context, ChannelViewActivity.class);
				i.putExtra("channelID", channelID);
				context.startActivity(i);
				success = true;
			} else {
				if (settings.ensureNetwork()) {
					ProgressDialog progress = new ProgressDialog(context);
					progress.setMessage("Searching channel...\n" + searchText);
					progress.setCancelable(false);
					new ChannelSearchLoader().startSearch(0, null, searchText,
							0, this, progress);
					success = true;
				}
			}
		}
		return success;

	}

	@Override
	public void onMessagesLoaded(ArrayList<ContactDetails> lst) {
		try {
			// Only the first result's id becomes the channel to open; the whole list goes along
			// with position 0.
			if (lst != null && lst.size() > 0) {
				Intent intentImage = new Intent(context, SubscribeActivity.class);
				intentImage.putExtra("serverChannelID", lst.get(0).id);
				intentImage.putExtra("position", 0);
				intentImage.putExtra("SearchArrayList", lst);
				intentImage.putExtra("requestFrom", "Search Result");
				context.startActivity(intentImage);
			} else {
				settings.showToast(context.getString(R.string.channel) + "- '" + searchText + "' " + context.getString(R.string.notfound), Toast.LENGTH_LONG);
			}
			// In search mode 3 the secondary receiver is unregistered after both found and
			// not-found results.
			if(settings.channelSearchMethod == 3 && LKApp.instance.secondaryReceiver != null){
				LKApp.instance.secondaryReceiver.unregister();
			}
		} catch (Exception ex) {
			// Any exception while opening the result or building the toast ends here with the
			// generic search error toast.
			settings.showToast(context.getString(R.string.toast_errorsearching), Toast.LENGTH_SHORT);
		}
	}
}
