/*
 * Shows a menu of nearby-service rows and opens a screen for the row tapped. Friends and deals
 * open their own activities. The four place rows share one detail activity and pass it a title and
 * a search keyword. The adoption row only shows a dialog. Page start and end are reported to
 * analytics under a name that depends on whether the user is a tourist.
 */
package com.pet.client.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pet.client.PetApplication;
import com.pet.client.ui.BaseDialog;
import com.pet.client.ui.DealsActivity;
import com.pet.client.ui.FindingDetailActivity;
import com.pet.client.ui.FindingsActivity;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

@SuppressLint("HandlerLeak")
public class FindingFragment extends BaseFragment implements View.OnClickListener {

	View rootView;

	/**
	 * Creates the fragment without setting any arguments.
	 */
	public static FindingFragment newInstance() {
		FindingFragment fragment = new FindingFragment();
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks the page name the same way onPause does, so each onPageStart is matched by an
		// onPageEnd with the same name.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristFindingFragment");
		} else {
			MobclickAgent.onPageStart("FindingFragment");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristFindingFragment");
		} else {
			MobclickAgent.onPageEnd("FindingFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mVm = inflater.inflate(R.layout.root_ft_finding, container, false);
		return mVm;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupView needs this root view from onCreateView to find the rows.
		rootView = getView();
		setupView();
	}

	private void setupView() {
		// All seven rows send their clicks to this fragment's onClick, which tells them apart by
		// view id.
		RelativeLayout rl_nearby_friends = (RelativeLayout) rootView.findViewById(R.id.rl_nearby_friends);
		rl_nearby_friends.setOnClickListener(this);
		RelativeLayout rl_nearby_deals = (RelativeLayout) rootView.findViewById(R.id.rl_nearby_deals);
		rl_nearby_deals.setOnClickListener(this);
		RelativeLayout rl_nearby_hospital = (RelativeLayout) rootView.findViewById(R.id.rl_nearby_hospital);
		rl_nearby_hospital.setOnClickListener(this);
		RelativeLayout rl_nearby_shop = (RelativeLayout) rootView.findViewById(R.id.rl_nearby_shop);
		rl_nearby_shop.setOnClickListener(this);
		RelativeLayout rl_nearby_cosmetology = (RelativeLayout) rootView.findViewById(R.id.rl_nearby_cosmetology);
		rl_nearby_cosmetology.setOnClickListener(this);
		RelativeLayout rl_nearby_foster = (RelativeLayout) rootView.findViewById(R.id.rl_nearby_foster);
		rl_nearby_foster.setOnClickListener(this);
		RelativeLayout rl_nearby_adoption = (RelativeLayout) rootView.findViewById(R.id.rl_nearby_adoption);
		rl_nearby_adoption.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_nearby_friends:
			// The friends and deals rows start their activities with no extras.
			Intent findingIntent = FindingsActivity.createIntent(getActivity());
			startActivity(findingIntent);
			break;
		case R.id.rl_nearby_deals:
			Intent dealsIntent = DealsActivity.createIntent(getActivity());
			startActivity(dealsIntent);
			break;
		case R.id.rl_nearby_hospital:
			Intent hospitalIntent = FindingDetailActivity.createIntent(getActivity());
			// The hospital, shop, grooming and foster rows open the same detail activity. They
			// differ only in the "title" and "keyword" extras.
			hospitalIntent.putExtra("title", "附近的宠物医院");
			hospitalIntent.putExtra("keyword", "宠物医院");
			startActivity(hospitalIntent);
			break;
		case R.id.rl_nearby_shop:
			Intent shopIntent = FindingDetailActivity.createIntent(getActivity());
			shopIntent.putExtra("title", "附近的宠物店");
			shopIntent.putExtra("keyword", "宠物店");
			startActivity(shopIntent);
			break;
		case R.id.rl_nearby_cosmetology:
			Intent cosmetologyIntent = FindingDetailActivity.createIntent(getActivity());
			cosmetologyIntent.putExtra("title", "附近的宠物美容");
			cosmetologyIntent.putExtra("keyword", "宠物美容");
			startActivity(cosmetologyIntent);
			break;
		case R.id.rl_nearby_foster:
			Intent fosterIntent = FindingDetailActivity.createIntent(getActivity());
			fosterIntent.putExtra("title", "附近的宠物寄养");
			fosterIntent.putExtra("keyword", "宠物寄养");
			startActivity(fosterIntent);
			break;
		case R.id.rl_nearby_adoption:
			// The adoption row opens no screen, only the dialog.
			ShowDialog();
			break;
		}
	}

	/**
	 * 吐司
	 */
	private void showToast(String text) {
		ToastHelper.showTextToast(getActivity(), text);
	}

	/**
	 * 正在开发Dialog
	 */
	private void ShowDialog() {
		// The dialog has a null title. Its button listener closes the dialog and then shows a
		// toast.
		BaseDialog.getDialog(getActivity(), null, "艾玛！还没有开发完呢……着什么急呢", "快点开发着急用呢", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showToast("好的，努力中......");
			}
		}).show();
	}
}
