/*
 * Application subclass that installs MultiDex when the base context is attached. onCreate then
 * caches the resources and the application context in static fields and initialises AdManager.
 * getAppContext returns null until onCreate has run.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.content.res.Resources;
import androidx.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    static void setAnalyticsEnabled(boolean isEnabled){
        if(isEnabled){
            Analytics.enable();
        }
        else{
            // The disable path uses the cached context, so it depends on onCreate having already
            // run.
            Analytics.disable(appContext);
        }
    }

    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext(){
        return AndromoApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AdManager.init();
    }
}
