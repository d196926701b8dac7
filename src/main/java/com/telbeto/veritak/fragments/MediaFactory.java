/*
 * Shows the stored media of one channel or chat thread as a selectable gallery, with layout and
 * query filter chosen from the MediaType passed to newInstance. onCreate reads the arguments and
 * registers a local receiver that reloads after deletions elsewhere. onCreateView sets the type
 * filter, then setupRecycler runs the first query. Selection state lives in the adapter and in the
 * static ThumbMediaPlayer.selectionMode flag; it decides which menu items appear, the share and
 * delete actions, and how home or the back broadcast is handled. The back receiver is registered
 * only while the fragment is the visible page.
 */
package com.telbeto.veritak.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.adapters.GalleryRecyclerAdapter;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.views.ThumbMediaPlayer;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

	public class MediaFactory extends Fragment implements GalleryRecyclerAdapter.SelectionListener {
	public enum MediaType {
		Images,
		Videos,
		Audios,
		DOCs,
		Channels
	}

	View rootView;

	RecyclerView galleryList;
	IconTextView emptyView;
	GalleryRecyclerAdapter adapter;
	/**
	 * Set only in onCreate, from the "FragmentType" argument; onCreateView and setupRecycler both
	 * switch on it.
	 */
	private MediaType mediaType;
	/**
	 * Both ids default to -1 when absent. A channelId of -1 together with a chatThreadId other
	 * than -1 selects the per-thread query; any other combination queries by channel.
	 */
	private long channelId;
	private long chatThreadId;

	/**
	 * Passed unchanged to every LocalDataStore query. onCreateView fills it per media type before
	 * the first load; for Channels it stays empty.
	 */
	String typeFilter = "";

	/**
	 * Fires on the local "LK.MEDIA.DELETE" broadcast. It repeats the reload and empty-view toggle
	 * of deleteSelected, so a gallery stays current when media is removed outside it.
	 */
	BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent data) {
			LocalDataStore lds = new LocalDataStore(LKApp.instance);
			ArrayList<MediaItem> mediaItems = null;
			if (channelId == -1 && chatThreadId != -1) {
				mediaItems = lds.getMediaForThread(channelId, chatThreadId, typeFilter);
			}
			else {
				mediaItems = lds.getMediaForChannel(channelId, typeFilter);
			}
			if (adapter == null) {
				return;
			}
			adapter.setItems(mediaItems);
			if (adapter.getItemCount() == 0) {
				rootView.setBackgroundResource(R.color.black);
				galleryList.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			else {
				galleryList.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Packs the arguments that onCreate reads back. The type travels as its enum name so valueOf
	 * can restore it. Example: newInstance(Videos, -1, 42) loads the media of thread 42 rather
	 * than of a channel.
	 */
	public static MediaFactory newInstance(MediaType mediaType, long channelId, long chatThreadId) {
		MediaFactory fragment = new MediaFactory();
		Bundle params = new Bundle();
		params.putString("FragmentType", mediaType.toString());
		params.putLong("ChannelId", channelId);
		params.putLong("Chat_Thread_Id", chatThreadId);
		fragment.setArguments(params);

		return fragment;
	}

	void setupRecycler() {
		galleryList = (RecyclerView)rootView.findViewById(R.id.galleryList);
		// emptyView must already be found, which onCreateView does before calling this.
		emptyView.setVisibility(View.GONE);
		galleryList.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = null;
		// Images and Videos get a two-column staggered grid; DOCs, Audios and Channels get a
		// single-column list.
		switch (mediaType) {
			case Images:
			case Videos:
				layoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL);
				galleryList.setLayoutManager(layoutManager);
				break;
			default:
				layoutManager = new LinearLayoutManager(getContext());
				galleryList.setLayoutManager(layoutManager);
				break;
		}
		LocalDataStore lds = new LocalDataStore(LKApp.instance);
		ArrayList<MediaItem> mediaItems = null;
		if (channelId == -1 && chatThreadId != -1) {
			mediaItems = lds.getMediaForThread(channelId, chatThreadId, typeFilter);
		}
		else {
			mediaItems = lds.getMediaForChannel(channelId, typeFilter);
		}
		adapter = new GalleryRecyclerAdapter(getContext(), mediaItems, this);
		galleryList.setAdapter(adapter);
		// With no items the list is hidden and the empty view shown on a black background, which
		// overrides the white that onCreateView set for DOCs and Audios.
		if (adapter.getItemCount() == 0) {
			rootView.setBackgroundResource(R.color.black);
			galleryList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		else {
			galleryList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCountChanged(int count) {getActivity().supportInvalidateOptionsMenu();}

	/**
	 * shareEnabled is copied from the item only when exactly one item is selected; at other counts
	 * it keeps its last value, and onCreateOptionsMenu also requires a count of one before showing
	 * share.
	 */
	@Override
	public void onItemToggled(MediaItem item) {
		if (adapter.getSelectedCount() == 1) {
			shareEnabled = adapter.getSelectedItems()[0].isShareable;
		}
	}

	void clearSelection() {
		if (adapter != null) {
			adapter.clearSelection();
		}
	}

	/**
	 * Deletion runs only from the listener paired with the delete label. The cancel one just
	 * dismisses the dialog and leaves the selection intact.
	 */
	void confirmDelete() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setTitle("Delete Media");
		dialog.setMessage("Are you sure you want to delete ?");
		dialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				deleteSelected();
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();}
		});
		dialog.create().show();
	}

	/**
	 * Deletes the selected items, then re-queries with the same thread-or-channel rule as
	 * setupRecycler instead of removing entries from the adapter, so the list matches the store.
	 */
	void deleteSelected() {
		LocalDataStore lds = new LocalDataStore(LKApp.instance);
		MediaItem[] items = adapter.getSelectedItems();
		if (items != null) {
			lds.deleteMedia(items);
		}
		ArrayList<MediaItem> mediaItems = null;
		if (channelId == -1 && chatThreadId != -1) {
			mediaItems = lds.getMediaForThread(channelId, chatThreadId, typeFilter);
		}
		else {
			mediaItems = lds.getMediaForChannel(channelId, typeFilter);
		}
		adapter.setItems(mediaItems);
		if (adapter.getItemCount() == 0) {
			rootView.setBackgroundResource(R.color.black);
			galleryList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		else {
			galleryList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		// The flag is static on ThumbMediaPlayer, so clearing it here ends selection mode for
		// everything that reads it.
		ThumbMediaPlayer.selectionMode = false;
	}

	boolean shareEnabled = false;

	/**
	 * Uses the first selected item, since the menu offers share only when exactly one is selected.
	 * An item whose downloadState is not 2, or whose localPath is empty, gets a toast instead of a
	 * share intent.
	 */
	public void shareSelected() {
		MediaItem item = adapter.getSelectedItems()[0];
		if (item.downloadState == 2) {
			if (item.localPath.isEmpty()) {
				LKApp.instance.session.showToast(getString(R.string.toast_kastsharemednodown), Toast.LENGTH_LONG);
			}
			else {
				File file = new File(item.localPath);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The authority string must match the FileProvider declared for the app, or
				// getUriForFile throws.
				Uri uri = FileProvider.getUriForFile(getContext(), "com.telbeto.veritak.fileprovider", file);
				if (item.urlPath == 3) {
					intent.setDataAndType(uri, "audio/*");
				}
				else {
					String mimeType = "";
					// The extension is the text after the last dot, so "/media/clip.mp4" gives
					// "mp4" and the MIME type is looked up from it. Format 3 skips this and uses a
					// generic audio type.
					String extension = item.localPath.substring(item.localPath.lastIndexOf(".") + 1, item.localPath.length());
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					intent.setDataAndType(uri, mimeType);
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Read access is also granted explicitly to every package that can handle the
				// intent, on top of the intent flag, so whichever target is picked can open the
				// content URI.
				List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivity(Intent.createChooser(intent, "Share using"));
			}
		}
		else {
			LKApp.instance.session.showToast(getString(R.string.toast_kastsharenomed), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// valueOf needs the exact enum name that newInstance stored.
			mediaType = MediaType.valueOf(getArguments().getString("FragmentType"));
			channelId = getArguments().getLong("ChannelId", -1);
			chatThreadId = getArguments().getLong("Chat_Thread_Id", -1);
		}
		// Registered here and unregistered in onDestroy, so the delete receiver lives for the
		// whole fragment, not just while it is visible.
		setHasOptionsMenu(true);
		LocalBroadcastManager.getInstance(LKApp.instance)
				.registerReceiver(deleteReceiver, new IntentFilter("LK.MEDIA.DELETE"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_gallery_fragment, menu);
		// Delete shows only in selection mode with at least one item selected. Share shows only
		// when exactly one shareable item is selected.
		if (ThumbMediaPlayer.selectionMode && (adapter.getSelectedCount() > 0)) {
			menu.findItem(R.id.action_delete).setVisible(true);
		}
		else {
			menu.findItem(R.id.action_delete).setVisible(false);
		}
		if (adapter != null && adapter.getSelectedCount() == 1 && shareEnabled) {
			menu.findItem(R.id.action_share).setVisible(true);
		}
		else {
			menu.findItem(R.id.action_share).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		emptyView = (IconTextView)rootView.findViewById(R.id.emptyView);
		switch (mediaType) {
			case Images:
				emptyView.setText(R.string.no_content_image);
				emptyView.setTextColor(getResources().getColor(R.color.gray));
				rootView.setBackgroundResource(R.color.black);
				// typeFilter must be set before setupRecycler runs at the end of this method,
				// because that is where the query uses it.
				typeFilter = "1";
				break;
			case Videos:
				emptyView.setText(R.string.no_content_video);
				emptyView.setTextColor(getResources().getColor(R.color.gray));
				rootView.setBackgroundResource(R.color.black);
				typeFilter = "2";
				break;
			case DOCs:
				emptyView.setText(R.string.no_content_files);
				emptyView.setTextColor(getResources().getColor(R.color.gray));
				rootView.setBackgroundResource(R.color.white);
				typeFilter = "4,7,8,9";
				break;
			case Audios:
				emptyView.setText(R.string.no_content_audio);
				emptyView.setTextColor(getResources().getColor(R.color.gray));
				rootView.setBackgroundResource(R.color.white);
				typeFilter = "3";
				break;
			case Channels:
				break;
		}
		setupRecycler();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(LKApp.instance)
				.unregisterReceiver(deleteReceiver);
		LocalBroadcastManager.getInstance(LKApp.instance).unregisterReceiver(backReceiver);
		ThumbMediaPlayer.placeholder();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// In selection mode, home only clears the selection and consumes the event;
				// otherwise it leaves the screen.
				if (ThumbMediaPlayer.selectionMode) {
					clearSelection();
					getActivity().supportInvalidateOptionsMenu();
					return true;
				}
				else {
					if (getActivity() != null) getActivity().onBackPressed();
				}
				break;
			case R.id.action_share:
				shareSelected();
				getActivity().supportInvalidateOptionsMenu();
				break;
			case R.id.action_delete:
				// Only shows the dialog; the deletion happens later, when the user confirms.
				confirmDelete();
				getActivity().supportInvalidateOptionsMenu();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Handles the app's gallery back broadcast the same way as the home button: it clears an
	 * active selection, otherwise it goes back.
	 */
	BroadcastReceiver backReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ThumbMediaPlayer.selectionMode && getActivity() != null) {
				clearSelection();
				getActivity().supportInvalidateOptionsMenu();
			}
			else {
				if (getActivity() != null) getActivity().onBackPressed();
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (!isVisibleToUser) {
			// Only the visible tab listens for the gallery back broadcast
			LocalBroadcastManager.getInstance(LKApp.instance).unregisterReceiver(backReceiver);
			clearSelection();
		}
		else {
			LocalBroadcastManager.getInstance(LKApp.instance).registerReceiver(backReceiver, new IntentFilter(LKApp.instance.getString(R.string.config_appcode) + ".GALLERY.onBack"));
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
}
