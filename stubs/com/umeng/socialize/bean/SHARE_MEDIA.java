package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's platforms (no registry serves the SDK).
 */
public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QZONE, SINA, QQ, TENCENT
}
