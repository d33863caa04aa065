package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    /**
     * Read back by name from the preferences, so renaming it breaks a saved setting.
     */
    STREAM
}
