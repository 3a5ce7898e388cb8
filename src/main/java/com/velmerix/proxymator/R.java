package com.velmerix.proxymator;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int off=0x7f020003;
        public static final int on=0x7f020004;
    }
    public static final class id {
        public static final int BannerView=0x7f060008;
        public static final int icone=0x7f060009;
        public static final int stdout=0x7f060007;
        public static final int sv=0x7f060006;
        public static final int tblayout=0x7f060000;
        public static final int toggleButton=0x7f060005;
        public static final int txtIP=0x7f060001;
        public static final int txtPass=0x7f060004;
        public static final int txtPort=0x7f060002;
        public static final int txtUser=0x7f060003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int proxymator_widget=0x7f030001;
    }
    public static final class string {
        public static final int about_proxymator=0x7f050007;
        public static final int app_name=0x7f050003;
        public static final int args_empty=0x7f050001;
        public static final int exit=0x7f050006;
        public static final int hello=0x7f050000;
        public static final int info=0x7f050005;
        public static final int save=0x7f050004;
        public static final int wargs_empty=0x7f050002;
    }
    public static final class xml {
        public static final int proxymator_appwidget_provider=0x7f040000;
    }
}
