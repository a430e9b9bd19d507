/*
 * Drives the soundboard service under Robolectric: commands go through the service controller with
 * actions built from ACTION, and the main looper is advanced by chosen times so
 * ShadowMediaPlayer's playback position moves. Tests check the service's state and focus fields,
 * the player shadow's state and data source, the foreground notification, pausing on noise or
 * focus loss, skipping through a playlist, binding, and that null or unknown commands change
 * nothing.
 */
package com.lorlelor.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.lorlelor.ahmad.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    // A clip the stand-in media player knows: 10 s long, prepared at once.
    private Uri clip(String uri) {
        // Keyed by the data source built from the URI, the same form the skip and URL tests
        // compare the player's data source with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return Uri.parse(uri);
    }

    private void send(String action, Uri uri) {
        // Every command here uses start id 1; idle(0) runs what the command posted without moving
        // the clock.
        controller.withIntent(new Intent(ACTION + action, uri)).startCommand(0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances the looper clock, which the shadow player's position follows, so
        // idle(2000) moves a playing clip at least 2000 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer.State playerState() {
        return shadowOf(service.player).getState();
    }

    private String notificationText() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // String.valueOf turns a missing text into the string null instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playStartsClipWithNotificationAndFocusAndRestartsFromZero() {
        Intent play = new Intent(ACTION + "PLAY", clip("file:///sdcard/drum.mp3"))
                .putExtra("com.lorlelor.ahmad.extra.TITLE", "Drum");
        controller.withIntent(play).startCommand(0, 1);
        idle(0);
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        // Foreground notification id 1, with the title followed by the playing label in
        // parentheses.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Drum (" + app.getString(R.string.audio_notification_playing) + ")", notificationText());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);

        idle(2000);
        assertTrue(service.player.getCurrentPosition() >= 2000);
        // The same PLAY again, with start id 2, restarts the clip from position 0 rather than
        // carrying on.
        controller.withIntent(play).startCommand(0, 2);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void pauseAndResume() {
        // With nothing playing, PLAY_IF_PAUSED does nothing and the state stays Stopped.
        send("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.State.Stopped, service.state);
        send("PLAY", clip("file:///sdcard/a.mp3"));
        send("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        // PAUSE_IF_PLAYING on a paused clip leaves it paused.
        send("PAUSE_IF_PLAYING", null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        send("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        idle(1000);
        send("PLAY_IF_PAUSED", null);
        // PLAY_IF_PAUSED on a playing clip does not restart it: the position is still at least
        // 1000.
        assertTrue(service.player.getCurrentPosition() >= 1000);
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
    }

    @Test
    public void stopReleasesPlayerFocusAndNotification() {
        send("PLAY", clip("file:///sdcard/a.mp3"));
        // Kept because STOP clears the field, and the released player's END state is checked
        // through this reference.
        AudioPlayer player = service.player;
        send("STOP", null);
        assertEquals(AudioService.State.Stopped, service.state);
        assertNull(service.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping leaves the foreground and removes the notification.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void rewindPutsClipBackToStart() {
        send("PLAY", clip("file:///sdcard/a.mp3"));
        idle(3000);
        send("REWIND", null);
        // After 3 s of play, REWIND seeks to 0 and playing goes on.
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
    }

    @Test
    public void skipPlaysNextTrackOfPlaylist() {
        Uri a = clip("file:///sdcard/a.mp3");
        Uri b = clip("file:///sdcard/b.mp3");
        Playlist playlist = new Playlist.PlaylistExpander("id", "title")
                .expand(new String[] {a.toString(), b.toString()}, new String[] {"A", "B"},
                        new String[] {"", ""}, new String[] {"audio", "audio"})
                .build();
        AudioService.onPlaylistLoaded(playlist);
        send("SKIP", null);
        send("SKIP", null);
        // After loading, two SKIPs reach b, the second track, and the notification shows its
        // title.
        assertEquals(DataSource.toDataSource(app, b), shadowOf(service.player).getDataSource());
        assertTrue(notificationText().startsWith("B ("));
        // Reporting the same playlist as expanded makes the next SKIP start over at a.
        AudioService.onPlaylistExpanded(playlist);
        send("SKIP", null);
        assertEquals(DataSource.toDataSource(app, a), shadowOf(service.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
    }

    @Test
    public void urlPlaysTheStream() {
        Uri stream = clip("https://example.org/stream.mp3");
        // An https URI sent with URL becomes the player's data source and plays.
        send("URL", stream);
        assertEquals(DataSource.toDataSource(app, stream), shadowOf(service.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
    }

    @Test
    public void becomingNoisyPauses() {
        send("PLAY", clip("file:///sdcard/a.mp3"));
        // A global ACTION_AUDIO_BECOMING_NOISY broadcast, as sent when audio output is about to
        // switch to the speaker, pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
    }

    @Test
    public void focusLossPauses() {
        send("PLAY", clip("file:///sdcard/a.mp3"));
        // The focus listener is called directly: a transient loss pauses; after resuming, a full
        // loss pauses too and drops to NO_FOCUS.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        send("PLAY_IF_PAUSED", null);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    @Test
    public void bindGivesTheService() {
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, SoundboardService.class));
        // The binder hands back the very service instance.
        assertSame(service, binder.getService());
    }

    @Test
    public void nullIntentOrUnknownActionChangesNothing() {
        send("PLAY", clip("file:///sdcard/a.mp3"));
        AudioPlayer player = service.player;
        // A null intent and an unknown action leave the same player playing.
        service.onStartCommand(null, 0, 2);
        send("UNKNOWN", null);
        idle(0);
        assertSame(player, service.player);
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
    }
}
