package com.lorlelor.ahmad;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;

import java.io.IOException;

/**
 * Base of the playback services: plays one clip at a time through an AudioPlayer, keeps a
 * foreground notification and the audio focus in step with the state, and steps through the
 * playlist that the playlist manager last handed over.
 * The clip is named by the data Uri of a play or URL intent; the optional extra
 * "com.lorlelor.ahmad.extra.TITLE" gives its title.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    public enum FocusState {
        NO_FOCUS, FOCUSED
    }

    // The id of the notification channel that updateNotification posts to.
    private static final String CHANNEL_ID = "audio_playback";

    // The playlist whose tracks skip() plays, and the index of the track it played last; set by
    // the playlist manager's worker thread.
    static volatile Playlist playlist;
    static volatile int trackIndex = -1;

    protected State state = State.Stopped;
    protected FocusState focusState = FocusState.NO_FOCUS;
    protected AudioFocusHelper focusHelper;
    protected AudioPlayer player;
    private String title;

    abstract int getNotificationId();
    abstract int getRequestCode();

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    protected abstract void onPlaybackStarted();
    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackStopped();
    protected abstract void onPlaybackSkipped();
    protected abstract void onUrlOpened(String url);
    // Declared for stream progress; this base class does not call it.
    protected abstract void onUrlProgress(String url, long offset);

    /** The focus request that requestFocus and updateFocusState use (API 26 and later). */
    abstract AudioFocusRequest buildFocusRequest();
    /** Requests audio focus; sets focusState to FOCUSED when granted. */
    abstract void requestFocus();
    /** Gives up audio focus if held; sets focusState to NO_FOCUS when done. */
    abstract void updateFocusState();

    /** Tells the service of a loaded playlist: skip() starts again at its first track. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
        trackIndex = -1;
    }

    /** Tells the service of an expanded playlist: skip() starts again at its first track. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
        trackIndex = -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    void setState(State state) {
        this.state = state;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** The title of the current clip: the play intent's title extra, else its Uri's last segment. */
    String getTitle() {
        return title;
    }

    /** Shows text in the foreground notification, with play or pause, and stop buttons. */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(text);
        if (state == State.Playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.action_pause), actionIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.action_play), actionIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.action_stop), actionIntent(getStopAction()));
        startForeground(getNotificationId(), builder.build());
    }

    // A PendingIntent that sends the action to this service.
    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Starts the prepared player with audio focus. */
    void startPlayer() {
        requestFocus();
        player.start();
        onPlaybackStarted();
    }

    /**
     * Prepares the clip the intent's data Uri names; onPrepared then starts it. Without a Uri (the
     * notification's play button) a paused clip resumes.
     */
    void play(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            playIfPaused(intent);
            return;
        }
        title = intent.getStringExtra("com.lorlelor.ahmad.extra.TITLE");
        if (title == null) {
            title = uri.getLastPathSegment();
        }
        if (player == null) {
            player = new AudioPlayer();
            player.setOnPreparedListener(this);
        } else {
            player.reset();
        }
        try {
            player.setDataSource(this, uri);
        } catch (IOException e) {
            stop();
            return;
        }
        setState(State.Preparing);
        player.prepareAsync();
    }

    // A paused player is still prepared, so resuming starts it the same way onPrepared does.
    private void resume() {
        onPrepared(player);
    }

    /** Pauses a playing clip; updateNotification true also shows the paused clip in the notification. */
    void pause(boolean updateNotification) {
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
            if (updateNotification) {
                updateNotification(getTitle());
            }
            onPlaybackPaused();
        }
    }

    /** Plays the next track of the playlist, after the last one the first again. */
    void skip() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) {
            return;
        }
        trackIndex = (trackIndex + 1) % current.tracks.size();
        Playlist.Track track = current.tracks.get(trackIndex);
        Intent intent = new Intent(getPlayAction(), Uri.parse(track.file));
        intent.putExtra("com.lorlelor.ahmad.extra.TITLE", track.title);
        onPlaybackSkipped();
        play(intent);
    }

    /** Releases the player, gives up audio focus and removes the notification. */
    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        setState(State.Stopped);
        updateFocusState();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        onPlaybackStopped();
    }

    /** Puts the playing or paused clip back to its start. */
    void rewind() {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(0);
        }
    }

    /** Plays the stream at the intent's data Uri, then tells onUrlOpened. */
    void openUrl(Intent intent) {
        play(intent);
        onUrlOpened(intent.getDataString());
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    /** Resumes a paused clip; the intent is not needed for that. */
    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            resume();
        }
    }
}
