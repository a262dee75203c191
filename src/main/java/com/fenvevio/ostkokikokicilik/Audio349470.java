/*
 * Hosts an audio player screen: a list of tracks, play/pause/seek controls, a menu for shuffle,
 * repeat, refresh and share, and per-track context actions such as setting a ringtone or showing
 * track info. The playlist is either built directly from resource arrays or, when it has
 * expandable entries, loaded and expanded by Audio349470_PlaylistManager, which reports back
 * through broadcasts that PlaylistManagerReceiver handles. Playback runs in AudioService: onStart
 * binds to it and registers the receivers, and onStop unbinds and unregisters them. Control clicks
 * become intents sent to the service, and service broadcasts update the seek bar, title and
 * buttons. The playlist field and the audioService reference are shared by nearly every method,
 * and most of them check both for null first.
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
import android.graphics.PorterDuff;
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
 * Audio player activity with a playlist, playback controls and track info dialogs.
 */

public class Audio349470 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A single Toast is reused, so a quick series of shuffle or repeat taps replaces the text on
     * screen instead of queueing one toast per tap. showToast creates it lazily on first use.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and for the time and title texts.
     * applyThemeColors replaces it with the toolbar theme's text color or with the swatch text
     * color passed from onToolbarSwatchReady.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Written only when onToolbarSwatchReady gets a color other than -1, and used right away as
     * the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors sets it
     * to themeColor and then, when a toolbar theme exists, to that theme's accent color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * True from the moment onStart or playTrackAt calls bindService until onStop clears it.
     * Together with serviceBound it stops a second bind while the first connection is still
     * pending, and it lets onStop unbind even when onServiceConnected has not run yet.
     */
    private boolean serviceBinding = false;
    /**
     * Set in onServiceConnected, cleared in onServiceDisconnected and onStop. playTrackAt reads it
     * to choose between binding again and just refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * The bound player service, taken from the binder's serviceRef. It stays null until the first
     * connection and is cleared in onDestroy, but onServiceDisconnected leaves it in place and
     * only resets serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next call to refreshPlaylistAdapter that finds a service, or the next
     * onServiceConnected, starts playback at track 0 and then clears the flag. onCreate sets it to
     * false before the playlist is built.
     */
    private boolean needsRefresh;

    /**
     * These four flags decide which entries onItemContextMenu offers, and onContextItemSelected
     * checks them again before acting. The ringtone entry also needs hasTelephony to be true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The visibility that the blinker will apply to the current-time text on its next tick. The
     * blinker's runnable flips it each time it runs.
     */
    private boolean blinkVisible = false;
    /**
     * True while track info dialog 2 is meant to be on screen. It is saved in the instance state,
     * so after recreation the dialog can be prepared again with its texts. OK and cancel set it to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * The six text fields that dialog 2 displays. applyTrackInfo or the metadata callbacks fill
     * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
     * hides any section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info ScrollView. It is read from the view in
     * onSaveInstanceState, restored in onCreate and applied by a posted scrollTo in
     * onPrepareDialog. It is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null when loadTrackInfo or resetTrackInfoState finish the lookup.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Marked volatile so writes made off the UI thread are visible to the UI thread. isNewMetadata
     * compares a live stream's uri against it, and an equal uri skips the network fetch and shows
     * the item's own title and description.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. While it is non-null, onSaveInstanceState stores it,
     * and onCreate treats a restored item as a lookup in progress, so it refuses the saved
     * playlist and loads a fresh one.
     */
    AudioItem trackInfoItem;
    /**
     * The playlist shown in the list. After onServiceConnected finds the service holding the same
     * playlist, this field refers to the service's own instance, so the index and state shown here
     * change as the service changes them.
     */
    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true only for
     * playlists that Playlist.isExpandable reports as expandable, because only those can be
     * expanded again.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh progress request made before the options menu existed.
     * onCreateOptionsMenu calls showRefreshing when it is set, and showRefreshing or
     * hideRefreshing clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Set from Playlist.isExpandable over the track types and files arrays. When true, onRestart
     * reloads or re-expands the playlist, and onStop saves it through the manager.
     */
    private boolean playlistExpandable;
    /**
     * The cache service comes through cacheConnection. cacheBound and cacheMonitor are reset when
     * that connection drops. The context menu download cases fall back to starting
     * AudioCacheService with an intent when this field is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private CacheMonitor cacheMonitor;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and cleared in onStop, so a sync that is still running cannot post list updates
     * after the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state so onCreate can
     * restore the title, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it to the
     * no_track string.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it, which
     * marks a configuration change in progress.
     */
    private boolean retainingInstance;
    /**
     * Created during construction on the thread that builds the activity, which is the main
     * thread. Callbacks from background metadata tasks use it to post dialog work onto the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet looked up. onCreate fills it from StationUtils, and the share actions use
     * it to get the source name when a track yields no text.
     */
    int sourceId = -1;
    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm) and its list index. They are
     * kept across the rationale dialog, the system permission request and the write-settings
     * screen, and -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs and stays null when the
     * item was removed, in which case showRefreshing only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;


    private static boolean defaultFlag = true;

    /**
     * A static field, so all instances of this activity share one checker. isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Brings the activity and the service into agreement once the binding arrives. If the service
     * already holds a non-empty playlist that isSamePlaylist reports as ours, the activity adopts
     * the service's instance. If the service holds no playlist or an empty one, it receives ours.
     * If it holds a different non-empty playlist, neither side changes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // This call must come after audioService is assigned, because refreshPlaybackUi reads
            // duration, position and title from the service.
            refreshPlaybackUi();
            // The blinker is started when the connection finds playback paused. This is the same
            // effect the Paused broadcast has in AudioServiceReceiver, so a paused track blinks
            // right after the activity returns.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if(current != null && current.size() != 0) {
                    // Taking over the service's instance keeps the highlighted row and the
                    // service's current index in step. The adapter is pointed at the same instance
                    // so the list draws it.
                    if(playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.retryCount = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // retryCount is set to 0 and setStartPaused(false) is called on every
                    // handover, as in playTrackAt and the play button handler, so each new
                    // playlist starts with fresh retry and pause settings.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStartPaused(false);
                }
                // A queued request to start from the first track is carried out only now, because
                // before the service existed refreshPlaylistAdapter had nothing to send it to.
                if(needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // The indicators are drawn from the stored preferences, which are the source that
            // getShuffleMode and getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference, so playTrackAt can
            // still send intents and then bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance is taken from the binder's serviceRef, and it is told to
            // load this activity's own cache file by name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio349470_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheMonitor is dropped together with the binding.
            cacheMonitor = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return Audio349470.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The override has an empty body and does not call super, so any user-leave handling in the
     * base class is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is passed to setToolbarTitle in onCreate.
        return getString(R.string.Audio349470_activity_title);
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout. The ViewStub that onCreate inflates is part
        // of this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, sets up the list, restores the saved track info and status, and then
        // chooses where the playlist comes from. A running manager supplies its current playlist
        // and a broadcast later. An expandable playlist is loaded from its JSON file. Any other
        // playlist is built right away from the resource arrays.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio349470_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            // setInflatedId(View.NO_ID) means the inflated root keeps whatever id its own layout
            // gives it instead of taking the stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View musicControls = stub.inflate();
            if(musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are stored in fields because we need to alter them at runtime
        if(this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The other four buttons only need the click listener. onClick tells them apart by view
        // id.
        ImageButton b;
        b = (ImageButton)findViewById(R.id.prev);
        if(b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if(b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if(b != null) {
            b.setOnClickListener(this);
        }

        // Use a LinearLayoutManager with default vertical orientation
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not change its own size, so it
        // can skip a full layout pass on updates.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(sourceId == -1) {
            sourceId = StationUtils.getSourceId(this);
        }

        // This local can differ from the field. It also becomes true when a lookup item was
        // restored, and only its local value decides the playlist age limit below.
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key "LastBad7Html" must match the one that onSaveInstanceState writes, or the
            // value is lost on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // statusText is null when nothing was ever shown. In that case the title view keeps
            // its layout text.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored here, but the branch below overwrites
            // playlistExpandable and needRefreshAction when the manager is idle.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        // While the manager is still loading or expanding, its broadcast brings the playlist.
        // Otherwise an expandable playlist is loaded from its saved file, and a plain one is
        // built right here from the resource arrays.
        if(!Audio349470_PlaylistManager.isLoadingOrExpanding(this)) {
            // Checked again on every create, because the resource arrays decide whether any entry
            // must be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349470_track_types,
                    R.array.Audio349470_track_files);
            if(playlistExpandable) {
                // It has expandable items
                needRefreshAction = true;
                // The age limit is passed to the manager as MAX_AGE_MILLISECS. The manager's reply
                // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The second one
                // leads to expandPlaylist.
                long maxAgeMillis = 86400000L;  // one day

                // Don't accept a saved playlist while track info is being shown
                if(showingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // The playlist is just a regular list that we build now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name string is given to the playlist that expandPlaylist publishes, so
                // both paths produce a playlist under one name.
                expander.name = "Audio349470/playlist_822135_245788_349470";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio349470_track_files,
                        R.array.Audio349470_track_titles, R.array.Audio349470_track_descriptions,
                        R.array.Audio349470_track_types);
                // The modes come from the stored preferences, so a rebuilt playlist keeps the
                // user's shuffle and repeat choice.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                // The service may not be bound yet. In that case onServiceConnected hands this
                // playlist to the service later.
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is still at work
            if(savedInstanceState == null) {
                // Only a fresh start computes these flags. A recreated activity keeps the values
                // it restored from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio349470_track_types,
                        R.array.Audio349470_track_files);
            }

            // Until its broadcast brings the new playlist, show the one the manager holds
            playlist = Audio349470_PlaylistManager.getCurrentPlaylist();
            this.refreshPlaylistAdapter();

            // Progress is shown only while expanding. A plain load gives no progress indicator.
            if(Audio349470_PlaylistManager.isExpanding(this)) {
                // Still expanding
                this.showRefreshing();
            }
        }

        // use volume keys to adjust stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad loading is handed to AdLoader together with the ad container layout. onDelayedAdLoad
        // repeats this call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        // Find out which direction / orientation we're starting in
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // The rotation is recorded only when a default display is available.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme, because no swatch
        // color is known yet.
        applyThemeColors(-1);
    }

    /**
     * -1 means the color comes from the toolbar theme's text color, and if no toolbar theme exists
     * the field keeps its current value. Any other value is used directly. Opaque white has the
     * int value -1, so passing it also selects the theme path. The accent color is then derived
     * from the theme, with themeColor as its fallback, and both colors are applied as SRC_IN
     * filters, which recolor the icons while keeping their shape.
     */
    private void applyThemeColors(int playerColor) {
        // -1 means: take the color from the toolbar theme
        if(playerColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.themeColor = playerColor;
        }

        // The indicator color defaults to the theme color and may be taken from the toolbar theme
        this.accentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // Apply playback button colors
        ImageView v1 = (ImageView) findViewById(R.id.play);
        if(v1 != null) {
            v1.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView v2 = (ImageView) findViewById(R.id.pause);
        if(v2 != null) {
            v2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if(txt != null) {
            txt.setTextColor(themeColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if(txt != null) {
            txt.setTextColor(themeColor);
        }

        ImageView imgv = (ImageView) findViewById(R.id.prev);
        if(imgv != null) {
            imgv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView)findViewById(R.id.next);
        if(imgv != null) {
            imgv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // The two indicators get accentColor here, and updateShuffleIndicator and
        // updateRepeatIndicator later switch them to themeColor for the active modes.
        imgv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imgv != null) {
            imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = (ImageView)findViewById(R.id.indicator_repeat);
        if(imgv != null) {
            imgv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if(txt != null) {
            txt.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls background unchanged, but the text color is still
        // applied below, including the -1 case that falls back to the theme.
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout layoutControls = (LinearLayout) findViewById(R.id.music_controls);
            if(layoutControls != null) {
                layoutControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a preference changed while the activity was stopped takes
        // effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service if it's not already bound
        if(!serviceBound && !serviceBinding) {
            // Set before bindService so that a second onStart, or playTrackAt, arriving before
            // onServiceConnected does not bind again. onStop clears it together with serviceBound.
            serviceBinding = true; // prevents a second binding if we are called while the service is being bound
            // The START action and PLAYER_TYPE 0 travel with the bind intent. With
            // BIND_AUTO_CREATE the service is created if it is not already running.
            Intent intent = new Intent("com.fenvevio.ostkokikokicilik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so a start/stop cycle never registers the same
        // receiver twice.
        if(audioServiceReceiver == null) {
            // The service's state, now-playing text, position, track and error broadcasts, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService, which setAsSound starts.
            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvevio.ostkokikokicilik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            // Every outcome the playlist manager reports: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not bound yet, this disables the seek bar. onServiceConnected calls it
        // again once the service arrives.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, the status that the manager recorded decides what to do
        // after a restart. EXPANDED re-runs the expansion, SAVED reloads the saved file with a
        // one-day age limit, and any other status does nothing.
        super.onRestart();

        if(playlistExpandable) {
            boolean expand = false;

            // Ads are resumed here only for expandable playlists, since this line sits inside that
            // branch.
            AdLoader.resume();

            LoadStatus status = Audio349470_PlaylistManager.readStatus(this);
            if(status == LoadStatus.EXPANDED) {
                expand = true;
            } else if(status == LoadStatus.SAVED) {
                expand = true;
            }

            if(expand) {
                if(status == LoadStatus.EXPANDED) {
                    this.expandPlaylist();
                } else {
                    this.loadPlaylist(86400000L);   // one day
                }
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

        // The list position, playback state and current index are written every time the activity
        // pauses, so refreshPlaylistAdapter can restore the scroll position later.
        savePlaybackState();
        // Resetting here means retainingInstance is true only between the retain call and the next
        // pause.
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // stop cannot start a second write while one is still running.
        if(playlistExpandable && !Audio349470_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens during a pending bind as well. Both flags are cleared here because
        // unbindService does not lead to onServiceDisconnected.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            // Unregistering pairs with the registration in onStart. Broadcasts sent while stopped
            // are not received, and refreshPlaybackUi catches up on the next start.
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start finds them again. Setting seekBar to null
        // also ends the progressUpdater loop, which stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // This collapses the refresh progress and clears startProgressWhenReady, so a recreated
        // menu does not show stale progress.
        this.hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata task is cancelled so it cannot post dialogs to a destroyed activity.
        // trackInfoItem is cleared with it.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // The blinker is stopped, so its runnable no longer changes the time view of this
        // activity.
        if(blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. onPause clears the flag again.
        this.retainingInstance = true;  // We're rotating...
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item makes onCreate see a lookup in progress, which is the case where it
        // refuses the saved playlist.
        if(trackInfoItem != null) {
            // We will want to re-request info for this item
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset must be read now, because the dialog view is thrown away during
        // recreation. Without it, the restored dialog would open at the top.
        if(showingTrackInfo && trackInfoView != null) {
            // Need to grab the scroll position here since the view will be trashed
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The progress flags and playlistExpandable are restored in onCreate, which decides from
        // them whether to show refresh progress and how to load the playlist.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a named playlist carrying the current modes as the manager's current playlist,
     * then asks the manager to expand the entries from the resource arrays and save the result to
     * the JSON file. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast. The intent is
     * built with the application context rather than the activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio349470_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio349470/playlist_822135_245788_349470";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The playlist is published before the service starts, so an activity created while the
        // expansion runs reads a playlist with this name and these modes from getCurrentPlaylist.
        Audio349470_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349470_track_files);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349470_track_titles);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349470_track_descriptions);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349470_track_types);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349470_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the file, so the
        // next start can load it instead of expanding again.
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh progress, or defers it until the menu exists. The PLAYLIST_EXPANDED
        // broadcast or an ERROR_EXPANDING status hides it.
        this.showRefreshing();
    }

    /**
     * The adapter is created on first use and only given the new playlist after that, so
     * RecyclerView keeps its existing adapter. The scroll position saved by savePlaybackState is
     * then restored, and a pending start of track 0 runs if one was requested.
     */
    private void refreshPlaylistAdapter() {
        if(playlistView == null) {
            return;
        }
        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349470));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        final SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            // "listIndex" is the first completely visible row that savePlaybackState wrote. It
            // defaults to 0 when nothing was saved.
            int firstVisible = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Start playback from the first track when requested
        if(needsRefresh && playlist != null && audioService != null) {
            Playlist current = audioService.getPlaylist();
            boolean isThisPlaylist = playlist.isSamePlaylist(current);
            // Playback starts only when the service is stopped, or when it is paused on a
            // different playlist. A service that is already playing is never interrupted here.
            if(audioService.isStopped() ||
                    (audioService.isPaused() && !isThisPlaylist)) {
                playTrackAt(0);
            }

            needsRefresh = false;
        }
    }

    @Override
    public final void onItemClicked(int index) {
        // Negative indexes are ignored. RecyclerView reports a row without a position as -1.
        if(index < 0) {
            return;
        }

        playTrackAt(index);
    }

    /**
     * The playlist index is set first. The item comes from the adapter, so nothing happens when
     * the adapter has no row at that index. The service receives the playlist and a play intent
     * carrying TRACK_INDEX. Without a service reference no intent is sent. If the connection
     * dropped, leaving audioService set but serviceBound false, the same play intent is used to
     * bind again.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if(listAdapter != null) {
            item = listAdapter.getItem(index);
        }
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setStartPaused(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Setting this to null makes refreshPlaybackUi read the title from the service
                // again, because it reads the title only when this view is not cached.
                trackTitleView = null;  // reset

                // Bind if we are not bound yet
                if(!this.serviceBound) {
                    this.serviceBinding = true; // prevents a second binding if we are called while the service is being bound
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, the activity's own file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenvevio.ostkokikokicilik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode is applied to the service and the shown playlist, drawn on the indicator, and
     * stored. It is stored with commit, which writes synchronously, so an immediate getRepeatMode
     * reads the new value. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if(prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * shuffle() is called on the shown playlist and on the service's playlist, but only once when
     * both are the same instance, because reshuffling an already shuffled list would move the
     * tracks again. A switch to SEQUENTIAL only sets the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = null;
        if(audioService != null) {
            current = audioService.getPlaylist();
        }
        if(current != null) {
            current.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle the same playlist a second time
                if(playlist == null || !current.isSameInstance(playlist)) {
                    current.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if(prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored preference wins. Enum valueOf either returns a constant or throws, so when
     * getPrefs gives a file the fallbacks below are never reached. A missing key yields OFF, and a
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode. A missing PLAYLIST_MODE yields SEQUENTIAL, and the
     * playlist or service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Nothing is written when there is no layout manager. When no row is fully visible,
     * NO_POSITION becomes 0, so a list scrolled to between two rows restores to the top.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        // The playback state is stored by enum name and the index as an int. Both
                        // are skipped when no playlist exists yet.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar with its own icon, or removed when shareVisible is false.
     * Refresh is kept only for expandable playlists, and if a refresh began before the menu
     * existed, its progress is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // This is where a request saved by showRefreshing before the menu existed is finally
            // shown.
            if(this.startProgressWhenReady) {
                this.showRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so the menu
     * always agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                MenuItem subItem;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                subItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                MenuItem subItem;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any other repeat value keep repeat_mode_off checked.
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(id);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set result to true. The two shuffle entries leave it false, so after
     * setShuffleMode runs the item is also passed to the base class. The repeat entries count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so the list can return to it when
                // the new playlist arrives and refreshPlaylistAdapter runs.
                this.savePlaybackState();
                this.expandPlaylist();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                // With a prepared service, the text comes from its now-playing text unless that
                // equals the no_track placeholder, plus the item's uri for web links. For example,
                // "Song" on a web link gives listening_to("Song") followed by a space and the uri.
                // Without a prepared service, the playlist's current item is formatted by
                // buildNowPlayingText.
                String trackName = "";
                if(audioService != null && audioService.isPrepared()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if(streamTitle != null && streamTitle.length() > 0 &&
                            !streamTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isWebLink()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                } else {
                    if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        trackName = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }

                // If no track text exists, the share names the source through listening_to, using
                // StationUtils and sourceId.
                if(trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            StationUtils.getSourceName(this, this.sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds the playlist shown here, judged by isSamePlaylist.
     * Controls, the seek bar and AudioServiceReceiver all use this to decide whether to act.
     */
    private boolean isPlayingThisPlaylist() {
        // The service is playing the playlist that we are displaying
        if(audioService != null && this.playlist != null) {
            return this.playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Each entry's group id encodes the action and its item id carries the list index, which
     * onContextItemSelected decodes. 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. Nothing is added for an invalid index. A null item gets a generic header and no info
     * entry, but it still gets the sound and share entries.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null) {
            if(playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the list index that onItemContextMenu stored. -1 marks an item without an
        // index and goes to the base class.
        int index = item.getItemId();
        if(index != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                // The sound actions 1 to 3 first need write-settings access and then the storage
                // permission. Without settings access, the settings screen comes first, and
                // onActivityResult continues with the storage step.
                case 1:
                    if(ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestWriteStorageForSound(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestWriteStorageForSound(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestWriteStorageForSound(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Shares the selected item's formatted text, or the source name if the item gives
                // no text. A missing item or playlist shows an error toast and no chooser.
                case 4:
                    {
                        Intent i = null;
                        if(shareEnabled) {
                            String sharedText = "";
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(index);
                                if(selectedItem != null) {
                                    sharedText = buildNowPlayingText(selectedItem);
                                    if(sharedText.length() == 0) {
                                        sharedText = getString(R.string.listening_to,
                                                StationUtils.getSourceName(this, sourceId));
                                    }
                                    i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, sharedText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if(i != null) {
                                this.startActivity(i);
                            }
                        }
                    }
                    break;
                // trackInfoItem is set before showDialog(3), because onPrepareDialog for dialog 3
                // reads it to start the lookup.
                case 6:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3 /* DIALOG_GET_TRACK_INFO */);
                        }
                    }
                    break;
                // Downloads only remote, non-live items. The bound cache service is used when
                // present, otherwise an intent starts AudioCacheService. In case 11 the third
                // download argument is true, matching the AUTOPLAY extra of true in its intent.
                case 11:
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if(playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Same as case 11, but without autoplay in both the direct call and the intent.
                case 12:
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if(playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(playlistItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13:
                    if(playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if(playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(index);
                    break;
                case 15:
                    this.playTrackAt(index);
                    break;
                // Pauses only when the service plays this playlist and the chosen row is its
                // current track. Any other row is ignored.
                case 16:
                    if(audioService != null && playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        boolean isThisPlaylist = playlist.isSamePlaylist(current);
                        if(isThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setStartPaused(false);
                            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Stops under the same condition as the pause case: this playlist must be playing
                // and the row must be its current track.
                case 17:
                    if(audioService != null && playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        boolean isThisPlaylist = playlist.isSamePlaylist(current);
                        if(isThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setStartPaused(false);
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track of the playing playlist, playback seeks to 0 and the
                // cached size is also reset when a cache service exists. For any other row, only
                // the cached size is reset, and only with a cache service. The list is redrawn
                // only if something changed.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist current = audioService.getPlaylist();
                        if(playlist.isSamePlaylist(current) && playlist.isCurrentIndex(index)) {
                            // The current track is being reset
                            audioService.retryCount = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file through the bound service, or through an intent
                // to AudioCacheService when no service is bound.
                case 19:
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if(playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", playlistItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * permission is both the sound type (1, 2 or 3) and the request code, so
     * onRequestPermissionsResult can map the answer back to a RingtoneManager type. The index is
     * kept in pendingItemIndex until that answer arrives. If storage access is already granted,
     * the sound is set immediately and the pending fields are cleared.
     */
    private void requestWriteStorageForSound(int permission, int index) {
        this.pendingPermissionRequest = permission;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio349470.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        } else {
            // Permission has already been granted
            switch(permission) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back and outside taps, which press neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onComplete,
        DialogInterface.OnCancelListener onCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onComplete)
            .setNegativeButton(android.R.string.cancel, onComplete)
            .setOnCancelListener(onCancel);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Cancelled requests arrive with empty grantResults, hence the length check. The pending
     * fields are cleared after every result, including request codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Opens the system screen where the user allows this app, identified by its package URI, to
     * change system settings. The screen returns with request code 50, and onActivityResult checks
     * access again before moving on to the storage permission.
     */
    private void requestWriteSettings(int permission, int index) {
        this.pendingPermissionRequest = permission;
        this.pendingItemIndex = index;

        // Ask the user to allow changing system settings
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvevio.ostkokikokicilik"));
                                Audio349470.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) there is no separate settings-write grant, so the
     * result is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * May be called from a background callback, so only the field resets happen on the calling
     * thread. The posted runnable removes progress dialog 3, fills the texts through
     * applyTrackInfo, resets the scroll offset and shows dialog 2. Clearing trackInfoItem first
     * means a recreation after this point does not start the lookup again.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task is done; clear the task field and its item
        trackInfoTask = null;
        trackInfoItem = null;

        // Run on the UI thread
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    Audio349470.this.removeDialog(3 /* DIALOG_GET_TRACK_INFO */);
                    // Show dialog with parsed track info
                    Audio349470.this.applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio349470.this.showDialog(2 /*DIALOG_TRACK_INFO*/);
                }
            });
        }
    }

    /**
     * Shows the station info that the download started with Audio349470_AudioItemCallback delivered.
     */
    void onDownloadHtmlCompleted(AudioItem item, ShoutcastInfo info) {
        loadTrackInfo(item, info);
    }

    /**
     * Ends the lookup: forgets the running task and its item.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops dialog 2, so the next showDialog(2) builds it anew for the values just set.
     */
    void updateTrackInfo() {
        removeDialog(2 /*DIALOG_TRACK_INFO*/);
    }

    /**
     * Opens the new dialog at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri counts as not new, so a live stream without a uri shows its own title and
     * description without a fetch. For example, uri "x" fetches unless lastBadHtml is also "x".
     */
    private boolean isNewMetadata(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * These are managed dialogs. Each id is built once and reused until removeDialog, and
     * onPrepareDialog runs before every show. Dialog 3 is a cancelable progress spinner. Dialog 2
     * keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 3 /*DIALOG_GET_TRACK_INFO*/:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any running track info tasks
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio349470.this.removeDialog(3 /* DIALOG_GET_TRACK_INFO */);
                        }
                    }
                });
                break;
            case 2 /*DIALOG_TRACK_INFO*/:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a closed dialog from
                                // being prepared again after rotation.
                                Audio349470.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio349470.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For dialog 2 it copies the saved texts into the
     * view. For dialog 3 it starts the metadata lookup, so each showDialog(3) begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2 /*DIALOG_TRACK_INFO*/:
                // The view is filled only while showingTrackInfo is set and trackInfoView exists.
                if(showingTrackInfo && trackInfoView != null) {
                    View heading;
                    TextView textLabel;

                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(text != null) {
                        // An empty title falls back to the track_has_no_title string instead of an
                        // empty line.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream info and description each follow one pattern. A
                    // non-empty value shows its heading, divider and text. A null or empty value
                    // hides all three, so a missing field leaves no empty section.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textLabel != null) {
                            textLabel.setText(trackInfoArtist);
                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textLabel != null) {
                            textLabel.setText(trackInfoAlbum);
                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textLabel != null) {
                            textLabel.setText(trackInfoYear);
                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textLabel != null) {
                            textLabel.setText(trackInfoShoutcast);
                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textLabel != null) {
                            textLabel.setText(trackInfoDescription);
                            textLabel.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout. Before layout the
                            // content height is not known and scrollTo would stop at the top. It
                            // only happens when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts fetching metadata for trackInfoItem each time the progress dialog is
            // prepared. Live streams use ShoutcastInfoTask, bundled assets AssetMetadataTask, and
            // anything else FileMetadataTask. With no item the progress dialog is removed and a
            // toast says the info could not be had.
            case 3 /*DIALOG_GET_TRACK_INFO*/:
                if(trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams read station info over the network. Any other item reads its
                    // tags, from an asset descriptor or from its uri.
                    if(item.type.isLiveStream()) {
                        if(isNewMetadata(item.uri)) {
                            trackInfoItem = item;
                            // The callback receives the activity and the item, so the result can
                            // be routed back to this activity and item when the task ends.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio349470_AudioItemCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            this.loadTrackInfo(item, ShoutcastInfo.none());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio349470_TrackInfoLoadCallback(this, item);

                        if(item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                // The file can be in a subfolder relative to the assets path
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" give "music/a.mp3", and a null or
                                // empty folder leaves the uri as it is.
                                String playlistPath = playlist.folder;
                                if(playlistPath != null && !"".equals(playlistPath)) {
                                    path = playlistPath + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor. The catch below handles that case.
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup state is cleared, so a later recreation
                                // does not retry it.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Run on the UI thread
                                if(handler != null) {
                                    // Show dialog 2 with the item's title and description only
                                    handler.post(new Audio349470_TrackInfoApplyTask(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither live nor an asset is read by
                            // FileMetadataTask from its uri.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Run on the UI thread
                    if(handler != null) {
                        // With no item to look up, a posted task reports the error on the UI
                        // thread instead of leaving the spinner running.
                        handler.post(new Audio349470_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 50 comes from requestWriteSettings. If access is now granted and a
            // request is pending, the flow moves on to the storage permission. Otherwise the
            // pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if(pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        this.requestWriteStorageForSound(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of PHONE_TYPE_NONE,
     * as on devices without a cellular radio, turns the ringtone option off.
     */
    private boolean hasTelephony() {
        // Determine whether we can set a ringtone.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony when the type is a ringtone. Each failed check shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and it
     * answers through the broadcasts registered for ringtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem playlistItem = null;
                if(playlist.isValidIndex(index)) {
                    playlistItem = playlist.getItem(index);
                }
                if(playlistItem != null) {
                    if(playlistItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            intent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException. In this class the argument is always one of the three types.
     */
    private String getSoundTypeName(int type) {
        String soundType;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * Formats an item for sharing. "Song" with artist "A" and album "B" gives "Song (A, B)". With
     * album only it gives "Song (B)". Web links get the uri appended after a space. An item with
     * no title falls back to its uri. Any text is wrapped in the listening_to string; an empty one
     * stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // A year follows the same pattern. For example, artist "A" with year "1999" gives
                // "Song (A, 1999)", and a year alone gives "Song (1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if(hasArtist) {
                        text += artist;
                        if(hasAlbum) {
                            text += ", " + album;
                        }
                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if(hasAlbum) {
                            text += album;
                            if(hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if(hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if(item.isWebLink()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Dispatches by view id. Playback commands go to the service as intents, previous and next
     * move the local playlist when the service is not playing it, and the two indicators cycle the
     * modes.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        int id = v.getId();
        Intent i;
        if(id == R.id.play) {
            // The service receives the shown playlist before the play intent, so play always
            // starts this list at its current index, or at 0 when there is no playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.fenvevio.ostkokikokicilik.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                i.putExtra("com.fenvevio.ostkokikokicilik.extra.PLAYER_TYPE", 0);
                this.startService(i);
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // When the service plays this list, it handles previous/next itself. Otherwise only
            // the local index moves and the list is redrawn, with no audio started.
            if(this.isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // When not playing from service, use playlist object directly to back up by one
                if(playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Each tap steps the repeat mode one place in the cycle OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The refresh item's action view is expanded to show the progress. Without the item, the
     * request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Show the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop drops the cached reference.
     * The bar is enabled only while the service plays this playlist. Its maximum is set to the
     * track duration, and a position of -1 shows 0:00. While audio plays, progressUpdater is
     * scheduled once a second. The seek listener is replaced on each call.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    this.seekBar.setMax(max);
                    // The title is read from the service only when no title view is cached, which
                    // is the case after playTrackAt or onStop set it to null.
                    if(trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update progress
                    int progress = audioService.getCurrentPosition();
                    if(progress != -1) {
                        this.seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The playlist is checked again here because this
                        // listener lives on after the service may have switched to another
                        // playlist.
                        if(fromUser) {
                            if(audioService != null) {
                                if(Audio349470.this.isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // There's no media service, or this playlist is not the one being played
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and the time text forward, then schedules itself again 1000 ms later
     * while audio plays. The loop ends once playback stops, or when audioService or seekBar
     * becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && Audio349470.this.seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if(progress != -1) {
                    Audio349470.this.seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    Audio349470.this.seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    Audio349470.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist if it is not older than maxAgeMillis. A
     * maxAgeMillis of 0 refuses any saved copy. The answer returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.LOAD", null,
                this, Audio349470_PlaylistManager.class);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349470_playlist.json");
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.action.SAVE", null,
                this, Audio349470_PlaylistManager.class);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349470_playlist.json");
        // Our playlist is published as the manager's current playlist before the save starts,
        // because the intent carries only the file name and not the playlist.
        Audio349470_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible. For example, if the service is playing a
     * different playlist, isPlaying is true but show is false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while this playlist is playing
        boolean show = isPlaying && isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the accent tint. SHUFFLE only changes
     * the tint to themeColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Tint the shuffle icon to indicate shuffle is on.
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon. ALL_TRACKS uses the same icon as OFF with the themeColor tint,
     * because the second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty message shows nothing. Otherwise the shared toast's text is replaced and it
     * is shown again.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached. Unlike the title view, onStop does not clear this
     * cache.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only with a cache service, a non-empty uri, and an existing file at the path the cache
     * service gives for that uri.
     */
    private boolean isCacheAvailable(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0
            ? new File(cacheService.getPath(fromUri)).exists()
            : false;
    }

    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        // ShoutcastInfo.none() or null means there is no station data, so only the item title is
        // used and the stream section stays empty.
        if(shoutcast == null || shoutcast == ShoutcastInfo.none()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // With a stream title, the item title and the stream title are separated by two line
            // breaks. For example, "Radio" and "Song" give "Radio", an empty line, then "Song".
            if(shoutcast.getTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine +
                        shoutcast.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A nonzero status counts as online. The listener, peak, maximum and bitrate lines
            // follow, one per line.
            String status = getString(shoutcast.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast =
                    status + newLine +
                            getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }
        // These three are cleared, so onPrepareDialog hides the artist, album and year sections
        // for this kind of lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track that is playing. If the
     * service's playlist does not match the new one and isSamePlaylist says it is a different
     * list, the method returns and leaves the service alone. Otherwise the service's index is
     * reused when its item is the one playing, or the playing item is searched for in the new
     * playlist first as an item and then by uri. The new playlist also takes the service's
     * playback state.
     */
    private void applyPlaylist(Playlist playerPlaylist) {
        if(audioService != null && playerPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.update();
                if(!current.matches(this.playlist)) {
                    if(!current.isSamePlaylist(playerPlaylist)) {
                        return;
                    }

                    // Determine current track index
                    boolean validIndex = false;
                    int index = current.getCurrentIndex();
                    if(index != -1) {
                        AudioItem i = current.getItem(index);
                        if(AudioItem.areSame(i, audioService.getCurrentItem())) {
                            validIndex = true;
                        }
                    }
                    if(!validIndex) {
                        // Look up the track the player is on in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = playerPlaylist.indexOf(item);
                            if(index == -1) {
                                index = playerPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Set the index of the new playlist to the same track
                    if(playerPlaylist.isValidIndex(index)) {
                        playerPlaylist.setCurrentIndex(index);
                    }
                }
                // Transfer the player's state to the playlist
                playerPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playerPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A background pass over the playlist that brings cache entries in line with reality. It marks
     * cached files that are gone, or all of them while offline, as unavailable, starts queued
     * downloads once on Wi-Fi, resets stale PLAYING or STREAMING states, and copies the service's
     * state onto the current track. It returns a Boolean telling whether anything changed, and the
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object /* Nothing */, Void /* Nothing */, Object /* Boolean */> {
        Audio349470 activity;

        @Override
        protected Object doInBackground(Object[] ignored) {
            boolean result = false;

            final Playlist items = activity.playlist;
            if(items != null && activity.cacheService != null) {
                // Examine online and Wi-Fi status
                boolean isOnline = NetworkUtils.isConnected();
                boolean onWifi = NetworkUtils.isOnWifi();

                if(activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison uses AudioItem.empty().
                    // The result only matters together with isThisPlaylist, which is false in that
                    // case anyway.
                    AudioItem item = isThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for(int i = 0; i < numItems; i++) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem dataSourceItem = activity.playlist.getItem(i);
                        if(dataSourceItem != null) {
                            String url = dataSourceItem.uri;

                            boolean isCurrentTrack = dataSourceItem.isSameTrack(item);
                            if(activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // The cached file is not available; reset it.
                                    if(!isOnline || !activity.isCacheAvailable(url)) {
                                        activity.cacheService.setAvailable(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Waiting for Wi-Fi is over, begin downloading
                                    if(dataSourceItem.isRemote() && !dataSourceItem.type.isLiveStream()) {
                                        activity.cacheService.download(dataSourceItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any row other than the
                                    // service's current track of this list is reset to STOPPED, so
                                    // at most one row shows as active.
                                    if(!isThisPlaylist || !isCurrentTrack) {
                                        // Different item, reset state
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Mirror the player's state on the current item
                            if (isThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the media service only unavailable cached files are reset
                    int numItems = activity.playlist.size();
                    for(int i = 0; i < numItems; i++) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem dataSourceItem = activity.playlist.getItem(i);
                        if(dataSourceItem != null) {
                            String url = dataSourceItem.uri;

                            if(activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // The cached file is not available; reset it.
                                    if(!isOnline || !activity.isCacheAvailable(url)) {
                                        activity.cacheService.setAvailable(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if(!isCancelled() && ((Boolean)result).booleanValue()) {
                if(activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvevio.ostkokikokicilik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results on the main thread. LOADED and EXPANDED replace the shown
     * playlist and keep the stored modes. NOT_LOADED falls back to expanding, and an expansion
     * error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean appliedTracks = false;
                // This check runs before the playlist field is replaced. It decides whether the
                // service, which holds no playlist or our old one, should receive the new list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    appliedTracks = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio349470_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    // The modes from preferences override whatever the file stored, so the user's
                    // current choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist, now carrying the current modes, is written back
                    // through the manager.
                    savePlaylist();

                    if (appliedTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service playing this list makes the time blink, the same as when
                    // the Paused broadcast arrives.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt by expansion, which reports back
                // with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean appliedTracks = false;
                if(audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    appliedTracks = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio349470_PlaylistManager.getCurrentPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(appliedTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The progress is hidden even if the manager held no playlist, so the spinner
                // never stays on after an expansion broadcast.
                Audio349470.this.hideRefreshing();
            } else if("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if("com.fenvevio.ostkokikokicilik.Audio349470.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS");
                if(errorCode != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not the name
                    // of a LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(errorCode);
                    // Only an expansion error affects the screen, by ending the refresh progress.
                    // Load and save errors are ignored.
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio349470.this.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Service broadcasts are ignored unless the service plays the playlist shown here, so another
     * playlist's progress never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio349470.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.fenvevio.ostkokikokicilik.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.STATE");
                // A missing STATE extra makes valueOf throw NullPointerException, and a name that
                // is not a PlaybackState constant throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch(state) {
                    // A new track is starting. The title is taken from the service, pause is
                    // shown, blinking stops and the position goes back to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            Audio349470.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio349470.this.updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio349470.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio349470.this.refreshPlaybackUi();
                        Audio349470.this.updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause shows the play button and starts the blinking time.
                    case Paused:
                        Audio349470.this.updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    // The seek bar is looked up if needed and reset to 0:00, and the play button
                    // is shown. A title other than the no_track string is cleared.
                    case Stopped:
                        if(Audio349470.this.seekBar == null) {
                            Audio349470.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio349470.this.setCurrentTimeText("0:00");
                        Audio349470.this.updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(Audio349470.this.statusText != null && !Audio349470.this.statusText.equals(getString(R.string.no_track))) {
                            Audio349470.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so the rows can show the new
                // playback state.
                RecyclerView.Adapter adapter = Audio349470.this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.fenvevio.ostkokikokicilik.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.fenvevio.ostkokikokicilik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.fenvevio.ostkokikokicilik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String streamTitle = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the no_track string. Non-empty text is blanked when
                // playback is stopped and the current title is not already no_track.
                if(streamTitle == null || streamTitle.length() == 0) {
                    streamTitle = Audio349470.this.getString(R.string.no_track);
                } else {
                    // Clear the title once playback has stopped
                    if(audioService != null) {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            streamTitle = "";
                        }
                    }
                }
                Audio349470.this.setTrackTitle(streamTitle);
            } else if("com.fenvevio.ostkokikokicilik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.fenvevio.ostkokikokicilik.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.ERROR_MESSAGE");
                // The service's error message replaces the title. A null message leaves the title
                // unchanged.
                if(message != null) {
                    Audio349470.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
