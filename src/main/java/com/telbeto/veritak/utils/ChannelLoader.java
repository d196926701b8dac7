/*
 * Loads one page of channels for a category from the local data store on a background AsyncTask
 * and hands them to a ContactsListener grouped into rows of three. load stores its arguments in
 * fields, resets the channel list and starts a ChannelLoadTask, cancelling any earlier task first.
 * The task shows progressView before it runs and reads cursor rows into the list that was current
 * when it was created. It then hides progressView and calls the listener with toRows of that list,
 * while a cancelled task only hides the view.
 */
package com.telbeto.veritak.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.telbeto.veritak.callbacks.ContactsListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

public class ChannelLoader {
	/**
	 * Replaced with a new empty list on each load, and each task keeps its own reference, so a
	 * superseded task never writes into the list a newer load uses.
	 */
	public ArrayList<ContactDetails> channels;
	/**
	 * Handle of the most recently started task, which load cancels before it starts another.
	 */
	public AsyncTask task = null;
	public DeviceRegistrationRequest settings = LKApp.instance.session;
	public Context context;
	public int categoryId;
	public View progressView;
	public ContactsListener listener;
	public int pageIndex = 0;
	
	// Groups the channels into rows of three
	public ArrayList<Triad> toRows(ArrayList<ContactDetails> channels) {
		// Fills triads left to right and starts a new one every third item. For five channels a..e
		// it returns [a,b,c] and [d,e,null], and an empty input gives an empty list.
		ArrayList<Triad> groupsArray = new ArrayList<Triad>();

		Triad triad = new Triad(null, null, null);
		// Slot the next channel takes in the current triad: 1 creates and adds a new triad, 2 and
		// 3 fill the rest, and after 3 it wraps back to 1.
		int triadIndex = 1;
		for (int j = 0; j < channels.size(); j++) {

			switch (triadIndex) {
			case 1:
				triad = new Triad(null, null, null);
				groupsArray.add(triad);
				triad.first = channels.get(j);
				triadIndex++;
				break;
			case 2:
				triad.second = channels.get(j);
				triadIndex++;
				break;
			case 3:
				triad.third = channels.get(j);
				triadIndex = 1;
				break;
			}

		}

		return groupsArray;
	}
	
	/**
	 * Must be called on the main thread, since AsyncTask execution is started here.
	 */
	public void load(int categoryId, View progressView, Context context, ContactsListener listener, int pageIndex) {
		channels = new ArrayList<ContactDetails>();
		// The task reads context, categoryId and pageIndex from these fields while it runs, so
		// they are set before it starts.
		this.context = context;
		this.categoryId = categoryId;
		this.progressView = progressView;
		this.listener = listener;
		this.pageIndex = pageIndex;
		
		// If the old task has not finished, cancel(true) makes AsyncTask call its onCancelled
		// instead of onPostExecute, so it cannot deliver stale rows to the listener.
		if (task != null) {
			task.cancel(true);
		}
		task = null;
		// executeOnExecutor exists from API 11, and the thread pool lets this load run alongside
		// other AsyncTasks instead of waiting on the default serial executor. Older platforms fall
		// back to execute().
		if (Build.VERSION.SDK_INT >= 11) {
			task = new ChannelLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task = new ChannelLoadTask().execute();
		}
	}
	
	class ChannelLoadTask extends AsyncTask<Void, Void, Boolean> {
		// The channel list that was current when this task was created; a later load gets its own.
		private final ArrayList<ContactDetails> rows = channels;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the query, which is why the view can be touched here.
			progressView.setVisibility(View.VISIBLE);
		}
		
		@Override 
		protected Boolean doInBackground(Void... arg) {

			// Runs off the main thread. onPostExecute does not look at the boolean and delivers
			// the rows either way.
			return queryChannels();
			
		}
		
		/**
		 * Fills this task's channels list from the cursor and returns true only when at least one
		 * row was read; a null or empty cursor yields false and an empty list.
		 */
		protected boolean queryChannels() {
			boolean result = false;
			LocalDataStore dataStore = new LocalDataStore(context);
			Cursor channelCursor = dataStore.getChannels(categoryId, pageIndex);
			// A null or empty cursor skips the read. The count check guarantees that moveToFirst
			// lands on a row, so the do-while body always has one to read.
			if (channelCursor != null && channelCursor.getCount() > 0) {
				
				channelCursor.moveToFirst();
				do {
					// Builds one channel per row by column name. isEmailReq becomes true only for
					// the value 1. The twelfth argument is the cursor's total row count, and the
					// slot ChannelSearcher fills with the banner gets an empty string here.
					ContactDetails gDetail = new ContactDetails(
							channelCursor.getString(channelCursor
									.getColumnIndex("ChannelName")),
							channelCursor.getString(channelCursor
									.getColumnIndex("ChannelDesc")), 
									channelCursor.getInt(channelCursor
											.getColumnIndex("IsSubscribed")), 
											channelCursor.getString(channelCursor
													.getColumnIndex("ChannelLogo")), 
													channelCursor.getString(channelCursor
															.getColumnIndex("ChannelHandle")), 
															channelCursor.getInt(channelCursor
																	.getColumnIndex("TotalSubscriberCount")), 
																	channelCursor.getLong(channelCursor
																			.getColumnIndex("ChannelServerID")), 
																			channelCursor.getInt(channelCursor
																					.getColumnIndex("IsMVR")), 
																					channelCursor.getInt(channelCursor
																							.getColumnIndex("SubscApprovalType")), 
																							channelCursor.getString(channelCursor
																									.getColumnIndex("PWD")), 
																									channelCursor.getInt(channelCursor
																											.getColumnIndex("AuthorType")), 
																											channelCursor.getCount(),
																											channelCursor.getString(channelCursor
																													.getColumnIndex("ChannelCategory")),
																													channelCursor.getInt(channelCursor
																															.getColumnIndex("HasPWD")),
																															channelCursor.getString(channelCursor
																																	.getColumnIndex("ChannelCategoryIcon")),
																																	channelCursor.getInt(channelCursor
																																			.getColumnIndex("isLocationReq")),
																																			channelCursor.getInt(channelCursor
																																					.getColumnIndex("ShowSubCount")),
																																					"",
																																					channelCursor.getInt(channelCursor
																																							.getColumnIndex("HasIntro")),
																																							channelCursor.getString(channelCursor
																																									.getColumnIndex("IntroText")),
																																									channelCursor.getInt(channelCursor
																																											.getColumnIndex("SubscriberAuthorType")),
																																											channelCursor.getInt(channelCursor
																																													.getColumnIndex("IsKastShareable")),
																																													channelCursor.getInt(channelCursor
																																															.getColumnIndex("ChannelType")),
																																															channelCursor.getInt(channelCursor
																																																	.getColumnIndex("MandatorySubType")),
																																																	channelCursor.getInt(channelCursor
																																																			.getColumnIndex("HasSubscriptionFilter")),
																																																			channelCursor.getString(channelCursor
																																																					.getColumnIndex("SubscriptionFilterName")),
																																																					channelCursor.getInt(channelCursor
																																																							.getColumnIndex("isEmailReq")) == 1 ? true : false,
																																																							channelCursor.getLong(channelCursor
																																																									.getColumnIndex("ChannelIntroFromId")),
																																																									channelCursor.getInt(channelCursor
																																																											.getColumnIndex("ReqRegularIntervalLoc")),
																																																											channelCursor.getInt(channelCursor
																																																													.getColumnIndex("ShowLocation")),
																																																													channelCursor.getInt(channelCursor
																																																															.getColumnIndex("PreviewContent")),
																																																															channelCursor.getString(channelCursor
																																																																	.getColumnIndex("PreviewUrl")));
					
					
					rows.add(gDetail);
					// Moving past the last row makes isAfterLast true, which ends the loop.
					channelCursor.moveToNext();
				} while(!channelCursor.isAfterLast());
				// The cursor is closed on both the filled and the empty path.
				channelCursor.close();
				result = true;
			} else {
				if (channelCursor != null) {
					channelCursor.close();
				}
			}
			
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// With no rows the listener is still called, with an empty list.
			progressView.setVisibility(View.GONE);
			listener.onContactsLoaded(toRows(rows));
		}
		
		@Override 
		protected void onCancelled() {
			// Runs instead of onPostExecute after a cancel, so the listener gets nothing from this
			// task; only the progress view it showed is hidden.
			super.onCancelled();
			progressView.setVisibility(View.GONE);
		}
		
	}
	
	
}
