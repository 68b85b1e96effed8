/*
 * Shows group-buy deals with image, title, description, current and struck-through list price,
 * sold count and distance, reusing rows through a ViewHolder. The adapter owns its list: AddItem
 * appends, clearAll empties, and neither one notifies observers. It also acts as the item click
 * listener, opening the deal's web page in MyWebActivity with a fixed title.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.net.bean.DealsInfo;
import com.pet.client.ui.MyWebActivity;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

public class PetDealsAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {

    private List<DealsInfo> list = new ArrayList<DealsInfo>();
    private LayoutInflater mLayoutInflater;
    private Context context;
    ImageLoader mImageLoader ;


    public PetDealsAdapter(Context context) {
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = PetApplication.getInstance().getImageLoader();
    }

    /**
     * Appends rather than replaces, so paging can add batches. A refresh needs clearAll first, or
     * entries repeat.
     */
    public void AddItem(List<DealsInfo> infos) {
        list.addAll(infos);
    }
    public void clearAll(){
    	list.clear();
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflating with the parent but attachToRoot false lets the row keep its layout
            // parameters without being added to the list twice.
            view = mLayoutInflater.inflate(R.layout.item_deals, viewGroup, false);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.deals_iv);
            viewHolder.name = (TextView) view.findViewById(R.id.deals_name_tv);
            viewHolder.description = (TextView) view.findViewById(R.id.deals_description_tv);
            viewHolder.current_price = (TextView) view.findViewById(R.id.deals_current_price_tv);
            viewHolder.list_price = (TextView) view.findViewById(R.id.deals_list_price_tv);
            viewHolder.purchase_count = (TextView) view.findViewById(R.id.deals_purchase_count_tv);
            viewHolder.distance = (TextView) view.findViewById(R.id.deals_distance_tv);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        DealsInfo info = list.get(i);
        viewHolder.imageView.setImageResource(R.drawable.morentoux);
        // Uses the loader's default display options rather than the app-wide options that the
        // other adapters pass.
        mImageLoader.displayImage(info.getS_image_url(), viewHolder.imageView);
        viewHolder.name.setText(info.getTitle());
        viewHolder.description.setText(info.getDescription());
        viewHolder.current_price.setText("￥" + info.getCurrent_price());
        // The strikethrough covers the whole price string including the currency sign; for a list
        // price of 99, the span runs from 0 to 3 over "￥99".
        String str = "￥" + info.getList_price();
        SpannableString msp = new SpannableString(str);
        msp.setSpan(new StrikethroughSpan(), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.list_price.setText(msp);
        // The sold count and the distance are shown with fixed Chinese prefixes, and the distance
        // also carries a metre suffix; the values are shown as received.
        viewHolder.purchase_count.setText("已售"+info.getPurchase_count());
        viewHolder.distance.setText("距您"+info.getDistance()+"米");
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (list.size() > 0) {
            Intent intent = new Intent(context, MyWebActivity.class);
            // The clicked position is shifted down by one before indexing, so position 1 opens
            // entry 0; this offset fits a list whose first row is a header.
            intent.putExtra("business_url", list.get(position-1).getDeal_h5_url());
            intent.putExtra("title","团购详情");
            context.startActivity(intent);
        }
    }

    private static class ViewHolder {
        ImageView imageView ;
        TextView name ;
        TextView current_price;
        TextView list_price ;
        TextView description ;
        TextView purchase_count;
        TextView distance ;
    }

}
