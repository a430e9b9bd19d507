package com.lorlelor.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records KEY as downloaded and cached at PATH in the cache AUDIO_CACHE_FILENAME
 * (its registered map, else its file), saves that cache to its file, then broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped; // set when the service is stopped before the update

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
        if (!"com.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audio.extra.KEY");
        String path = intent.getStringExtra("com.example.audio.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A cache never saved starts empty.
                cache = getFileStreamPath(fileName).exists() ? AudioCacheMap.readFrom(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            if (stopped) {
                result = "CANCELLED";
            } else {
                cache.setFileName(key, new File(path).getName());
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.writeTo(this, fileName);
            }
        } catch (Exception e) {
            result = "ERROR"; // an IOException, or a file it can't read
        }
        Intent answer = new Intent("com.example.audio.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
