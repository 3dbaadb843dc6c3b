package com.melletix;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f0202f2;
    }
    public static final class string {
        public static final int app_name = 0x7f06003c;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f08000c;

        public static final int AppTheme = 0x7f0800a8;

    }
}
