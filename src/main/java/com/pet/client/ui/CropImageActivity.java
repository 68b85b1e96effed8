package com.pet.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pet.client.util.PhotoUtils;
import com.pet.client.view.ClipImageLayout;
import com.x.clinet.R;

/**
 * The crop screen: the picture in the extra "path" under a square; "use" saves the square and
 * answers with its path in "path".
 */
public class CropImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		getActivityHelper().setActionBarTitle(getString(R.string.crop_title));
		final ClipImageLayout layout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		layout.setShowImage(getIntent().getStringExtra("path"), mScreenWidth, mScreenHeight);
		findViewById(R.id.crop_btn_use).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String path = PhotoUtils.savePhotoToSDCard(layout.clip());
				setResult(path == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra("path", path));
				finish();
			}
		});
	}
}
