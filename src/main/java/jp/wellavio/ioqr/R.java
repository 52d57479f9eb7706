package jp.wellavio.ioqr;

public final class R {
    private R() {}

    public static final class anim {
        public static final int qrend = 2130771978;
        public static final int qrstart = 2130771979;
        private anim() {}
    }

    public static final class color {
        public static final int viewfinder_box = 2131034229;
        public static final int viewfinder_mask = 2131034230;
        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165403;
        public static final int qrguidance = 2131165601;
        private drawable() {}
    }

    public static final class id {
        public static final int button_qrretry = 2131230789;
        public static final int button_qrsetting = 2131230790;
        public static final int button_qrstart = 2131230791;
        public static final int preview_base = 2131230981;
        public static final int qrerror_text = 2131230996;
        public static final int qrerror_view = 2131230997;
        public static final int qrguidance_image = 2131230998;
        public static final int qrguidance_text = 2131230999;
        public static final int qrguidance_view = 2131231000;
        public static final int qrresult_encrypt = 2131231001;
        public static final int qrresult_password = 2131231002;
        public static final int qrresult_password_row = 2131231003;
        public static final int qrresult_ssid = 2131231004;
        public static final int qrresult_title = 2131231005;
        public static final int qrresult_view = 2131231006;
        public static final int qrresult_wifi = 2131231007;
        private id() {}
    }

    public static final class layout {
        public static final int ioqr = 2131427373;
        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131558441;
        public static final int encrypt_none = 2131558533;
        public static final int param_SSID = 2131558594;
        public static final int param_encrypt = 2131558595;
        public static final int param_password = 2131558596;
        public static final int param_separator = 2131558597;
        public static final int qrcapturemessage = 2131558608;
        public static final int qrconfig = 2131558609;
        public static final int qrconfiguringwifi = 2131558610;
        public static final int qrconnect = 2131558611;
        public static final int qrenablewifi = 2131558613;
        public static final int qrguidance = 2131558614;
        public static final int qrmanual = 2131558615;
        public static final int qrregisterng = 2131558616;
        public static final int qrregisterng_auth = 2131558617;
        public static final int qrregisterok = 2131558618;
        public static final int qrregisterok_noconnect = 2131558619;
        public static final int qrresulterror = 2131558620;
        public static final int qrresultok = 2131558621;
        public static final int qrstart = 2131558622;
        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131623941;
        public static final int AppTheme = 2131623942;
        public static final int ButtonBar = 2131624101;
        public static final int ButtonBarButton = 2131624102;
        private style() {}
    }
}
