package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * Styleables of the app's image views, read by index.
 */
final class AttrResources {
    static final class StyleableResources {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
