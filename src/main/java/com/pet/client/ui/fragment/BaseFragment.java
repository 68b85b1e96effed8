package com.pet.client.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * The base of the home screen's tab pages.
 */
public class BaseFragment extends Fragment {
}
