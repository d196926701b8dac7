/*
 * Feeds an AdapterView with one row per DocItem in a shared list. The constructor loads the icon
 * typeface once. getView inflates the fileitem layout only when no recycled row is passed in, and
 * caches its child views in a FileViewHolder stored as the row's tag. On every call it then fills
 * in the name, a formatted date and a size string, and for PDF names a coloured icon glyph.
 * getCount, getItem and getItemId index straight into items, so positions must be below its size.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.models.DocItem;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter{
	public ArrayList<DocItem> items = new ArrayList<DocItem>();
	public Context context;
	public Typeface iconTypeface;
	
	public FileListAdapter(Context context, ArrayList<DocItem> items){
		// The caller's list is kept by reference rather than copied.
		this.items = items;
		this.context = context;
		
		//Load FontAwsome Font
		iconTypeface = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf" );
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Row ids come from DocItem.id, not from the position.
		return items.get(i).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		View newView = view;
		FileViewHolder holder;
		DocItem rowItem = (DocItem) getItem(position);
		LayoutInflater mInflater=LayoutInflater.from(context);
		
		// A null view means there is no recycled row, so a new one is inflated with attachToRoot
		// false and the parent adds it itself.
		if (view ==null){
			holder = new FileViewHolder();
			viewgroup.getId();
			int resId = R.layout.fileitem;
			newView  = mInflater.inflate(resId, viewgroup, false);
				/*** Icon ***/
				holder.fileIcon = (IconTextView) newView.findViewById(R.id.fileicon_fa);
				holder.fileIcon.setTypeface(iconTypeface);
				
				holder.fileName = (TextView)newView.findViewById(R.id.file_Name);
				holder.fileSize = (TextView)newView.findViewById(R.id.file_size);
				holder.fileDate = (TextView)newView.findViewById(R.id.file_date);
				// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
				newView.setTag(holder);
		} else{
			holder = (FileViewHolder) view.getTag();
		}
		
		holder.fileName.setText(rowItem.fileName);
		
		//Set Date
		holder.fileDate.setText((new SimpleDateFormat("MMM dd-yyyy")).format(rowItem.fileDate));		
		
		// Integer division: 2500 shows "2 MB", while exactly 1000 stays "1000 KB".
		if(rowItem.fileSize >1000){
			holder.fileSize.setText(rowItem.fileSize/1000+" MB");
		}else{
			holder.fileSize.setText(rowItem.fileSize+" KB");
		}
		
		//Set FileIcon based on file extension
		if(rowItem.fileName.endsWith(".pdf")){
			
			// Only names ending in lowercase ".pdf" get this Iconify glyph token and the opaque
			// ARGB colour.
			holder.fileIcon.setText("{fa-file-pdf-o}");
			holder.fileIcon.setTextColor(Color.parseColor("#FFCC5E56"));
		}
				
		return newView;
	}
	
	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	private static class FileViewHolder {
		IconTextView fileIcon;
		TextView fileName;
		TextView fileSize;
		TextView fileDate;
	 }	
}
