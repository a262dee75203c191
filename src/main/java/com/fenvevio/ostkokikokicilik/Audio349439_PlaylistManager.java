/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist through
 * PlaylistLoader and refuses it when it is older than a maximum age. EXPAND builds a new playlist
 * from the current one plus four string-array resources via PlaylistExpander, and SAVE writes the
 * current playlist to a file. Results go into the static current playlist and out as broadcasts,
 * and each failure path sends an ERROR broadcast carrying the status. Every status change is also
 * stored in private SharedPreferences, so other components can poll it through the static readers.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvevio.ostkokikokicilik.Playlist.PlaylistExpander;
import com.fenvevio.ostkokikokicilik.Playlist.PlaylistLoader;
import com.fenvevio.ostkokikokicilik.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The IntentService worker handles queued intents one at a time in arrival order, so LOAD, EXPAND
 * and SAVE never overlap within one instance; only CANCEL and onDestroy touch the shared fields
 * from the main thread.
 */
public class Audio349439_PlaylistManager
                extends IntentService {
    /**
     * Holds the loader of the latest load or save and is replaced on each one, so CANCEL and
     * onDestroy reach whichever operation is running; volatile because the main thread reads what
     * the worker assigns.
     */
    private volatile PlaylistLoader store;
    /**
     * Expander of the latest EXPAND, kept in a field so a CANCEL on the main thread can stop it
     * while it builds.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this class, so after a cancel every later LOAD or EXPAND
     * on the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status, kept in step with the persisted value by setStatus;
     * broadcasts report its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio349439_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio349439_PlaylistManager");
    }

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
        // A running load is stopped by setting the loader state, but while status is SAVING the
        // loader is left alone so a save under way can finish writing.
        if ( ( status != LoadStatus.SAVING ) && 
               (    ( store != null ) 
                 && (    ( store.isLoading() )
                      || ( store.isSaving() ) 
                    )
                )
           )
            store.state = LoaderState.CANCELLED;  // Stop loading or saving

        if ( ( expander != null ) && ( expander.isPreparing() || expander.isExpanding() ) )
            expander.cancel();  // Stop expanding

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service, so only a non-null intent
        // is checked for CANCEL.
        if ( intent != null ) {
            final String action = intent.getAction();
    
            // CANCEL is handled here rather than in onHandleIntent because the worker may still be
            // busy with an earlier intent; this code runs on the main thread at once.
            if ( "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelled = true;
                if ( store != null )
                    store.state = LoaderState.CANCELLED;
                if ( expander != null )
                    expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent reaches it later and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if ( intent != null ) {
	    final String action = intent.getAction();
	
	    if ( "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.LOAD".equals(action) ) {
		// LOADING is persisted before the extras are read, so pollers see the load even when the
		// filename then proves empty.
		setStatus( LoadStatus.LOADING );
                final String filename =
                    intent.getStringExtra(
                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME"
                      );
                // The default of 86400000 ms is one day; zero or a negative value turns the age
                // check off in loadPlaylist.
                final long maxAgeMillis =
                    intent.getLongExtra(
                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                      );

                if ( ( filename != null )
                     && !"".equals(filename)
                   ) {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation can show up as the flag or as the loader or expander reporting
                    // itself cancelled; any of them leads to CANCELLED_LOADING instead of a
                    // result.
                    if ( ! cancelled
                         && ( ( store == null ) || ! store.isCancelled() )
                         && ( ( expander == null ) || ! expander.isCancelled() )
                       ) {
                        // loadPlaylist returns null for a stale, missing or failed file, so the
                        // broadcast carries the status (STALE, NOT_FOUND or ERROR_LOADING) to tell
                        // which.
                        if ( loaded == null ) {
                            sendBroadcast(
                                new Intent()
                                    .setAction(
                                        "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                                      )
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(
                                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS",
                                        status.name()
                                      )
                                    .putExtra(
                                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME",
                                        filename
                                      )
                              );
                        } else {
		            if ( loaded != null ) {
                                // Only a fresh playlist replaces the current one; status stays
                                // FRESH as set by loadPlaylist.
                                currentPlaylist = loaded;
			        sendBroadcast(
			            new Intent()
			                .setAction(
			                    "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_LOADED"
			                  )
			                .addCategory(Intent.CATEGORY_DEFAULT)
			                .putExtra(
			                    "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME",
			                    filename
			                  )
			          );
			    }
                        }
                    } else {
                        setStatus( LoadStatus.CANCELLED_LOADING );
		        broadcastError( filename, null );
                    }
                } else {
                    // A null or empty filename is refused before any loader is created.
                    setStatus( LoadStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
	    } else if (
		       "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.EXPAND"
                                                 .equals(action)
                      ) {
		setStatus( LoadStatus.EXPANDING );
                // Read once into a local, so a later change to the static field through
                // setCurrentPlaylist cannot swap the source during expansion.
                final Playlist source = currentPlaylist;
                if ( source != null ) {
                    final String sourcePlaylistId = source.id;
                    // Resource ids of the four string arrays handed to addTracks in the order
                    // files, titles, descriptions, track types; each defaults to 0 when the extra
                    // is absent.
                    final int filesResId =
                                intent.getIntExtra(
                                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILES_RES_ID",
                                        0
                                     );
                    final int titlesResId =
                                intent.getIntExtra(
                                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TITLES_RES_ID",
                                        0
                                     );
                    final int descriptionsResId =
                                intent.getIntExtra(
                                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        0
                                     );
                    final int trackTypesResId =
                                intent.getIntExtra(
                                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        0
                                     );
                    final String saveFilename =
                                     intent.getStringExtra(
                                                "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME"
                                           );
                    // "".equals(null) is false, so a missing filename still passes this test;
                    // savePlaylist then refuses it. Example: SAVE_AFTER_EXPANDING true with no
                    // FILENAME extra gives PLAYLIST_EXPANDED followed by an ERROR broadcast with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                                  ! "".equals(saveFilename)
                                  && intent.getBooleanExtra(
                                          "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                          false
                                   );

		    Playlist expanded = null;
                
                    // A CANCEL received before this point stops the work before any resources are
                    // read or an expander exists.
                    if ( cancelled ) { // Cancelled before expanding
                        setStatus( LoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, source.id );
                        return;
                    } else if ( source != null ) {
                        final Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new PlaylistExpander(
                                                       source.id, source.name
                                                     );
                            if ( expander != null ) {
                                final String[] files
                                    = resources.getStringArray(filesResId);
                                final String[] titles
                                    = resources.getStringArray(titlesResId);
                                final String[] descriptions
                                    = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes
                                    = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source so the expanded playlist
                                // keeps its description, title, author and artwork; id and name go
                                // through the constructor.
                                expander.description = source.description;
                                expander.title = source.title;
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Tested before the result, so an expander cancelled during its build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ( ( expander != null ) && expander.isCancelled() ) { // Cancelled while expanding
                        setStatus( LoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, sourcePlaylistId );
                    } else if ( expanded != null ) {
                        setStatus( LoadStatus.EXPANDED );

		        if ( expanded != null ) {
                            // The expanded playlist replaces the source as current, so a later
                            // SAVE writes the expanded version.
                            currentPlaylist = expanded;
			    sendBroadcast(
			        new Intent()
				    .setAction(
				        "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				      )
				    .addCategory(Intent.CATEGORY_DEFAULT)
				    .putExtra(
                                        "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.PLAYLIST_ID",
				        expanded.id
				      )
			      );
		        }
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding ) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
		        setStatus( LoadStatus.ERROR_EXPANDING );
		        broadcastError( null, sourcePlaylistId );
		    }
                } else {
                    // With no current playlist there is nothing to expand and no id to put in the
                    // error broadcast.
                    setStatus( LoadStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
	    } else if (
		       "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.SAVE"
                                                 .equals(action)
                      ) {
		setStatus( LoadStatus.SAVING );
                // SAVE always writes the static current playlist to the file named by the FILENAME
                // extra; a null playlist or a null or empty name ends in ERROR_SAVING.
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(
                               "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME"
                           )
                  );
	    } else if (
		       "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.CANCEL"
                                                 .equals(action)
                      ) {
                // Cancelling is handled in onStartCommand
            }
	}
    }

    /**
     * Returns the stored playlist only when the load succeeds and is fresh; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when the load
     * was cancelled. The new loader is stored in the field before loading so CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new PlaylistLoader();
        if ( store != null ) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();

                store.load(this, filename);
                // A cancelled load returns null without changing status; a failed one sets
                // ERROR_LOADING.
                if ( ! store.isCancelled() && ! store.hasFailed() ) {
                    final long ageMillis = ( now - store.timestamp );

                    // Example: max age 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000 > 86400000, so STALE and a null result. A timestamp later than now
                    // gives a negative age, which is also stale.
                    if ( ( maxAgeMillis > 0 ) &&
                            ( ( ageMillis < 0 ) || ( ageMillis > maxAgeMillis ) )
                      )
                        setStatus( LoadStatus.STALE );
                    else {
                        // The playlist is built only after the age check passes, so a stale file
                        // never becomes the result.
                        playlist = store.getPlaylist(this);
			      setStatus( LoadStatus.FRESH );
                    }
                } else if ( store.hasFailed() )
                    setStatus( LoadStatus.ERROR_LOADING );
            } catch ( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus( LoadStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( LoadStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist source, String saveFilename) {
        if (    ( source != null )
             && ( saveFilename != null )
             && ! "".equals(saveFilename)
           ) {
            setStatus( LoadStatus.SAVING );
            // A loader built around the playlist replaces store, so CANCEL can set its state
            // during the save; onDestroy skips it while status is SAVING.
            store = new PlaylistLoader(source);
            if ( store != null ) {
                try {
                    store.save(this, saveFilename);
                    setStatus( LoadStatus.SAVED );
                    sendBroadcast(
                         new Intent()
                             .setAction(
                                 "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_SAVED"
                               )
                             .addCategory(Intent.CATEGORY_DEFAULT)
                             .putExtra(
                                 "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME",
                                 saveFilename
                               )
                       );
                    // Returning here skips the ERROR_SAVING path below, which every other route
                    // through the method reaches.
                    return;
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist or name is null, the name is empty, or save throws
        // IOException.
        setStatus( LoadStatus.ERROR_SAVING );
        broadcastError( saveFilename, null );
    }

    /**
     * Persists each status change. commit writes synchronously on the worker thread, and each call
     * here comes before the related broadcast, so a receiver that reads the preferences sees the
     * new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        final SharedPreferences prefs
                   = getSharedPreferences(
                         "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager",
                         Context.MODE_PRIVATE
                     );

        if ( prefs != null ) {
            final SharedPreferences.Editor edits = prefs.edit();

            if ( edits != null ) {
                edits.putString(
                          "STATUS",
                          status.name()
                        );
                edits.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf needs the stored text to be a LoadStatus
     * constant name, which setStatus writes with name().
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs
                   = context.getSharedPreferences(
                                 "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager",
                                 Context.MODE_PRIVATE
                             );
        if (    ( prefs != null )
             && prefs.contains(
                         "STATUS"
                     )
           )
            status = LoadStatus.valueOf(
                     prefs.getString(
                               "STATUS",
                               LoadStatus.UNKNOWN.name()
                         )
                 );

        return status;
    }

    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return ( readStatus(context) == LoadStatus.EXPANDING );
    }

    /**
     * True for a persisted status of LOADING or EXPANDING, read fresh from preferences on each
     * call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (     ( status == LoadStatus.LOADING )
                  || ( status == LoadStatus.EXPANDING )
               );
    }

    /**
     * True for a persisted status of SAVING or EXPANDING, read fresh from preferences on each
     * call.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (     ( status == LoadStatus.SAVING )
                  || ( status == LoadStatus.EXPANDING )
               );
    }

    /**
     * Always carries the current status name so receivers can tell the kind of failure; the
     * filename and playlist id extras are added only when non-null, so receivers must handle their
     * absence.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent =
            new Intent()
                .setAction(
                    "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.ERROR"
                  )
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(
                    "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS",
                    status.name()
                  );

        if ( filename != null )
            intent.putExtra(
                       "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME",
                       filename
                     );
        if ( playlistId != null )
            intent.putExtra(
                       "com.fenvevio.ostkokikokicilik.PlaylistManager.extra.PLAYLIST_ID",
                       playlistId
                     );

        sendBroadcast(intent);
    }
}
