/*
 * A playback service that supplies its AudioService base with action strings, a notification id
 * and a request code, and routes each start intent to a playback method by its action. It requests
 * and gives up audio focus through focusHelper and records the result in focusState. On Android O
 * and later it uses a cached AudioFocusRequest; before that it uses the stream-type calls. While
 * the service exists, it turns the audio-becoming-noisy broadcast into a pause. Binding returns a
 * ServiceBinder that wraps the service.
 */
package com.lorlelor.ahmad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getNotificationId() { return 1; }
    @Override
    final int getRequestCode() { return 2; }

    @Override
    public final String getPlayAction() { return "com.lorlelor.ahmad.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.lorlelor.ahmad.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.lorlelor.ahmad.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.lorlelor.ahmad.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.lorlelor.ahmad.soundboard.action.REWIND"; }

    /**
     * The playback event hooks from the base class take no action in this service.
     */
    @Override
    protected final void onPlaybackStopped() {}
    @Override
    protected final void onPlaybackPaused() {}
    @Override
    protected final void onUrlOpened(String url) {}
    @Override
    protected final void onUrlProgress(String url, long offset) {}
    @Override
    protected final void onPlaybackSkipped() {}
    @Override
    protected final void onPlaybackStarted() {}

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The receiver is registered on the application context, which onDestroy also uses to
            // unregister it. Any exception is swallowed, so creation still completes.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception here is swallowed, such as the one thrown when the receiver was never
            // registered.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch(Exception e) {
        }
    }

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The pause intent is passed straight to onStartCommand instead of going through
                // the system, so it runs at once on the receiver's thread and reaches pause(true)
                // by its action.
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.lorlelor.ahmad.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    protected AudioFocusRequest focusRequest = null;
    @Override
    final AudioFocusRequest buildFocusRequest() {
        // The request is built once and cached, so requestFocus and updateFocusState hand
        // focusHelper the same request object.
        if (focusRequest == null) {
            // Asks for transient focus that allows ducking, accepts a delayed grant, and states
            // that playback pauses instead of ducking.
            focusRequest =
                    new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusHelper)
                            .build();
        }
        return focusRequest;
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest needs Android O, so older versions fall back to requesting focus for
        // the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No request is made when focus is already held or there is no helper, and focusState
            // changes only when the helper reports success.
            if ((focusState != FocusState.FOCUSED)
                    && (focusHelper != null)
                    && focusHelper.requestFocus(buildFocusRequest()) ) {
                focusState = FocusState.FOCUSED;
            }
        }
        else {
            if ((focusState != FocusState.FOCUSED)
                    && (focusHelper != null)
                    && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void updateFocusState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Gives focus up: only a FOCUSED state is released, and it drops to NO_FOCUS only if
            // the helper reports that the abandon succeeded.
            if ((focusState == FocusState.FOCUSED)
                    && (focusHelper != null)
                    && focusHelper.abandonFocus(buildFocusRequest()) ) {
                focusState = FocusState.NO_FOCUS;
            }
        }
        else {
            if ((focusState == FocusState.FOCUSED)
                    && (focusHelper != null)
                    && focusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is prepared, the state and the notification switch to playing before
        // playback starts; the notification shows the title followed by the localized playing
        // label in parentheses.
        setState(State.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }


    @Override
    final void play(Intent intent) {
        if(state == State.Playing) {
            // A play request while already playing restarts the sound from the start when the
            // player can seek; after that, the base play runs as usual.
            if (player != null && player.supports(AudioPlayer.Feature.SEEK_TO)) {
                player.seekTo(0); // rewind and play again
            }
        }

        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action that matches none of the branches below does
        // nothing.
        if(intent != null) {
            String action = intent.getAction();
            if(getPlayAction().equals(action)) {
                play(intent);
            }
            else if(getPauseAction().equals(action)) {
                pause(true);
            }
            else if(getSkipAction().equals(action)) {
                skip();
            }
            else if(getStopAction().equals(action)) {
                stop();
            }
            else if(getRewindAction().equals(action)) {
                rewind();
            }
            else if("com.lorlelor.ahmad.soundboard.action.URL".equals(action)) {
                openUrl(intent);
            }
            else if("com.lorlelor.ahmad.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if("com.lorlelor.ahmad.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system does not recreate the service after killing it unless start requests are
        // still waiting to be delivered.
        return START_NOT_STICKY;
    }
}
