package com.lorlelor.ahmad;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for an AudioService, and pauses its playback when focus is
 * lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** API 26 and later: true when the request was granted at once. */
    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26: true when focus on that stream was granted. */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int streamType) {
        // The same gain that SoundboardService's AudioFocusRequest asks for.
        return audioManager.requestAudioFocus(this, streamType,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** API 26 and later: true when the request was abandoned. */
    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26: true when focus was abandoned. */
    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A delayed request has been granted.
                service.focusState = AudioService.FocusState.FOCUSED;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss takes the request off the focus stack: the next play requests
                // again.
                service.focusState = AudioService.FocusState.NO_FOCUS;
                service.pauseIfPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The request stays on the stack, so focusState stays FOCUSED.
                service.pauseIfPlaying();
                break;
        }
    }
}
