/*
 * Smoke run that starts the test services, then builds every activity the package declares as a
 * launcher. For each one it runs the services that activity started and prints its title, its
 * now-playing text and every playlist row's title, type and URI. It asserts nothing; the output is
 * meant for reading.
 */
package com.mivorio.dev417767.app825811;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches each of the app's launcher screens in Robolectric and prints
 * what it shows. Needs the stubs/ media server running.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo screen : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).setup().get();
            // Run after setup so the loads a screen started while being set up finish before its
            // rows are read.
            TestSupport.runStartedServices();
            System.out.println("== " + activity.getTitle() + " (now playing: "
                    + ((TextView) activity.findViewById(R.id.track_title)).getText() + ")");
            RecyclerView.Adapter<?> rows = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // A screen with no adapter prints only its heading; every adapter found is cast to
            // PlaylistAdapter.
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                AudioItem item = ((PlaylistAdapter) rows).getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " [" + item.type.name().toLowerCase() + "] " + item.uri);
            }
        }
    }
}
