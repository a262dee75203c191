/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * keeps the resulting playlist in a static field shared with the rest of the package. A load reads
 * a file through a PlaylistLoader and accepts it only if its timestamp is within a maximum age. An
 * expand builds a new playlist from the current one plus four string-array resources through a
 * PlaylistExpander, and can save it afterwards. Each step records its status both in a volatile
 * field and in SharedPreferences, so other components can poll it through the static read helpers,
 * while results are announced by broadcasts. Cancel requests are acted on in onStartCommand,
 * before queuing, by flagging the running loader or expander.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio349491_PlaylistManager extends IntentService {
    // action to load a playlist from a file
    public static final String ACTION_LOAD = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.action.LOAD";
    // action to expand a tracks of specified playlist from resources
    public static final String ACTION_EXPAND = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.action.EXPAND";
    // action to save playlist in a file
    public static final String ACTION_SAVE = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.action.SAVE";
    // action to sign cancel to a currently running task
    public static final String ACTION_CANCEL = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.action.CANCEL";
    // extra parameters - file name containing playlist
    public static final String EXTRA_FILENAME = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME";
    // extra parameters - duration in miliseconds of valid data. Give 0 to avoid this check
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // extra parameters - source of audio files paths
    public static final String EXTRA_FILES_RES_ID = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILES_RES_ID";
    // extra parameters - source of track titles
    public static final String EXTRA_TITLES_RES_ID = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TITLES_RES_ID";
    // extra parameters - source of track descriptions
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // extra parameters - source of track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // extra parameters - whether the expanded playlist should be saved to the file
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // extra parameters - current status of loading or expanding playlist
    public static final String EXTRA_STATUS = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS";
    // extra parameters - playlistID in case the broadcast event was complete
    public static final String EXTRA_PLAYLIST_ID = "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.PLAYLIST_ID";
    // signal: loading playlist has been completed
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // signal: expanding playlist has been completed
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // signal: saving playlist has been completed
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // signal: loading playlist has not been completed
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // signal: error has ocurred
    public static final String BROADCAST_ERROR = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager.broadcast.ERROR";
    // SharedPreferences file
    public static final String PREFERENCES_FILE_NAME = "com.fenvevio.ostkokikokicilik.Audio349491.PlaylistManager";
    // tag to store current status in SharedPreferences
    public static final String PREF_STATUS = "STATUS";
    // Contains the currently built playlist
    private static Playlist currentPlaylist;
    // status of current service thread
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    // cancel request of current service thread
    private volatile boolean cancelled = false;
    // running loader
    private volatile Playlist.PlaylistLoader loader;
    // running expander
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to IntentService is used for the worker thread that runs onHandleIntent.
     */
    public Audio349491_PlaylistManager() {
        super("Audio349491_PlaylistManager");
    }

    /**
     * The playlist is static, so it outlives each service instance; successful loads and expands
     * replace it.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is saving is left alone when status is SAVING, so stopping the service does
     * not interrupt a write in progress; the expander is always asked to cancel if it is still
     * working.
     */
    @Override
    public void onDestroy() {
        // handle closing still running loader thread
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // handle closing still running expander thread
        if (expander != null && (expander.isPreparing() || expander.isExpanding()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so a cancel can reach
     * the task that onHandleIntent is running on the worker thread. The cancelled flag is never
     * reset, so later load and expand requests in the same instance report cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancel request
            if (ACTION_CANCEL.equals(action)) {
                // signal user cancel request
                cancelled = true;
                // handle cancelling still running loader thread
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // handle cancelling still running expander thread
                if (expander != null)
                    expander.cancel();
                // After stopSelf, onDestroy checks the loader and expander again before the
                // service goes away.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is published before anything else, so pollers see LOADING while the file
                // is read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist result;
                // A null filename is left out of the error broadcast; an empty one is sent as an
                // empty extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    result = loadPlaylist(filename, maxAge);
                    // handle request cancel
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation is checked after loading and overrides any result; the
                        // expander test looks at whatever expander an earlier expand left in the
                        // field.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The result becomes the shared playlist before the broadcast, so
                            // receivers can fetch it with getCurrentPlaylist; status stays FRESH.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist result = null;
                String playlistID = null;
                setStatus(LoadStatus.EXPANDING);
                if (currentPlaylist != null) {
                    // The id is kept so error broadcasts can still name the playlist that was
                    // being expanded.
                    playlistID = currentPlaylist.id;
                    // Each extra must name a string-array resource; an absent extra reads as 0.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // handle request cancel
                    if (cancelled) {
                        // Returning here skips expansion and leaves the current playlist
                        // unchanged.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    // expand previously loaded playlist in the service thread
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is made for each request and stored in the field, so
                            // onStartCommand and onDestroy can cancel it while addTracks and build
                            // run.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // Playlist metadata is copied from the current playlist; only the
                                // tracks come from resources.
                                expander.title = currentPlaylist.title;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                result = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // handle cancel request
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expansion wins over any built result, and the current
                        // playlist is not replaced.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                        // notify audio files expanded and a new playlist has been built
                    } else {
                        if (result != null) {
                            // If saving follows, the status then moves on to SAVING and then SAVED
                            // or ERROR_SAVING.
                            setStatus(LoadStatus.EXPANDED);
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The broadcast carries the new playlist's id; receivers read the
                                // playlist itself through getCurrentPlaylist.
                                currentPlaylist = result;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers get a
                            // second broadcast, either SAVED or ERROR.
                            if (save)
                                savePlaylist(result, filename);
                            // signal expanding error
                        } else {
                            // A null result without cancellation is reported as an expanding
                            // error.
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // Expanding without a loaded playlist sends an error carrying neither filename
                    // nor playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request runs; a null playlist or
                // filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME) );
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * if no operation is running nothing to do
                 */
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null and leaves a status explaining why. If the loader was
     * cancelled without failing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Stored in the field so a cancel request or onDestroy can reach it during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp two hours before now give age
                    // 7,200,000, so the playlist is FRESH. A timestamp in the future gives a
                    // negative age and STALE. A maxAge of 0 or less skips the check.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    } else
                        setStatus(LoadStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader and writes it, then broadcasts SAVED with the filename,
     * or ERROR on IOException. Replacing the loader field lets onDestroy see a saving loader while
     * the status is SAVING and leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling worker thread, so the stored status is current
     * before the next step. broadcastError reports the volatile field, so the status must be set
     * before any error is sent.
     */
    private void setStatus(LoadStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value persists across service
     * instances until the next setStatus.
     */
    static LoadStatus readStatus(ContextWrapper targetContext) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences preferences = targetContext.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // LoadStatus constant. Renaming a constant breaks previously stored values.
            result = LoadStatus.valueOf(
                    preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True only while an expand is running, according to the stored status.
     */
    static boolean isExpanding(ContextWrapper targetContext) {
        return readStatus(targetContext) == LoadStatus.EXPANDING;
    }

    /**
     * Reads the stored status once, so both comparisons see the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper targetContext) {
        LoadStatus currentStatus = readStatus(targetContext);
        return currentStatus == LoadStatus.LOADING || currentStatus == LoadStatus.EXPANDING;
    }

    /**
     * SAVING is also stored while an expand saves its result, so this stays true through the
     * expand-and-save sequence.
     */
    static boolean isSavingOrExpanding(ContextWrapper targetContext) {
        LoadStatus currentStatus = readStatus(targetContext);
        return currentStatus == LoadStatus.SAVING || currentStatus == LoadStatus.EXPANDING;
    }

    /**
     * Null filename or playlist id is left out of the broadcast, so receivers must check for the
     * extras before using them.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcast);
    }
}
