/*
 * Lists the user's bookmarked kasts from the local database and offers a delete mode for removing
 * several at once. onCreate loads the bookmark rows and gives them to the adapter. Tapping a row
 * opens KastActivity with request code 2, and onActivityResult reloads the list when that screen
 * reports a change. The delete icon turns on delete mode, which shows the select-all box and the
 * cancel and delete buttons and sets adapter editMode. Deleting removes the selected bookmarks,
 * purgeDeletedData then removes pending-deleted kasts and deleted channels along with their cached
 * files, and exitDeleteMode restores the normal toolbar.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.adapters.BookmarkAdapter;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.BookmarkItem;

import java.io.File;
import java.util.ArrayList;

public class BookmarkActivity extends ReceiverBaseActivity {
	
	/**
	 * Filled once in onCreate and handed to the adapter; later reloads change adapter.items
	 * instead.
	 */
	public ArrayList<BookmarkItem> bookmarks=new ArrayList<BookmarkItem>();

	public ListView listView;
	public BookmarkAdapter adapter;
	public boolean deleteMode = false;
	Toolbar toolbar;
	public Typeface typeface;
	/**
	 * The delete icon view, stored by setDeleteBar so that exitDeleteMode can show it again. It
	 * stays null until delete mode has been entered once.
	 */
	public View deleteIcon;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);
		typeface = Typeface.createFromAsset(this.getAssets(),
				"fontawesome-webfont.ttf");
		this.setupToolbar();
		bookmarks.addAll(loadBookmarks());
		listView = (ListView)this.findViewById(R.id.a_bm_bmlist);
		// While the list has no rows, the android.R.id.empty view is shown in its place.
		listView.setEmptyView(findViewById(android.R.id.empty));
		adapter = new BookmarkAdapter(this, bookmarks);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's row id is sent as kastID and channelID is 0. Request code 2 is the
				// one onActivityResult checks.
				Intent i = new Intent(view.getContext(),KastActivity.class);
				i.putExtra("kastID", id);  
				i.putExtra("channelID", 0);
				i.putExtra("requestFrom", "Bookmark");
				startActivityForResult(i,2);
				
				
			}
		});
		
		setupSelectAllBox();
		setupCancelButton();
		setupDeleteButton();
		setupDeleteIcon();
	}
	

	// refresh the bookmarks after returning from a kast that changed
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

			// A reload happens when any of the int flags equals 1 or isKastDeleted is true. Only
			// an actionBM change also runs purgeDeletedData.
			if (requestCode == 2) {  
				if((data.getIntExtra("isRead", 0) == 1) || data.getIntExtra("actionBM", 0) == 1 || data.getIntExtra("isPollParticipated", 0) == 1 || data.getIntExtra("isActed", 0) == 1 || data.getIntExtra("isMediaDownloaded", 0) == 1 || data.getIntExtra("isVisitedChat", 0) == 1 || data.getBooleanExtra("isKastDeleted",false)){
					adapter.items.clear();
					adapter.items.addAll(loadBookmarks());
					adapter.notifyDataSetChanged();
					if(data.getIntExtra("actionBM", 0) == 1)
						this.purgeDeletedData();
				}
			
		}
	}
	
	
	/**
	 * The title, the delete icon and the cancel and delete buttons are styled once here; delete
	 * mode only changes their visibility later.
	 */
	private void setupToolbar(){
		// setup toolbar
		toolbar = (Toolbar) this.findViewById(R.id.a_bm_toolbar);
		this.setSupportActionBar(toolbar);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setTitle("");
		((TextView) this.findViewById(R.id.a_bm_toolbar_title))
				.setText(this.getString(R.string.title_activity_bookmark));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		
		DeviceRegistrationRequest.applyToolbarBackground(toolbar);
		DeviceRegistrationRequest.applyBoldSecondaryText(this.findViewById(R.id.a_bm_toolbar_title));
		DeviceRegistrationRequest.applyAccentText(this.findViewById(R.id.a_bm_delicon));
		DeviceRegistrationRequest.tintNavigationIcon(toolbar);
		
		DeviceRegistrationRequest.applyStyle(this.findViewById(R.id.a_bm_cancel_button),3);
		DeviceRegistrationRequest.applyStyle(this.findViewById(R.id.a_bm_del_button),3);
		
	}
	/**
	 * Works in two passes over LocalDataStore cursors. First, each pending-deleted kast loses its
	 * cached image and its row. Then each deleted channel loses its LK directory and its row. Each
	 * cursor is closed after its pass.
	 */
	public void purgeDeletedData() {

		// delete pending consumed kast
		Cursor cursor = new LocalDataStore(this).getPendingDeletedKasts();

		int count = cursor.getCount();
		// The do/while body runs at least once, so the loop is entered only when the cursor has
		// rows.
		if (count > 0) {
			cursor.moveToFirst();
			do {
				
				String channelId = Long.toString(cursor.getLong(cursor.getColumnIndex("ChannelID")));
				String kastId = Long.toString(cursor.getLong(cursor.getColumnIndex("_id")));

				// For ChannelID 7 and _id 42, this is <filesDir>/LK/7/42.png.
				File file = new File(getFilesDir() + "/LK/" + channelId + "/" +kastId + ".png");
				
				if (file.exists())
					file.delete();
	
				new LocalDataStore(this).deleteKast(
						cursor.getLong(cursor.getColumnIndex("_id")),
						cursor.getLong(cursor.getColumnIndex("ChannelID")));

			cursor.moveToNext();
			} while (!cursor.isAfterLast());
		}

		cursor.close();

		Cursor delChannel = new LocalDataStore(this).getDeletedChannels();

		int delChanelCount = delChannel.getCount();

		if (delChanelCount > 0) {

			delChannel.moveToFirst();

			do {
				//when channel deleted the localrecord deleted from database but not from filesystem
				// so first delete directory then delete from db
				if(delChannel.getLong(delChannel.getColumnIndex("_id")) != delChannel
						.getLong(delChannel.getColumnIndex("ChannelID")))	{
					// Only rows whose _id differs from their ChannelID get here, and the directory
					// is named by _id; the row itself is deleted in both cases.
					String channelId = Long.toString(delChannel.getLong(delChannel.getColumnIndex("_id")));
	
					// delete the channel's media from device memory if any
					final File dir = new File(getFilesDir() + "/LK/" + channelId );
	
					if (dir.exists()) {
						// listFiles returns null when the path is not a readable directory. The
						// files go first because File.delete removes only empty directories.
						File[] files = dir.listFiles();
						if (files != null) {
							for (File file : files) {
								file.delete();
							}
						}
						dir.delete();
					}
				}
				// delete the record from localdb
				new LocalDataStore(this).deleteChannel(delChannel
						.getLong(delChannel.getColumnIndex("_id")));

				delChannel.moveToNext();

			} while (!delChannel.isAfterLast());
		}

		delChannel.close();

	}

	/**
	 * Builds a new list from every bookmark row, reading each column by name in the order the
	 * BookmarkItem constructor takes them. An empty cursor gives an empty list, and the cursor is
	 * closed in both cases.
	 */
	public ArrayList<BookmarkItem> loadBookmarks() {
		ArrayList<BookmarkItem> returnValue = new ArrayList<BookmarkItem>();
		Cursor friends = new LocalDataStore(this).getBookmarks();

		int count = friends.getCount();
		
		if (count >=1) {
			friends.moveToFirst();
			do {
				BookmarkItem entry = new BookmarkItem(friends.getLong(friends.getColumnIndex("_id")),
						friends.getLong(friends.getColumnIndex("ChannelID")),
						friends.getString(friends.getColumnIndex("CreatedOn")),
						friends.getInt(friends.getColumnIndex("KastCategeory")),
						friends.getInt(friends.getColumnIndex("URLPath")),
						friends.getInt(friends.getColumnIndex("URLType")),
						
						friends.getString(friends.getColumnIndex("URL")),
						friends.getString(friends.getColumnIndex("MediaPath")),
						friends.getString(friends.getColumnIndex("MsgSummary")),
						friends.getInt(friends.getColumnIndex("HasNewUpdate")),
						friends.getString(friends.getColumnIndex("Title")),
						friends.getString(friends.getColumnIndex("BookMarkedOn")),
						friends.getString(friends.getColumnIndex("ChannelName")),
						friends.getInt(friends.getColumnIndex("IsParticipated")),
						
						friends.getInt(friends.getColumnIndex("IsPollClosed")),
						friends.getInt(friends.getColumnIndex("IsRead")),
						friends.getInt(friends.getColumnIndex("SubscApprovalStatus")),
						friends.getInt(friends.getColumnIndex("IsDeleted")),
						friends.getInt(friends.getColumnIndex("ApprovalStatus")),
						friends.getInt(friends.getColumnIndex("IsApprovalReceipt")),
						friends.getLong(friends.getColumnIndex("LastChatThreadID")),
						friends.getInt(friends.getColumnIndex("KastChatType")),
						friends.getInt(friends.getColumnIndex("ChatUnreadCount")),
						friends.getInt(friends.getColumnIndex("KastChatUserStatus")),
						friends.getLong(friends.getColumnIndex("ServerFromId")),
						
						friends.getString(friends.getColumnIndex("OrginKastChannel")),
						friends.getString(friends.getColumnIndex("KastedBy"))
						);
				
				
				returnValue.add(entry);
				friends.moveToNext();
			} while (!friends.isAfterLast());

		}
		
			friends.close();
		
		

		return returnValue;

	}

	public void setupSelectAllBox() {
		CheckBox box = (CheckBox) findViewById(R.id.a_bm_del_all);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Every item is marked and the adapter notified, so each row redraws with the new
				// checkbox state.
				setAllSelected(isChecked);
				adapter.notifyDataSetChanged();
			}
		});

	}


	/**
	 * Changes only the selected flags in adapter.items; each caller refreshes the view itself.
	 */
	public void setAllSelected(boolean isChecked) {

		for (BookmarkItem item : adapter.items) {
			item.selected = isChecked;
		}
	}

	public void setupCancelButton() {
		((TextView) findViewById(R.id.a_bm_cancel_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						exitDeleteMode();

					}

				});
	}
	

	public void setupDeleteButton() {
		((TextView) findViewById(R.id.a_bm_del_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// call delete function and update ui
						deleteSelected();
						// The list is reloaded from the database after the deletion, and
						// exitDeleteMode then notifies the adapter, so the reloaded rows are
						// shown.
						adapter.items.clear();
						adapter.items.addAll(loadBookmarks());
						exitDeleteMode();
					}

				});
	}

	public void setupDeleteIcon() {
		Button btn = (Button) findViewById(R.id.a_bm_delicon);
		btn.setTypeface(typeface);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					setDeleteBar(v);
			}

		});
	}
	
	/**
	 * Deletes the bookmark of each item whose selected flag is set, then purges pending-deleted
	 * kasts and deleted channels.
	 */
	public void deleteSelected(){
		LocalDataStore ds = new LocalDataStore(this);
		for(BookmarkItem item : adapter.items){
			
			if(item.selected)
				ds.deleteBookmark(item.id);
		}
		
		purgeDeletedData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated here; returning true still lets the options menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
			
			
		default:

			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reverses setDeleteBar: it restores the title and the home button, hides the select-all box
	 * and the buttons, and turns off adapter editMode. If the box was checked, setChecked(false)
	 * also fires its listener.
	 */
	public void exitDeleteMode(){
		
		deleteMode = false;
		//hide checkbox cancel, delete button and action bar change
		((TextView) this.findViewById(R.id.a_bm_toolbar_title)).setVisibility(View.VISIBLE);
		((CheckBox) findViewById(R.id.a_bm_del_all)).setVisibility(View.GONE);
		((CheckBox) findViewById(R.id.a_bm_del_all)).setChecked(false);
		((TextView) findViewById(R.id.a_bm_cancel_button)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.a_bm_del_button)).setVisibility(View.GONE);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		DeviceRegistrationRequest.tintNavigationIcon(toolbar);
		// deleteIcon was stored by setDeleteBar, which runs before the cancel and delete buttons
		// become visible.
		deleteIcon.setVisibility(View.VISIBLE);
		
		//leave edit mode
		adapter.editMode = false;
		setAllSelected(false);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Enters delete mode from the clicked icon v, which is hidden and kept in deleteIcon. The home
	 * button stays hidden while the mode is on, and every item starts unselected.
	 */
	public void setDeleteBar(View v){
		
		v.setVisibility(View.GONE);
		deleteMode = true;
		((TextView) this.findViewById(R.id.a_bm_toolbar_title)).setVisibility(View.GONE);
		((CheckBox) findViewById(R.id.a_bm_del_all)).setVisibility(View.VISIBLE);
		((CheckBox) findViewById(R.id.a_bm_del_all)).setButtonDrawable(R.drawable.radiobutton_s);
		((CheckBox) findViewById(R.id.a_bm_del_all)).setChecked(false);
		((TextView) findViewById(R.id.a_bm_cancel_button)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.a_bm_del_button)).setVisibility(View.VISIBLE);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		
		//change this mode to edit mode 
		adapter.editMode = true;
		setAllSelected(false);
		adapter.notifyDataSetChanged();
		this.deleteIcon = v;
	}
}
