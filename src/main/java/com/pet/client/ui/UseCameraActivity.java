/*
 * Starts a camera capture through PhotoUtils and returns the path it chose as the ImgUrl extra,
 * keeping that path across recreation.
 */
package com.pet.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pet.client.util.PhotoUtils;

/**
 * Takes a photo with the phone's camera and answers with its path in the extra "ImgUrl".
 */
public class UseCameraActivity extends Activity {

	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start captures; after recreation the saved path is restored instead, so no
		// second capture starts.
		if (savedInstanceState == null) {
			path = PhotoUtils.takePicture(this);
		} else {
			path = savedInstanceState.getString("path");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; on cancel or failure the result code passes through with
		// no data.
		setResult(resultCode, resultCode == RESULT_OK ? new Intent().putExtra("ImgUrl", path) : null);
		finish();
	}
}
