// Stand-in for the banner ad service, which is not part of this app.
package com.mivorio.dev417767.app825811;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad service, which is not part of this app: the banner space stays
 * empty and hidden, and there is nothing to refresh.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout bannerLayout) {
        if (bannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
