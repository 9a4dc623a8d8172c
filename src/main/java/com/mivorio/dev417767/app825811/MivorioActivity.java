package com.mivorio.dev417767.app825811;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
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

    Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            Intent parent = new Intent().setClassName(this, name);
            if (getPackageManager().resolveActivity(parent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return parent;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
