/*
 * Checks the app shell under Robolectric: the application class, the launcher activity found
 * through the manifest, the home list of three audio screens and what its clicks start, the
 * options menu leading to settings and about, and the about screen's text and analytics notice.
 * launch() is also used by StartApp to open the app as a device would.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /** Starts the manifest's launcher activity as the device would. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        // Only activities of this package with ACTION_MAIN and the LAUNCHER category match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken; if no launcher resolves, get(0) throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
        // setup() takes the activity through its lifecycle until it is visible.
        return Robolectric.buildActivity(type, main.setClassName(RuntimeEnvironment.getApplication(), type.getName())).setup().get();
    }

    @Test
    public void applicationStartsWithItsStandIns() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertNotNull(AndromoApplication.getAppContext());
    }

    @Test
    public void launcherOpensTheHomeScreenWithTheThreeAudioScreens() throws Exception {
        Activity home = launch();
        assertTrue(home instanceof HomeActivity);
        ListView list = home.findViewById(R.id.home_list);
        assertEquals(3, list.getCount());
        assertEquals(home.getString(R.string.Audio317976_activity_title), list.getItemAtPosition(0).toString());
        assertEquals(home.getString(R.string.Audio370807_activity_title), list.getItemAtPosition(2).toString());

        // Position 1 must start the Audio318471 screen class in the app's package.
        list.performItemClick(null, 1, 1);
        assertEquals(home.getPackageName() + ".Audio318471", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensSettingsAndAbout() throws Exception {
        Activity home = launch();
        // Each getNextStartedActivity call removes that intent from the queue, so the second check
        // sees only the about screen.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings shows the preferences fragment in the content view.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
    }

    @Test
    public void aboutShowsTheAppLinesAndFollowsAnalytics() {
        // Each setting of the flag gets a freshly built about screen, so the notice's visibility
        // is checked at build time.
        AndromoApplication.setAnalyticsEnabled(true);
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by sampledev", ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
        assertEquals("Build 5.1.1/457", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2018", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        assertEquals("About Mp3 Ani Carera Offline", about.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

        AndromoApplication.setAnalyticsEnabled(false);
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        // Selecting home (up) finishes the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }
}
