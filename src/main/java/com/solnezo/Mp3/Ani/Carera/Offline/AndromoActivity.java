package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the app's screens: sets the subclass's content view, makes its toolbar the action bar
 * with Up to the parent screen, and adds Settings and About to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000;
    private final Handler handler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent to go up to: one of its parent class names is a class of
     * the app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return parentClass(activity) != null;
        }

        static Class<?> parentClass(Activity activity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    return Class.forName(activity.getPackageName() + "." + name);
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app; try the next.
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Told the toolbar's colour and its icon colour (-1: take it from the toolbar theme). */
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
    }

    /** Runs a while after the screen is created, so that ads do not slow its start. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        handler.postDelayed(adLoader, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, ParentChecker.parentClass(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        if (id == R.id.settings || id == R.id.about) {
            startActivity(new Intent(this, id == R.id.settings ? SettingsActivity.class : AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
