package com.selredex.double_another;

public final class R {
    public static final class drawable {
        public static final int plugin_activity_loading = 2130837609;
        public static final int plugin_activity_loading_bitmap = 2130837610;
        public static final int share_app_icon = 2130837637;
        public static final int share_facebook = 2130837638;
        public static final int share_instagram = 2130837639;
        public static final int share_webchat = 2130837640;
        public static final int baiduyun_notifybar = 2130837517;
        public static final int cf_notifybar = 2130837518;
        public static final int clashofclans_notifybar = 2130837519;
        public static final int fb_notifybar = 2130837559;
        public static final int main_grid_item_pkg_icon_superscript = 2130837590;
        public static final int mm_notifybar = 2130837603;
        public static final int momo_notifybar = 2130837604;
        public static final int notification_default = 2130837607;
        public static final int qq_notifybar = 2130837611;
        public static final int teiba_notifybar = 2130837643;
        public static final int weibo_notifybar = 2130837654;
    }

    public static final class layout {
        public static final int chooser_activity = 2130968584;
        public static final int notification_empty_layout = 2130968617;
        public static final int share_activity_dialog_layout = 2130968619;
    }

    public static final class mipmap {
        public static final int notification_app_icon_identification = 2130903041;
    }

    public static final class string {
        public static final int app_title = 2131230801;
        public static final int choose = 2131230802;
        public static final int choose_empty = 2131230803;
        public static final int config_appsAuthorizedForSharedAccounts = 2131230821;
        public static final int owner_name = 2131230842;
        public static final int permission_request_notification_with_subtitle = 2131230843;
        public static final int service_name_plugin_manager_service = 2131230810;
        public static final int share_facebook = 2131230849;
        public static final int share_instagram = 2131230850;
        public static final int share_tencent_mm = 2131230811;
        public static final int share_to = 2131230812;
        public static final int stub_name_activity = 2131230851;
        public static final int stub_name_povider = 2131230852;
        public static final int stub_name_service = 2131230853;
    }

    public static final class style {
        public static final int DroidPluginTheme = 2131296256;
        public static final int DroidPluginThemeDialog = 2131296257;
    }

    public static final class id {
        public static final int app_icon = 2131492903;
        public static final int app_label = 2131492904;
        public static final int empty = 2131493020;
    }
}
