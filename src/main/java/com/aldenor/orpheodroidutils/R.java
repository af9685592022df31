package com.aldenor.orpheodroidutils;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int activeColor = 2130968612;
        public static int activeType = 2130968614;
        public static int autoSize = 2130968645;
        public static int centered = 2130968748;
        public static int clipPadding = 2130968798;
        public static int customTypeface = 2130968945;
        public static int fadeOut = 2130969053;
        public static int footerColor = 2130969109;
        public static int footerLineHeight = 2130969110;
        public static int footerTriangleHeight = 2130969111;
        public static int imageHeight = 2130969157;
        public static int imageReflectionRatio = 2130969158;
        public static int imageWidth = 2130969159;
        public static int inactiveColor = 2130969162;
        public static int inactiveType = 2130969163;
        public static int radius = 2130969685;
        public static int reflectionGap = 2130969691;
        public static int selectedBold = 2130969727;
        public static int selectedColor = 2130969728;
        public static int selectedSize = 2130969729;
        public static int sidebuffer = 2130969772;
        public static int spacing = 2130969785;
        public static int textColor = 2130969908;
        public static int textSize = 2130969921;
        public static int titlePadding = 2130969963;
        public static int withReflection = 2130970048;
    }

    public static final class color {
        private color() {}

        public static int viewflow_circle_active = 2131100522;
        public static int viewflow_circle_inactive = 2131100523;
    }

    public static final class id {
        private id() {}

        public static int bettermovementmethod_highlight_background_span = 2131361918;
        public static int height = 2131362155;
        public static int image_imageview = 2131362180;
        public static int image_progressbar = 2131362181;
        public static int width = 2131362843;
    }

    public static final class layout {
        private layout() {}

        public static int image = 2131558481;
    }

    public static final class string {
        private string() {}

        public static int default_asset_font_bold_name = 2131951755;
        public static int default_asset_font_name = 2131951756;
        public static int sound_headphone = 2131952022;
        public static int sound_speaker = 2131952023;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CircleFlowIndicator = {2130968612, 2130968614, 2130968748, 2130969053, 2130969162, 2130969163, 2130969685, 2130969785};
        public static int CircleFlowIndicator_activeColor = 0;
        public static int CircleFlowIndicator_activeType = 1;
        public static int CircleFlowIndicator_centered = 2;
        public static int CircleFlowIndicator_fadeOut = 3;
        public static int CircleFlowIndicator_inactiveColor = 4;
        public static int CircleFlowIndicator_inactiveType = 5;
        public static int CircleFlowIndicator_radius = 6;
        public static int CircleFlowIndicator_spacing = 7;
        public static int[] CoverFlow = {2130969157, 2130969158, 2130969159, 2130969691, 2130970048};
        public static int CoverFlow_imageHeight = 0;
        public static int CoverFlow_imageReflectionRatio = 1;
        public static int CoverFlow_imageWidth = 2;
        public static int CoverFlow_reflectionGap = 3;
        public static int CoverFlow_withReflection = 4;
        public static int[] SquareImageView = {2130968645};
        public static int SquareImageView_autoSize = 0;
        public static int[] SquareRelativeLayout = {2130968645};
        public static int SquareRelativeLayout_autoSize = 0;
        public static int[] SquareView = {2130968645};
        public static int SquareView_autoSize = 0;
        public static int[] TitleFlowIndicator = {2130968798, 2130968945, 2130969109, 2130969110, 2130969111, 2130969727, 2130969728, 2130969729, 2130969908, 2130969921, 2130969963};
        public static int TitleFlowIndicator_clipPadding = 0;
        public static int TitleFlowIndicator_customTypeface = 1;
        public static int TitleFlowIndicator_footerColor = 2;
        public static int TitleFlowIndicator_footerLineHeight = 3;
        public static int TitleFlowIndicator_footerTriangleHeight = 4;
        public static int TitleFlowIndicator_selectedBold = 5;
        public static int TitleFlowIndicator_selectedColor = 6;
        public static int TitleFlowIndicator_selectedSize = 7;
        public static int TitleFlowIndicator_textColor = 8;
        public static int TitleFlowIndicator_textSize = 9;
        public static int TitleFlowIndicator_titlePadding = 10;
        public static int[] ViewFlow = {2130969772};
        public static int ViewFlow_sidebuffer = 0;
    }
}
