/*
 * Preference fragment whose onCreatePreferences does nothing, so the screen shows no preferences.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Bundle;
import androidx.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    // No preferences to set up
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey){}
}
