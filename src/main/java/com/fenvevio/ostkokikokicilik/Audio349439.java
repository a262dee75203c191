/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * using play, pause, stop, next and previous intents plus direct calls on the bound instance. At
 * creation the playlist is either built in place from resource arrays or requested from
 * Audio349439_PlaylistManager. The manager reports back by broadcast, and PlaylistManagerReceiver
 * then swaps the shown playlist and syncs it with the service. Service broadcasts and a one-second
 * progress runnable keep the seek bar, time labels, title, play/pause buttons and pause blink
 * current. Shuffle and repeat modes persist in shared preferences and are mirrored into both
 * playlists. onStart binds the service and registers receivers, and onStop undoes each of these.
 */
package com.fenvevio.ostkokikokicilik;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the audio playlist and controls playback through {@link AudioService}.
 */
public class Audio349439 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from the vibrant palette swatch in onToolbarSwatchReady, but only when that swatch is
     * not Color.WHITE. It is then used as the background of the music controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * Text to display in the track title field
     */
    private String statusText;

    /**
     * Bound audio service
     */
    private AudioService audioService;

    /**
     * Audio service broadcast receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether the audio cache service is bound to this activity
     */
    private boolean cacheServiceBound;

    /**
     * Set ringtone broadcast receiver
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playlist manager broadcast receiver
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that reconciles the cache service's per-track state with the playlist.
     * onStop cancels it with interruption and drops the reference.
     */
    private CacheStateUpdateTask cacheStateTask;

    /**
     * Root of the layout inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scroll view, saved as "TrackInfoScrollY" (restored with
     * default 0). Each new lookup in loadTrackInfo sets it to 0, and a posted scrollTo applies it
     * once the description text is set.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track-info dialog, each saved and restored under its own key. For artist,
     * album, year, station status and description, a null or empty value hides that section's
     * heading, line and text view. An empty title shows the "no title" string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, saved as the parcelable "GettingTrackInfo". A non-null
     * value after restore tells onCreate that a lookup was running. It is cleared when the lookup
     * finishes or is cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Lookup task currently running: file metadata, asset metadata or station info. The progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri in isNewStatus. When they are equal, no station-info task
     * is started and loadTrackInfo gets ShoutcastInfo.none() at once. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager,
     * rather than a static in-place build. It gates saving in onStop and reloading in onRestart,
     * and is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView and onServiceConnected start track 0 once both a playlist and
     * a service exist. onCreate sets it false and nothing shown sets it true.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * Set just before a configuration change retains the instance, and set back to false in every
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * The list of tracks. onCreate calls methods on it without a null check, and playTrack and
     * several handlers read its adapter directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Gives the first completely visible row to savePlaylistState, and restores it through
     * scrollToPosition in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh item whose action view shows progress. It is null when the menu has not been
     * built yet or the refresh entry was removed, and showRefreshing then only records the
     * request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh item once it is created. Saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set only on paths where
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. onCreate combines it with a pending lookup to
     * choose a max age of 0 instead of a day when loading the saved playlist.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved, and onCreate then fills it from StationUtils.getSourceId. Sharing
     * falls back to the source name for this id when no track text is available.
     */
    int stationId = -1;

    /**
     * Ringtone request waiting for a permission: type 1 is ringtone, 2 notification and 3 alarm.
     * The value also serves as the permission request code. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position for the pending ringtone request. Every dialog outcome, a denied settings
     * check and onRequestPermissionsResult reset it to -1 together with the type.
     */
    private int pendingPermissionTarget = -1;

    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and by the service's own instance when onServiceConnected finds both describe the
     * same playlist.
     */
    private Playlist playlist;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheMonitor cacheMonitor;

    /**
     * Looked up again on every updateSeekBar and nulled in onStop. Until the next update, position
     * broadcasts and the progress runnable leave the bar alone.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTime and also used by the blink timer. While it is null, blinking
     * and the visibility resets have no effect.
     */
    private TextView currentTimeView;

    /**
     * Found lazily by setTotalTime on first use.
     */
    private TextView totalTimeView;

    /**
     * Cached title view. updateSeekBar rewrites the title only while this is null, so playTrack
     * and onStop null it to force the now-playing text to be written again.
     */
    private TextView trackTitleView;

    /**
     * Shares one slot with pauseButton. setPlayButtonState makes exactly one of the two visible
     * whenever both exist.
     */
    private ImageButton playButton;

    /**
     * Button to pause playback in the Play/Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the shown message instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the main controls and the "on" state of the indicators, and accentColor
     * tints the indicators when off. Both keep these starting values only until applyThemeColors
     * runs at the end of onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Whether the audio service is bound to this activity
     */
    private boolean serviceBound = false;

    /**
     * Whether a bind to the audio service has been requested
     */
    private boolean bindPending = false;

    /**
     * Switches for the context-menu entries and the toolbar share action. All start true and
     * nothing shown changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blink tick to decide whether the current-time label is shown or hidden
     * next.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so the runnables posted from lookup callbacks run on the thread
     * the activity lives on, which may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate. It stays -1 if no default display is
     * returned.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from a string-array resource, handed to the superclass for its parent
        // lookup.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349439_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Called by the superclass to install the main layout before onCreate looks up views.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio349439_activity_title);

        // The controls sit in a ViewStub. Inflating replaces the stub, and NO_ID as the inflated
        // id keeps the id declared in music_controls. If inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each control button routes to onClick. A button missing from the layout is skipped, so
        // layouts without some controls still work.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The id is resolved only once, so any value already set is kept.
        if (this.stationId == -1) {
            this.stationId = StationUtils.getSourceId(this);
        }

        // Set when the restored bundle carries a pending lookup item. It is then used below to
        // pick a zero max age.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. Keys not found come back as false, null or,
            // for the scroll offset, 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back on screen; setTrackTitle also stores it into statusText
            // again.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending auto-start never survives recreation, because it is not saved in the bundle.
        this.pendingPlaylistRefresh = false;

        // Build the playlist, or load the saved one if it is expandable.
        if (!Audio349439_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached only when the manager is neither loading nor expanding, so a new load cannot
            // overlap a running one.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio349439_track_types, R.array.Audio349439_track_files);
            if (this.playlistExpandable) {
                // Load the saved playlist.
                this.needRefreshAction = true;
                // Normally a saved playlist up to one day old (86,400,000 ms) is accepted. With
                // the info dialog open or a lookup pending, 0 is passed instead. Example: a fresh
                // start with no saved state passes 86400000, and a rotation while the dialog is
                // open passes 0.
                long maxAge = (!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. That
                // broadcast is received only after onStart registers the receiver.
                loadPlaylist(maxAge);
            } else {
                // Create static items.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio349439/playlist_822135_245788_349439";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio349439_track_files, R.array.Audio349439_track_titles, R.array.Audio349439_track_descriptions, R.array.Audio349439_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                // Records the owning activity class in the playlist.
                tracks.className = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start the expandable state is computed here, and on
            // recreation it keeps the value restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio349439_track_types, R.array.Audio349439_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Until the manager's broadcast brings the new playlist, the one it holds is shown.
            this.playlist = Audio349439_PlaylistManager.getCurrentPlaylist();
            // Shows whatever playlist the manager currently holds until its broadcast delivers the
            // new one.
            refreshPlaylistView();
            if (Audio349439_PlaylistManager.isExpanding(this)) {
                // Shows progress in the refresh item, or defers it until the menu exists.
                showRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad container.
        AdLoader.loadAd(this, parent);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Color.WHITE tells applyThemeColors to take its colours from the toolbar theme rather
        // than from a palette swatch.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Color.WHITE is a signal here, not a colour. When it is passed, the primary colour comes from
     * the toolbar theme's text colour, or keeps its old value if there is no theme. Any other
     * value is used as given. The accent comes from the theme with the primary as fallback. Play,
     * pause, prev, next, the title and both time labels get the primary colour, while shuffle and
     * repeat get the accent.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            int themeStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyleId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Makes the accent equal the primary colour when no toolbar theme is defined.
        this.accentColor = this.primaryColor;
        int themeStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeStyleId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeStyleId), this.primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int mutedSwatchColor) {
        // A white vibrant swatch leaves the controls background as it was.
        if (vibrantSwatchColor != Color.WHITE) {
            this.toolbarSwatchColor = vibrantSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        // The muted swatch always goes on to applyThemeColors. If that swatch is white, the
        // controls fall back to theme colours.
        applyThemeColors(mutedSwatchColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind request from being made before onServiceConnected has
        // fired for the first.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            // Binds with the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service
            // if it is not running, and audioConnection receives the instance.
            Intent intent = new Intent("com.fenvevio.ostkokikokicilik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // each one, so every start registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.fenvevio.ostkokikokicilik.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.fenvevio.ostkokikokicilik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.fenvevio.ostkokikokicilik.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.fenvevio.ostkokikokicilik.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.fenvevio.ostkokikokicilik.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, playerFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvevio.ostkokikokicilik.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs before the new connection arrives. If no service is known yet, the seek bar is
        // disabled, and onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. The status the manager last wrote decides the
        // step: EXPANDED asks for a new expansion, SAVED reloads the file with a one-day max age,
        // and any other status does nothing.
        if (this.playlistExpandable) {
            AdLoader.resume();
            LoadStatus status = Audio349439_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists scroll position and current track first, so they survive even if the process is
        // killed after pausing.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad goes into the same container that onCreate uses.
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, parent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding, which
        // avoids a second write racing the first.
        if (this.playlistExpandable && !Audio349439_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interruption lets the task's loop stop at its next isCancelled check.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // Unbinds even when only a bind request is pending, because bindService was already
        // called. Both flags are cleared so onStart binds again.
        if (this.serviceBound || this.bindPending) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulled so the next updateSeekBar looks both views up again and rewrites the now-playing
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses refresh progress and clears any deferred request.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished lookup so its callback cannot open a dialog after destruction.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // Stops the pause blink.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only while a lookup is pending. A missing key is read back as null, which tells
        // onCreate that no lookup was running.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is open. Otherwise the key is absent and
        // restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // region PLAYLIST

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and to save it after
        // expanding. A placeholder built with the stored modes, but without addTracks, is
        // published to the manager first. The result comes back as PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio349439_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio349439/playlist_822135_245788_349439";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist playlistWithPlaceholders = builder.build();
        Audio349439_PlaylistManager.setCurrentPlaylist(playlistWithPlaceholders);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349439_track_files);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349439_track_titles);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349439_track_descriptions);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349439_track_types);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349439_playlist.json");
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshing();
    }

    private void refreshPlaylistView() {
        // Before onCreate has found the list, there is nothing to refresh.
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click, context-menu and item
        // listener. Later calls just hand the existing adapter the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio349439));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the top row saved by savePlaylistState, defaulting to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // An auto-start request is served only once a playlist and a service both exist. It then
        // plays track 0 when the service is stopped, or when it is paused on a different playlist.
        // A service that is playing is left alone. The flag is cleared either way.
        if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
            boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            // Has playback started, or should it be started at the beginning?
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatch)) {
                playTrack(0);
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * Marks the position current in the local playlist, then takes the item from the adapter. The
     * request is sent only when an item exists and a service is known: the service gets this
     * playlist, a zero retry count and "start unpaused". Then a play intent carrying TRACK_INDEX
     * is started.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setStartPaused(false);
            // The TRACK_INDEX extra carries the real position. retryCount is reset to 0 and is not
            // used for that.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the next updateSeekBar to rewrite the title with the new now-playing text.
            this.trackTitleView = null;
            // If the service is not bound, binding with the same play intent lets
            // onServiceConnected refresh the seek bar. Otherwise it is refreshed here.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE, stored as enum names.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.fenvevio.ostkokikokicilik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: service, local playlist, indicator and
     * preferences. commit writes synchronously, so getRepeatMode reads the new value straight
     * away. A toast appears only for a non-empty message, so the menu path, which passes null,
     * stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist each time. SEQUENTIAL only changes the
     * mode and does not reorder here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist srvcPlaylist;
        if (this.audioService != null) {
            srvcPlaylist = this.audioService.getPlaylist();
        } else {
            srvcPlaylist = null;
        }
        // The service's playlist gets the mode too. It is shuffled separately only when it is a
        // different instance from the local one, so a shared instance is not shuffled twice.
        if (srvcPlaylist != null) {
            srvcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's playlist is shuffled separately only when it is not the same
                    // instance as the local playlist, or when there is no local playlist.
                    if (!srvcPlaylist.isSameInstance(this.playlist)) {
                        srvcPlaylist.shuffle();
                    }
                } else {
                    srvcPlaylist.shuffle();
                }
            }
        }
        // Updates the indicator and persists the mode; as with repeat, a toast appears only for a
        // non-empty message.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF, and converts it with valueOf, which throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. The fallback through
     * playlist, service and OFF is used only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        prefs = getModePreferences();
        if (prefs != null) {
            String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(strMode);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;
        prefs = getModePreferences();
        if (prefs != null) {
            String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(strMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        // Save the position shown at the top of the scrolled list (which does not happen automatically)
        if (this.layoutManager != null) {
            // The first completely visible row is taken so restoring it shows the same row at the
            // top.
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list or a single row
            // taller than the screen.
            if (topIndex == RecyclerView.NO_POSITION) {
                // If there is no position completely visible, use the first position.
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex is read back by refreshPlaylistView. playerState and currentTrack
                    // are written only when a playlist exists.
                    editor.putInt("listIndex", topIndex);
                    // Save the playing track number and the player state, to be
                    // loaded back later on if the activity or application is killed.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Copies the service's current track position into the given playlist and hands the
     * playlist to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // the new one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Calls the static Playlist.update before the comparisons.
                Playlist.update();
                // When the service's playlist differs from the local one, it must at least be the
                // same playlist as the new one, or the service keeps its own and this method
                // returns early.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the new playlist is searched by item,
                    // then by uri. Example: the service playlist says index 3 but the playing item
                    // sits at index 5 of the new list, so indexOf yields 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = this.audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over
                // with a zero retry count.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    // endregion PLAYLIST

    // region MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show an item to share the current playlist or track.
        if (this.shareActionEnabled) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. If progress was requested before the menu
        // existed, it is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle submenu entry that matches the stored mode. Any mode other than
        // SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                MenuItem shuffleSubItem = submenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // Checks the repeat submenu entry for the stored mode. Unknown values fall back to
                // "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuId;
                switch (repeatMode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        submenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubItem = submenu.findItem(submenuId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // This entry always answers with the "no current track" message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
            } break;
            case R.id.refresh:
            {
                // Saves the list position before the playlist is rebuilt and the view refreshed.
                savePlaylistState();
                expandPlaylist();
                retVal = true;
            } break;
            case R.id.repeat_mode_all:
            {
                // Repeat changes are accepted only when a playlist exists. Otherwise false lets
                // the superclass handle the item.
                retVal = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
            } break;
            case R.id.repeat_mode_off:
            {
                retVal = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
            } break;
            case R.id.repeat_mode_single:
            {
                retVal = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
            } break;
            case R.id.share:
            {
                // Share text is built in order. With a prepared service it is "listening to" plus
                // the now-playing text, unless that equals the no_track string, and a web link's
                // uri is appended. Without one, the playlist's current item is described. Empty
                // text falls back to the station name.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = this.playlist.getCurrentItem();
                    shareText = describeItem(selectedItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationUtils.getSourceName(this, this.stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                retVal = true;
            } break;
            case R.id.shuffle_mode_off:
            {
                // Returns false after changing the mode, so the superclass also sees shuffle
                // selections.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
            } break;
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
            } break;
            case R.id.stop:
            {
                // Without a known service the stop request is dropped, but the item still counts
                // as handled.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                retVal = true;
            } break;
            default:
                retVal = false;
                break;
        }
        // The superclass is asked only when no case handled the item.
        return retVal || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive() {
        // True only when a service is known and it holds the same playlist this screen shows.
        // Prev/next routing, seeking and service broadcasts all depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist add no entries. Each entry's item id is the position and
        // its group id is the action, which onContextItemSelected switches on.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 opens the track-info lookup. It is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices with no telephony.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onItemContextMenu. -1 is passed on to
        // the superclass.
        int position = item.getItemId();
        // Unknown group ids fall through to the superclass, and everything else reports handled.
        boolean retVal = true;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                {
                    // Ringtone, notification and alarm go through the same chain: write-settings
                    // permission first, then storage permission, then setRingtone. The group
                    // number doubles as the request type.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                } break;
                case 2:
                {
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                } break;
                case 3:
                {
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                } break;
                case 4:
                {
                    // Shares the described item, falling back to the station name when the
                    // description is empty. A missing item or playlist gives an error toast
                    // instead.
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = describeItem(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationUtils.getSourceName(this, this.stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                } break;
                case 11:
                {
                    // Downloads only remote items that are not live streams. The bound cache
                    // service is used directly if present, otherwise the cache service is started
                    // with an intent. Group 11 asks for autoplay and group 12 does not.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                } break;
                case 12:
                {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                } break;
                case 13:
                {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                } break;
                // Groups 15 and 14 both play the chosen position through playTrack.
                case 15:
                {
                    playTrack(position);
                } break;
                case 14:
                {
                    playTrack(position);
                } break;
                case 16:
                {
                    // Pause is sent only when the position is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setStartPaused(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 17:
                {
                    // Stop follows the same rule as pause: only the current track of the active
                    // playlist.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setStartPaused(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 18:
                {
                    // On the current track of the active playlist, playback seeks to 0 and the
                    // cached size is reset. For any other track only the cache size is reset, and
                    // only if the cache service is bound. The list is redrawn only when something
                    // was reset.
                    boolean sizeReset = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setStartPaused(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                            }
                            sizeReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                            sizeReset = true;
                        }
                    }
                    if (sizeReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } break;
                case 19:
                {
                    // Deletes the cached copy, through the bound cache service or otherwise by
                    // starting it with a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                } break;
                case 6:
                {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            // Remembers the item and opens the progress dialog. onPrepareDialog
                            // for dialog 3 starts the actual lookup.
                            this.pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                } break;
                default:
                    retVal = super.onContextItemSelected(item);
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    private void requestStoragePermissionAndSet(final int type, final int position) {
        // Recorded first, because the dialog listener and onRequestPermissionsResult read them
        // later.
        this.pendingPermissionType = type;
        this.pendingPermissionTarget = position;

        // With storage permission already granted, the ringtone is set at once and the pending
        // request is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                } break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTarget = -1;
        } else {
            // If the platform says a rationale should be shown, a confirm dialog comes first. OK
            // requests the permission with the pending type as request code, and Cancel or
            // dismissal clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio349439.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            } break;
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                            } break;
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                            } break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Without a rationale the permission is requested directly. The type (1, 2 or 3)
                // is the request code so the result handler knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code equals the ringtone type. A grant in the first result sets that sound
        // for the stored position; a denial sets nothing. Example: code 2 granted with target 4
        // sets track 4 as notification sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionTarget = -1;
    }

    private void requestWriteSettingsPermission(final int type, final int position) {
        // Stored for onActivityResult, which continues to the storage step after the settings
        // screen.
        this.pendingPermissionType = type;
        this.pendingPermissionTarget = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_POSITIVE: {
                        // OK opens the system screen for this package's write-settings permission,
                        // and request code 50 routes the return to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvevio.ostkokikokicilik"));
                        startActivityForResult(intent, 50);
                    } break;
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    } break;
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    } break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean retVal = true;
        // Before Android M the system-settings permission is granted at install time, so it counts
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // The lookup is over once this runs, so the task and pending item are cleared before the
        // UI work.
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            // The UI work is posted to the handler because this callback may arrive from a lookup
            // task.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog.
                    removeDialog(3);
                    // ShoutcastInfo.none() is compared by reference. It marks "no station info"
                    // and produces no station section.
                    if (info != null && info != ShoutcastInfo.none()) {
                        // With station info, the title becomes the track title, two line breaks
                        // and the station title when that is non-empty. The station section lists
                        // online or offline status, current and unique listeners, peak, maximum
                        // and bitrate on separate lines. Example: status 0 gives the offline line.
                        String separator = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + info.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(
                                    info.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline)
                                + separator + getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                                + separator + getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners)
                                + separator + getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners)
                                + separator + getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled in onPrepareDialog from these fields.
                    showDialog(2);
                }
            });
        }
    }

    /** Ends the track-info lookup: the task and the pending item are cleared. */
    void resetTrackInfoState() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /** Drops the info dialog, so the next showDialog(2) builds it anew for the values just set. */
    void updateTrackInfoView() {
        removeDialog(2);
    }

    /** Makes the new info dialog open at the top, as loadTrackInfo does. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean isNewStatus(String url) {
        // A null uri never counts as new.
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2:
            {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog closed, so recreation does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            } break;
            case 3:
            {
                // Indeterminate progress shown while the lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task exists: it interrupts the task,
                        // forgets the item and removes the dialog so the next showDialog(3) builds
                        // a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default:
            {
                dialog = super.onCreateDialog(dialogType);
            } break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dlgType, Dialog dlg) {
        super.onPrepareDialog(dlgType, dlg);
        // onPrepareDialog runs on every showDialog. Dialog 2 is filled only while showingTrackInfo
        // is set.
        if (dlgType == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section follows one pattern. A non-empty value shows heading, line
                // and text; otherwise all three are hidden so no empty heading is left.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text is not laid out yet, and an
                        // immediate scrollTo could be clipped. It is applied only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio349439.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dlgType == 3) {
            // Dialog 3 starts the lookup for the pending item. A null item means there is nothing
            // to look up, and the error runnable is posted instead.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams need station info. A uri equal to lastBadHtml skips the network
                    // task and shows the dialog with no station section.
                    if (isNewStatus(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        AudioItemCallback shoutcastInfoCallback = new AudioItemCallback(this, audioItem);
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastInfoCallback);
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        loadTrackInfo(audioItem, ShoutcastInfo.none());
                    }
                } else {
                    this.pendingItem = audioItem;
                    TrackInfoLoadCallback infoCallback = new TrackInfoLoadCallback(this, audioItem);
                    // Assets are read through a file descriptor from the app's assets. The path is
                    // prefixed with the playlist folder when that is set. Example: folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                        infoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                TrackInfoApplyTask applyPendingInfo = new TrackInfoApplyTask(this, audioItem);
                                handler.post(applyPendingInfo);
                            }
                        }
                    } else {
                        // Other tracks are read by FileMetadataTask from their uri.
                        FileMetadataTask metadataTask = new FileMetadataTask(infoCallback);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    TrackInfoErrorTask errorTask = new TrackInfoErrorTask(this);
                    handler.post(errorTask);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access is now allowed and a request is
        // pending, the flow moves on to the storage-permission step. Otherwise the request is
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1
                        && this.pendingPermissionTarget != -1) {
                    requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionTarget);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE rules it
        // out.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position with an item,
     * not a live stream, and telephony for the ringtone type. Each failure shows its own toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The title is followed by the non-empty ones of album, artist and year in parentheses.
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". Web links
     * then get their uri appended. With no title the uri alone is used. Any non-empty result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String itemTitle = "";
        if (audioItem != null) {
            itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String audioItemAlbum = audioItem.album;
                String audioItemArtist = audioItem.artist;
                String audioItemYear = audioItem.year;
                boolean hasAlbum = audioItemAlbum != null && audioItemAlbum.length() > 0;
                boolean hasArtist = audioItemArtist != null && audioItemArtist.length() > 0;
                boolean hasYear = audioItemYear != null && audioItemYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += audioItemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + audioItemArtist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + audioItemYear;
                        }
                    } else if (hasArtist) {
                        itemTitle += audioItemArtist;
                        if (hasYear) {
                            itemTitle += ", " + audioItemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += audioItemYear;
                    }
                    itemTitle += ")";
                }

                if (audioItem.isWebLink()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
            } else {
                itemTitle = "";
                String audioItemUrl = audioItem.uri;
                if (audioItemUrl != null && audioItemUrl.length() > 0) {
                    itemTitle = audioItem.uri;
                }
            }
        }
        return itemTitle.length() == 0 ? "" : getString(R.string.listening_to, itemTitle);
    }

    // endregion MENU

    // region BUTTONS

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs a known service. It hands over this playlist and the current index,
                // or 0 when there is no playlist, with PLAYER_TYPE 0.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenvevio.ostkokikokicilik.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvevio.ostkokikokicilik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local selection moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;
                }
            }
        }
    }

    // endregion BUTTONS

    // region EVENTS

    private void showRefreshing() {
        // Before the menu exists the request is only remembered. onCreateOptionsMenu replays it
        // once the refresh item is created.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build shows no stale progress.
     */
    private void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The bar is found again on every call because onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is usable only while the service plays this playlist; otherwise it is
            // disabled.
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The bar's range is the track duration, and position and duration labels fall
                    // back to "0:00" when the service reports -1.
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is written only when the view reference was dropped, which
                    // playTrack and onStop do on purpose.
                    if (this.trackTitleView == null) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int currentPos = this.audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        this.seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    currentPos = this.audioService.getDuration();
                    if (currentPos != -1) {
                        setTotalTime(TimeFormatter.format(currentPos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, the progress runnable is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is active. The time label follows the thumb whenever a service is
                // known.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio349439.this.audioService != null) {
                                if (isPlaylistActive()) {
                                    Audio349439.this.audioService.seekTo(progress);
                                }
                                Audio349439.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // The play/pause buttons are refreshed from the service's playing state.
                setPlayButtonState(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager loads the playlist file if it is no older than maxAge. It answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion.
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.LOAD", null, this, Audio349439_PlaylistManager.class);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349439_playlist.json");
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.action.SAVE", null, this, Audio349439_PlaylistManager.class);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349439_playlist.json");
        // The manager saves the playlist it currently holds, so this one is published to it before
        // the SAVE intent is sent.
        Audio349439_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows the Pause button while this playlist is playing, and the Play button otherwise.
     */
    private void setPlayButtonState(boolean playing) {
        // The Pause button is shown only when playing and this playlist is the active one.
        // Otherwise Play is shown, even if the service plays another playlist.
        boolean showPause = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode uses the shuffle icon in the accent colour, and shuffle mode re-tints the
     * existing icon in the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. OFF is
     * tinted with the accent colour and the other two end up in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * The shared toast is created on first use and its text swapped on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached, and nothing happens if the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives recreation
     * through "StatusText".
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // endregion EVENTS

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // region INNER CLASSES

    /**
     * Updates the player controls from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenvevio.ostkokikokicilik.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.STATE");
                // valueOf throws for a state string that names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                    {
                        // Preparing shows the new title and the Pause button, stops the blink with
                        // the time visible, and resets progress to 0:00.
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        setPlayButtonState(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing:
                    {
                        // Playing refreshes the seek bar, which also restarts the one-second
                        // progress updates.
                        updateSeekBar();
                        setPlayButtonState(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused:
                    {
                        // Paused shows Play and starts blinking the current time.
                        setPlayButtonState(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                    case Stopped:
                    {
                        // Stopped resets the bar and time and shows Play. The title is blanked
                        // unless it already shows the no_track string.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = Audio349439.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio349439.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.fenvevio.ostkokikokicilik.extra.SEEK_POSITION", 0);
                    Audio349439.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While stopped, incoming text is
                // blanked unless the title currently shows no_track, so a stopped player keeps an
                // empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (Audio349439.this.statusText != null) {
                                if (!Audio349439.this.statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.fenvevio.ostkokikokicilik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvevio.ostkokikokicilik.broadcast.ERROR".equals(action)) {
                // Only ERROR shows a message, written into the title field. TRACK_CHANGED takes no
                // action here.
                String errorMessage = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path for it.
     */
    private static boolean isCachedFile(final Audio349439 parent, String uri) {
        return parent.audioCacheService != null && uri != null && uri.length() > 0 && new File(parent.audioCacheService.getPath(uri)).exists();
    }

    final class CacheStateUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it.
         */
        Audio349439 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist off the main thread and stops early once cancelled. Cached items
            // are marked unavailable when offline or when their file is gone. The result reports
            // whether any cache state changed.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                boolean connected = NetworkUtils.isConnected();
                boolean wifi = NetworkUtils.isOnWifi();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    int sizeLimit;
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Used as the comparison item when the shown playlist is not the one the
                        // service plays.
                        currentItem = AudioItem.empty();
                    }
                    sizeLimit = activity.playlist.size();

                    for (int i = 0; i < sizeLimit && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean matchesCurrent = playlistItem.isSameTrack(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem item = cacheService.getItem(url);
                                if (item.cached) {
                                    if (!connected || !isCachedFile(activity, url)) {
                                        cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // On Wi-Fi, queued remote tracks that are not live streams start
                                // downloading without autoplay.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            cacheService.download(playlistItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark stays only on the service's
                                    // current track of the active playlist; others are set to
                                    // STOPPED.
                                    if (!isActivePlaylist || !matchesCurrent) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, and
                            // PAUSED while paused.
                            if (isActivePlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the availability check runs.
                    int sizeLimit = activity.playlist.size();
                    for (int i = 0; i < sizeLimit && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem item = cacheService.getItem(url);
                                if (item.cached) {
                                    if (!connected || !isCachedFile(activity, url)) {
                                        cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. It is started on pause
     * and stopped by the other playback states and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (Audio349439.this.currentTimeView != null) {
                        if (Audio349439.this.blinkVisible) {
                            Audio349439.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Audio349439.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audio349439.this.blinkVisible = !Audio349439.this.blinkVisible;
                    }
                }
            }
    );

    /**
     * Moves the bar and time label to the service's position and reschedules itself every 1000 ms
     * while playing. It stops once playback stops, the bar reference is dropped or no service is
     * known.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Manager results: a loaded or expanded playlist replaces the shown one, NOT_LOADED
            // starts an expansion, and ERROR_EXPANDING ends the refresh progress.
            String action = intent.getAction();
            if ("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when a service is known and holds no playlist or
                // the one shown now. In that case the service receives the new playlist below.
                boolean serviceHadPlaylist = Audio349439.this.audioService != null
                        && (Audio349439.this.audioService.getPlaylist() == null
                        || Audio349439.this.audioService.getPlaylist().isSamePlaylist(Audio349439.this.playlist));
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode savedRepeatMode = Audio349439.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio349439.this.getPlaylistMode();
                Playlist loadedPlaylist = Audio349439_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio349439.this.playlist = loadedPlaylist;
                    Audio349439.this.playlist.repeatMode = savedRepeatMode;
                    Audio349439.this.playlist.shuffleMode = savedShuffleMode;
                    // The service's position is carried over before the list is redrawn.
                    Audio349439.this.syncServicePlaylist(Audio349439.this.playlist);
                    Audio349439.this.refreshPlaylistView();
                    Audio349439.this.updateShuffleIndicator(Audio349439.this.getPlaylistMode());
                    Audio349439.this.updateRepeatIndicator(Audio349439.this.getRepeatMode());

                    // Written back so the manager's file matches the modes just applied.
                    Audio349439.this.savePlaylist();

                    if (serviceHadPlaylist) {
                        Audio349439.this.audioService.setPlaylist(Audio349439.this.playlist);
                        Audio349439.this.audioService.retryCount = 0;
                    }
                    Audio349439.this.updateSeekBar();

                    // A paused service resumes the time blink after the swap.
                    if (Audio349439.this.audioService != null && Audio349439.this.isPlaylistActive()) {
                        if (Audio349439.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, except no save, since the expansion request
                // already asked the manager to save. Progress is hidden even if no playlist came
                // back.
                boolean serviceHadPlaylist = Audio349439.this.audioService != null
                        && (Audio349439.this.audioService.getPlaylist() == null
                        || Audio349439.this.audioService.getPlaylist().isSamePlaylist(Audio349439.this.playlist));
                Playlist.RepeatMode savedRepeatMode = Audio349439.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio349439.this.getPlaylistMode();
                Playlist expandedPlaylist = Audio349439_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio349439.this.playlist = expandedPlaylist;
                    Audio349439.this.playlist.repeatMode = savedRepeatMode;
                    Audio349439.this.playlist.shuffleMode = savedShuffleMode;
                    Audio349439.this.syncServicePlaylist(Audio349439.this.playlist);
                    Audio349439.this.refreshPlaylistView();
                    Audio349439.this.updateShuffleIndicator(Audio349439.this.getPlaylistMode());
                    Audio349439.this.updateRepeatIndicator(Audio349439.this.getRepeatMode());

                    if (serviceHadPlaylist) {
                        Audio349439.this.audioService.setPlaylist(Audio349439.this.playlist);
                        Audio349439.this.audioService.retryCount = 0;
                    }
                }
                hideRefreshing();
            }
            else if (!"com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvevio.ostkokikokicilik.Audio349439.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // LoadStatus constant name.
                    LoadStatus statusEnum = LoadStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            hideRefreshing();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder. updateSeekBar runs first so the controls
            // reflect its current state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service with no playlist, or an empty one, takes this playlist. If both describe
            // the same playlist, this screen adopts the service's instance so both share one
            // current index and state, and the adapter shows it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A bound service with no playlist, or an empty one, gets this activity's playlist
                // and is told not to start paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStartPaused(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending auto-start plays track 0 now that a service exists.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service switches to this activity's cache file,
            // Audio349439_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio349439_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnecting also drops the cache monitor.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // endregion INNER CLASSES
}
