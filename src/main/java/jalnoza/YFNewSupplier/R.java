package jalnoza.YFNewSupplier;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int icon = 2131165373;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131623970;

        public static int dcloud_privacy_prompt_accept_button_text = 2131624199;
        public static int dcloud_privacy_prompt_refuse_button_text = 2131624202;
        public static int dcloud_privacy_prompt_title = 2131624203;
        public static int dcloud_privacy_prompt_message = 2131624201;
        public static int dcloud_second_privacy_prompt_accept_button_text = 2131624210;
        public static int dcloud_second_privacy_prompt_refuse_button_text = 2131624212;
        public static int dcloud_second_privacy_prompt_title = 2131624213;
        public static int dcloud_second_privacy_prompt_message = 2131624211;

        private string() {
        }
    }

    public static final class style {
        public static int DCloudTranslucentTheme = 2131689639;
        public static int DCloudActivityTheme = 2131689636;

        private style() {
        }
    }
}
