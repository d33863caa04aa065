package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.Application;

/**
 * Stand-in for the push-message service's Application base, which can't be had here: a plain
 * Application.
 */
public class AirBopApplication extends Application {
}
