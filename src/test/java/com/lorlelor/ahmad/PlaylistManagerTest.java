/*
 * Tests the playlist manager service: saving the current playlist to a named file, loading it back
 * and handing it to AudioService, expanding a playlist's tracks from string-array resources,
 * cancelling, and reading the stored status. Each intent is handled by a new Robolectric service
 * on the test thread; check then idles the main looper, compares the status read from preferences
 * and requires the last local broadcast to have the expected action.
 */
package com.lorlelor.ahmad;

import static com.lorlelor.ahmad.PlaylistManager.createLoadIntent;
import static com.lorlelor.ahmad.PlaylistManager.getCurrentPlaylist;
import static com.lorlelor.ahmad.PlaylistManager.isExpanding;
import static com.lorlelor.ahmad.PlaylistManager.isLoadingOrExpanding;
import static com.lorlelor.ahmad.PlaylistManager.isSavingOrExpanding;
import static com.lorlelor.ahmad.PlaylistManager.readStatus;
import static com.lorlelor.ahmad.PlaylistManager.setCurrentPlaylist;
import static com.lorlelor.ahmad.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for action and broadcast names, and also the name of the preferences file the status
     * is read from.
     */
    private static final String MANAGER_PREFIX = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager";
    private static final String X = "com.lorlelor.ahmad.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER_PREFIX + ".broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Both playlist references are static, so a playlist left by an earlier test would
        // otherwise be seen.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private Intent intent(String action, String filename) {
        return new Intent(MANAGER_PREFIX + ".action." + action, null, app, PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    private Intent expand(int titlesResId) {
        // Files and descriptions come from phoneTypes and track types from imProtocols, so with
        // imProtocols titles track i reads phone[i], im[i], phone[i], im[i]; only the titles array
        // varies between calls.
        return intent("EXPAND", null).putExtra(X + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(X + "TITLES_RES_ID", titlesResId)
                .putExtra(X + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(X + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    /** Idles the main looper, checks the stored status and the last broadcast, and returns that. */
    private Intent check(PlaylistStatus status, String broadcast) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, readStatus(app));
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(MANAGER_PREFIX + ".broadcast." + broadcast, last.getAction());
        return last;
    }

    /** Handles the intent in a new service, as its worker thread would. */
    private Intent run(Intent intent, PlaylistStatus status, String broadcast) {
        // handleIntent runs onHandleIntent synchronously, so the status and broadcast are final
        // when check runs.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        return check(status, broadcast);
    }

    /** Makes a playlist the current one and saves it to the file "p" through the service. */
    private Playlist save() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id1", "Title");
        e.description = "desc";
        e.cover = "cover.png";
        e.artist = "artist";
        e.loopMode = 2;
        // The null description of track B checks that a missing value survives saving and loading;
        // dump prints it as null.
        Playlist p = e.expand(new String[] {"a.mp3", "b.ogg"}, new String[] {"A", "B"}, new String[] {"dA", null},
                new String[] {"sound", "music"}).build();
        setCurrentPlaylist(p);
        assertEquals("p", run(intent("SAVE", "p"), SAVED, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        return p;
    }

    private static String dump(Playlist p) {
        // Joins every field, including loopMode and each track's four fields, so two dumps match
        // only if the playlists agree on all of them.
        String s = p.id + "|" + p.title + "|" + p.description + "|" + p.cover + "|" + p.artist + "|" + p.loopMode;
        for (Playlist.Track t : p.tracks) {
            s += "|" + t.file + "," + t.title + "," + t.description + "," + t.type;
        }
        return s;
    }

    @Test
    public void saveWritesCurrentPlaylistButNotWithoutFilenameOrPlaylist() {
        save();
        // An empty file name and, after clearing, a missing current playlist both end in
        // ERROR_SAVING.
        run(intent("SAVE", ""), ERROR_SAVING, "ERROR");
        setCurrentPlaylist(null);
        run(intent("SAVE", "q"), ERROR_SAVING, "ERROR");
    }

    @Test
    public void loadReadsSavedPlaylistAndTellsAudioService() {
        String saved = dump(save());
        setCurrentPlaylist(null);
        // The loaded playlist becomes the current one and is the very object AudioService holds.
        assertEquals("id1", run(createLoadIntent(app, "p"), FRESH, "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(saved, dump(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadFailsOnMissingStaleUnparsableFileOrEmptyName() throws Exception {
        save();
        setCurrentPlaylist(null);
        // The file is now at least 20 ms old, past the 10 ms maximum age below, so the load
        // reports STALE.
        Thread.sleep(20);
        run(createLoadIntent(app, "p").putExtra(X + "MAX_AGE_MILLISECS", 10L), STALE, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", run(createLoadIntent(app, "none"), NOT_FOUND, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        run(createLoadIntent(app, ""), ERROR_LOADING, "ERROR");
        try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("{\"id\": [".getBytes());
        }
        // Truncated JSON: the stored status stays LOADING and the NOT_LOADED broadcast reports
        // that name in STATUS.
        assertEquals("LOADING", run(createLoadIntent(app, "bad"), LOADING, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandBuildsTracksFromArraysKeepsMetadataAndSaves() {
        save();
        assertEquals("id1", run(expand(android.R.array.imProtocols), EXPANDED, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        String[] phone = app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] im = app.getResources().getStringArray(android.R.array.imProtocols);
        // Metadata of the saved playlist, which expanding keeps; only the tracks are replaced.
        String want = "id1|Title|desc|cover.png|artist|2";
        for (int i = 0; i < phone.length; i++) {
            want += "|" + phone[i] + "," + im[i] + "," + phone[i] + "," + im[i];
        }
        assertEquals(want, dump(getCurrentPlaylist()));
        // With a file name and SAVE_AFTER_EXPANDING the run ends in SAVED, and loading e gives the
        // same playlist.
        run(expand(android.R.array.imProtocols).putExtra(X + "FILENAME", "e").putExtra(X + "SAVE_AFTER_EXPANDING", true), SAVED, "PLAYLIST_SAVED");
        run(createLoadIntent(app, "e"), FRESH, "PLAYLIST_LOADED");
        assertEquals(want, dump(getCurrentPlaylist()));
        // organizationTypes titles are expected to fail, as is expanding with no current playlist.
        run(expand(android.R.array.organizationTypes), ERROR_EXPANDING, "ERROR");
        setCurrentPlaylist(null);
        run(expand(android.R.array.imProtocols), ERROR_EXPANDING, "ERROR");
    }

    @Test
    public void cancelStopsLoadInProgressAndLaterLoadsAndExpands() throws Exception {
        save();
        File fifo = new File(app.getFilesDir(), "fifo");
        // mkfifo creates a named pipe in the app's files directory; the test needs that command on
        // the host.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        PlaylistManager service =
                Robolectric.buildIntentService(PlaylistManager.class, null).create().get();
        // Held open for writing: the load reads the saved file, then waits for the pipe's end.
        RandomAccessFile writer = new RandomAccessFile(fifo, "rw");
        // Mode rw opens the pipe without waiting for a reader; the saved bytes then sit in the
        // pipe buffer for the load.
        writer.write(Files.readAllBytes(app.getFileStreamPath("p").toPath()));
        Thread worker = new Thread(() -> service.onHandleIntent(createLoadIntent(app, "fifo")));
        worker.start();
        // Counts bytes still in the pipe; zero means the load has read the whole playlist and is
        // blocked waiting for more.
        while (new FileInputStream(writer.getFD()).available() > 0) {
            Thread.sleep(5);
        }
        // CANCEL arrives through onStartCommand while the worker is blocked in onHandleIntent.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        // Closing the only writer gives the reader end of file, so the blocked load returns and
        // sees the cancel.
        writer.close();
        worker.join();
        check(CANCELLED_LOADING, "ERROR");
        assertNull(AudioService.playlist);
        // The cancel persists for this service instance: a later expand and load also report
        // cancelled, and the expand still names id1, the playlist left by save.
        service.onHandleIntent(expand(android.R.array.imProtocols));
        assertEquals("id1", check(CANCELLED_EXPANDING, "ERROR").getStringExtra(X + "PLAYLIST_ID"));
        service.onHandleIntent(createLoadIntent(app, "none"));
        check(CANCELLED_LOADING, "ERROR");
    }

    @Test
    public void statusIsReadFromPreferencesWithoutService() {
        assertEquals(UNKNOWN, readStatus(app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // Each status is stored by name under the key STATUS and read back without any
            // service.
            app.getSharedPreferences(MANAGER_PREFIX, Context.MODE_PRIVATE).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, readStatus(app));
            assertEquals(s == EXPANDING, isExpanding(app));
            assertEquals(s == LOADING || s == EXPANDING, isLoadingOrExpanding(app));
            assertEquals(s == SAVING || s == EXPANDING, isSavingOrExpanding(app));
        }
    }
}
