/*
 * Fills a grid of pet cells, each showing a photo and a name, and reuses cells through a
 * ViewHolder. Items come from the ArrayAdapter base, and each photo URL is built from a fixed
 * photo server path plus the item's photo field.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.net.bean.PetInfolist;
import com.x.clinet.R;

import java.util.List;

public class PetGridAdapter extends ArrayAdapter<PetInfolist> {

	private LayoutInflater mLayoutInflater;
    ImageLoader mImageLoader ;
    
    public PetGridAdapter(Context context, List<PetInfolist> list) {
        super(context, 0, list);
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = PetApplication.getInstance().getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.pet_gridview_item, parent, false);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.sort_tv);

            convertView.setTag(viewHolder);

        }
        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        PetInfolist url = getItem(position);
        // The photo file name is appended to a fixed server path, then formatted as a thumbnail
        // URL; a null photo field becomes the text "null" in the path.
        String _imguri = UrlFormatUtil.formatUrlThumb("http://bbs.app.example:81/uphoto/" + url.getPethphoto());
        // The placeholder is reset first, so a recycled cell does not show the previous pet while
        // the new photo loads.
        viewHolder.imageView.setImageResource(R.drawable.morentoux);
        // Uses the non-rounded display options, so photos fill the cell with square corners
        // instead of the rounded style the avatar adapters use.
        mImageLoader
                .displayImage(_imguri, viewHolder.imageView, PetApplication.getInstance().getOptionsNoRounde());
        viewHolder.textView.setText(url.getFamilyname());


        return convertView;
    }

    private static class ViewHolder{
        ImageView imageView;
        TextView textView;
    }
}
