package com.telbeto.veritak.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.models.FormFile;

/**
 * One form row, drawn with the form gallery row (form_gallery_list_item) the way
 * GalleryAdapter draws a form: source as the channel line, thumbnail as the title, the form icon
 * shown and the kast parts hidden.
 */
public class FormItemView extends LinearLayout {

    private TextView channelName;
    private TextView title;

    public FormItemView(Context context) {
        this(context, null);
    }

    public FormItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.form_gallery_list_item, this, true);
        channelName = (TextView) findViewById(R.id.form_channel_name);
        title = (TextView) findViewById(R.id.form_name_kast_title);
        findViewById(R.id.media_layout).setVisibility(View.GONE);
        findViewById(R.id.kast_created_on).setVisibility(View.GONE);
        findViewById(R.id.kast_channel_name).setVisibility(View.GONE);
        findViewById(R.id.form_icon).setVisibility(View.VISIBLE);
    }

    public void setForm(FormFile form) {
        channelName.setText(form.source);
        title.setText(form.thumbnail);
    }
}
