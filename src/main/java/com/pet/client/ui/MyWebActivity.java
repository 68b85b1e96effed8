/*
 * Loads a page into a WebView, taking the address and title from a ClassRoomEntity extra when
 * present, otherwise from the business_url and title extras. A progress bar follows loading, and
 * the bottom bar counts a like, opens the share pop-up or opens the favourites screen.
 */
package com.pet.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pet.client.net.bean.ClassRoomEntity;
import com.pet.client.umeng.UmengManager;
import com.x.clinet.R;

/**
 * A web page: a shop, deal or offer (extras "business_url" and "title"), or a classroom article
 * (extra "entity"), with a bar to like it, share it and open my favourites.
 */
public class MyWebActivity extends BaseActivity implements View.OnClickListener {

	private TextView zanText;
	private int zanCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_myweb);
		ClassRoomEntity entity = (ClassRoomEntity) getIntent().getSerializableExtra("entity");
		// The entity wins: with it, the address is its content field and the business_url extra is
		// ignored.
		String url = entity != null ? entity.getContent() : getIntent().getStringExtra("business_url");
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setActionBarTitle(entity != null ? entity.getTitle() : getIntent().getStringExtra("title"));
		final ProgressBar progress = (ProgressBar) findViewById(R.id.myweb_htmlprogessbar);
		WebView web = (WebView) findViewById(R.id.myweb_wv);
		// With a WebViewClient set, links open inside this WebView rather than in a browser.
		web.setWebViewClient(new WebViewClient());
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// Hidden once loading reaches 100, and shown again if a later load reports less.
				progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		web.loadUrl(url);
		zanText = (TextView) findViewById(R.id.myweb_zan_tv);
		if (entity != null) {
			// Without an entity the like count starts at 0 and the share count keeps its layout
			// text.
			zanCount = entity.getZanCount();
			((TextView) findViewById(R.id.myweb_share_tv)).setText(String.valueOf(entity.getShareCount()));
		}
		zanText.setText(String.valueOf(zanCount));
		findViewById(R.id.myweb_zan_ll).setOnClickListener(this);
		findViewById(R.id.myweb_share_ll).setOnClickListener(this);
		findViewById(R.id.myweb_keep_ll).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.myweb_zan_ll:
			// Counts up only the number shown here, and only once: disabling the row stops further
			// likes until the screen is opened again.
			zanText.setText(String.valueOf(++zanCount));
			v.setEnabled(false);
			break;
		case R.id.myweb_share_ll:
			UmengManager.getInstance().getShareWindow(this).showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.myweb_keep_ll:
			startActivity(new Intent(this, MyKeepActivity.class));
			break;
		}
	}
}
