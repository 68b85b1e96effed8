/*
 * Fills a grid with fixed drawable images taken from TouristEntity items, sizing each cell from a
 * screen width given at construction.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pet.client.net.bean.TouristEntity;
import com.x.clinet.R;

import java.util.List;

public class TouristGridAdapter extends ArrayAdapter<TouristEntity> {
	
	private LayoutInflater mLayoutInflater;
	private int mScreenWidth=0;

	public TouristGridAdapter(Context context,List<TouristEntity> list,int screenWidth) {
		super(context, 0, list);
		mLayoutInflater=LayoutInflater.from(context);
		mScreenWidth=screenWidth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null){
			viewHolder=new ViewHolder();
			// Inflating against the parent without attaching to it lets the grid supply the layout
			// parameters.
			convertView = mLayoutInflater.inflate(R.layout.tourist_gridview_item, parent, false);
			viewHolder.imageView=(ImageView) convertView.findViewById(R.id.imageview);
			// Each image is a square one third of the screen width minus 24 pixels, set once when
			// the cell is inflated; a width of 1080 gives 1080/3-24 = 336 by 336.
			viewHolder.imageView.setLayoutParams(new AbsListView.LayoutParams(mScreenWidth/3-24,mScreenWidth/3-24));
            convertView.setTag(viewHolder);
		} else {  
            viewHolder = (ViewHolder) convertView.getTag(); 
        }
		TouristEntity entity=getItem(position);
		// Images come from resource ids on the entity, so no loader or placeholder is needed and a
		// recycled cell is fully overwritten.
		viewHolder.imageView.setImageResource(entity.getImgRes());
		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView;
	}
}
