/*
 * Shows one image full screen from a URL passed in the arguments, with pinch-zoom through
 * PhotoViewAttacher. GIF URLs are first looked up in a local cache file named by the SHA-1 of the
 * URL. On a cache miss the GIF is downloaded on a background thread, saved to that cache, and its
 * bytes are passed to mHandler for display. Other images go through Universal Image Loader, whose
 * listener drives the progress bar. onCreateView must run before onActivityCreated, because
 * loading uses the views it binds.
 */
package com.pet.client.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pet.client.PetApplication;
import com.pet.client.photo.PhotoManager;
import com.pet.client.util.FileUtils;
import com.pet.client.util.HttpHelper;
import com.pet.client.view.photoview.PhotoViewAttacher;
import com.x.clinet.R;
import com.quarafen.core.util.StringHelper;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class ImageDetailFragment extends Fragment {

	private PhotoViewAttacher mAttacher;
	private String mImageUrl;
	private ImageView mImageView;
	private ProgressBar progressBar;

	/**
	 * Created without a Looper, so it runs on the thread that built the fragment. Code 1 carries
	 * downloaded GIF bytes, 2 means the download returned no data, 3 means the download threw. The
	 * progress bar is hidden for every code before the activity check.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			progressBar.setVisibility(View.GONE);
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				try {
					byte[] data = (byte[])msg.obj;
					GifDrawable _gifDrawable = new GifDrawable(data);
					mImageView.setImageDrawable(_gifDrawable);
					// The attacher must be refreshed after the drawable changes, so its zoom
					// matrix fits the new image size.
					mAttacher.update();
				} catch (Exception e) {
					Toast.makeText(getActivity(), "图片无法显示", Toast.LENGTH_SHORT).show();
				}
				break;

			case 2:
				Toast.makeText(getActivity(), "网络有问题，无法下载", Toast.LENGTH_SHORT).show();
				break;
				
			case 3:
				Toast.makeText(getActivity(), "未知的错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * The URL lives in the arguments bundle under "url" so a recreated fragment can read it back
	 * in onCreate.
	 */
	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url") : null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) v.findViewById(R.id.image);
		mAttacher = new PhotoViewAttacher(mImageView);

		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				// A single tap on the photo closes the hosting activity instead of zooming.
				getActivity().finish();
			}
		});

		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reads the arguments again when onCreate left the URL null or empty.
		if (mImageUrl == null || "".equals(mImageUrl)) {
			mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
		}

		if (FileUtils.isGif(mImageUrl)) {
			File _file = hasGifImage(mImageUrl);
			if(_file != null){
				try {
					GifDrawable _gifDrawable = new GifDrawable(_file);
					mImageView.setImageDrawable(_gifDrawable);
					mAttacher.update();
				} catch (IOException e) {
					Toast.makeText(getActivity(), "图片无法显示", Toast.LENGTH_SHORT).show();
				}
				// Hidden here only on a cache hit; on the download path the handler hides it.
				progressBar.setVisibility(View.GONE);
			}else{
				httpGetPhoto();
			}
		} else {
			// This listener is the only thing that shows and hides the progress bar for non-GIF
			// images.
			ImageLoader.getInstance().displayImage(mImageUrl, mImageView, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "下载错误";
						break;
					case DECODING_ERROR:
						message = "图片无法显示";
						break;
					case NETWORK_DENIED:
						message = "网络有问题，无法下载";
						break;
					case OUT_OF_MEMORY:
						message = "图片太大无法显示";
						break;
					case UNKNOWN:
						message = "未知的错误";
						break;
					}

					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
					mAttacher.update();
				}
			});
		}
	}

	/**
	 * Builds the same cache path that httpGetPhoto writes to, so a GIF downloaded once is found on
	 * later opens. Returns null when no file exists yet.
	 */
	public static final File hasGifImage(String _photoUrl){
		String _sha = StringHelper.sha1(_photoUrl);
		File _file = new File(PhotoManager.getInstance().getGifFile(), _sha);
		if(!_file.exists()){
			_file = null;
		}
		return _file;
	}
	private void httpGetPhoto(){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try{
					byte[] photos = HttpHelper.getHttpData(getActivity(), mImageUrl);
					if(photos != null){
						//保存到本地缓存
						String _sha = StringHelper.sha1(mImageUrl);
						File _file = new File(PhotoManager.getInstance().getGifFile(), _sha);
						// Saved before the message is sent. If saving throws, code 3 is sent and
						// the downloaded bytes are not shown.
						FileUtils.saveFile(photos, _file);
						Message message = mHandler.obtainMessage(1);
						message.obj = photos;
						mHandler.sendMessage(message);
					}else{
						Message message = mHandler.obtainMessage(2);
						mHandler.sendMessage(message);
					}
				}catch(Exception e){
					Message message = mHandler.obtainMessage(3);
					mHandler.sendMessage(message);
				}
			}
		};
		// Keeps the network call off the UI thread; results reach the views only through mHandler.
		PetApplication.getInstance().runInBackground(runnable);
	}
}
