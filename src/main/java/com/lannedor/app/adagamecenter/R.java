package com.lannedor.app.adagamecenter;

public final class R {
    public static final class drawable {
        public static final int ada_apk_down = 2130837504;
        public static final int game_center = 2130837514;
        public static final int ic_launcher = 2130837516;
    }

    public static final class id {
        public static final int desktop_ad_webview = 2131361815;
        public static final int download_progress_img = 2131361816;
        public static final int download_progress_text = 2131361818;
        public static final int download_progressbar = 2131361817;
    }

    public static final class layout {
        public static final int miridor_activity_desktop_ad = 2130903040;
        public static final int miridor_download_progress = 2130903041;
    }

    public static final class string {
        public static final int app_name = 2131034688;
        public static final int desktop_ad_url = 2131034689;
    }
}
