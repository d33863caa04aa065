package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.Activity;
import android.content.Context;

/**
 * The label that a screen shows for itself: its manifest label, or the app's name.
 */
public final class LabelResolver {
    private LabelResolver() {
    }

    /** The resource id of the activity's label, or 0 when it has none. */
    public static int resolveResId(Activity activity) {
        try {
            // labelRes is 0 when the label is a literal string or is absent.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String resolve(Context context, int resId) {
        // A resId of 0 falls back to the app name.
        return context.getString(resId > 0 ? resId : R.string.app_name);
    }
}
