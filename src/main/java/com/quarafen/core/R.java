package com.quarafen.core;

public final class R {
	public static final class drawable {
		public static final int ic_launcher=0x7f020123;
	}

	public static final class string{
    	public static final int app_name =0x7f080075;

    	public static final int available =0x7f080076;
    	public static final int away =0x7f080077;
    	public static final int chat =0x7f080078;
    	public static final int clear_statuses =0x7f080079;
    	public static final int dnd =0x7f08007a;
    	public static final int edit_status =0x7f08007b;
    	public static final int empty_status =0x7f08007c;
    	public static final int invisible =0x7f08007d;
    	public static final int remove_status =0x7f08007e;
    	public static final int select_status =0x7f08007f;
    	public static final int status_editor =0x7f080080;
    	public static final int status_editor_for =0x7f080081;
    	public static final int status_text_hint =0x7f080082;
    	public static final int unavailable =0x7f080083;
    	public static final int unsubscribed =0x7f080084;
    	public static final int xa =0x7f080085;
	}

	public static final class style{
		public static final int AppBaseTheme=0x7f060013;
		public static final int AppTheme =0x7f060014;
	}
}
