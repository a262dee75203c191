/*
 * IntentService that persists an AudioCacheMap received as a Parcelable extra. It always answers
 * with a broadcast carrying the same file name extra: SAVED on success, or ERROR when building the
 * JSON, writing or renaming fails. It uses the same file name and extra keys as AudioCacheLoader,
 * so a map saved here can be read back there.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores the given cache map as JSON under the given name in the app's files folder. It writes a
 * temporary file first and renames it, so a failed save leaves the previous file intact.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.fenvevio.ostkokikokicilik.extra.AUDIO_CACHE");

        String action = "com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.SAVED";
        File file = new File(getFilesDir(), fileName);
        // The temporary file sits in the same folder as the target, so renameTo only moves it
        // within one directory.
        File temp = new File(getFilesDir(), fileName + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the stream even when toJson or write throws, and the
                // rename only runs after the close.
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
        } catch (IOException | JSONException e) {
            // A partly written temporary file is removed so that it is not left behind next to the
            // saved file.
            temp.delete();
            action = "com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
