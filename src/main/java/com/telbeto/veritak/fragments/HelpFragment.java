/*
 * Shows one help page: an image and a text, both taken from the fragment's arguments and loaded
 * when the view is created.
 */
package com.telbeto.veritak.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telbeto.veritak.R;

public class HelpFragment extends Fragment  {
        public View rootView;

        /**
         * Needs arguments. A non-empty "imageUrl" is loaded with Glide, which caches the result on
         * disk; otherwise the "imageresource" id is used. The "helptext" string is set in either
         * case.
         */
        public void loadImage(){
        String loadFrom=getArguments().getString("imageUrl");
        if(loadFrom!=null && !loadFrom.isEmpty()) {
                Glide.with(this)
                        .load(loadFrom)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into((ImageView)rootView.findViewById(R.id.ihf_image));
        }else{
            ((ImageView)rootView.findViewById(R.id.ihf_image)).setImageResource(getArguments().getInt("imageresource"));
        }

        ((TextView)rootView.findViewById(R.id.ihf_text)).setText(getArguments().getString("helptext"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_intro_help, container, false);
        loadImage();
        return rootView;
    }
}
