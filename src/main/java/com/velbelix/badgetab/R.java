package com.velbelix.badgetab;

public final class R {
    private R() {}

    public static final class attr {
        public static final int badge_background = 2130968662;
        public static final int badge_margin = 2130968663;
        public static final int badge_marginBottom = 2130968664;
        public static final int badge_marginLeft = 2130968665;
        public static final int badge_marginRight = 2130968666;
        public static final int badge_marginTop = 2130968667;
        public static final int badge_minWH = 2130968668;
        public static final int badge_minWH_withText = 2130968669;
        public static final int badge_text = 2130968670;
        public static final int badge_textColor = 2130968671;
        public static final int badge_textSize = 2130968672;
        public static final int badge_visible = 2130968673;
        public static final int checked = 2130968753;
        public static final int checkedOnClick = 2130968763;
        public static final int checkedTab = 2130968764;
        public static final int src = 2130969658;
        public static final int src_margin = 2130969660;
        public static final int src_marginBottom = 2130969661;
        public static final int src_marginLeft = 2130969662;
        public static final int src_marginRight = 2130969663;
        public static final int src_marginTop = 2130969664;
        public static final int text = 2130969803;
        public static final int textColor = 2130969847;
        public static final int textSize = 2130969865;
        public static final int text_margin = 2130969872;
        public static final int text_marginBottom = 2130969873;
        public static final int text_marginLeft = 2130969874;
        public static final int text_marginRight = 2130969875;
        public static final int text_marginTop = 2130969876;

        private attr() {}
    }

    public static final class drawable {
        public static final int shape_bg_badge = 2131231269;

        private drawable() {}
    }

    public static final class id {
        public static final int BadgeTabLayout_badge = 2131296259;
        public static final int BadgeTabLayout_icon = 2131296260;
        public static final int BadgeTabLayout_text = 2131296261;

        private id() {}
    }

    public static final class style {
        public static final int BadgeTabView = 2131886100;
        public static final int BadgeTabView_Badge = 2131886102;

        private style() {}
    }

    public static final class styleable {
        public static final int[] BadgeTabLayout;
        public static final int BadgeTabLayout_android_orientation = 0;
        public static final int BadgeTabLayout_checkedTab = 1;
        public static final int[] BadgeTabView;
        public static final int BadgeTabView_badge_background = 0;
        public static final int BadgeTabView_badge_margin = 1;
        public static final int BadgeTabView_badge_marginBottom = 2;
        public static final int BadgeTabView_badge_marginLeft = 3;
        public static final int BadgeTabView_badge_marginRight = 4;
        public static final int BadgeTabView_badge_marginTop = 5;
        public static final int BadgeTabView_badge_minWH = 6;
        public static final int BadgeTabView_badge_minWH_withText = 7;
        public static final int BadgeTabView_badge_text = 8;
        public static final int BadgeTabView_badge_textColor = 9;
        public static final int BadgeTabView_badge_textSize = 10;
        public static final int BadgeTabView_badge_visible = 11;
        public static final int BadgeTabView_checked = 12;
        public static final int BadgeTabView_checkedOnClick = 13;
        public static final int BadgeTabView_src = 14;
        public static final int BadgeTabView_src_margin = 15;
        public static final int BadgeTabView_src_marginBottom = 16;
        public static final int BadgeTabView_src_marginLeft = 17;
        public static final int BadgeTabView_src_marginRight = 18;
        public static final int BadgeTabView_src_marginTop = 19;
        public static final int BadgeTabView_text = 20;
        public static final int BadgeTabView_textColor = 21;
        public static final int BadgeTabView_textSize = 22;
        public static final int BadgeTabView_text_margin = 23;
        public static final int BadgeTabView_text_marginBottom = 24;
        public static final int BadgeTabView_text_marginLeft = 25;
        public static final int BadgeTabView_text_marginRight = 26;
        public static final int BadgeTabView_text_marginTop = 27;

        static {
            BadgeTabLayout = new int[]{
                    android.R.attr.orientation,
                    R.attr.checkedTab
            };
            BadgeTabView = new int[]{
                    R.attr.badge_background,
                    R.attr.badge_margin,
                    R.attr.badge_marginBottom,
                    R.attr.badge_marginLeft,
                    R.attr.badge_marginRight,
                    R.attr.badge_marginTop,
                    R.attr.badge_minWH,
                    R.attr.badge_minWH_withText,
                    R.attr.badge_text,
                    R.attr.badge_textColor,
                    R.attr.badge_textSize,
                    R.attr.badge_visible,
                    R.attr.checked,
                    R.attr.checkedOnClick,
                    R.attr.src,
                    R.attr.src_margin,
                    R.attr.src_marginBottom,
                    R.attr.src_marginLeft,
                    R.attr.src_marginRight,
                    R.attr.src_marginTop,
                    R.attr.text,
                    R.attr.textColor,
                    R.attr.textSize,
                    R.attr.text_margin,
                    R.attr.text_marginBottom,
                    R.attr.text_marginLeft,
                    R.attr.text_marginRight,
                    R.attr.text_marginTop
            };
        }

        private styleable() {}
    }
}
