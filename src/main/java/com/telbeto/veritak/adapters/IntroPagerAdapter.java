/*
 * Supplies the pages of an intro pager, each shown by a new HelpFragment. The constructor fills
 * pages once, from one of two sources. When ServerConfig.hasIntro is set, it reads the server's
 * image URLs and texts. Otherwise it uses five bundled drawables paired with string resources.
 * getItem copies one PageInfo into an argument Bundle for a fresh fragment on each call, and
 * getCount reports how many pages were built.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.fragments.HelpFragment;

import java.util.ArrayList;

public class IntroPagerAdapter extends FragmentStatePagerAdapter {
	
	public ArrayList<PageInfo> pages = new ArrayList<>();
	
	public IntroPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		// hasIntro alone decides whether the pages come from the server arrays or from the bundled
		// resources.
		if(ServerConfig.hasIntro){
			// For remote pages, introTexts must have at least as many entries as
			// introImages or the loop throws. Remote pages are numbered from 0, while local
			// pages start at 1.
			for(int i =0; i<ServerConfig.introImages.length; i++){
				PageInfo info = new PageInfo(i, ServerConfig.introImages[i], ServerConfig.introTexts[i]);
				pages.add(info);
			}
		}else {
			// Local pages pair each drawable with the help string of the same number.
			PageInfo info;

			info = new PageInfo(1,
					R.drawable.introimg1,
					context.getResources().getString(R.string.introhelptext1));
			pages.add(info);

			info = new PageInfo(2,
					R.drawable.introimg2,
					context.getResources().getString(R.string.introhelptext2));
			pages.add(info);

			info = new PageInfo(3,
					R.drawable.introimg3,
					context.getResources().getString(R.string.introhelptext3));
			pages.add(info);

			info = new PageInfo(4,
					R.drawable.introimg4,
					context.getResources().getString(R.string.introhelptext4));
			pages.add(info);

			info = new PageInfo(5,
					R.drawable.introimg5,
					context.getResources().getString(R.string.introhelptext5));
			pages.add(info);
		}
	}

	@Override
	public Fragment getItem(int pageno) {
		Bundle pageinfo = new Bundle();
        // HelpFragment has to read these same keys: "pageno", "imageresource", "imageUrl" and
        // "helptext".
        pageinfo.putInt("pageno", pages.get(pageno).pageNo);
        // Remote pages never set imageResource, so they pass 0 here.
        pageinfo.putInt("imageresource", pages.get(pageno).imageResource);
		// Local pages get no "imageUrl" key at all, rather than a null value.
		if(pages.get(pageno).imageUrl !=null){
			pageinfo.putString("imageUrl", pages.get(pageno).imageUrl);
		}
		pageinfo.putString("helptext", pages.get(pageno).helpText);
		Fragment fragment = new HelpFragment();
		fragment.setArguments(pageinfo);
			
		return fragment;
	}

	@Override
	public int getCount() {
		return pages.size();
	}
	
	/**
	 * A page carries either a drawable resource id or an image URL, depending on which constructor
	 * built it.
	 */
	class PageInfo{
        public int pageNo;
        public int imageResource;
		public String imageUrl = null;
        public String helpText;
        
        public PageInfo(int pageNo, int imageRes, String helpText){
            this.pageNo =pageNo;
            imageResource = imageRes;
            this.helpText = helpText;
        }

		/**
		 * This constructor leaves imageResource at 0.
		 */
		public PageInfo(int pageNo, String imageUrl, String helpText){
			this.pageNo =pageNo;
			this.imageUrl = imageUrl;
			this.helpText = helpText;
		}

    }
	
}
