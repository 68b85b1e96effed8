/*
 * Shows one full-size photo in a zoomable view. onCreate reads the "photoPath" extra, removes
 * "_thumb" from it and builds a URI, which the shared image loader fetches while the listener
 * drives the progress bar, a failure toast and the bitmap. onResume and onPause report the page to
 * analytics under a tourist or a regular name.
 */
package com.pet.client.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pet.client.PetApplication;
import com.pet.client.util.ToastHelper;
import com.polites.android.GestureImageView;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

public class DisplayImageActivity extends BaseActivity {

	private GestureImageView iv;
	ImageLoader mImageLoader;
	private String photoPath;
	ProgressBar progressBar1;

	/**
	 * These callbacks use progressBar1, which setupView assigns before it calls displayImage.
	 */
	ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		public void onLoadingStarted(String uri, View view) {
			progressBar1.setVisibility(View.VISIBLE);
		}

		public void onLoadingFailed(String uri, View view,
				FailReason failReason) {
			progressBar1.setVisibility(View.GONE);
			ToastHelper
					.showTextToast(DisplayImageActivity.this, "加载图片失败");
		}

		public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
			progressBar1.setVisibility(View.GONE);
			// The view is the GestureImageView passed to displayImage, so the cast holds.
			ImageView iv = (ImageView) view;
			iv.setImageBitmap(loadedImage);
		}

		public void onLoadingCancelled(String uri, View view) {

		}
	};
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The same isTourist check in onPause picks the matching page name for onPageEnd.
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageStart("TouristDisplayImageActivity");
		}else{
			MobclickAgent.onPageStart("DisplayImageActivity");
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageEnd("TouristDisplayImageActivity");
		}else{
			MobclickAgent.onPageEnd("DisplayImageActivity");
		}
		MobclickAgent.onPause(this);
		System.gc();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_display_image);
		setupRootLayout();
	}

	private void setupRootLayout() {
		mImageLoader = PetApplication.getInstance().getImageLoader();
		// The "photoPath" extra must be present. Every "_thumb" is removed, so "/a/b_thumb.jpg"
		// becomes "/a/b.jpg".
		photoPath = getIntent().getStringExtra("photoPath").replace("_thumb",
				"");
		setupActionBar();
		setupView();
	}

	private void setupView() {
		iv = (GestureImageView) findViewById(R.id.imageView1);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		String _imguri;
		// Without "notFile" the path is read as a local file.
		if (getIntent().getBooleanExtra("notFile", false))
			_imguri = photoPath;
		else
			_imguri = "file://" + photoPath;

		// Strip any prefix in front of an embedded http URL
		if (!_imguri.startsWith("http:/")) {
			if (_imguri.indexOf("http:/") != -1)
				_imguri = _imguri.substring(_imguri.indexOf("http:/"),
						_imguri.length());
		}

		mImageLoader.displayImage(_imguri, iv, PetApplication.getInstance()
				.getOptionsNoRounde(), imageLoadingListener);
	}

	private void setupActionBar() {
	}

}
