package com.solnezo.Mp3.Ani.Carera.Offline;

/**
 * Styleables of the app's own views, read by index.
 */
final class ViewAttrs {
    static final class StyleableResources {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
