/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the working playlist in a static field that the rest of the package reads through
 * getCurrentPlaylist. A load reads a file through a PlaylistLoader and rejects it when it is older
 * than a maximum age. An expand rebuilds the current playlist from four string-array resources
 * through a PlaylistExpander and can then save it. A save writes the current playlist back through
 * a new loader. Each step's status is kept both in memory and in a shared preferences file so
 * other components can poll it, and results go out as broadcasts. Cancel requests are handled in
 * onStartCommand, on the main thread, because the worker only takes the next queued intent after
 * the running job ends.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349345_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent uses them on the worker thread; loader is replaced by every
     * load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; it is checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last passed to setStatus; it fills the status extra of broadcasts and tells
     * onDestroy whether a save is under way.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance; replaced by a successful load or expand, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write in progress is not cut short when
        // the service is destroyed.
        if (status != LoadStatus.SAVING) {
            if (loader != null &&
                    (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio349345_PlaylistManager() {
        super("Audio349345_PlaylistManager");
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a CANCEL
     * reaches a running loader or expander at once; super still queues the intent, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel if we're told to
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf without a start id stops the service even if other intents are still
                // queued, and onDestroy then cancels the loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If we were passed a null intent, there's nothing to do
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra gives DEFAULT_MAX_AGE, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename is reported as ERROR_LOADING before any loader is
                // created; the error broadcast then carries no filename when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist maybePlaylist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals turns the result into CANCELLED_LOADING, even
                // when a playlist was loaded; an expander left from an earlier expand request also
                // counts here.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // cancelled
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (maybePlaylist == null) {
                    // not loaded
                    Intent returner = new Intent();
                    returner.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    returner.addCategory(Intent.CATEGORY_DEFAULT);
                    returner.putExtra(EXTRA_STATUS, status.name());
                    returner.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(returner);
                } else {
                    Playlist playlist = maybePlaylist;
                    if (playlist != null) {
                        Intent returner = new Intent();
                        returner.setAction(PLAYLIST_LOADED_ACTION);
                        returner.addCategory(Intent.CATEGORY_DEFAULT);
                        // put the loaded playlist into our static variable
                        currentPlaylist = playlist;
                        // tell receivers which file was loaded
                        returner.putExtra(EXTRA_FILENAME, filename);
                        // The playlist itself is not put in the intent; receivers fetch it through
                        // getCurrentPlaylist, which already holds it when the broadcast is sent.
                        sendBroadcast(returner);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion always starts from the current playlist; without one, ERROR_EXPANDING
                // is broadcast with neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist maybePlaylist = null;
                String playlistId = playlist.id;
                // Each missing resource-id extra gives 0.
                final int filesStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the boolean extra and a filename that is not empty; a null
                // filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterWork =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander is made for each request and copies the playlist's id,
                        // name and metadata; keeping it in the field lets CANCEL and onDestroy
                        // reach it while addTracks and build run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesStringArrayResId);
                            final String[] titles = resources.getStringArray(titlesStringArrayResId);
                            final String[] descriptions = resources.getStringArray(descsStringArrayResId);
                            final String[] trackTypeArray = resources.getStringArray(typesStringArrayResId);
                            expander.author = playlist.author;
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            // A null result from build is reported below as ERROR_EXPANDING.
                            maybePlaylist = expander.addTracks(files, titles, descriptions, trackTypeArray).build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expander is reported as cancelled
                // even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // playlistId was captured before expansion, so the error names the playlist
                    // that was being expanded.
                    broadcastError(null, playlistId);
                } else if (maybePlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    Playlist expandedPlaylist = maybePlaylist;
                    if (expandedPlaylist != null) {
                        final Intent result = new Intent();
                        result.setAction(PLAYLIST_EXPANDED_ACTION);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        // Receivers get only the id; the expanded playlist is read from
                        // currentPlaylist, which was set just before.
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(result);
                    }

                    if (saveAfterWork) {
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist, or a null
                // or empty filename, ends in ERROR_SAVING, with SAVING already stored beforehand.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh; otherwise it returns null with the status set to
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled without failing, the status
     * is left unchanged here and the caller's cancel check reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so the time spent reading the file is not counted
                // in the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long elapsedMillis = now - loader.timestamp;
                    // A maxAge of 0 or less turns the age check off. A negative age, meaning
                    // timestamp is in the future, counts as stale. For example, with the 24-hour
                    // default, a load from 25 hours ago gives 90,000,000 > 86,400,000, so the
                    // result is STALE and null is returned.
                    if (maxAge <= 0 || (elapsedMillis >= 0 && elapsedMillis <= maxAge)) {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        return playlist;
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * A successful save broadcasts PLAYLIST_SAVED and returns early; a null playlist, a missing
     * filename or an IOException falls through to ERROR_SAVING and an error broadcast. Storing the
     * saving loader in the field is what onDestroy checks against.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
            filename != null && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);
            // Need to create an instance of the PlaylistLoader and call
            // it to perform the I/O
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // save
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent result = new Intent();
                result.setAction(PLAYLIST_SAVED_ACTION);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(result);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written to the field and to preferences with commit, which writes
     * synchronously, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; otherwise it gives the last name written
     * by setStatus, turned back into the enum.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus readStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            readStatus =
                    LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * True while a load or expand is in progress, judged only by the last stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING;
    }

    /**
     * True while a save or expand is in progress; an expand that goes on to save passes through
     * both states.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING;
    }

    /**
     * Every failure uses this one action; receivers tell the cases apart by the status extra, and
     * the filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        final Intent error = new Intent();
        error.setAction(PLAYLIST_LOAD_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(error);
    }

    // Shared preferences file holding the last status
    private static final String PREFS_NAME =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager";

    /**
     * Broadcast actions sent by the service; each one carries Intent.CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOAD_ERROR =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Error status
    private static final String EXTRA_STATUS =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS";


    // Actions
    private static final String ACTION_LOAD =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.action.LOAD";
    /**
     * Actions accepted from start intents; any other action is ignored by onHandleIntent.
     */
    private static final String ACTION_EXPAND =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.action.CANCEL";

    // Action inputs / outputs
    private static final String EXTRA_FILENAME =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.PLAYLIST_ID";
    private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only when the filename extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
