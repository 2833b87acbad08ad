package com.welsaro.mesh;

public final class R {
    public static final class styleable {
        public static final int[] JLatexMathView = new int[]{R.attr.jlmv_latex, R.attr.jlmv_textSize, R.attr.jlmv_textColor, R.attr.jlmv_background, R.attr.jlmv_alignVertical, R.attr.jlmv_alignHorizontal};
        public static final int JLatexMathView_jlmv_latex = 0;
        public static final int JLatexMathView_jlmv_textSize = 1;
        public static final int JLatexMathView_jlmv_textColor = 2;
        public static final int JLatexMathView_jlmv_background = 3;
        public static final int JLatexMathView_jlmv_alignVertical = 4;
        public static final int JLatexMathView_jlmv_alignHorizontal = 5;
        public static final int[] SVGImageView = new int[]{R.attr.svg, R.attr.css};
        public static final int SVGImageView_svg = 0;
        public static final int SVGImageView_css = 1;
    }

    public static final class style {
        public static final int Theme_Qynote_Native = 2130903040;
        public static final int Widget_Qynote_Button = 2130903042;
        public static final int Widget_Qynote_EditText = 2130903041;
    }

    public static final class id {
        public static final int center = 2130968576;
        public static final int end = 2130968577;
        public static final int start = 2130968578;
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int native_button = 2130837505;
        public static final int native_field = 2130837506;
    }

    public static final class attr {
        public static final int css = 2130771975;
        public static final int jlmv_alignHorizontal = 2130771973;
        public static final int jlmv_alignVertical = 2130771972;
        public static final int jlmv_background = 2130771971;
        public static final int jlmv_latex = 2130771968;
        public static final int jlmv_textColor = 2130771970;
        public static final int jlmv_textSize = 2130771969;
        public static final int svg = 2130771974;
    }
}
