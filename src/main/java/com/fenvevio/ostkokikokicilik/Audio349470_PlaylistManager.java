/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one
 * plus four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist to a file. Results go out as broadcasts with CATEGORY_DEFAULT, and a loaded or expanded
 * playlist is kept in a static field that callers read through getCurrentPlaylist. Each step
 * records a LoadStatus in a volatile field and in private SharedPreferences, so the static readers
 * can query progress from any ContextWrapper. CANCEL is acted on in onStartCommand on the main
 * thread, and onHandleIntent checks the resulting flags after loading or expanding.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists in the background. */
public class Audio349470_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance; it starts null, is written by the worker thread
     * after a successful load or expand, and is read by SAVE and by outside callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread; the loader is replaced by every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Most recent status set through setStatus; broadcasts copy its name into the STATUS extra, so
     * it must be set before broadcasting.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by CANCEL and not reset anywhere here, so once set, every later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /** Creates an IntentService. */
    public Audio349470_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio349470_PlaylistManager");
    }

    /**
     * Sets playlist.
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns playlist.
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not flagged, so a save in progress is left to
        // finish when the service is destroyed.
        if (status != LoadStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Cancel loading
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is still preparing or expanding is told to stop; a finished one is left
        // alone.
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            // Cancel expanding
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because onStartCommand runs at once on
            // the main thread, whereas queued intents wait until earlier work finishes.
            if ("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.LOAD".equals(action)) {
                // Load
                setStatus(LoadStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; zero or less
                // disables the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                final Playlist playlist;
                // A missing or empty filename fails before any loader is created, so the error
                // broadcast carries no filename extra when it was null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    // Load playlist
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                }
                // Checked after loadPlaylist returns, so a cancel that arrives during loading
                // discards even a successfully read playlist and reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result covers several causes; the STATUS extra, set inside loadPlaylist,
                // tells NOT_FOUND, STALE and ERROR_LOADING apart.
                if (playlist == null) {
                    // Notify error
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                            "com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(
                            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra(
                            "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        // Publish loaded playlist
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                "com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch the playlist through
                        // getCurrentPlaylist as soon as they hear of it.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(
                                "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(loadedIntent);
                    }
                }

            } else if ("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand
                setStatus(LoadStatus.EXPANDING);
                final Playlist playlist;

                // Expansion always starts from the current playlist, whose id, name, title,
                // author, description and artwork carry over to the result.
                final Playlist currentExpandSource = getCurrentPlaylist();
                if (currentExpandSource == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentExpandSource.id;
                // A missing extra gives id 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four ids.
                final int filesResId = intent.getIntExtra(
                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent
                        .getIntExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent
                        .getIntExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra(
                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME");
                // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty name; a null name
                // passes this test and then fails in savePlaylist with ERROR_SAVING.
                final boolean save = (!"".equals(fileName)) &&
                        intent.getBooleanExtra(
                                "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel received before expansion starts skips all resource work and reports
                // the source playlist id.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentExpandSource.id);
                    return;
                } else if (currentExpandSource == null) {
                    playlist = null;
                } else {
                    // Expand playlist
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(
                                currentExpandSource.id, currentExpandSource.name);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            // All four arrays are read up front and passed together to addTracks,
                            // then build produces the new playlist.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Metadata is copied onto the expander before build so the new
                            // playlist keeps the source's descriptive fields.
                            expander.title = currentExpandSource.title;
                            expander.author = currentExpandSource.author;
                            expander.description = currentExpandSource.description;
                            expander.artwork = currentExpandSource.artwork;
                            playlist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // expander.cancel may be called from the main thread while addTracks or build
                // runs, so cancellation is checked again after building and the result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    if (playlist != null) {
                        // Publish playlist ID
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                "com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist with the expanded one before announcing
                        // its id, as LOAD does.
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(
                                "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // Saving happens after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED
                    // follows PLAYLIST_EXPANDED.
                    if (save) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    // Reached when resources were unavailable or build returned null.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.SAVE".equals(action)) {
                // Save
                setStatus(LoadStatus.SAVING);
                // Save existing playlist
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME"));
            } else if ("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from a file.
     * @param filename the filename
     * @param maxAge the maximum age of the file in milliseconds, zero or less for no maximum age
     * @return the playlist, or null if error loading or not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        // A fresh loader per call; keeping it in the field lets CANCEL and onDestroy flag this
        // load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The clock is read before loading so the time spent reading does not add to the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status is left unchanged, on a loader error it is ERROR_LOADING,
                // and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = currentTimeMillis - loader.timestamp;
                    // Example: timestamp 1,000 and now 61,000 give age 60,000, which is within the
                    // default 86,400,000 and counts as FRESH; a timestamp later than now gives a
                    // negative age and is STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    } else {
                        // A stale file is read but not returned, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with STATUS STALE.
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to a file.
     * @param playlist the playlist to save
     * @param filename the filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Nothing to write or nowhere to write it; the error broadcast omits the filename extra
        // when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // The loader wraps the playlist for writing and is kept in the field, so onDestroy can
            // see it is saving.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast so a receiver calling readStatus sees the
                // final state.
                setStatus(LoadStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(
                        "com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status.
     * @param status the status to set
     */
    private void setStatus(final LoadStatus status) {
        // The field feeds broadcasts from this instance, while the preference lets readStatus
        // answer from any context, even after the service is gone; commit writes synchronously, so
        // the value is stored before the next step runs.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns status.
     * @param context the context
     * @return the status
     */
    static LoadStatus readStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a LoadStatus
            // constant; values written by setStatus are always enum names.
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true if expanding.
     * @param context the context
     * @return whether expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it reflects the last recorded step; if the process dies
        // mid-expansion the stored value stays EXPANDING.
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if loading or expanding.
     * @param context the context
     * @return whether loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // True for either in-progress step; FRESH, STALE and error states all give false.
        return (status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING);
    }

    /**
     * Returns true if saving or expanding.
     * @param context the context
     * @return whether saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // SAVING or EXPANDING counts; a finished save (SAVED) or failed save (ERROR_SAVING) gives
        // false.
        return (status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING);
    }

    /** Broadcasts an error.
     * @param filename the filename, or null if no filename
     * @param playlistId the playlist ID, or null if no playlist ID
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Notify error
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so every caller sets the matching error or cancel status
        // first.
        errorIntent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
