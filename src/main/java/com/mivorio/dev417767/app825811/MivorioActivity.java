/*
 * An abstract base for the app's screens that fixes the order of setup. onCreate calls the
 * subclass's setContentView() first, then installs the view with id toolbar as the action bar,
 * showing Up only when isParentReachable() says so. onPostCreate then gives subclasses the theme's
 * primary colour through onToolbarSwatchReady. Up resolves its target from
 * getParentClassNamesArray(), taking the first class the package manager can resolve, and returns
 * to it with CLEAR_TOP. The class also fills track context menus, whose group ids tell the screens
 * which action was chosen.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The frame of every screen: its layout through setContentView(), the toolbar with its title
 * and colours, and Up navigation to a parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Tells whether a screen can go up to a parent screen.
     */
    static class ActivityHelper {
        /**
         * True when the activity names a parent screen that this app declares.
         */
        boolean isReachable(Context context, String theme) {
            return context instanceof MivorioActivity && ((MivorioActivity) context).getParentIntent() != null;
        }
    }

    /**
     * Sets the screen's layout; it holds a Toolbar with id toolbar when the toolbar is enabled.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The class names of the screens this one goes up to, first found first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the toolbar's colour and its text colour, -1 for none, once the screen is
     * built.
     */
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
    }

    /**
     * The ad service's call for a banner that could not load at once.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById searches the layout this call
        // sets.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow and onOptionsItemSelected both ask isParentReachable(), so the arrow
            // shows exactly when a home press is handled here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has built its views by now.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes a screen's options menu; the frame adds no items of its own unless asked.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addFrameItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tries each class name in array order and returns an Intent for the first that resolves with
     * MATCH_DEFAULT_ONLY. It returns null when none resolves or the array is empty. setClassName
     * with this context uses the app's own package, so only this app's screens can match.
     */
    Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            Intent parent = new Intent().setClassName(this, name);
            if (getPackageManager().resolveActivity(parent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Adds a row's playback and cache actions to its context menu, those that apply: play, or
     * pause and stop for the current track; download and play, download, cancel the download or
     * delete the downloaded file for a cacheable track; play from the start when a position is
     * kept. The group is the action (11 to 19) and the item id the row, as the screens' context
     * handlers read them.
     */
    void addTrackActions(ContextMenu menu, int index, AudioItem item, boolean current, AudioCacheService cache) {
        // Example: a cacheable, not downloaded, non-current track with progress 0 gets play (14),
        // download and play (11) and download (12). The current track instead gets pause (16) and
        // stop (17), and reset (18) when it passes the cache check below.
        if (!current) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Without a cache service, for non-cacheable items and for live streams, only the play
        // controls are added; no cache or reset actions appear.
        if (cache == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        CacheItem cached = cache.getItem(item.uri);
        // A queued or running download offers only cancel, a finished one only delete, anything
        // else both download actions.
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else if (cached.downloaded) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
        } else {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        // Reset is also offered for a non-current track once its kept progress is above 0.
        if (current || cached.progress > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings an existing parent forward by finishing the screens above it, and
            // finish() drops this screen as well.
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Other items, and home when no parent is reachable, fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
