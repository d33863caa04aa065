package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AndromoAboutActivity extends AppCompatActivity {

    /**
     * Stays null when the layout has no toolbar id; the action bar then comes from the theme, if
     * the theme provides one.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be inflated before any findViewById call below; otherwise every lookup
        // returns null and all the guarded blocks are skipped.
        setContentView(R.layout.about_layout);

        // Use the layout's toolbar as the action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        else{
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure the action bar's home button and title
        ActionBar actionBar = getSupportActionBar();
        // Only the null guard decides whether any of these calls run.
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);

            // Turning on the up arrow here makes the android.R.id.home item reach
            // onOptionsItemSelected, where it finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The title format string gets the app name as its argument, so one resource serves
            // any app name.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView)findViewById(R.id.app_version);
        if(appVersion != null){
            // Html.fromHtml renders any markup in the formatted version string as styled text
            // instead of literal tags.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
        if(appDeveloper != null){
            // The bold tags in the argument only take effect because the result goes through
            // Html.fromHtml; the view is then made visible whatever its layout default.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>sampledev</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView)findViewById(R.id.build_version);
        if(buildVersion != null){
            // Set as plain text, without Html.fromHtml, so any markup here would show literally.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }

        TextView copyright = (TextView)findViewById(R.id.copyright);
        if(copyright != null){
            copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if(analyticsNotice != null){
            // The notice takes up space only while Analytics.isEnabled() is true; GONE removes it
            // from the layout rather than leaving a blank gap.
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if(aboutSeparator != null){
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutandromo = findViewById(R.id.about_andromo);
        if(aboutandromo != null){
            // GONE, not INVISIBLE, so the hidden section leaves no empty space in the layout.
            aboutandromo.setVisibility(View.GONE);
        }

        // Hide Andromo logo
        View andromoLogoView = findViewById(R.id.andromo_logo);
        if(andromoLogoView != null){
            andromoLogoView.setVisibility(View.GONE);
        }

        // Hide Andromo banner
        View andromoBannerView = findViewById(R.id.andromo_banner);
        if(andromoBannerView != null){
            andromoBannerView.setVisibility(View.GONE);
        }

        // Hide custom text
        TextView customtextView = (TextView)findViewById(R.id.custom_text);
        if(customtextView != null){
            customtextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // After finish() the item still goes to the superclass, and its return value is what this
        // method returns.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();

        StringBuilder builder = new StringBuilder();
        builder.append("About ");
        builder.append(getString(R.string.app_name));
    } // onResume

}
