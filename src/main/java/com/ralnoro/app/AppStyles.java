package com.ralnoro.app;

/**
 * Attribute arrays that the app's custom views read.
 */
public final class AppStyles {

    public static final class Styleable {
        /**
         * Index 0 is the font's path inside the assets folder.
         */
        public static final int[] TextViewPlus = R.styleable.TextViewPlus;
    }
}
