package com.lorlelor.ahmad;

/**
 * Attribute sets that the app's views read with obtainStyledAttributes.
 */
final class AttrResources {

    static final class Styleable {
        /**
         * Index 0: the slide duration in milliseconds, given as android:duration.
         */
        static final int[] SlidingPanel = { android.R.attr.duration };
    }
}
