/*
 * Lists categories in a drawer, one row per Category, reusing inflated rows through a holder kept
 * in the view tag. A category of type 1 shows a logo that Glide loads from its icon field; any
 * other type shows an icon glyph drawn in the FontAwesome typeface loaded once in the constructor
 * and tinted with the category's color string. The entry named "-All-" gets no logo load and a
 * blank glyph.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.veritak.R;
import com.telbeto.veritak.models.Category;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class DrawerCategoryAdapter extends BaseAdapter {

	public ArrayList<Category> categories=new ArrayList<Category>();
	public Context context;
	
	
	public Typeface typeface;
	
	public DrawerCategoryAdapter(Context context,ArrayList<Category> categories){
		this.categories=categories;
		this.context=context;
		// createFromAsset throws if the font asset is missing, so construction fails rather than
		// rendering.
		this.typeface = Typeface.createFromAsset(context.getAssets(),"fontawesome-webfont.ttf");
	}
	
	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return categories.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			Category currentCategory=categories.get(position);
			CategoryViewHolder holder=null;
			if(convertView==null){
				holder=new CategoryViewHolder();
				LayoutInflater vi = LayoutInflater.from(context);
				parent.getId();
		        convertView = vi.inflate(R.layout.drawercatitem, parent,false);
		        holder.categoryIcon=(IconTextView)convertView.findViewById(R.id.d_cat_icon);
		        holder.categoryIcon.setTypeface(typeface);
		        holder.categoryName=(TextView)convertView.findViewById(R.id.d_cat_name);
		        holder.categoryLogo=(ImageView)convertView.findViewById(R.id.d_cat_logo);
		        convertView.setTag(holder);
			}
			else{
				holder=(CategoryViewHolder)convertView.getTag();
			}
	        // type 1 shows an image logo, other types an icon glyph
	        if(currentCategory.type==1){
	        	holder.categoryIcon.setVisibility(View.GONE);
	        	holder.categoryLogo.setVisibility(View.VISIBLE);
	        }
	        else{
	        	holder.categoryIcon.setVisibility(View.VISIBLE);
	        	holder.categoryLogo.setVisibility(View.GONE);
	        }
		
			// Any exception here, such as a null name or a color string that Color.parseColor
			// rejects, is swallowed and leaves the rest of the row as it was.
			try{
			holder.categoryName.setText(currentCategory.name);
			if(currentCategory.name.equals("-All-")){
				if(currentCategory.type!=1){
					holder.categoryIcon.setText("");
				}
			}
			else {
				if(currentCategory.type==1){
					Glide.with(context).load(currentCategory.icon).into(holder.categoryLogo);
				}
				else if(!currentCategory.icon.isEmpty()){
			        // Wrapping the name in braces is the Iconify markup that IconTextView turns
			        // into a glyph, e.g. icon "fa-star" becomes "{fa-star}".
			        holder.categoryIcon.setText("{"+currentCategory.icon+"}");
			        holder.categoryIcon.setTextColor(Color.parseColor(currentCategory.color));
				}
				else{
					// Clearing the text stops a recycled row from still showing the previous
					// category's glyph.
					holder.categoryIcon.setText("");
				}
			}
			}catch(Exception e){}
		
		return convertView;
	}

	private static class CategoryViewHolder {
        TextView categoryName;
        ImageView categoryLogo;
        IconTextView categoryIcon;
    }
}
