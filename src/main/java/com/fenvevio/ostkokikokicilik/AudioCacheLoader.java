/*
 * IntentService that loads a persisted AudioCacheMap by file name and reports the outcome in a
 * broadcast. The reply always echoes the requested file name. Its action is LOADED, with the map
 * as a Parcelable extra, or ERROR when reading or parsing fails, so receivers can match replies to
 * requests by name.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map that AudioCacheSaver stored under the given name in the app's files folder
 * and broadcasts it. A file that does not exist yet loads a new empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");

        // The reply is built before the try so that the file name and category are present on both
        // outcomes.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME", fileName);
        try {
            File file = new File(getFilesDir(), fileName);
            AudioCacheMap cache = file.exists() ? AudioCacheMap.fromJson(readText(file)) : new AudioCacheMap();
            result.setAction("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.fenvevio.ostkokikokicilik.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result.setAction("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }

    private static String readText(File file) throws IOException {
        // One buffer is sized from the file length; readFully throws EOFException, an IOException,
        // if fewer bytes can be read.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }
}
