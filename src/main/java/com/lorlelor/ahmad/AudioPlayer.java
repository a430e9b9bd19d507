package com.lorlelor.ahmad;

import android.media.MediaPlayer;

/**
 * The player AudioService plays through: a MediaPlayer that says which optional features it has.
 */
public class AudioPlayer extends MediaPlayer {
    /** Optional player features a caller checks for before using them. */
    public enum Feature {
        SEEK_TO
    }

    /** True when this player has the given feature; a MediaPlayer can always seek. */
    public boolean supports(Feature feature) {
        return feature == Feature.SEEK_TO;
    }
}
