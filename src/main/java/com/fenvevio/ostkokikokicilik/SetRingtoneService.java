/*
 * Runs each request on the IntentService worker thread, one after another. onHandleIntent reads
 * the track, its playlist folder and the sound type from the extras, and derives the file name and
 * MIME type from the track uri. On Android 10 and later it writes the file through a MediaStore
 * insert with a relative path. On earlier versions it writes straight into the public directory
 * and then inserts the row. Any exception along the way turns the result broadcast into ERROR.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * folder for that kind of sound, adds it to the media store and sets it as the default. Reports
 * RINGTONE_SET or ERROR by broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without this extra, item is null and item.uri throws a NullPointerException, which the
        // catch below reports as ERROR.
        AudioItem item = intent.getParcelableExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_FOLDER");
        // When the extra is absent, the request is treated as a ringtone.
        int type = intent.getIntExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String action = "com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_SET";
        try {
            // Any type other than notification or alarm, including unexpected values, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            name = name != null ? name : "sound";
            // "song.MP3" gives "mp3". With no dot, lastIndexOf returns -1, so the whole name, such
            // as "sound", is used as the extension and usually finds no MIME type.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            // If the extension is unknown, the generic audio type is stored instead.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the public folder and hands
                // out a stream to fill it. The track is opened first, so that a missing one leaves
                // no entry behind.
                InputStream in = open(item, folder);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(collection, values);
                if (uri == null) {
                    throw new IOException("Media store refused " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. If the folder cannot be made, the
                // FileOutputStream below throws FileNotFoundException, which is reported as ERROR.
                dir.mkdirs();
                // A file of the same name from an earlier request is overwritten.
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                // The row of an earlier copy to the same file is replaced.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = getContentResolver().insert(collection, values);
                if (uri == null) {
                    throw new IOException("Media store refused " + file);
                }
            }
            // Only reached once the file is written and its row inserted. The type decides whether
            // the ringtone, notification or alarm default is replaced.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the SecurityException and IllegalArgumentException that the
            // media store and the settings provider throw.
            action = "com.fenvevio.ostkokikokicilik.SetRingtoneService.ERROR";
        }

        Intent result = new Intent(action);
        // Every category on a broadcast must appear in a receiver's intent filter, so receivers
        // have to list CATEGORY_DEFAULT to get this result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** Assets live under assets/<playlist folder>/<uri>; web links are fetched; anything else is a file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The checks run in this order, so an item that counts as both an asset and a web link is
        // read from the assets.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        if (item.isWebLink()) {
            return new URL(item.uri).openStream();
        }
        // A missing file throws FileNotFoundException, which onHandleIntent reports as ERROR.
        return new FileInputStream(item.uri);
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It closes the output and then the input, even
     * when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
