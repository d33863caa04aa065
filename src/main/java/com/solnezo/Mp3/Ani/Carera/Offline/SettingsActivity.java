/*
 * Shows the preferences fragment full screen. The fragment is added only on a first creation,
 * because after a recreation the fragment manager restores the one already there.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Settings screen: hosts the preferences fragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
