package com.android.databinding.library;

public final class R {
    private R() {
    }
    public static final class style {
        private style() {
        }
        public static final int TextAppearance_Compat_Notification = 2131820848;
        public static final int TextAppearance_Compat_Notification_Info = 2131820849;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820851;
        public static final int TextAppearance_Compat_Notification_Time = 2131820854;
        public static final int TextAppearance_Compat_Notification_Title = 2131820856;
        public static final int Widget_Compat_NotificationActionContainer = 2131821025;
        public static final int Widget_Compat_NotificationActionText = 2131821026;
    }
    public static final class styleable {
        private styleable() {
        }
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * This symbol is the offset where the {@link com.android.databinding.library.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * @attr name android:font
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * This symbol is the offset where the {@link com.android.databinding.library.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * @attr name android:fontStyle
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * This symbol is the offset where the {@link com.android.databinding.library.R.attr#fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * @attr name android:fontVariationSettings
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * This symbol is the offset where the {@link com.android.databinding.library.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * @attr name android:fontWeight
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * This symbol is the offset where the {@link com.android.databinding.library.R.attr#ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * @attr name android:ttcIndex
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * Attributes that can be used with a FontFamily.
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
            2130968855, 2130968856, 2130968857, 2130968858,
            2130968859, 2130968860
        };
        /**
         * Attributes that can be used with a FontFamilyFont.
         * @see #FontFamilyFont_android_font
         * @see #FontFamilyFont_android_fontStyle
         * @see #FontFamilyFont_android_fontVariationSettings
         * @see #FontFamilyFont_android_fontWeight
         * @see #FontFamilyFont_android_ttcIndex
         * @see #FontFamilyFont_font
         * @see #FontFamilyFont_fontStyle
         * @see #FontFamilyFont_fontVariationSettings
         * @see #FontFamilyFont_fontWeight
         * @see #FontFamilyFont_ttcIndex
         */
        public static final int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130968853, 2130968861, 2130968862,
            2130968863, 2130969299
        };
    }
    public static final class string {
        private string() {
        }
        public static final int status_bar_notification_info_overflow = 2131755339;
    }
    public static final class layout {
        private layout() {
        }
        public static final int notification_action = 2131493049;
        public static final int notification_action_tombstone = 2131493050;
        public static final int notification_template_custom_big = 2131493057;
        public static final int notification_template_icon_group = 2131493058;
        public static final int notification_template_part_chronometer = 2131493062;
        public static final int notification_template_part_time = 2131493063;
    }
    public static final class integer {
        private integer() {
        }
        public static final int status_bar_notification_info_maxnum = 2131361807;
    }
    public static final class id {
        private id() {
        }
        public static final int action_container = 2131296277;
        public static final int action_divider = 2131296279;
        public static final int action_image = 2131296280;
        public static final int action_text = 2131296286;
        public static final int actions = 2131296287;
        public static final int async = 2131296356;
        public static final int blocking = 2131296379;
        public static final int chronometer = 2131296410;
        /**
         * <p>This symbols is public and final.</p>
         */
        public static final int dataBinding;
        public static final int forever = 2131296559;
        public static final int icon = 2131296643;
        public static final int icon_group = 2131296644;
        public static final int info = 2131296650;
        public static final int italic = 2131296654;
        public static final int line1 = 2131296748;
        public static final int line3 = 2131296749;
        public static final int normal = 2131296828;
        public static final int notification_background = 2131296829;
        public static final int notification_main_column = 2131296830;
        public static final int notification_main_column_container = 2131296831;
        public static final int right_icon = 2131296891;
        public static final int right_side = 2131296892;
        public static final int text = 2131296963;
        public static final int text2 = 2131296964;
        public static final int time = 2131296973;
        public static final int title = 2131296974;

        // Assigned here so the value is not inlined as a compile-time constant.
        static {
            dataBinding = 2131296428;
        }
    }
    public static final class drawable {
        private drawable() {
        }
        public static final int notification_action_background = 2131231069;
        public static final int notification_bg = 2131231070;
        public static final int notification_bg_low = 2131231071;
        public static final int notification_bg_low_normal = 2131231072;
        public static final int notification_bg_low_pressed = 2131231073;
        public static final int notification_bg_normal = 2131231074;
        public static final int notification_bg_normal_pressed = 2131231075;
        public static final int notification_icon_background = 2131231076;
        public static final int notification_template_icon_bg = 2131231077;
        public static final int notification_template_icon_low_bg = 2131231078;
        public static final int notification_tile_bg = 2131231079;
        public static final int notify_panel_notification_icon_bg = 2131231080;
    }
    public static final class dimen {
        private dimen() {
        }
        public static final int compat_button_inset_horizontal_material = 2131165285;
        public static final int compat_button_inset_vertical_material = 2131165286;
        public static final int compat_button_padding_horizontal_material = 2131165287;
        public static final int compat_button_padding_vertical_material = 2131165288;
        public static final int compat_control_corner_material = 2131165289;
        public static final int notification_action_icon_size = 2131165453;
        public static final int notification_action_text_size = 2131165454;
        public static final int notification_big_circle_margin = 2131165455;
        public static final int notification_content_margin_start = 2131165456;
        public static final int notification_large_icon_height = 2131165457;
        public static final int notification_large_icon_width = 2131165458;
        public static final int notification_main_column_padding_top = 2131165459;
        public static final int notification_media_narrow_margin = 2131165460;
        public static final int notification_right_icon_size = 2131165461;
        public static final int notification_right_side_padding_top = 2131165462;
        public static final int notification_small_icon_background_padding = 2131165463;
        public static final int notification_small_icon_size_as_large = 2131165464;
        public static final int notification_subtext_size = 2131165465;
        public static final int notification_top_pad = 2131165466;
        public static final int notification_top_pad_large_text = 2131165467;
    }
    public static final class color {
        private color() {
        }
        public static final int notification_action_color_filter = 2131099852;
        public static final int notification_icon_bg_color = 2131099853;
        public static final int ripple_material_light = 2131099872;
        public static final int secondary_text_default_material_light = 2131099875;
    }
    public static final class bool {
        private bool() {
        }
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }
    public static final class attr {
        private attr() {
        }
        public static final int font = 2130968853;
        public static final int fontProviderAuthority = 2130968855;
        public static final int fontProviderCerts = 2130968856;
        public static final int fontProviderFetchStrategy = 2130968857;
        public static final int fontProviderFetchTimeout = 2130968858;
        public static final int fontProviderPackage = 2130968859;
        public static final int fontProviderQuery = 2130968860;
        public static final int fontStyle = 2130968861;
        public static final int fontWeight = 2130968863;
    }
}
