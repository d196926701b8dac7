/*
 * Renders a list of SettingItem rows, each as an icon glyph and a label from the settinglistitem
 * layout. Rows are recycled through a ViewHolder stored as the view tag, so findViewById runs only
 * when a new row is inflated. The item's icon name is wrapped in braces so that IconTextView
 * expands it as an icon token. The style is applied again on every bind.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.models.SettingItem;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
	
	public Context context;
	public Typeface typeface;
	

	private  static class ViewHolder {

		IconTextView icon;
		TextView label;
	}

	public ArrayList<SettingItem> items = new ArrayList<SettingItem>();
	
	public SettingsAdapter(Context context, ArrayList<SettingItem> items) {
		this.items = items;
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(),
				"fontawesome-webfont.ttf");
	}

	

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from each item's id field, not from its position.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final SettingItem _item = items.get(position);
		
		
		ViewHolder holder;
		if (convertView == null) {
			
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			parent.getId();
			convertView = inflater.inflate(R.layout.settinglistitem, parent, false);
			
			holder.icon = (IconTextView) convertView.findViewById(R.id.s_list_icon);
			// The typeface is set once when a row is inflated; recycled rows keep it.
			holder.icon.setTypeface(typeface);
			holder.label = (TextView) convertView.findViewById(R.id.s_list_name);
			
			convertView.setTag(holder);
			
               
		} else {
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		DeviceRegistrationRequest.applyStyle(holder.icon,1);
		
		
	    try
	    {
	    holder.label.setText(_item.label);
		holder.icon.setText("{"+_item.icon+"}");
	    }
	    catch (Exception e) {
		}
	    
		return convertView;
	}


}
