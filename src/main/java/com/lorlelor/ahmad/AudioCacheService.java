/*
 * Runs a bound and started Android service that keeps a static registry of AudioCacheMap objects
 * keyed by cache file name, with one map selected as the current cache, and drives audio downloads
 * into it. download() marks an item QUEUED, starts FileDownloader, records the URI in a pending
 * set and raises a foreground notification that activeDownloads counts. FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver react to the local broadcasts that follow. They update item status,
 * re-broadcast results under the service's own actions and lower the count, and when it reaches
 * zero they save the map if it changed and leave the foreground. Saving and loading run in
 * AudioCacheSaver and AudioCacheLoader, whose replies are matched against savingFileName and
 * loadingFileName. Status changes stamp lastChangeTime, and comparing it to lastSaveTime decides
 * whether a save is due.
 */
package com.lorlelor.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder from onBind and call the public
 * methods directly. Other components drive it through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Created lazily by putCache and shared by every instance of the service. Because it is a
     * ConcurrentHashMap, which rejects null keys and values, putCache drops empty names and turns
     * a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // key = fileName, value = AudioCacheMap

    /**
     * Set only by selectCache. Each download is tagged with this name, and the receivers compare
     * the tag with the value at arrival time to tell whether the selected cache changed in
     * between.
     */
    String currentFileName = "";

    /**
     * URIs whose download this service is following. Every removal resets the set to null once it
     * is empty, so isPending and addPending must handle null.
     */
    private Set<String> pendingSet;

    /**
     * Raised once for each foreground notification shown and lowered by terminal download
     * broadcasts, clamped at zero. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * A loader start held back while a save runs. When it is non-empty, the saver receiver starts
     * it after any save result, and startLoader clears it once that name is loaded.
     */
    private String pendingFileName = "";
    
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Empty when no save is outstanding. A saver reply is acted on only when its name equals this
     * value.
     */
    private String savingFileName; // the name of the audio cache file that is being saved now
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Empty when idle. Loader replies other than merge-mode LOADED are matched against this value.
     */
    private String loadingFileName; // the name of the audio cache file that is being loaded now
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both values are wall-clock milliseconds. For example, a change at 1000 with the last save at
     * 900 makes isDirty true, and a SAVED reply stamped at 1200 makes it false until the next
     * change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheApi.StatusListener externalListener;

    /**
     * The size argument passed to every AudioCacheMap this class builds.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The count rises before startForeground, so each call needs exactly one later decrement. All
     * downloads share one notification id, so a new call replaces the visible notification instead
     * of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. A null map removes that name's entry, and a non-null map
     * replaces any earlier one.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private preferences file
     * "AudioCacheService". apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * The map is registered under the name before AudioCacheSaver starts, because the intent
     * carries only the file name. A repeat request for the name already saving is dropped. A
     * different name overwrites savingFileName, so only the newest save's reply is matched.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(fileName, cache);
        saverIntent.putExtra("com.example.audio.extra.FILENAME", fileName);
        savingFileName = fileName;
        android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Returns null for an empty name or before the first putCache call.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Always saves under currentFileName, the selected map's name, and only when a status change
     * is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Tells listeners the file already exists, which lets download() succeed without starting the
     * downloader.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. Callers set content text and progress on this shared builder, so
     * a value set by one caller stays on it for later builds until it is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The URI is added to a lazily created ArraySet, and adding a URI already present leaves the
     * set as it was.
     */
    private void addPending(String fromUri) {
        if (pendingSet == null) {
            pendingSet = new android.support.v4.util.ArraySet<>();
        }
        pendingSet.add(fromUri);
    }

    /**
     * The selected map is saved under the given name whatever its dirty state. A save already
     * running for that name makes this call do nothing.
     */
    final void save(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * A plain request with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the download was started, is already pending, or the file already exists
     * in the cache. Returns false when there is no map, the URI is empty, or the network is down.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A duplicate request succeeds without a second notification, intent or count increase, so
        // the count stays one per real download.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry whose file is missing on disk falls through and is downloaded again. With
        // overwrite set, the check is skipped.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // When offline, the call returns before the status is touched, so the item keeps its
        // previous state.
        if (!NetworkUtils.isConnected()) {
            return false;
        }

        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        File dir = new File(cache.getCachePath());
        // The result of mkdirs is ignored. It is also false when the folder already exists.
        dir.mkdirs(); // Make sure that the folder exists

        // The map creates a name for the URI and stores it. TO_PATH then reads back the full path
        // the map builds from that stored name.
        String toPath = cache.createFileName(fromUri);


        cache.setFileName(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audio.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.example.audio.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.audio.extra.AUTOPLAY", autoplay);
        // Tagged with the cache name at request time so the receivers can compare it with the
        // selection when results arrive.
        intent.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.example.audio.extra.TIMESTAMP", System.currentTimeMillis());
        
        if (autoplayIntent != null) {
            intent.putExtra("com.example.audio.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cached check above is skipped. The
        // downloader always receives false here.
        intent.putExtra("com.example.audio.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable for the downloader.
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.audio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // Shown only for a download that starts, since only the receivers' terminal paths remove it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        
        // Counted here, once for each download that actually starts.
        showForegroundNotification(notification);
        
        // The service is started with startService rather than as a foreground service, because
        // this service is already in the foreground.
        startService(intent);

        // LocalBroadcastManager delivers broadcasts on the main thread, where this code also runs,
        // so the URI is in the set before any downloader broadcast for it is handled.
        addPending(fromUri);
        
        return true;
    }

    /**
     * Returns true whenever the URI is cached, even though deleting an existing file finishes
     * later on DeleteFileTask. Returns false when there is no map, the URI is empty, or the URI is
     * not cached.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null) {
            return false;
        }
        
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (cache.isCached(fromUri)) {
            final String toPath = cache.getFilePath(fromUri);
            // A cached entry with no stored path counts as success and changes nothing.
            if (toPath == null || toPath.length() <= 0) {
                return true;
            }
            if (new File(toPath).exists()) {
                DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {            
                    @Override
                    public void onCheckResult(boolean success) {
                        // On success the entry is unpinned and reset to READY, and DELETED is
                        // broadcast. On failure only an error naming the path is broadcast, and
                        // the entry stays cached.
                        if (success) {
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                });
                task.execute(toPath);
            } else {
                // The file is already gone, so the entry is reset without any broadcast.
                cache.setCached(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy sets the map to null, every accessor below returns a neutral value: an empty
     * item, false, or "".
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final boolean isPending(String fromUri) {
        return pendingSet != null && fromUri != null && pendingSet.contains(fromUri);
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * "Pinned" maps onto the map's cached flag, which deleteCachedFile also clears.
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (cache != null) {
            cache.setCached(fromUri, pinned);
        }
    }

    /**
     * The listener hears every status change after the STATUS_CHANGE broadcast; null removes it.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * Selecting the current name again keeps the same map, since the registry returns it. Other
     * names either reuse their registered map or get a fresh one that a loader fills.
     */
    public final void selectCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap audioCache = getCache(fileName);
        if (audioCache == null) {
            // A name not in the registry gets a fresh map, holding the previous map's items when
            // mergeCurrent asks for them, that is registered and then filled by the loader. The
            // loader's LOADED broadcast calls selectCache again with the same name.
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (mergeCurrent && cache != null) {
                audioCache.merge(cache);
            }
            cache = audioCache;
            // The fresh map already got deleteListener from its constructor, so only the status
            // listener is attached here.
            cache.statusListener = statusListener;
            AudioCacheService.putCache(fileName, cache);
            startLoader(fileName);
        } else {
            // A registered map may come from the registry with listeners for another instance, or
            // with listeners cleared by onDestroy, so both are reattached.
            audioCache.deleteListener = deleteListener;
            audioCache.statusListener = statusListener;
            // The identity check skips merging a map into itself. This happens when the loader's
            // LOADED reply re-selects the map that is already current.
            if (mergeCurrent && cache != null && audioCache != cache) {
                audioCache.merge(cache);
            }
            cache = audioCache;
        }
        // Set in both branches, so downloads started after this call are tagged with the new name.
        currentFileName = fileName;
    }

    /**
     * Empty names are ignored, and so is a second request for the name being loaded.
     * loadingFileName is cleared again by the loader receiver's reply.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.example.audio.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        // A deferred load of this same name is now running, so the deferral is dropped.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, the category every
     * receiver filter in this class also adds.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass either a URI or a cache file name as fileName. FILE carries
     * whichever key the error concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audio.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or selects. It turns the map's own delete results
     * into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Instance initializers run in textual order, so deleteListener above is already assigned when
     * this map is built. Placed after this line, it would be passed as null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each status change marks the map dirty by stamping lastChangeTime, broadcasts STATUS_CHANGE
     * with the enum name, and then forwards the change to any external listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.audio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audio.extra.STATUS", status.name());
            intent.putExtra("com.example.audio.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles the five FileDownloader actions with independent if blocks. A broadcast is acted on
     * when its tag names the selected cache or when the selected map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String requestCacheFileName = intent.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as active.
            boolean requestCacheActive = requestCacheFileName != null && requestCacheFileName.equals(currentFileName);
            
            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignores downloads that belong neither to the selected cache nor to a URI that
                // cache knows.
                if (!requestCacheActive && !cache.contains(fromUri)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Re-adds the URI, so a later terminal broadcast for it counts as pending and
                // lowers the count, even for a download this instance did not start.
                addPending(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.example.audio.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.example.audio.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // When the tag differs but the selected map holds the URI, the item is still
                // marked cached here, and the block below hands it to the updater as well.
                if (requestCacheActive || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // A download of another cache file that the updater below stores is finished
                    // there, by AudioCacheUpdaterReceiver: autoplay, DOWNLOADED and the count.
                    if (requestCacheActive || requestCacheFileName == null || requestCacheFileName.isEmpty()) {
                        if (intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, since isPending checks the very set being
                        // emptied.
                        boolean decrement = requestCacheActive || isPending(fromUri);

                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }

                        // Sent after the URI leaves the pending set, so a listener that asks
                        // isPending sees false.
                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {
                            activeDownloads--;
                            // Clamped because a decrement can arrive when the count is already
                            // zero. For example, 0 would become -1 and is reset to 0, and the save
                            // and stopForeground run again.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                // A download requested while another cache file was selected is also stored in that
                // file's map. It is passed to AudioCacheUpdater with all original extras plus KEY
                // and PATH, so autoplay and the counter are handled later by
                // AudioCacheUpdaterReceiver on its SAVED broadcast.
                if (!requestCacheActive) {
                    // the download belongs to a cache map that is not selected: let the updater store it
                    String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                    // The updater needs all three values. Without them the download stays recorded
                    // only where the block above put it.
                    if (requestCacheFileName == null || requestCacheFileName.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty()) {
                        return;
                    }

                    Intent updaterIntent = new Intent("com.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT,
                    // which the updater receiver reads back on SAVED.
                    updaterIntent.putExtras(intent.getExtras());

                    updaterIntent.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME", requestCacheFileName);
                    updaterIntent.putExtra("com.example.audio.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.example.audio.extra.PATH", toPath);

                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if ("com.example.audio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!requestCacheActive && !cache.contains(fromUri)) {
                    return;
                }
                // Both values default to 0 when the extras are missing.
                long progress = intent.getLongExtra("com.example.audio.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.example.audio.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                String message = "";
                if (toPath != null) {
                    message = toPath;
                    // Keeps the text after the last '/' or, failing that, the last '\'. For
                    // example, "/data/cache/a1.mp3" becomes "a1.mp3", and a path with neither
                    // separator is shown whole.
                    int lastSlashPos = message.lastIndexOf('/');
                    if (lastSlashPos < 0) lastSlashPos = message.lastIndexOf('\\');
                    if (lastSlashPos >= 0) {
                        message = message.substring(lastSlashPos + 1);
                    }
                }

                // Both longs are narrowed to int for setProgress, so values above
                // Integer.MAX_VALUE lose their high bits.
                Notification notification = getNotificationBuilder()
                        .setContentText(message)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Uses the foreground notification's id, so the notification is updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.example.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!requestCacheActive && !cache.contains(fromUri)) {
                    return;
                }
                // The status is recorded even for a download that is not pending, and the count is
                // left unchanged for it.
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Only the selected cache's downloads and pending URIs lower the count.
                if (!requestCacheActive && !isPending(fromUri)) {
                    return;
                }

                if (pendingSet != null) {
                    pendingSet.remove(fromUri);
                    if (pendingSet.isEmpty()) {
                        pendingSet = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

            if ("com.example.audio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!requestCacheActive && !cache.contains(fromUri)) {
                    return;
                }
                cache.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.example.audio.extra.ERROR_MESSAGE");
                // An empty or missing message produces the generic ERROR broadcast with an empty
                // FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    broadcastError();
                }
                if (!requestCacheActive && !isPending(fromUri)) {
                    return;
                }

                if (pendingSet != null) {
                    pendingSet.remove(fromUri);
                    if (pendingSet.isEmpty()) {
                        pendingSet = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Acts only on replies for the save in progress. Only SAVED stamps lastSaveTime. CANCELLED and
     * ERROR leave the map dirty, so a later saveIfChanged tries again. Every outcome clears
     * savingFileName and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audio.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        // Cleared here as well, because startLoader keeps the value when it
                        // returns early, for example when that name is already loading.
                        pendingFileName = "";
                    }
                }                
            }
            if ("com.example.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.example.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. In merge mode, a cache file other than the selected one is folded into
     * the current map and then removed. Otherwise the loaded name is re-selected only if it is
     * still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean success = false;
                    if (intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false)) {
                        // Runs only when the loaded map is not the selected one and is present in
                        // the registry. Otherwise success stays false and nothing is broadcast.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap audioCache = getCache(fileName);
                            if (audioCache != null) {
                                audioCache.deleteListener = deleteListener;
                                audioCache.statusListener = statusListener;
                                // The current map's items are merged into the loaded map, which
                                // then becomes current and is registered under currentFileName,
                                // the selected name.
                                if (audioCache != cache && cache != null) {
                                    audioCache.merge(cache);
                                }
                                cache = audioCache;
                                AudioCacheService.putCache(currentFileName, cache);
                                // delete file
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                        @Override
                                        public void onCheckResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flags the name as not found and drops it from the registry, so a
                                // later getCache for it returns null.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                success = true;
                            }
                        }
                    } else {
                        // A LOADED reply for a name that is no longer selected is ignored, and
                        // loadingFileName is left set.
                        if (fileName.equals(currentFileName)) {
                            selectCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            success = true;
                            loadingFileName = "";
                        }
                    }
                    if (success) {
                        // Stamped so the merged or loaded content counts as changed and a later
                        // saveIfChanged writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
            }
            if ("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
                // In merge mode only the not-found flag is recorded. In normal mode the reply must
                // match the load in progress.
                if (intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.example.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.example.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
                // Merge-mode loader errors are dropped without any broadcast.
                if (intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver handed to AudioCacheUpdater because they
     * belong to an unselected cache. Only a pending URI lowers the count here, matching the
     * decrement the downloader receiver skipped.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.example.audio.extra.PATH");

                // Autoplay fires whether or not the URI is pending. A cancelled PendingIntent is
                // ignored.
                if (intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isPending(fromUri)) {
                    if (pendingSet != null) {
                        pendingSet.remove(fromUri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            // CANCELLED and ERROR only clean up the pending set and count. Neither one broadcasts
            // anything.
            if ("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isPending(fromUri)) {
                    if (pendingSet != null) {
                        pendingSet.remove(fromUri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.example.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audio.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isPending(fromUri)) {
                    if (pendingSet != null) {
                        pendingSet.remove(fromUri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this service so bound clients reach the AudioCacheApi methods directly.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" matches the builder,
        // and the channel is low importance with no lights, vibration or badge, hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally built a map already. It is replaced only when it is
        // null or the EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each null check keeps its receiver registered at most once per instance.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.audio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.audio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.audio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.audio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies to the save started below never reach this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSaver ignores a null map.
        saveIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must carry one of the actions below. The action is compared with
        // equals, and unknown actions do nothing.
        String action = intent.getAction();

        if (action.equals("com.example.audio.AudioCache.action.START")) {
            // nothing to do
        } else
        if (action.equals("com.example.audio.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
            // An empty FILENAME falls back to the selected cache's name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audio.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a map with no status change since the last confirmed save
            // is not written.
            if (!onlyIfChanged || isDirty()) {
                save(fileName);
            }
        } else
        if (action.equals("com.example.audio.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else
        if (action.equals("com.example.audio.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else
        if (action.equals("com.example.audio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.example.audio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }
}
