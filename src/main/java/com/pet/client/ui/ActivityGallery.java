package com.pet.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Picks a picture: the one just taken (extra "filePath"), or one the user chooses from the
 * pictures on the phone. It answers with the picture's uri as its data.
 */
public class ActivityGallery extends Activity {

	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String taken = getIntent().getStringExtra("filePath");
		if (taken != null) {
			answer(Uri.fromFile(new File(taken)));
		} else if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_PICK);
			pick.setType("image/*");
			startActivityForResult(pick, PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			answer(data.getData());
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void answer(Uri uri) {
		setResult(RESULT_OK, new Intent().setData(uri));
		finish();
	}
}
