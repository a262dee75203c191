/*
 * Asks the package manager for the activities in this app's package that answer a launcher intent.
 * It builds and fully sets up each one through Robolectric, then prints its action bar title and
 * its playlist rows. It makes no assertions, so it only produces output.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not part of the test run: launches each launcher activity the manifest
 * declares, as Android's launcher does, and prints each screen's title and playlist rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Harness harness = new Harness();
        // setPackage restricts the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(harness.app.getPackageName());
        for (ResolveInfo entry : harness.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Copying the launcher intent keeps its action and category and targets the one
            // resolved class; NEW_TASK is added as a launcher start would have it.
            Intent intent = new Intent(launcher).setClassName(harness.app, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // asSubclass throws ClassCastException if a declared launcher class is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup() drives the activity through create, start, postCreate, resume and visible
            // before the title is read.
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            harness.pump();
            System.out.println(entry.activityInfo.name + ": "
                    + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            for (String row : Harness.rows(screen)) {
                System.out.println("    " + row);
            }
        }
    }
}
