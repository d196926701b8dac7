/*
 * Shows one stored image full screen and labels it from the same MediaItem, passed as the
 * "LM.DATA" serializable argument. onCreate reads the item, onCreateView finds the views, and
 * bindData starts the load. This fragment is the load's listener, so zoom handling is attached in
 * onResourceReady, only once the image is ready.
 */
package com.telbeto.veritak.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.MediaItem;

import java.io.File;

public class FullScreenImageFragment extends Fragment
   implements RequestListener<File, GlideDrawable> {
  View rootView;
  ImageView image;
  TextView titleView;
  TextView subtitleView;
  TextView dateView;
  MediaItem item = null;

  /**
   * Loads from the local file at item.localPath with disk caching off. The labels take url,
   * fileName and a formatted thumbnailUrl; the date line stays unset when thumbnailUrl is null.
   * item must be non-null here, which needs the argument to be present.
   */
  void bindData() {
	Glide.with(this).fromFile().skipMemoryCache(true)
		.diskCacheStrategy(DiskCacheStrategy.NONE)
		.load(new File(item.localPath)).listener(this).into(image);
	titleView.setText(item.url);
	subtitleView.setText(item.fileName);
	if (item.thumbnailUrl != null) {
	  dateView.setText(LKApp.instance.session.formatDateTime(item.thumbnailUrl));
	}
  }

  @Override
  public boolean onResourceReady(GlideDrawable resource,
								 File model,
								 Target<GlideDrawable> target,
								 boolean isFromMemoryCache,
								 boolean isFirstResource) {
	// A failure while attaching is only logged, so the image still shows, just without zoom.
	try {
	  // Attach zoom handling to the loaded image
	  uk.co.senab.photoview.PhotoViewAttacher attacher = new uk.co.senab.photoview.PhotoViewAttacher(image);
	  attacher.setMinimumScale(1.0f);
	  attacher.setMaximumScale(10.0f);
	  attacher.update();
	  rootView.invalidate();
	} catch (Exception e) {
	  Log.e("IMAGE",e.toString());
	}
	// Returning false lets Glide set the resource on the ImageView as usual.
	return false;
  }

  @Override
  public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
	// Returning false leaves error handling to Glide's default behaviour.
	return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if (getArguments() != null) {
	  item = (MediaItem)getArguments().getSerializable("LM.DATA");
	}
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
						   ViewGroup container,
						   Bundle savedInstanceState) {
	rootView = inflater.inflate(R.layout.full_screen_img, container, false);
	image = (ImageView)rootView.findViewById(R.id.imgView);
	titleView = (TextView)rootView.findViewById(R.id.titile);
	subtitleView = (TextView)rootView.findViewById(R.id.subTitile);
	dateView = (TextView)rootView.findViewById(R.id.date);
	bindData();
	return rootView;
  }
}
