package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.BookmarkItem;

import java.util.ArrayList;

/**
 * Bookmark list rows, drawn with the kast list row (new_kast_item). In edit mode each row shows
 * its check box, bound to the item's selected flag.
 */
public class BookmarkAdapter extends BaseAdapter {

	public Context context;
	// The caller's own list, kept (not copied): BookmarkActivity refills it in place.
	public ArrayList<BookmarkItem> items;
	public boolean editMode = false;
	public DeviceRegistrationRequest settings = LKApp.instance.session;

	private static class BookmarkHolder {
		TextView title;
		TextView summary;
		TextView channelName;
		TextView bookmarkedOn;
		TextView unreadStatus;
		CheckBox selectBox;
	}

	public BookmarkAdapter(Context context, ArrayList<BookmarkItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The kast id: the list's click handler opens that kast.
	 */
	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.new_kast_item, parent, false);
			holder = new BookmarkHolder();
			holder.title = (TextView) rowView.findViewById(R.id.ki_msgtitle);
			holder.summary = (TextView) rowView.findViewById(R.id.ki_msgSummary);
			holder.channelName = (TextView) rowView.findViewById(R.id.ki_msgtype);
			holder.bookmarkedOn = (TextView) rowView.findViewById(R.id.ki_hrsago);
			holder.unreadStatus = (TextView) rowView.findViewById(R.id.ki_channelMsgRedStatus);
			holder.selectBox = (CheckBox) rowView.findViewById(R.id.ki_is_marked_del);
			rowView.setTag(holder);
		} else {
			holder = (BookmarkHolder) rowView.getTag();
		}

		final BookmarkItem item = items.get(position);
		holder.title.setTypeface(null, Typeface.BOLD);
		holder.title.setText(item.title);
		holder.summary.setText(item.msgSummary);
		holder.channelName.setText(item.channelName);
		holder.bookmarkedOn.setText(item.bookmarkedOn == null || item.bookmarkedOn.isEmpty() ? "" : settings.formatDateTime(item.bookmarkedOn));
		// Unread kasts get the unread colour on the status mark, as in the kast list.
		if (item.isRead == 0) {
			holder.unreadStatus.setTextColor(context.getResources().getColor(R.color.adapter_kast_unread));
		} else {
			holder.unreadStatus.setTextColor(Color.GRAY);
		}

		// The listener is cleared before setChecked so a recycled row does not write its old
		// item's state.
		holder.selectBox.setOnCheckedChangeListener(null);
		if (editMode) {
			holder.selectBox.setVisibility(View.VISIBLE);
			holder.selectBox.setChecked(item.selected);
			holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.selected = isChecked;
				}
			});
		} else {
			holder.selectBox.setVisibility(View.GONE);
		}

		return rowView;
	}
}
