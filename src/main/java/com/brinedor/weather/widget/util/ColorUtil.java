package com.brinedor.weather.widget.util;

import android.graphics.Color;

/**
 * The widget's text colours, readable on its dark background.
 */
public class ColorUtil {

    public static int getPrimaryColor() {
        return Color.WHITE;
    }

    public static int getTempColor() {
        // Opaque: the leading FF is alpha.
        return 0xFFFFD54F;
    }
}
