/*
 * Reads colours and resource ids from a context's theme, falling back to opaque black or a
 * half-transparent colour when an attribute is unset, and wraps a context in another theme.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Resolves theme attributes for the screens' colours.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, Color.BLACK);
    }

    /**
     * An attribute that names a colour resource gives that colour, or its state list's default colour.
     */
    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // With references resolved, a colour resource or a selector leaves resourceId set,
            // while a literal colour leaves it 0 and holds the value in data.
            return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
        }
        return fallback;
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the given colour at half strength.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        // Only the alpha byte is replaced, by 0x80: 0xFF336699 becomes 0x80336699.
        return getAttrColor(context, android.R.attr.textColorSecondary, (fallback & 0x00FFFFFF) | 0x80000000);
    }
}
