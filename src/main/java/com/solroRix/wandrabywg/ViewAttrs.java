package com.solroRix.wandrabywg;

/**
 * Attribute sets that the app's custom views read with obtainStyledAttributes. The attribute ids
 * in each set must ascend: the entries follow the order in which res/values/attrs.xml declares
 * the attributes, which is the order aapt numbers them in.
 */
public class ViewAttrs {

    public static class Styleable {

        /**
         * AspectRatioImageView: [0] aspectRatioMode (1 width, 2 height, 3 both), [1] heightRatio,
         * [2] parentViewId (ancestor whose size, times the ratios, caps the view), [3] widthRatio.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.aspectRatioMode,
                R.attr.heightRatio,
                R.attr.parentViewId,
                R.attr.widthRatio,
        };
    }
}
