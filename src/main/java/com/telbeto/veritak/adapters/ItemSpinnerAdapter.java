/*
 * Shows an array of groups in a spinner by name, with each group's id as its item id; the closed
 * view and the dropdown rows use the platform's standard spinner layouts.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbeto.veritak.models.Group;

public class ItemSpinnerAdapter extends BaseAdapter {

    private Context context;
    private Group[] items;

    public ItemSpinnerAdapter(Context context, Group[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Inflates a new view on every call and ignores the view given for reuse.
     */
    public TextView getSpinnerView(int position, View view, ViewGroup parent) {
        TextView txt = (TextView) View.inflate(context, android.R.layout.simple_spinner_item, null);
        txt.setText(items[position].name);
        return txt;
    }

    @Override
    public int getCount() {
        // Only the count handles a null array; the other lookups need a non-null array and a
        // position in range.
        return items == null ? 0 : items.length;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        View view = cnvtView;
        // Dropdown rows reuse the given view and only inflate when none is passed.
        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater)context.
                                                                                 getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, prnt, false);
        }
        ((TextView) view).setText(items[position].name);
        return view;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The group's own id, so a selected item id identifies the group.
        return items[position].id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getSpinnerView(position, view, parent);
    }
}
