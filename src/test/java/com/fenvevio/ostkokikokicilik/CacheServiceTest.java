/*
 * Drives AudioCacheService with start intents built the way the screens build them. Every cache
 * broadcast is collected in one list, and each check reads the latest broadcast of a given name.
 * Each test sends an action and lets the harness run the service and whatever it starts next. It
 * then reads extras such as the source URI, target path or error text. Downloads come from the
 * station that Harness serves. The last test uses AudioCacheMap directly, for path naming with
 * collision suffixes and a Parcel round trip.
 */
package com.fenvevio.ostkokikokicilik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService driven by intents as the screens do: downloads, deletions, saving and loading the map. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name. Actions are P + "AudioCache.action." +
     * name, broadcasts are P + "AudioCache.broadcast." + name, and extras are P + "extra." + name.
     */
    private static final String P = "com.fenvevio.ostkokikokicilik.";
    private static final String TRACK = Harness.STATION + "/tracks/track1.mp3";

    private final Harness harness = new Harness();
    /**
     * Every cache broadcast received, in arrival order. Tests clear it so that only the later
     * steps are checked.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void listen() {
        // Registered before each test so that no broadcast of the nine cache names is missed. The
        // receiver is not exported, so only the app's own broadcasts reach it.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        harness.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        send("DOWNLOAD", TRACK, null);
        // DOWNLOADING carries the source URI. DOWNLOADED carries the local path, which lies in
        // cacheDir/audio under the URL's file name.
        assertEquals(TRACK, heard("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        String path = heard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(new File(harness.app.getCacheDir(), "audio/track1.mp3").getAbsolutePath(), path);
        // The cached bytes must equal what the station serves for the same URL, which is fetched
        // again here directly.
        assertArrayEquals(served(TRACK), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        String path = download(TRACK);
        heard.clear();
        // The map already holds this URL, so the service answers ALREADY_IN_CACHE with the first
        // path and sends no DOWNLOADED.
        send("DOWNLOAD", TRACK, null);
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(heard("DOWNLOADED"));
    }

    @Test
    public void refusedOrFailedDownloadEndsInError() {
        // An HTML page is refused by its content type, and a missing file fails with HTTP 404.
        // Either way the error text names the cause, and no file is left in the audio folder.
        send("DOWNLOAD", Harness.STATION + "/page.html", null);
        assertTrue(heard("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        heard.clear();
        send("DOWNLOAD", Harness.STATION + "/missing.mp3", null);
        assertTrue(heard("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertNull(heard("DOWNLOADED"));
        String[] files = new File(harness.app.getCacheDir(), "audio").list();
        // list() gives null when the folder was never made, which counts as empty.
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String path = download(TRACK);
        // Delete reports the path it removed, and the file must be gone from disk.
        send("DELETE", TRACK, null);
        assertEquals(path, heard("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    /** Loading a file that was never saved gives an empty map; loading the saved one brings the track back. */
    @Test
    public void savedMapComesBackOnLoad() {
        String path = download(TRACK);
        send("SAVE_CACHE", null, "audio_cache.dat");
        assertEquals("audio_cache.dat", heard("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Loading a name that was never saved replaces the map with an empty one. The next
        // download of the same URL therefore runs again. The old file still takes track1.mp3, so
        // the new copy gets a different path.
        send("LOAD_CACHE", null, "never_saved.dat");
        assertEquals("never_saved.dat", heard("LOADED").getStringExtra(P + "extra.FILENAME"));
        heard.clear();
        send("DOWNLOAD", TRACK, null);
        assertNull(heard("ALREADY_IN_CACHE"));
        assertNotEquals(path, heard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Reloading the saved map brings back the first entry, so the URL is again answered from
        // the first path.
        send("LOAD_CACHE", null, "audio_cache.dat");
        assertEquals("audio_cache.dat", heard("LOADED").getStringExtra(P + "extra.FILENAME"));
        send("DOWNLOAD", TRACK, null);
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void offlineDownloadAndDeleteDoNothing() {
        String path = download(TRACK);
        heard.clear();
        // Number of service starts so far; only the starts after this point are checked.
        int starts = harness.started.size();
        ConnectivityManager connectivity = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network. The service must then broadcast nothing, start no other service and
        // leave the files as they are.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("DOWNLOAD", Harness.STATION + "/tracks/track2.mp3", null);
        send("DELETE", TRACK, null);
        assertEquals(new ArrayList<Intent>(), heard);
        for (Intent intent : harness.started.subList(starts, harness.started.size())) {
            assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
        }
        assertTrue(new File(path).exists());
        // track2.mp3 would have landed next to the first file if the download had run.
        assertFalse(new File(path).getParentFile().toPath().resolve("track2.mp3").toFile().exists());
    }

    /** Paths never collide with a file or another entry; a map keeps its items through a Parcel. */
    @Test
    public void mapGivesUniquePathsAndSurvivesParcel() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String first = "http://a.example/x/song.mp3";
        String second = "http://b.example/y/song.mp3";
        // The map's folder. Paths are checked before anything exists in it.
        File folder = new File(map.getCacheDirectory());
        // first is stored under song.mp3. Asking again for first gives the same name, because its
        // own entry is not a collision. second, a different URL with the same file name, gets
        // song-1.mp3.
        map.setPath(first, map.createPath(first));
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), map.createPath(first));
        assertEquals(new File(folder, "song-1.mp3").getAbsolutePath(), map.createPath(second));
        folder.mkdirs();
        // A file already on disk named song-1.mp3 also counts as taken, which pushes second to
        // song-2.mp3.
        assertTrue(new File(folder, "song-1.mp3").createNewFile());
        assertEquals(new File(folder, "song-2.mp3").getAbsolutePath(), map.createPath(second));
        // A URL whose path has no file name falls back to the name audio.
        assertEquals(new File(folder, "audio").getAbsolutePath(), map.createPath("http://c.example/"));

        // first gets a cached flag, a size and a state, while second gets only an ERROR state. All
        // of these must survive the parcel.
        map.setAvailable(first, true);
        map.setSizeAndStatus(first, 1234, CacheItem.CacheState.DOWNLOADED);
        map.setStatus(second, CacheItem.CacheState.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The position is rewound before reading, because writing leaves it at the end.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        CacheItem item = copy.getItem(first);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.size);
        assertEquals(map.getPath(first), item.path);
        assertEquals(CacheItem.CacheState.ERROR, copy.getStatus(second));
        // second was never marked available, so the copy does not report it as cached.
        assertFalse(copy.isCached(second));
    }

    /** Starts the cache service as the screens do and runs what follows. */
    private void send(String action, String uri, String fileName) {
        // Explicit intent to the service, as the screens build it. Extras are added only when a
        // value is given.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, harness.app, AudioCacheService.class);
        if (uri != null) {
            intent.putExtra(P + "extra.FROM_URI", uri);
        }
        if (fileName != null) {
            intent.putExtra(P + "extra.FILENAME", fileName);
        }
        harness.app.startService(intent);
        // pump runs this start and every start or broadcast it leads to before the test reads
        // heard.
        harness.pump();
    }

    private String download(String uri) {
        send("DOWNLOAD", uri, null);
        return heard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    /** The last broadcast heard with this name, null if none. */
    private Intent heard(String name) {
        // Keeps overwriting, so the latest match wins: after two downloads it gives the second
        // one's result.
        Intent last = null;
        for (Intent intent : heard) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static byte[] served(String uri) throws Exception {
        // Reads the URL over HTTP directly, bypassing the app, to compare with the cached copy.
        try (InputStream in = new URL(uri).openStream()) {
            return in.readAllBytes();
        }
    }
}
