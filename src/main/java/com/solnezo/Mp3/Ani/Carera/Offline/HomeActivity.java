/*
 * Builds the home list from the home_screens string array: each entry names an activity class in
 * this package, shown by its manifest label. Tapping a row starts that activity. The remaining
 * overrides fix how the base activity treats this screen: no parents, not a detail screen, toolbar
 * on.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the audio screens by title and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {
    /**
     * Stays index-aligned with the adapter's titles, so a list position picks its component.
     */
    private final List<ComponentName> screens = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        List<CharSequence> titles = new ArrayList<>();
        for (String name : getResources().getStringArray(R.array.home_screens)) {
            // Array entries are class names relative to the package name, for example
            // "AudioActivity" becomes the package name plus ".AudioActivity".
            ComponentName screen = new ComponentName(this, getPackageName() + "." + name);
            try {
                titles.add(getPackageManager().getActivityInfo(screen, 0).loadLabel(getPackageManager()));
                // Added only after its label loads, so a name that throws adds to neither list and
                // the two lists keep equal length.
                screens.add(screen);
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: not listed.
            }
        }
        ListView list = findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into screens, valid because titles and screens were
                // filled in step.
                startActivity(new Intent().setComponent(screens.get(position)));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array: the home screen has no parent screens.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
