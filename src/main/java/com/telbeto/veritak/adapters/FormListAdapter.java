/*
 * Feeds a list of FormFile records to an AdapterView, one FormItemView per row, and finds recycled
 * rows again through a holder kept in the view's tag. A null or empty list gives a count of 0, and
 * getItem and getItemId then return null and 0.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telbeto.veritak.models.FormFile;
import com.telbeto.veritak.views.FormItemView;

import java.util.ArrayList;

public class FormListAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<FormFile> forms;
	
	private static class FormHolder {
		FormItemView cellView;
	}
	
	public FormListAdapter(Context context, ArrayList<FormFile> forms) {
		this.context = context;
		this.forms = forms;
	}

	@Override
	public int getCount() {
		return forms == null || forms.isEmpty() ? 0 : forms.size();
	}

	@Override
	public Object getItem(int i) {
		return isEmpty() ? null : forms.get(i);
	}

	@Override
	public long getItemId(int i) {
		return isEmpty() ? 0 : forms.get(i).formId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FormHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			holder = new FormHolder();
			rowView = new FormItemView(this.context);
			holder.cellView = (FormItemView) rowView;
			rowView.setTag(holder);
		} else {
			holder = (FormHolder) rowView.getTag();
		}
		// Binding runs on every call, even for a recycled row, so the row shows the form at this
		// position rather than the one it last held.
		holder.cellView.setForm(forms.get(position));
	
		return rowView;
	}

}
