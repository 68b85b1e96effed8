package com.example.asmack;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020123;
    }
    public static final class style {
        /**
             Base application theme.
         */
        public static final int AppBaseTheme = 0x7f060013;
        /**
             Application theme.
         */
        public static final int AppTheme = 0x7f060014;
    }
    public static final class string {
        public static final int app_name = 0x7f080075;
    }
}
