/*
 * Fills a post's photo grid from PhotoItem entries: each entry's thumbnail address is shown as a
 * square image, with a marker when its full image address is a GIF. The two moment adapters build
 * one instance per bound row and pass a width whose quarter becomes the side of each cell.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.util.FileUtils;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.x.clinet.R;

import java.util.List;

public class MomentsPhotoGridAdapter extends ArrayAdapter<PhotoItem>{
	private LayoutInflater mLayoutInflater;
	ImageLoader mImageLoader;
	private int mScreenWidth = 0; 
	
    public MomentsPhotoGridAdapter(Context context,List<PhotoItem> urls,int screenWidth) {
    	// Resource id 0 is never used for inflation because getView inflates its own layout.
    	super(context, 0, urls);
        mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();
		mScreenWidth = screenWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.moments_gridview_item, parent, false);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
            holder.gifIconTv = (TextView) convertView.findViewById(R.id.gif_icon_tv);
            // Cell size is fixed at a quarter of the given width when the view is first inflated,
            // and recycled cells keep that size.
            holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth/4,mScreenWidth/4));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PhotoItem url = getItem(position);
        final String imageUri = url.getPhototext();
        // Placeholder first, so a recycled cell doesn't show the previous photo while the
        // thumbnail loads.
        holder.imageView.setImageResource(R.drawable.morentoux); 
        mImageLoader.displayImage(imageUri,holder.imageView,PetApplication.getInstance().getOptionsNoRounde());
        // The GIF check reads the full image address, not the thumbnail address that is loaded.
        if(FileUtils.isGif(url.getPhotourl())){
        	holder.gifIconTv.setVisibility(View.VISIBLE);
		}else{
			holder.gifIconTv.setVisibility(View.GONE);
		}
        return convertView;
    }
    
    private static class ViewHolder {
    	ImageView imageView;
        TextView gifIconTv;
    }
}
