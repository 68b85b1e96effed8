/*
 * Shows album photos full screen in a ViewPager and, for the user's own album, deletes the photo
 * shown. The list is the photos extra or a copy of PhotoManager's list. A delete is sent to
 * PhotoManager, which answers through onChangeSucc or onChangeFail, and the field deleting links
 * the request to its answer, so only one delete is in flight at a time.
 */
package com.pet.client.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pet.client.PetApplication;
import com.pet.client.photo.PhotoChangeListener;
import com.pet.client.photo.PhotoManager;
import com.pet.client.util.ToastHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Album photos full screen, one a page, from the one at "ID". "photos" gives them; without it
 * they are the user's own album ("isFriends" true), whose shown photo can be deleted.
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener, PhotoChangeListener {

	private final List<PhotoItem> photos = new ArrayList<PhotoItem>();
	private ViewPager pager;
	/**
	 * The photo whose delete is pending, or null; answers that arrive while it is null are
	 * ignored.
	 */
	private PhotoItem deleting;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_photo_display);
		List<PhotoItem> given = (List<PhotoItem>) getIntent().getSerializableExtra("photos");
		photos.addAll(given != null ? given : PhotoManager.getInstance().getPhotoList());
		boolean own = getIntent().getBooleanExtra("isFriends", false);
		findViewById(R.id.photo_bt_exit).setOnClickListener(this);
		findViewById(R.id.photo_bt_enter).setOnClickListener(this);
		findViewById(R.id.photo_bt_del).setOnClickListener(this);
		findViewById(R.id.photo_bt_del).setVisibility(own ? View.VISIBLE : View.GONE);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged;
				// otherwise pages held by position would keep showing a removed photo.
				return POSITION_NONE;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(PhotoActivity.this);
				PhotoItem item = photos.get(position);
				// A local imagePath is loaded as a file; otherwise the photo comes from the server
				// by its photourl.
				PetApplication.getInstance().getImageLoader().displayImage(item.imagePath != null ? "file://" + item.imagePath
						: "http://bbs.pets.example:81/uphoto/" + item.getPhotourl(), image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// The pager clamps an ID past the end to the last page.
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
		PhotoManager.getInstance().addChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PhotoManager.getInstance().deleteChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.photo_bt_del) {
			// Ignored while a delete is pending or when there are no photos.
			if (deleting == null && !photos.isEmpty()) {
				deleting = photos.get(pager.getCurrentItem());
				PhotoManager.getInstance().deleteItemPhotoAysn(deleting);
			}
		} else {
			finish();
		}
	}

	// PhotoManager answers on its worker thread.
	@Override
	public void onChangeSucc() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (deleting != null) {
					// Removed from PhotoManager's list and from this copy; remove finds it because
					// deleting is the very object taken from photos.
					PhotoManager.getInstance().delItem(deleting);
					photos.remove(deleting);
					deleting = null;
					// With no photo left there is no page to show, so the screen closes.
					if (photos.isEmpty()) {
						finish();
					} else {
						pager.getAdapter().notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onChangeFail() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (deleting != null) {
					// Clearing deleting lets the user try again.
					deleting = null;
					ToastHelper.showTextToast(PhotoActivity.this, "删除失败");
				}
			}
		});
	}
}
