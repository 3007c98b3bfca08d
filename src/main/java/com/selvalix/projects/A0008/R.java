package com.selvalix.projects.A0008;

public final class R {
    public static final class color {
        public static final int colorAccent = 2130771968;
        public static final int colorPrimary = 2130771969;
        public static final int colorPrimaryDark = 2130771970;
        public static final int ic_launcher_background = 2130771971;
    }
    public static final class drawable {
        public static final int ic_launcher_background = 2130837505;
        public static final int ic_launcher_foreground = 2130837506;
        public static final int splash = 2130837507;
    }
    public static final class id {
        public static final int splash = 2130903040;
        public static final int webView = 2130903041;
    }
    public static final class layout {
        public static final int main_activity = 2130968576;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
        public static final int ic_launcher_foreground = 2131034113;
        public static final int ic_launcher_round = 2131034114;
    }
    public static final class string {
        public static final int alert_audio = 2131099648;
        public static final int alert_cancel = 2131099649;
        public static final int alert_deleting = 2131099650;
        public static final int alert_dl_initial = 2131099651;
        public static final int alert_dl_update = 2131099652;
        public static final int alert_downloading = 2131099653;
        public static final int alert_retry = 2131099654;
        public static final int alert_title = 2131099655;
        public static final int alert_un_initial = 2131099656;
        public static final int alert_un_update = 2131099657;
        public static final int alert_unpacking = 2131099658;
        public static final int app_name = 2131099659;
    }
    public static final class style {
        public static final int AppTheme = 2131165184;
    }
    public static final class xml {
        public static final int network_security_config = 2131230720;
    }
}
