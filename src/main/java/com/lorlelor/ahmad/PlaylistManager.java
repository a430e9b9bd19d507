/*
 * An IntentService that loads, expands and saves playlists, taking one queued intent at a time on
 * its worker thread. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences; the static readStatus helpers let other components poll that state, and the outcome
 * is sent as a local broadcast. A static currentPlaylist links the actions: a successful load or
 * expand replaces it, while expand and save read it. CANCEL intents are handled in onStartCommand
 * on the main thread, so they can mark a running PlaylistFile or expander as cancelled while the
 * worker thread is still busy. onDestroy cancels any load or expansion still pending or running.
 */
package com.lorlelor.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background and
 * reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
    /**
     * Returned by getKeyPrefix() for use by other classes.
     */
    private static final String KEY_PREFIX = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.";

    /** Name of the shared preferences file that holds the last status. */
    private static final String PREFS_NAME = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager";
    /** Shared preferences key under which the last status is stored. */
    private static final String STATUS_KEY = "STATUS";



    /** {@link android.content.Intent Intent} action to load a playlist from a
     * file. */
    private static final String LOAD_ACTION  = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.action.LOAD";
    /** {@link android.content.Intent Intent} extra that contains the path and
     * filename of the playlist to load. */
    private static final String FILENAME_EXTRA        = "com.lorlelor.ahmad.PlaylistManager.extra.FILENAME";
    /** {@link android.content.Intent Intent} extra that contains the maximum
     * acceptable age (in milliseconds) of the playlist file being loaded. */
    private static final String MAX_FILE_AGE_EXTRA    = "com.lorlelor.ahmad.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** {@link android.content.Intent Intent} action to expand the current
     * playlist from string array resources. */
    private static final String EXPAND_ACTION = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.action.EXPAND";
    /**
     * These four extras hold the resource ids of the string arrays fed to the expander;
     * onHandleIntent reads 0 when one is absent.
     */
    private static final String FILES_RES_ID_EXTRA          = "com.lorlelor.ahmad.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA         = "com.lorlelor.ahmad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA   = "com.lorlelor.ahmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA    = "com.lorlelor.ahmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; when true and a filename is given, the expanded playlist is saved to
     * FILENAME_EXTRA within the same intent.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA  = "com.lorlelor.ahmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /** {@link android.content.Intent Intent} action to save a playlist to a
     * file. */
    private static final String SAVE_ACTION  = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.action.SAVE";



    /** {@link android.content.Intent Intent} action to cancel
     * either load or expand action. */
    private static final String CANCEL_ACTION  = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.action.CANCEL";


    /** {@link android.content.Intent Intent} action broadcast by this service
     * when a playlist could not be loaded. */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** {@link android.content.Intent Intent} action broadcast by this service
     * after loading completes successfully. */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent after a successful expansion, with PLAYLIST_ID_EXTRA set to the expanded playlist's id.
     */
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    /** {@link android.content.Intent Intent} action broadcast by this service
     * after saving completes successfully. */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** {@link android.content.Intent Intent} action broadcast by this service
     * when any error related to playlist loading, expanding, or saving
     * occurred. */
    private static final String ERROR_BROADCAST_ACTION = "com.lorlelor.ahmad.Audioplayer_1590375455_0be5838b65.PlaylistManager.broadcast.ERROR";
    /** {@link android.content.Intent Intent} extra that holds the id of the
     * playlist a broadcast refers to. */
    private static final String PLAYLIST_ID_EXTRA = "com.lorlelor.ahmad.PlaylistManager.extra.PLAYLIST_ID";

    /** {@link android.content.Intent Intent} extra that holds the name of the
     * current {@link PlaylistStatus}. */
    private static final String STATUS_EXTRA  = "com.lorlelor.ahmad.PlaylistManager.extra.STATUS";



    /** Used to send this service's broadcasts. */
    private LocalBroadcastManager localBroadcastManager;

    /** Most current status of this service; it is also stored in the shared
     * preferences so that {@link #readStatus(ContextWrapper)} can read it. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The load or save in progress. It is written on the worker thread and read on the main thread
     * by onStartCommand and onDestroy, which may set its loadState to CANCELLED, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expansion in progress, shared across threads the same way, so a cancel can reach it
     * mid-expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing here resets it, so every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives any one service instance and is visible to callers through
     * getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent that lacks this
     * extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, PlaylistManager.class);
        return intent.putExtra(PlaylistManager.FILENAME_EXTRA, filename)
                .putExtra(PlaylistManager.MAX_FILE_AGE_EXTRA, 0L);
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file. Cancelled and
     * failed loads leave the status as the caller's LOADING. The other outcomes set STALE,
     * NOT_FOUND or ERROR_LOADING, and only a success sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loaded = null;

        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading, so a slow read does not age the file.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled()) {
                // Loading was cancelled
            } else if (playlistFile.loadState == Playlist.PlaylistFile.LoadState.FAILED) {
                // Loading did not complete
            } else {
                final long fileAge = now-playlistFile.timestamp;
                // A negative age means the timestamp lies in the future, which also counts as
                // stale. Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000
                // ms before now is stale.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // The data has gone stale.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loaded = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * Reads the value that storeStatus commits, so a component outside this service sees the
     * latest step. valueOf throws IllegalArgumentException if the stored text names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }






    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING. The success path returns early, so the error tail runs only on bad input or an
     * IOException. The filename in the error broadcast may be null, and broadcastError then leaves
     * that extra out.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {

        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field supplies STATUS_EXTRA for broadcasts from this instance, and the stored copy
     * serves readStatus; both must change together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so a receiver that calls
        // getCurrentPlaylist() gets the playlist just loaded.
        currentPlaylist = playlist;
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
        // when the file failed without an exception.
        intent.putExtra(STATUS_EXTRA,         status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA,         status.name());
        if(filename != null)   intent.putExtra(FILENAME_EXTRA,    filename);
        if(playlistId != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the status is on disk before the broadcast that usually
     * follows, and readStatus in a receiver agrees with it.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }






    /**
     * These three helpers read the stored status, not the instance field, so any ContextWrapper
     * can call them without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);

    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, as every broadcast method depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED, except while saving, when playlistFile
        // holds the save in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.loadState == Playlist.PlaylistFile.LoadState.PENDING ||
                    playlistFile.loadState == Playlist.PlaylistFile.LoadState.RUNNING)) {
            playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null &&
            (expander.state == Playlist.PlaylistExpander.State.PENDING ||
                    expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports it for the whole load,
                // including when the filename is rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename    = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, a file older than one day counts as stale.
                final long maxAgeMillis  = intent.getLongExtra(MAX_FILE_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a load that finished just as a
                    // cancel arrived is still reported as CANCELLED_LOADING.
                    if(cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        broadcastPlaylistNotLoaded(filename);
                    } else {
                        broadcastPlaylistLoaded(loaded, filename);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId    = playlist.id;
                    final int filesResId       = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId      = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descsResId       = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId  = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename      = intent.getStringExtra(FILENAME_EXTRA);
                    // A missing filename (null) passes this test; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        // Reported below, where cancellation outranks any result.
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // Each id must name an existing string array, as getStringArray throws
                            // Resources.NotFoundException otherwise.
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String desc[] = res.getStringArray(descsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist, so the expanded
                            // playlist keeps its description, cover, artist and loop mode.
                            expander.description = playlist.description;
                            expander.cover = playlist.cover;
                            expander.artist = playlist.artist;
                            expander.loopMode = playlist.loopMode;
                            expanded = expander.expand(files, titles, desc, trackTypes).build();
                        }
                    }
                    // A cancel or a cancelled expander outranks any result.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, before
                        // currentPlaylist is replaced by the result.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one before the broadcast, so
                        // receivers and later SAVE intents use it.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // The status then moves on from EXPANDED to SAVED or ERROR_SAVING, and
                            // a saved or error broadcast follows the expanded one.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // The save works on whatever currentPlaylist holds at the moment the intent is
                // handled.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
