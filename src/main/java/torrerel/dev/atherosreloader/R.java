package torrerel.dev.atherosreloader;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ar6001_chip=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int button_reload=0x7f060002;
        public static final int imageView1=0x7f060001;
        public static final int menu_info=0x7f060003;
        public static final int restart_wifi_ck=0x7f060000;
    }
    public static final class layout {
        public static final int checkbox=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int about=0x7f040006;
        public static final int about_msg=0x7f040007;
        public static final int app_name=0x7f040000;
        public static final int app_version=0x7f040008;
        public static final int atheros_reloading=0x7f04000d;
        public static final int atheros_restart_ko=0x7f040004;
        public static final int atheros_restart_ok=0x7f040003;
        public static final int error_root=0x7f04000a;
        public static final int error_root_exit=0x7f040009;
        public static final int reload_atheros=0x7f040002;
        public static final int toggle_wifi_off=0x7f04000c;
        public static final int toggle_wifi_on=0x7f04000b;
        public static final int wifi_on=0x7f040001;
        public static final int wifi_restart=0x7f040005;
    }
}
