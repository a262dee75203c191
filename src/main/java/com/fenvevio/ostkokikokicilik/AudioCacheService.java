/*
 * Keeps an in-memory audio cache map keyed by source URI, and coordinates three helper services:
 * AudioCacheLoader and AudioCacheSaver read and write the map to a named file, and FileDownloader
 * fetches items. Requests go out as service intents, and results come back as broadcasts to three
 * inner receivers. Those receivers update the map, clear the loading or saving state and resend
 * results under AudioCache actions. Switching cache files is two steps: switchCache records the
 * target in pendingFileName and saves the current file, and the saver receiver starts the pending
 * load once that save ends. The CacheMonitor methods delegate to the map and fall back to empty
 * defaults once the map is gone.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheMonitor {

    /**
     * Name of the cache file whose contents are in cache; empty until a LOADED broadcast for the
     * requested file arrives.
     */
    private String loadedFileName = "";
    /**
     * File to load after the current save finishes; set by switchCache and cleared once that load
     * is started or completes.
     */
    private String pendingFileName = "";

    private boolean loading;
    /**
     * Loader broadcasts are acted on only when their FILENAME equals this, so results of an
     * earlier, superseded request are ignored.
     */
    private String loadingFileName;

    private boolean saving;
    /**
     * Same filter for saver broadcasts; cleared only by a saver result, onCreate or onDestroy.
     */
    private String savingFileName;

    /**
     * Starts as a fresh map so the delegating methods work before any load; replaced by the map
     * parcelled in a LOADED broadcast and set to null in onDestroy.
     */
    private CacheMonitor cache = new AudioCacheMap();
    /**
     * Single outside listener; it gets each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener statusListener;


    /**
     * Finishes a save and then continues a pending switch. Example: with a.dat loaded,
     * switchCache("b.dat") sets pending to b.dat and saves a.dat; the SAVED broadcast for a.dat is
     * resent, the saving state is cleared, and loadCache("b.dat") runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");
                // A null name or one from a superseded save is dropped, and no state changes.
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);

                    saving = false;
                    savingFileName = "";

                    // The pending load runs after SAVED and also after CANCELLED and ERROR below,
                    // so a failed save of the old file does not stop the switch.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // Cleared here as well because loadCache leaves it set when that same file
                        // is already being loaded.
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The no-argument form sends ERROR with an empty FILE, so the saver's file
                    // name is not passed on.
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Installs a loaded map and resends the loader's outcome; a cancelled or failed load leaves
     * the previous map and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {

                    loadedFileName = fileName;
                    // The whole map object is swapped, and statuses held in the previous map are
                    // not merged into it.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.fenvevio.ostkokikokicilik.extra.AUDIO_CACHE");

                    // Prevents a later save completion from loading the same file again.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The new map has not had setListener called by this service, so it gets the
                    // same bridge as in onCreate: broadcast first, then the outside listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String from, CacheItem.CacheState status) {
                            broadcastStatus(from, status);

                            if (statusListener != null) {
                                statusListener.onStatusChanged(from, status);
                            }
                        }});

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);

                    // The loading state is cleared only after the LOADED broadcast is sent.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Turns FileDownloader progress into item statuses and resends DOWNLOADING and DOWNLOADED with
     * the same extras. URIs that are empty or have no item in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {

                    if (cache.hasItem(fromPath)) {

                        String toPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.TO_PATH");

                        // The TO_PATH read above is forwarded unchanged and is not stored in the
                        // map here.
                        cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", fromPath);
                        downloadingIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.TO_PATH", toPath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {

                    if (cache.hasItem(fromPath)) {
                        // Marked available first and then given status DOWNLOADED.
                        cache.setAvailable(fromPath, true);
                        cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);

                        String toPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.TO_PATH");

                        // Echoes the autoplay flag that download() put on the downloader intent,
                        // so whoever gets DOWNLOADED can choose whether to play.
                        boolean autoplay = intent.getBooleanExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", false);

                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", fromPath);
                        downloadedIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {

                    if (cache.hasItem(fromPath)) {

                        // Only the status changes; any broadcast for it comes from the map's
                        // status listener.
                        cache.setStatus(fromPath, CacheItem.CacheState.CANCELLED);
                    }
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {

                    if (cache.hasItem(fromPath)) {

                        cache.setStatus(fromPath, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.ERROR_MESSAGE");
                        // With a message, the ERROR names the URI; without one, it goes out with
                        // an empty FILE and no message.
                        if (errorMessage != null && errorMessage.length() > 0) {

                            broadcastError(fromPath, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {

        // Replaces a null map or the shared EMPTY instance, so the listener below is never set on
        // EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Bridges every item status change into a STATUS_CHANGE broadcast and then into the
        // outside listener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String from, CacheItem.CacheState status) {
                broadcastStatus(from, status);

                if (statusListener != null) {
                    statusListener.onStatusChanged(from, status);
                }
            }});

        // Each receiver is registered at most once, guarded by its null field, and the matching
        // state is reset when it is registered.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvevio.ostkokikokicilik.FileDownloader.broadcast.ERROR");
            // The senders add CATEGORY_DEFAULT, and an intent matches only if each of its
            // categories is in the filter, so the filter needs it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvevio.ostkokikokicilik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvevio.ostkokikokicilik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) an export flag can be passed. RECEIVER_NOT_EXPORTED keeps other
     * apps' broadcasts from reaching these receivers, and older versions use the flagless call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so a bound client can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.fenvevio.ostkokikokicilik.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.fenvevio.ostkokikokicilik.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");

            // A missing or empty FILENAME falls back to the default cache file name, as in the
            // LOAD_CACHE branch.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.fenvevio.ostkokikokicilik_cache.dat";
            }

            saveCache(fileName);

            return START_NOT_STICKY;
        }

        if (action.equals("com.fenvevio.ostkokikokicilik.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                fileName = "com.fenvevio.ostkokikokicilik_cache.dat";
            }

            loadCache(fileName);

            return START_NOT_STICKY;
        }

        if (action.equals("com.fenvevio.ostkokikokicilik.AudioCache.action.SET_ITEM")) {

            return START_NOT_STICKY;
        }

        if (action.equals("com.fenvevio.ostkokikokicilik.AudioCache.action.DOWNLOAD")) {

            String fromPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvevio.ostkokikokicilik.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", false);

            // The boolean result is dropped, so a request made while offline fails without a
            // signal here.
            download(fromPath, overwrite, autoplay);

            return START_NOT_STICKY;
        }

        if (action.equals("com.fenvevio.ostkokikokicilik.AudioCache.action.DELETE")) {

            String fromPath = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI");

            deleteCache(fromPath);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service.
     */
    private final Handler handler = new Handler();

    /**
     * Hands the current map to AudioCacheSaver inside the intent. A second request for the file
     * already being saved is skipped; a request for another file replaces savingFileName, so
     * results for the first save are then ignored.
     */
    private void saveCache(final String fileName)
    {
        if (fileName == null || fileName.length() == 0 || cache == null) return;

        if (!fileName.equals(savingFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME", fileName);

            saving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }

    /**
     * Asks AudioCacheLoader to read the file. The map itself changes only when the matching LOADED
     * broadcast arrives, and a repeat request for the file being loaded is skipped.
     */
    final void loadCache(final String fileName)
    {
        if (fileName == null || fileName.length() == 0 || cache == null) return;

        if (!fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;

            startService(intent);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Example: with nothing loaded, switchCache("a.dat") loads at once. With a.dat loaded,
     * switchCache("a.dat") only clears pending; switchCache("b.dat") saves a.dat first and loads
     * b.dat afterwards. An empty name does nothing.
     */
    public final void switchCache(final String fileName)
    {
        if (fileName.length() > 0) {

            if (loadedFileName == null || loadedFileName.length() == 0) {

                loadCache(fileName);
            }
            else {

                if (!fileName.equals(loadedFileName)) {

                    pendingFileName = fileName;

                    saveCache(loadedFileName);
                }
                else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the file is already on disk (ALREADY_IN_CACHE is sent) or a download was
     * started. Returns false on a null or empty URI, a null map, or no network connection.
     */
    public final boolean download(
            final String fromPath, boolean overwrite, final boolean autoplay)
    {
        if (cache == null || fromPath == null || fromPath.length() == 0) return false;

        // Check whether the file is available in the cache

        if (!overwrite && cache.isCached(fromPath)) {

            String toPath = cache.getPath(fromPath);
            File file = new File(toPath);
            boolean fileExists = file.exists();
            if (fileExists) {
                cache.setStatus(fromPath, CacheItem.CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", fromPath);
                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.TO_PATH", toPath);
                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                return true;
            }
        }

        // Download the file

        if (NetworkUtils.isConnected()) {

            // Status moves to QUEUED before the downloader starts; the downloader's broadcasts
            // then move it to DOWNLOADING and on from there.
            cache.setStatus(fromPath, CacheItem.CacheState.QUEUED);

            File parent = new File(cache.getCacheDirectory());
            // Creates the cache directory so the downloader can write into it; the result is
            // ignored because the directory may already exist.
            parent.mkdirs();

            String toPath = cache.createPath(fromPath);
            // The new path is stored first so getPath below returns it, and the DOWNLOADED handler
            // then finds the item at that path.
            cache.setPath(fromPath, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", fromPath);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.TO_PATH", cache.getPath(fromPath));
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", autoplay);
            // Always false here; the caller's overwrite flag only decides whether an existing
            // cached copy is returned early above.
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.OVERWRITE", false);

            ArrayList<String> list = new ArrayList<String>();
            list.add("text/html");
            intent.putStringArrayListExtra("com.fenvevio.ostkokikokicilik.extra.UNACCEPTABLE_MIME_TYPES", list);

            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Sends a cancel only while the status is DOWNLOADING, so a QUEUED item is not cancelled here.
     * The outcome returns as a FileDownloader CANCELLED broadcast, which sets the status to
     * CANCELLED.
     */
    public final void cancelDownload(final String fromPath)
    {
        if (cache == null || fromPath == null || fromPath.length() == 0) return;
        CacheItem.CacheState status = cache.getStatus(fromPath);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.fenvevio.ostkokikokicilik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", fromPath);
            startService(intent);
        }
    }

    /**
     * Returns false on bad input, no network connection, or an item not marked cached. Otherwise
     * it returns true straight away, because deletion runs in FileDeleteTask and its outcome is
     * broadcast later.
     */
    public final boolean deleteCache(final String fromPath)
    {
        if (cache == null || fromPath == null || fromPath.length() == 0) return false;

        if (!NetworkUtils.isConnected()) return false;

        if (!cache.isCached(fromPath)) return false;

        final String path = cache.getPath(fromPath);
        // With no recorded path it reports success and leaves the item state unchanged.
        if (path == null || path.length() == 0) return true;
        // A file already gone is treated as deleted: the item is marked unavailable and READY,
        // with no DELETED broadcast.
        if (!new File(path).exists()) {

            cache.setAvailable(fromPath, false);
            cache.setStatus(fromPath, CacheItem.CacheState.READY);
            return true;
        }

        new FileDeleteTask(new DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                // On success the item goes back to unavailable and READY and DELETED carries both
                // URI and path. On failure the item is left as it was.
                if (deleted) {
                    cache.setAvailable(fromPath, false);
                    cache.setStatus(fromPath, CacheItem.CacheState.READY);

                    Intent deletedIntent = new Intent();
                    deletedIntent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.DELETED");
                    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    deletedIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", fromPath);
                    deletedIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.TO_PATH", path);
                    sendBroadcast(deletedIntent);
                } else {
                    // The message names the local path, while the FILE extra carries the source
                    // URI.
                    String errorMessage = getString(R.string.unable_to_delete_file, path);

                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILE", fromPath);
                    sendBroadcast(errorIntent);
                }
            }
        }).execute(path);

        return true;
    }

    /**
     * The status is sent as its enum name, so receivers can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatus(String from, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvevio.ostkokikokicilik.extra.STATUS", status.name());
        intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILE", from);
        sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra (a cache file name or the name sent by the saver or loader), not the
     * FILE extra used by the status and error broadcasts.
     */
    final void broadcastCancelled(String from) {
        Intent intent = new Intent();
        intent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILENAME", from);
        sendBroadcast(intent);
    }

    void broadcastError(String file) {
        // Same broadcast with a null ERROR_MESSAGE extra.
        broadcastError(file, null);
    }

    /** The ERROR broadcast for a file, with the message that says what went wrong (null: none). */
    void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvevio.ostkokikokicilik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FILE", file);
        intent.putExtra("com.fenvevio.ostkokikokicilik.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        // Sends ERROR with an empty FILE, for failures that are not tied to one item.
        broadcastError("");
    }


    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {

            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }


    @Override
    public final String getCacheDirectory() {
        // Each CacheMonitor method below forwards to the map; when the map is null they return "",
        // CacheItem.empty(), false or NONE, and the setters do nothing.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String fromPath) {
        return cache != null ? cache.getItem(fromPath) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromPath) {
        return cache != null ? cache.hasItem(fromPath) : false;
    }

    @Override
    public final boolean isCached(String fromPath) {
        return cache != null ? cache.isCached(fromPath) : false;
    }

    @Override
    public final void setAvailable(String fromPath, boolean available) {
        if (cache != null) {
            cache.setAvailable(fromPath, available);
        }
    }

    @Override
    public final void setSize(String fromPath, int size) {
        if (cache != null) {
            cache.setSize(fromPath, size);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromPath) {
        return cache != null ? cache.getStatus(fromPath) : CacheItem.CacheState.NONE;
    }

    @Override
    public final void setStatus(String fromPath, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromPath, status);
        }
    }

    @Override
    public final void setSizeAndStatus(String fromPath, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromPath, size, status);
        }
    }

    @Override
    public final void setPath(String fromPath, String toPath) {
        if (cache != null) {
            cache.setPath(fromPath, toPath);
        }
    }

    @Override
    public final String getPath(String fromPath) {
        return cache != null ? cache.getPath(fromPath) : "";
    }

    @Override
    public final String getSavedName(String fromPath) {
        return cache != null ? cache.getSavedName(fromPath) : "";
    }

    @Override
    public final String createPath(String fromPath) {
        return cache != null ? cache.createPath(fromPath) : "";
    }

    /**
     * Stores the outside listener instead of setting it on the map; replacing the map's own
     * listener would stop the STATUS_CHANGE broadcasts.
     */
    @Override
    public final void setListener(StatusListener listener) {
        statusListener = listener;
    }
}
