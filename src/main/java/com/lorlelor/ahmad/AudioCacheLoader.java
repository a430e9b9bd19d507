package com.lorlelor.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's file FILENAME into a map registered under that name (AudioCacheService.putCache),
 * then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 * AudioCacheService merges the map it used meanwhile into the loaded one when it selects it.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean stopped; // set when the service is stopped before the load ends

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audio.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap loaded = AudioCacheMap.readFrom(this, fileName);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, loaded);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR"; // unreadable: an IOException, or a status name it does not know
        }
        Intent answer = new Intent("com.example.audio.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.example.audio.extra.FILENAME", fileName);
        answer.putExtra("com.example.audio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
