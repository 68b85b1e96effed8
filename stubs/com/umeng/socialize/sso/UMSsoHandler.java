package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * Stand-in for Umeng social's single sign-on handler (no registry serves the SDK).
 */
public interface UMSsoHandler {

	void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
