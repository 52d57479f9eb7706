package jp.wellavio.wifioddfwuplib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0700db;
    }
    public static final class raw {
        public static final int firmware1=0x7f0c0000;
        public static final int firmware2=0x7f0c0001;
        public static final int firmware4=0x7f0c0002;
        public static final int firmware6=0x7f0c0003;
        public static final int multipart_head=0x7f0c0004;
        public static final int multipart_tail=0x7f0c0005;
    }
    public static final class string {
        public static final int dvd_wait=0x7f0d0084;
        public static final int fwup_complete=0x7f0d008e;
        public static final int fwup_confirm=0x7f0d008f;
        public static final int fwup_failed=0x7f0d0090;
        public static final int fwup_title=0x7f0d0091;
        public static final int fwup_writting=0x7f0d0092;
        public static final int search_wifiodd=0x7f0d00f3;
        public static final int select_no=0x7f0d00f4;
        public static final int select_yes=0x7f0d00f5;
        public static final int setting_fw_update_checking=0x7f0d00fd;
        public static final int setting_fw_update_not_found=0x7f0d00fe;
        public static final int setting_fw_update_title=0x7f0d00ff;
        public static final int setting_fw_update_unnecessary=0x7f0d0100;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0005;
        public static final int AppTheme=0x7f0e0006;
    }
}
