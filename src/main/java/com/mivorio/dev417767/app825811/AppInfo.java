/*
 * Looks up the app label's resource id and resolves a resource id to its text.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;

/**
 * The app's name, for texts that fall back on it.
 */
final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        // Zero when the label is not given as a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
