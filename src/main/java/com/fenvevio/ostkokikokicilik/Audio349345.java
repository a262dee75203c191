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
import android.support.annotation.ColorInt;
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

public class Audio349345 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Static variables.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    // Member variables.
    private int toolbarColor;

    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected, and the only signal that
     * unbindService is needed.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Audio349345.CacheSyncTask cacheSyncTask;

    // Fields for dialogs.
    private View trackInfoView;
    /**
     * The track info fields are written to the bundle in onSaveInstanceState and read back in
     * onCreate, so the info dialog can be refilled after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the bundle under "LastBad7Html" and compared in isNewStatus. The key must
     * match onSaveInstanceState.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. When true, the first of onServiceConnected or updateAdapter to see
     * it starts track 0 and clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    // Adapter.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh menu items.
    private MenuItem refreshItem;
    /**
     * Set when a spinner start is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner, and the flag survives rotation in the bundle.
     */
    private boolean startProgressPending;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheMonitor cacheMonitor;

    // UI.
    int sourceId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Pending permission request.
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // The Toast that is reused for displaying information to the user.
    private Toast toast = null;

    // Themeable colors.
    @ColorInt private int activeTint = 0xDFFFFFFF;
    /**
     * Both tints start as white with alpha 0xDF (223 of 255, about 87% opaque). applyColorTheme
     * replaces them.
     */
    @ColorInt private int inactiveTint = 0xDFFFFFFF;

    private boolean cacheBound = false;

    // Flag to ensure that service is not bound to twice
    private boolean serviceBinding = false;

    // Include/suppress context menu options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Include/suppress options
    private boolean showShareAction = true;

    // Blink the time display.
    private boolean blinkOn = false;

    // Handler.
    private final Handler handler = new Handler();

    // Remember screen rotation.
    private int lastRotation = -1;

    /* Service connection for the audio player service. */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // We've bound to the service, cast the IBinder and get the service object so that we can
            // make calls to the service.

            // Get service object.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            // Flag is used to determine if we need to unbind from the service.
            serviceBound = true;

            // Update the UI.
            updatePlayerUi();

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

            if (playbackState == AudioService.PlaybackState.Paused)
            {
                // Start the blinker timer if in Paused.
                if (blinker != null)
                    blinker.start();
            }

            // Sync our playlist with the service.
            if (playlist != null && audioService != null)
            {
                // Get the playlist from the service.
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no playlist yet, set it to ours. Otherwise, favor the one in
                // the service, since something else may have changed it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service adopts our playlist only when it has none or an empty one. Start
                    // position and auto-resume are reset every time this activity hands a playlist
                    // over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStartPaused(false);
                }
                else
                {
                    // If the lists match, the service's instance replaces ours, so later index and
                    // state reads see the service's progress. If they do not match, each side
                    // keeps its own list.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Our playlists match, so remember the service's one.
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setStartPaused(false);

                        // Make sure the service's copy of the playlist is loaded into the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If a playlist refresh is pending...
                if (pendingRefresh)
                {
                    // Start playing from the beginning.
                    playTrack(0);
                    // The flag is cleared only after the first track has been requested. Whichever
                    // of this method and updateAdapter sees it first starts playback.
                    pendingRefresh = false;
                }
            }

            // Update the shuffle and repeat mode indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService still points at the old object until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Set the flag to false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // We've bound to the service, cast the IBinder and get the service object so that we can
            // make calls to the service.

            // Get service object.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();

            // Flag is used to determine if we need to unbind from the service.
            cacheBound = true;

            // Switch to per-station cache.
            cacheService.switchCache("Audio349345_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Set the flag to false.
            cacheBound = false;

            // A pending cache request is dropped when the cache service goes away.
            cacheMonitor = null;
        }
    };

    // Blinker timer (for the time display).
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // The flag flips after it is applied, so each tick toggles visibility. Starting
                // from false, the first tick hides the time.
                blinkOn = ! blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int positionMilliseconds = audioService.getCurrentPosition();

                    // -1 means the service has no position. setProgress clamps negative values to
                    // 0, and the label shows "0:00".
                    if (positionMilliseconds != -1)
                    {
                        seekBar.setProgress(positionMilliseconds);
                        setCurrentTime(TimeFormatter.format(positionMilliseconds));
                    }
                    else
                    {
                        seekBar.setProgress(positionMilliseconds);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself every 1000 ms only while playing. Once playback stops the
                    // loop ends until updatePlayerUi posts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater,1000);
                }
            }
        }
    };


    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio349345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio349345_activity_title);

        boolean hasTrackInfo = false;

        // Inflate music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking a new one.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play button onClick handler.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        // Pause button onClick handler.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set onClick listener for Previous Track.
        ImageButton btn = (ImageButton)findViewById(R.id.prev);

        if (btn != null)
            btn.setOnClickListener(this);

        // Set onClick listener for Next Track.
        btn = (ImageButton)findViewById(R.id.next);

        if (btn != null)
            btn.setOnClickListener(this);

        // Set onClick listener for Shuffle.
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (btn != null)
            btn.setOnClickListener(this);

        // Set onClick listener for Repeat.
        btn = (ImageButton)findViewById(R.id.indicator_repeat);

        if (btn != null)
            btn.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes in content do not change the layout size of the
        // RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Setup the station's name resource for the share text.
        if (sourceId == -1)
            sourceId = StationUtils.getSourceId(this);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState. Any key that is missing
            // yields null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info request that was in progress when the activity was destroyed. It forces
            // a fresh playlist load below, and the managed progress dialog restarts it.
            if (pendingItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set flags.
        pendingRefresh = false;

        // Set up the player stuff.
        if (! Audio349345_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349345_track_types, R.array.Audio349345_track_files);

            // An expandable playlist is loaded through the manager and shows the refresh action.
            // Otherwise it is built at once from the track resources.
            if (playlistExpandable)
            {
                // Flag the need for a refresh action.
                needRefresh = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A track info dialog or request that
                // survived a rotation forces a maximum age of 0 instead.
                if (showingTrackInfo || hasTrackInfo)
                {
                    // Load the playlist with a zero maximum age.
                    loadPlaylist(0);
                }
                else
                {
                    // Load playlist, but only accept a saved playlist that is less than 24 hours old.
                    loadPlaylist(86400000);
                }
            }
            else
            {
                // Build a Playlist from the track list resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path must match the one in expandPlaylist, so both ways of building the
                // playlist produce the same list.
                expander.name = "Audio349345/playlist_822135_245788_349345";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio349345_track_files,
                        R.array.Audio349345_track_titles,
                        R.array.Audio349345_track_descriptions,
                        R.array.Audio349345_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                // Load playlist.
                updateAdapter();
            }
        }
        else
        {
            // When the playlist manager is active, nothing is loaded or built here. The list shows
            // the playlist the manager holds until the new one arrives through the
            // PlaylistManagerReceiver broadcasts. On a fresh start the expandable flag is worked
            // out here; on restore it comes from the bundle.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio349345_track_types,
                        R.array.Audio349345_track_files);

            playlist = Audio349345_PlaylistManager.getCurrentPlaylist();
            updateAdapter();

            // Playlist is pending an expand action.
            if (Audio349345_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen rotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // Apply theme colors.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Color.WHITE means "no explicit color": the active tint then comes from the toolbar theme.
     * Any other color is used as the active tint directly.
     */
    private void applyColorTheme(@ColorInt int activeColor)
    {
        if (activeColor == Color.WHITE)
        {
            // Try to get the toolbar theme.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // 0 means the theme has no toolbar_theme attribute, and the current active tint is
            // kept.
            if (toolbarThemeId != 0)
            {
                // Use a foreground color with good contrast against the toolbar as the active color.
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            // Use it as the active color.
            activeTint = activeColor;
        }

        // Calculate the inactive color.
        inactiveTint = activeTint;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        // Without a toolbar theme, the inactive tint equals the active one, so the shuffle and
        // repeat indicators look the same on and off.
        if (toolbarThemeId != 0)
        {
            // Create a middle-contrast color relative to the toolbar.
            inactiveTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeTint);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(activeTint);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(activeTint);

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null)
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iv != null)
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null)
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(activeTint);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int titleTextColor)
    {
        // A white swatch is ignored, so the music controls keep their layout background.
        if (toolbarSwatchRgb != Color.WHITE)
        {
            // Remember the toolbar color.
            toolbarColor = toolbarSwatchRgb;

            // Apply the toolbar color to the music controls.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(titleTextColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if we aren't bound or binding already.
        if (! serviceBound && ! serviceBinding)
        {
            // serviceBinding stops a second bind during the gap between bindService and
            // onServiceConnected.
            serviceBinding = true;

            Intent intent = new Intent("com.fenvevio.ostkokikokicilik.audio.action.START", null, this, AudioService.class);

            // The same PLAYER_TYPE value, 0, is sent with the Play action in onClick.
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.PLAYER_TYPE", 0);

            // Explicitly bind so that we know when the binding completes.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Filter to register for broadcasts from the Service.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvevio.ostkokikokicilik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Fire up the broadcast listener.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Filter to register for broadcasts from the Service.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvevio.ostkokikokicilik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Fire up the broadcast listener.
            ringtoneReceiver = new Audio349345.SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Filter to register for playlist events.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Fire up the broadcast listener.
            playlistReceiver = new Audio349345.PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Initialize the UI.
        updatePlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Runs when the activity comes back from being stopped, and only for expandable playlists.
        if (playlistExpandable)
        {
            AdLoader.resume();

            // Reload the list if needed.
            LoadStatus playlistStatus = Audio349345_PlaylistManager.readStatus(this);

            // EXPANDED rebuilds the list from the resources again. SAVED reloads the saved file
            // only if it is less than 86400000 ms (24 hours) old. Any other status leaves the list
            // as it is.
            if (playlistStatus == LoadStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == LoadStatus.SAVED)
                loadPlaylist(86400000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current scroll position and view.
        saveListState();

        // Cleared on every pause. A configuration change sets it again later through
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the ad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it is expandable.
        if (playlistExpandable && ! Audio349345_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) stops the cache sync. doInBackground checks isCancelled before each item,
        // and onPostExecute skips the refresh.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Were we bound to the Service, or still binding?
        if (serviceBound || serviceBinding)
        {
            // Detach our existing connection.
            unbindService(playerConnection);
            // Both flags reset, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // Are we receiving broadcasts?
        if (audioServiceReceiver != null)
        {
            // Stop receiving broadcasts.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Are we receiving broadcasts?
        if (ringtoneReceiver != null)
        {
            // Stop receiving broadcasts.
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop receiving broadcasts for expanded playlists.
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop our references to the title view and the seek bar.
        titleView = null;
        // Nulling titleView also makes the next updatePlayerUi read the title again from the
        // service.
        seekBar = null;

        // Stop the refresh spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Discard the trackInfoTask if we have one.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Discard the audioItem if we have one.
        pendingItem = null;

        // Drop our reference to the service.
        audioService = null;

        // Stop blinking the time.
        if (blinker != null)
            blinker.stop();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Note that the instance is being retained.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Written only when a request is pending; on restore, getParcelable then returns null.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadHtml);

        // Save the state of the track info in case the user rotated the screen while it was showing.
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is saved only while the dialog is showing. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    // Store the current scroll position.
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The template playlist goes through the static setCurrentPlaylist before the service starts, and the
     * resource ids travel in the Intent.
     */
    private void expandPlaylist()
    {
        // Expand the playlist.
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio349345_PlaylistManager.class);

        // Build a Playlist from the track list resources and hand it to the PlaylistManager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio349345/playlist_822135_245788_349345";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio349345_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349345_track_files);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349345_track_titles);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349345_track_descriptions);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349345_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so an expanded list is what
        // later loads read.
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349345_playlist.json");

        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service.
        startService(intent);

        // Start a progress spinner if refresh is supported.
        startRefreshSpinner();
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist, so the list keeps its
     * scroll state.
     */
    private void updateAdapter()
    {
        // If the RecyclerView is not yet set up, throw it out.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349345);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Get the Adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the scroll position.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);

        if (settings != null)
        {
            // "listIndex" is written by saveListState into the same private preferences; 0 is the
            // default when nothing is stored.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If a playlist refresh is pending...
        if (pendingRefresh && playlist != null && audioService != null)
        {
            // Playback restarts from track 0 only if the player is stopped, or is paused on a
            // different playlist. A pause on this playlist is left alone.
            boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

            // If the player is stopped, or is paused on another playlist...
            if (audioService.isStopped() || (audioService.isPaused() && ! servicePlaylistMatches))
            {
                // Start playing from the beginning.
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    // onItemClicked is called when the user selects a track in the main view.
    @Override
    public final void onItemClicked(int trackIndex)
    {
        // Is it an invalid item?
        if (trackIndex < 0)
            return;

        // Play the track.
        playTrack(trackIndex);
    }

    /**
     * The playlist index moves even if the item lookup below fails and the method returns early.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(trackIndex);

        // Nothing is sent to the service when the adapter is missing or has no item at this index.
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStartPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Will force reading of the title label from the service.
            titleView = null;

            // Were we bound to the Service?
            if (! serviceBound)
            {
                // The play Intent is also used to bind, so playback and binding start together.
                serviceBinding = true;

                // Explicitly bind so that we know when the binding completes.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    // Settings
    private SharedPreferences getActivityPrefs()
    {
        // Unlike the cache and playlist file names, this preferences name carries no activity
        // suffix.
        return getSharedPreferences("com.fenvevio.ostkokikokicilik.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // If the service is running, send the request to it.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // If we have a playlist, set the repeat mode in it.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the icon.
        updateRepeatIcon(repeatMode);

        // Save it to our Settings object.
        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by enum name and read back with valueOf in getRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a Toast if we have a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // If we have a playlist, set the shuffle mode in it.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Each SHUFFLE selection reshuffles our list, even if shuffle was already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Get the active playlist, if any.
        Playlist activePlaylist = null;

        // When the service holds this same object, it was shuffled above; isSameInstance then keeps
        // it from being shuffled a second time below.
        if (audioService != null)
            activePlaylist = audioService.getPlaylist();

        // Does the service have a playlist?
        if (activePlaylist != null)
        {
            // Set the shuffle mode in it.
            activePlaylist.shuffleMode = shuffleMode;

            // If we are in Shuffle mode and we don't have a playlist of our own, or if the service's playlist doesn't match ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null  || ! activePlaylist.isSameInstance(playlist)))
            {
                // Shuffle the service's playlist.
                activePlaylist.shuffle();
            }
        }

        // Update the icon.
        updateShuffleIcon(shuffleMode);

        // Save it to our Settings object.
        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a Toast if we have a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getActivityPrefs();

        // Get the setting from our Settings object.
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant
            // and never returns null. The null fallback below therefore runs only when prefs is
            // null. Renaming a constant breaks values already stored under REPEAT_MODE.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // If we didn't get one from our saved settings...
        if (repeatMode == null)
        {
            // Infer it from the playlist if we have one.
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                // Get the setting from the AudioService object.
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getActivityPrefs();

        // Get the setting from our Settings object.
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with REPEAT_MODE, an unknown stored name throws here rather than falling back.
            // Renaming a ShuffleMode constant breaks values already stored under PLAYLIST_MODE.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        // If we didn't get one from our saved settings...
        if (shuffleMode == null)
        {
            // Infer it from the playlist if we have one.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                // Get the setting from the AudioService object.
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible, and it is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Save the list position and any playlist we have to the preferences database.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Save the playlist state if we have one.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    // Menu (Options and Context)

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Does the user want us to display our Share action?
        if (showShareAction)
        {
            // Make our Share item into an action item.
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the icon for the action item.
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove the Share option from the Options menu.
            menu.removeItem(R.id.share);
        }

        // Does the list need a refresh option?
        if (needRefresh)
        {
            // Get a reference to the item.
            refreshItem = menu.findItem(R.id.refresh);

            // Does a progress spinner operation need to begin?
            if (startProgressPending)
                startRefreshSpinner();
        }
        else
        {
            // Remove the refresh option from the Options menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let the superclass finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;

                // Any mode other than SEQUENTIAL shows as shuffle on.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;

                item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean didSomething = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;

            case R.id.refresh:
                // Save the current scroll position and view.
                saveListState();

                // Expand the playlist.
                expandPlaylist();

                // Mark the action as done.
                didSomething = true;
                break;

            // Respond to a user selection of no shuffle mode.
            case R.id.shuffle_mode_off:
                // Shuffle choices leave didSomething false, so the item is also passed to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Respond to a user selection of shuffle mode.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Respond to a user selection of no repeat mode.
            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists. Otherwise they fall
                // through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didSomething = true;
                }
                break;

            // Respond to a user selection of single-track repeat.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didSomething = true;
                }
                break;

            // Respond to a user selection of all-tracks repeat.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didSomething = true;
                }
                break;

            case R.id.share:
                // Get the currently-playing track.
                String nowPlaying = "";

                // If the service is active...
                if (audioService != null && audioService.isPrepared())
                {
                    // Is there a current track title?
                    String trackTitle = audioService.getNowPlayingText();

                    // The "no track" label is not treated as a title to share.
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    // Add the current item's URI to the nowPlaying string.
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isWebLink())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += audioItem.uri;
                    }
                }
                else
                {
                    // Ask the playlist for the Now Playing text.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If the string ended up empty...
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationUtils.getSourceName(this, sourceId));

                // Tell the activity to launch the sharing on behalf of us.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                // Tell our host to kick off the share operation.
                startActivity(sharingIntent);
                didSomething = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                didSomething = true;
                break;
        }

        // If nothing was handled above, let our superclass give it a go.
        return didSomething || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist matches ours; many controls are limited
     * to this case.
     */
    private boolean isServiceOnPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (!playlist.isSamePlaylist(servicePlaylist))
            return false;

        return true;
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info), and the item id carries the track index. onContextItemSelected decodes both.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu contextMenu, final int trackIndex)
    {
        AudioItem item = null;

        // If the index is valid...
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);

            if (item != null)
            {
                // Set the dialog title.
                contextMenu.setHeaderTitle(item.title);

                // Add the Track Info option.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add submenu items based on whether we are on a phone or not.
            if (ringtoneMenuEnabled)
            {
                // The ringtone option appears only on devices with telephony.
                if (hasTelephony())
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index set in onItemContextMenu. -1 is passed to the
        // superclass.
        int trackIndex = menuItem.getItemId();

        // Is there an item?
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case 1: // Set as ringtone.
                if (ringtoneMenuEnabled)
                {
                    // Write-settings access comes first, through the system settings screen and
                    // onActivityResult. Storage permission comes second, through
                    // onRequestPermissionsResult. Only then does setAsRingtone run.
                    if (canWriteSettings())
                        requestFileSavePermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                }
                break;

            case 2: // Set as notification sound.
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestFileSavePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                }
                break;

            case 3: // Set as alarm sound.
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestFileSavePermission(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                    else
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                }
                break;

            case 4:  // Share.
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        // Get the item at the specified position.
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            // Make a "now playing" string for the selected track.
                            String nowPlayingString = buildNowPlayingText(audioItem);

                            // If the string ended up empty...
                            if (nowPlayingString.length() == 0)
                                nowPlayingString = getString(R.string.listening_to, StationUtils.getSourceName(this, sourceId));

                            // Tell the activity to launch the sharing on behalf of us.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        // Tell our host to kick off the share operation.
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Show track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Show the progress dialog, which starts the track info task.
                        pendingItem = audioItem;
                        // onPrepareDialog for id 3 starts the metadata fetch for pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 11: // Add to cache and start download.
                if (playlist != null)
                {
                    // Get the item at the specified position.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote())
                    {
                        // Ignore live streams.
                        if (audioItem.type.isLiveStream())
                            break;

                        if (cacheService != null)
                        {
                            // Cases 11 and 12 differ only in autoplay: true here and in the
                            // AUTOPLAY extra, false in case 12.
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            // Build the command.
                            Intent intent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            // Save the filename in the Intent.
                            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", true);

                            // Start the download.
                            startService(intent);
                        }
                    }
                }
                break;

            case 12: // Add to cache.
                if (playlist != null)
                {
                    // Get the item at the specified position.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote())
                    {
                        // Ignore live streams.
                        if (audioItem.type.isLiveStream())
                            break;

                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            // Build the command.
                            Intent intent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            // Save the filename in the Intent.
                            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.AUTOPLAY", false);

                            // Start the download.
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel cache pending.
                if (playlist != null && cacheService != null)
                {
                    // Get the item at the specified position.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Tell the service to cancel downloading this item.
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Play.
                playTrack(trackIndex);
                break;

            case 15: // Play.
                playTrack(trackIndex);
                break;

            case 16: // Pause.
                // If the service is playing the list...
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setStartPaused(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop.
                // If the service is playing the list...
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setStartPaused(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Remove from cache.
                if (audioService != null && playlist != null)
                {
                    boolean removed = false;

                    // If the service is playing the list...
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setStartPaused(false);

                        // The position resets to 0 before the cached file is dropped; setSize with
                        // 0 is how the cache entry is emptied.
                        audioService.seekTo(0);

                        // Remove the file from the cache.
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(trackIndex), 0);

                        removed = true;
                    }
                    else if (cacheService != null)
                    {
                        // Remove the file from the cache.
                        cacheService.setSize(playlist.getUri(trackIndex), 0);
                        removed = true;
                    }

                    // Was a cache file removed?
                    if (removed)
                    {
                        // Get the Adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        // Request the list be refreshed.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete from cache.
                if (playlist != null)
                {
                    // Get the item at the specified position.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            // Build the command.
                            Intent intent = new Intent("com.fenvevio.ostkokikokicilik.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            // Save the filename in the Intent.
                            intent.putExtra("com.fenvevio.ostkokikokicilik.extra.FROM_URI", audioItem.uri);

                            // Start the cache delete.
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the set-as-sound chain once settings can be written. The code and track are
     * parked in pendingRequestCode and pendingRequestExtra, because the system permission dialog
     * returns only the code. The parked values are not saved in the bundle, so a recreated
     * activity sees -1.
     */
    private void requestFileSavePermission(final int requestCode, final int trackIndex)
    {
        // Remember the code and pass it to the permissions callback.
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;

        // Request the permission, if necessary.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Show a dialog asking if we should request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int choice)
                            {
                                switch (choice)
                                {
                                    // Uses the field rather than the requestCode parameter. The
                                    // field holds the same value unless another request has
                                    // started in the meantime.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The callback passed to requestPermissions() will be called with the results.
                                        ActivityCompat.requestPermissions(Audio349345.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any choice other than positive clears the parked
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        });

                // With a rationale shown, the request is sent only if the user confirms. Declining
                // or cancelling clears the parked fields.
                return;
            }

            // The callback passed to requestPermissions() will be called with the results.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            return;
        }

        // Reached only when storage permission is already granted. The action runs at once and the
        // parked fields are cleared right after.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset the vars.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults is empty when the request was interrupted, so the length check comes before
        // reading index 0. The track comes from pendingRequestExtra, not from the result.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the vars.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        // Remember the code and pass it to the permissions callback.
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int choice)
                    {
                        switch (choice)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The "package:" URI opens this app's own entry on the
                                // write-settings screen. The answer arrives in onActivityResult
                                // under code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Per-app write-settings access exists from API 23. On older releases the manifest grants
        // it, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Clears the task and item first, so a rotation after this point does not restart the fetch.
     * Dialog work is posted to handler, which belongs to the main thread because it is created
     * when the activity object is built.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo result)
    {
        // Done with the task - discard it.
        trackInfoTask = null;

        // Done with the item - discard it.
        pendingItem = null;

        if (handler != null)
        {
            // Load the track info dialog on the UI thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Tell the system to discard the old dialog.
                    removeDialog(3);

                    int stringResId;

                    // ShoutcastInfo.none() is compared by reference, so only that exact instance,
                    // or null, counts as no metadata. In that case only the item title is shown
                    // and the Shoutcast section stays empty, which hides it.
                    if (result == null || result == ShoutcastInfo.none())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String status = "";

                        // Any non-zero status is reported as online and zero as offline.
                        if (result.status != 0)
                            stringResId = R.string.metadata_status_online;
                        else
                            stringResId = R.string.metadata_status_offline;

                        status = getString(stringResId);

                        // The separator comes from the system property, so lines break the same
                        // way as elsewhere on the platform.
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title the header becomes the item title, a blank line, then
                        // the song title. For example, "Radio" and "Song" give "Radio\n\nSong".
                        if (result.getTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast =
                                status + lineSeparator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Note that we're showing the track info.
                    showingTrackInfo = true;

                    // The trackInfo fields must be set before this call, because onPrepareDialog
                    // for id 2 reads them.
                    Audio349345.this.showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewStatus(String url)
    {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Id 2 is the track
     * info dialog and id 3 is the "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:  // Show track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. It is inflated with no parent
                // because the dialog owns it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on dismiss or cancel stops a later rotation
                                // from saving and refilling a dialog that is gone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog also cancels the fetch, so its listener
                        // cannot open the info dialog afterwards.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            // Tell the system to discard the dialog.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Fields are filled only while showingTrackInfo is set. A dialog restored after it
                // was closed stays as it was inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // A null or empty title shows the "no title" label instead of a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            textView.setText(getString(R.string.track_has_no_title));
                        else
                            textView.setText(trackInfoTitle);
                    }

                    // Each section has a heading, a divider line and a text view. All three are
                    // hidden together when the value is null or empty, and the same pattern
                    // repeats for album, year, Shoutcast and description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                // Posting delays the scroll until the dialog has been laid out;
                                // before layout the ScrollView has no height to scroll. The scroll
                                // is restored only when a description is shown.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:  // Show get track info dialog.
            {
                // onPrepareDialog runs on every showDialog(3), including when the activity
                // restores the managed dialog after a rotation. That is why pendingItem is kept in
                // the bundle: the fetch restarts for the same item.
                final AudioItem audioItem = pendingItem;

                if (audioItem != null)
                {
                    // Is this a live stream?
                    if (audioItem.type.isLiveStream())
                    {
                        // isNewStatus is false for a null uri and for one equal to lastBadHtml. In
                        // either case the dialog opens at once without fetching metadata.
                        if (isNewStatus(audioItem.uri))
                        {
                            pendingItem = audioItem;

                            // Start getting Shoutcast metadata.
                            Downloader.DownloadListener listener = new Downloader.DownloadListener()
                            {
                                // onDownloaded is called when the track info task is done.
                                @Override
                                public void onDownloaded(ShoutcastInfo result)
                                {
                                    showTrackInfoDialog(audioItem, result);
                                }

                                // Codes -3 (not a station page) and -1 (no connection) remember the
                                // url, so isNewStatus skips the fetch for it next time.
                                @Override
                                public void onDownloadError(String url, int code)
                                {
                                    if (code == -3 || code == -1)
                                        lastBadHtml = url;
                                }
                            };

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfoDialog(audioItem, ShoutcastInfo.none());
                        return;
                    }

                    pendingItem = audioItem;

                    // Set up a listener for the metadata task.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        // onTrackInfoReceived is called when the track info task is done.
                        @Override
                        public void onTrackInfoReceived(TrackInfo result)
                        {
                            // Discard the request and task objects.
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                // Load the dialog on the UI thread.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Tell the system to discard the old dialog.
                                        removeDialog(3);

                                        // Pull the track info into the properties controls.
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = result != null ? result.artist : audioItem.artist;
                                        trackInfoAlbum = result != null ? result.album : audioItem.album;
                                        trackInfoYear = result != null ? result.year : audioItem.year;
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        // Note that we're showing the track info.
                                        showingTrackInfo = true;

                                        Audio349345.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;

                            // Assets inside a folder are opened by a relative path. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                            // folder leaves the uri as it is.
                            if (folder != null && ! "".equals(folder))
                                filename = folder + "/" + audioItem.uri;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch below then shows the dialog from the item's
                            // own fields instead.
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Done with the task - discard it.
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                // Load the dialog on the UI thread.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Tell the system to discard the old dialog.
                                        removeDialog(3);

                                        // Pull the track info into the properties controls.
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = audioItem.artist;
                                        trackInfoAlbum = audioItem.album;
                                        trackInfoYear = audioItem.year;
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        // Note that we're showing the track info.
                                        showingTrackInfo = true;

                                        Audio349345.this.showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Neither an asset nor a live stream, so the uri is read by the file metadata
                    // task. Its listener swaps the progress dialog for the info dialog.
                    FileMetadataTask task = new FileMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
                else
                {
                    // With no pending item, the progress dialog is dropped and an error toast is
                    // shown. This is posted, so it runs after onPrepareDialog returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);

                                Toast.makeText(Audio349345.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case Audio349345.PERMISSIONS_REQUEST_WRITE_SETTINGS:
                // The write-settings screen gives back no meaningful result code, so canWrite is
                // checked directly and resultCode is ignored.
                if (canWriteSettings())
                {
                    // Both fields must still hold what requestWriteSettings stored. A declined
                    // dialog or a recreated activity leaves them at -1, and the chain stops here.
                    if (pendingRequestCode != -1 && pendingRequestExtra != -1)
                    {
                        // Now ask for file save permission (if we haven't already been given it).
                        requestFileSavePermission(pendingRequestCode, pendingRequestExtra);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without external storage nothing is sent to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Is external storage available?
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Is there a playlist?
            if (playlist != null)
            {
                AudioItem item = null;

                // If the item is valid...
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                // Stop if the item is invalid.
                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                // Live streams cannot become a sound of any type.
                if (item.type.isLiveStream())
                {
                    String typeName = getRingtoneLabel(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need telephony; notification and alarm sounds are allowed on
                // devices without it.
                if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Build the command.
                Intent intent = new Intent(this, SetRingtoneService.class);

                // Save item in the Intent.
                intent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_ITEM", item);

                // Save folder name in the Intent.
                intent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                // Save ringtone type key.
                intent.putExtra("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                // Issue the command.
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants that setAsRingtone
     * receives.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        String typeName = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)", and with only a year it gives "Song
     * (1999)". A null item, or one with no title and no uri, yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With no artist, album or year the title stands alone, with no empty parentheses.
                if (! hasArtist && ! hasAlbum && ! hasYear)
                {
                    nowPlaying = itemTitle;
                }
                else
                {
                    nowPlaying = itemTitle + " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;

                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlaying += album;

                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                if (item.isWebLink())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += item.uri;
                }
            }
            else
            {
                // Without a title the uri is used on its own. A null or empty uri leaves the text
                // empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        // Any text is wrapped in the listening_to format; an empty one stays empty, so that
        // callers fall back to the station name.
        if (nowPlaying.length() > 0)
            nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Submit the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start playing.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // getCurrentIndex may return -1 when no track is current, and that value is
                    // sent as TRACK_INDEX unchanged.
                    int index = 0;

                    if (playlist != null)
                        index = playlist.getCurrentIndex();

                    intent.putExtra("com.fenvevio.ostkokikokicilik.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenvevio.ostkokikokicilik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Start the service.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Start the service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is playing the list...
                if (isServiceOnPlaylist())
                {
                    // Start the service.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // When the service is not on our list, only our current index moves and the
                    // list redraws; nothing plays.
                    playlist.previous();

                    // Ask the adapter to refresh.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // If the service is playing the list...
                if (isServiceOnPlaylist())
                {
                    // Ask the service to advance the track.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Ask the adapter to refresh.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The spinner can start only once refreshItem exists. Until onCreateOptionsMenu provides it,
     * the request waits in startProgressPending.
     */
    private void startRefreshSpinner()
    {
        // Is the spinner ready?
        if (refreshItem != null)
        {
            // Start the progress spinner.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
        {
            // Start the progress spinner when the action is ready.
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // Is the spinner ready?
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressPending = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. It is enabled only
     * while the service is on our playlist.
     */
    private void updatePlayerUi()
    {
        // Seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // If the service is playing our playlist...
            if (audioService != null && isServiceOnPlaylist())
            {
                // Enable the seek bar.
                seekBar.setEnabled(true);

                // If the player is active, show its position and duration.
                if (audioService.isPrepared())
                {
                    // The maximum is the track duration in ms, matching the positions sent to
                    // setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Read the track title if we don't have one yet.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTrackTime = audioService.getDuration();

                    if (totalTrackTime != -1)
                    {
                        // Set the total track time.
                        setTotalTime(TimeFormatter.format(totalTrackTime));
                    }
                    else
                    {
                        // Set the total track time.
                        setTotalTime("0:00");
                    }

                    // If the player is currently playing a song, the cursor will advance with the update progress loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater,1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call and reads audioService when it fires, not
                // when it was set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Intentionally left blank.
                    }

                    // A drag seeks only while the service is on our playlist, but the time label
                    // follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // If the change came from a user gesture...
                        if (fromUser && audioService != null)
                        {
                            // Move the player cursor to the new position.
                            if (isServiceOnPlaylist())
                                audioService.seekTo(progress);

                            // Update the current time display.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Intentionally left blank.
                    }
                });

                // Update the play/pause buttons based on the player state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Player is not being used yet - disable the seek bar.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Load the playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Initialize the PlaylistManager.
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.action.LOAD", null, this, Audio349345_PlaylistManager.class);
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349345_playlist.json");
        // The two values passed here are 0 and 86400000 ms, 24 hours.
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        // Issue the command.
        startService(intent);
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist()
    {
        // Initialize the PlaylistManager.
        Intent intent = new Intent("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.action.SAVE", null, this, Audio349345_PlaylistManager.class);
        // The playlist goes through the static setCurrentPlaylist before the service starts, and only the
        // file name travels in the Intent.
        intent.putExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.FILENAME", "Audio349345_playlist.json");

        // Cache the playlist.
        Audio349345_PlaylistManager.setCurrentPlaylist(playlist);

        // Issue the command.
        startService(intent);
    }

    /**
     * Hand a loaded playlist to the service, keeping the service's current track if the playlists match.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // If the service's playlist is neither ours nor a match for the loaded one, the method
        // returns without touching the service. A service with no playlist gets the loaded one
        // directly.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null)
            {
                Playlist.update();

                // If the service's playlist is not our own...
                if (! activePlaylist.matches(playlist))
                {
                    // Leave the service alone if its playlist doesn't match the loaded one.
                    if (! activePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // If the service's index is -1 or no longer points at its current item, the
                    // item is found in the loaded list by object, then by uri. If neither finds it
                    // the result is -1, which isValidIndex rejects, so the loaded list keeps its
                    // own index.
                    int listIndex = activePlaylist.getCurrentIndex();

                    // If the service's index doesn't point at its current item, look the item up in the loaded playlist.
                    if (listIndex == -1 || ! AudioItem.areSame(activePlaylist.getItem(listIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();

                        if (audioServiceItem != null)
                        {
                            listIndex = loadedPlaylist.indexOf(audioServiceItem);

                            // If no match by object available, look for a URI match.
                            if (listIndex == -1)
                                listIndex = loadedPlaylist.indexOfUri(audioServiceItem.uri);
                        }
                        else
                        {
                            listIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(listIndex))
                        loadedPlaylist.setCurrentIndex(listIndex);
                }

                // Match the state of the service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The playback state was copied from the service above, so the list shows the same
            // playing or paused state once the service adopts it. Start position resets to 0 on
            // every handoff.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Pause shows only when the service is playing our playlist. Playback of another list shows
     * Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Set the player buttons based on their current state.
        boolean showPauseButton = (isPlaying && isServiceOnPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPauseButton)
            {
                // Hide play button.
                playButton.setVisibility(View.GONE);
            }
            else
            {
                // Show play button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String text)
    {
        // If some text was provided...
        if (text != null && text.length() > 0)
        {
            // If the toast hasn't been created yet, make one.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                // Show the toast.
                toast.setText(text);
                toast.show();
            }
        }
    }


    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * The text is also kept in statusText, which is saved in the bundle and compared with the "no
     * track" label.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as pendingRequestCode
     * values. 50 is the activity-result code for the settings screen. -1 is kept for "nothing
     * pending", so none of these may be -1 or collide with each other.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * activity must be assigned before execute(), because doInBackground uses it without a null
     * check. It runs off the main thread and reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio349345 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshList = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean isNetworkAllowed = NetworkUtils.isConnected();
                boolean isCacheAllowed = NetworkUtils.isOnWifi();
                boolean isPlaylistActive = true;
                boolean isTrackPlaying = false;

                // With a service, cache states are also brought in line with playback. If the
                // service is on another list, a placeholder stands in for the playing item.
                if (activity.audioService != null)
                {
                    // Is the service using our playlist?
                    isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the currently playing item.
                    AudioItem playingItem = (isPlaylistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Loop through our Playlist and make sure any cached items are in the right state.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // Quit if we were cancelled.
                        if (this.isCancelled())
                            break;

                        // Can't do much if the item is null.
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        // Get some properties from the item.
                        String url = item.uri;
                        // Recomputed for every item before use, so a value from the previous
                        // iteration never carries over.
                        isTrackPlaying = item.isSameTrack(playingItem);

                        // Is the item in the cache?
                        if (activity.cacheService.hasItem(url))
                        {
                            // Get the cached item.
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // Does the media file still exist in storage?
                            if (cacheItem.cached)
                            {
                                boolean fileExists = false;

                                // The file check runs only when the network is allowed. Otherwise
                                // fileExists stays false and every cached entry with a file loses
                                // its cached flag.
                                if (isNetworkAllowed && activity.cacheService != null && url != null && url.length() > 0)
                                {
                                    // Get the absolute path of the cached file.
                                    String fullPath = activity.cacheService.getPath(url);

                                    File cacheFile = new File(fullPath);
                                    fileExists = (cacheFile != null && cacheFile.exists());
                                }

                                // If the check is disabled or the media file is missing...
                                if (! fileExists)
                                {
                                    // Clear the file flag in the cached object.
                                    activity.cacheService.setAvailable(url, false);
                                    refreshList = true;
                                }
                            }

                            // If cache is allowed...
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads resume only when caching is allowed. Live streams
                            // are never downloaded.
                            if (isCacheAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote())
                                {
                                    // Ignore live streams.
                                    if (! item.type.isLiveStream())
                                    {
                                        // Start the download.
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                            }
                            else if(cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // Fix it.
                                if (!isTrackPlaying || !isPlaylistActive)
                                {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of our list is left over from earlier playback and is reset
                                    // to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }

                        // The current item's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if(isTrackPlaying && isPlaylistActive)
                        {
                            // Set the playing state.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                refreshList = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                // Set the paused state.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                refreshList = true;
                            }
                        }
                    }
                }
                else
                {
                    // Loop through our Playlist and make sure any cached items are in the right state.
                    int count = activity.playlist.size();

                    // Without a service only the file check runs; cache states are left as they
                    // are.
                    for (int i = 0; i < count; ++i)
                    {
                        // Quit if we were cancelled.
                        if (this.isCancelled())
                            break;

                        // Can't do much if the item is null.
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        // Get some properties from the item.
                        String url = item.uri;

                        // Is the item in the cache?
                        if (activity.cacheService.hasItem(url))
                        {
                            // Get the cached item.
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // Does the media file still exist in storage?
                            if (cacheItem.cached)
                            {
                                boolean fileExists = false;

                                if (isNetworkAllowed && activity.cacheService != null && url != null && url.length() > 0)
                                {
                                    // Get the absolute path of the cached file.
                                    String fullPath = activity.cacheService.getPath(url);

                                    File cacheFile = new File(fullPath);
                                    fileExists = (cacheFile != null && cacheFile.exists());
                                }

                                // If the check is disabled or the media file is missing...
                                if (! fileExists)
                                {
                                    // Clear the file flag in the cached object.
                                    activity.cacheService.setAvailable(url, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The refresh is skipped after cancellation even if entries changed.
            boolean refreshList = (Boolean) result;

            // Refresh the list if something changed.
            if (! isCancelled() && refreshList)
            {
                // Do we have a list?
                if (activity.recyclerView != null)
                {
                    // Get the Adapter.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    // Request the list be refreshed.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvevio.ostkokikokicilik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.fenvevio.ostkokikokicilik.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    /**
     * Receives results from Audio349345_PlaylistManager. LOADED and EXPANDED replace the playlist
     * with the manager's copy, which is passed through the static getCurrentPlaylist rather than in the
     * Intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Was the playlist loaded?
            if ("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if the service is playing the list.
                boolean servicePlaying = false;

                if (audioService != null)
                {
                    // Get the playlist from the service.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // servicePlaying is worked out before playlist is replaced below, so it
                    // compares the service's list with the old one. It is also true when the
                    // service has no playlist at all, and it can only be true when audioService is
                    // non-null.
                    servicePlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio349345_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Shuffle and repeat come from this activity's preferences and override
                    // whatever the loaded playlist carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Let the service know about the loaded playlist.
                    syncServicePlaylist(playlist);

                    // Hook up the Adapter to the RecyclerView.
                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is queued for saving at once. onStop also saves it, unless a
                    // save is already running.
                    savePlaylist();

                    // servicePlaying is set only inside the audioService null check above, so
                    // audioService is non-null here.
                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the player UI based on the player state.
                    updatePlayerUi();

                    if (audioService != null && isServiceOnPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            // Start the blinker timer if in Paused.
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the list is rebuilt from the track resources. The
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if the service is playing the list.
                boolean servicePlaying = false;

                if (audioService != null)
                {
                    // Get the playlist from the service.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Same comparison as for LOADED, made before playlist is replaced. No save is
                    // queued here, because expandPlaylist asks the manager to save after
                    // expanding.
                    servicePlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio349345_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Let the service know about the loaded playlist.
                    syncServicePlaylist(playlist);

                    // Hook up the Adapter to the RecyclerView.
                    updateAdapter();

                    // The spinner is stopped below even when the manager had no playlist to hand
                    // over.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Our list is no longer refreshing.
                stopRefreshSpinner();
            }
            else if ("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.fenvevio.ostkokikokicilik.Audio349345.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.fenvevio.ostkokikokicilik.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a LoadStatus constant.
                    LoadStatus status = LoadStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh spinner.
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intentionally left blank.
        }
    }


    // BroadcastReceiver for receiving updates from the service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist.
         * isServiceOnPlaylist is also false while audioService is null.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The playlist check comes before any action is examined, so even ERROR messages for
            // another playlist are dropped.
            String action = intent.getAction();

            // Is the service playing our playlist?
            if (! isServiceOnPlaylist())
                return;

            // Did the player state change?
            if ("com.fenvevio.ostkokikokicilik.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the player state out of the Intent.
                String stateString = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.STATE");

                // Update the player UI based on the player state.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing counts as playing for the buttons, so Pause shows while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Make sure Play and Pause are appropriately enabled.
                        updatePlayPauseButtons(true);

                        // Stop the blinker timer and show the time display.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Slide the progress bar over to the beginning.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop drops the reference.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        // Slide the progress bar over to the beginning.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        // Make sure Play and Pause are appropriately enabled.
                        updatePlayPauseButtons(false);

                        // Stop the blinker timer and show the time display.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the track title if we have set it to something other than the no track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // updatePlayerUi restarts the progress updater and refreshes the duration for
                    // the new track.
                    case Playing:
                        // Update the UI.
                        updatePlayerUi();

                        // Make sure Play and Pause are appropriately enabled.
                        updatePlayPauseButtons(true);

                        // Stop the blinker timer and show the time display.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // The blinking time display marks the paused state; any of the other states
                    // stops it.
                    case Paused:
                        // Make sure Play and Pause are appropriately enabled.
                        updatePlayPauseButtons(false);

                        // Start the blinker timer.
                        if (blinker != null)
                            blinker.start();

                        break;

                    default:
                        break;
                }

                // Get the Adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Request the list be refreshed.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // Or has the player's current position changed?
            else if ("com.fenvevio.ostkokikokicilik.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the position.
                if (seekBar != null)
                {
                    // seekBar is null after onStop, so position updates are skipped until
                    // updatePlayerUi finds it again. A missing extra gives 0.
                    int position = intent.getIntExtra("com.fenvevio.ostkokikokicilik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            // Is Now Playing text getting updated?
            else if ("com.fenvevio.ostkokikokicilik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Get the Now Playing text out of the Intent.
                String nowPlayingString = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the "no track" label. A non-empty text is blanked
                // instead when the player is stopped and a real title is already shown.
                if (nowPlayingString != null && nowPlayingString.length() != 0)
                {
                    // If the player is stopped and we have a real track title, blank it.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingString = "";
                    }
                }
                else
                {
                    // Use the no track label.
                    nowPlayingString = getString(R.string.no_track);
                }

                // Update the track title.
                setTrackTitle(nowPlayingString);
            }
            // Has the track advanced?
            else if ("com.fenvevio.ostkokikokicilik.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            // Did the service have a problem?
            else if ("com.fenvevio.ostkokikokicilik.broadcast.ERROR".equals(action))
            {
                // Get the error message out of the Intent.
                String errorMessage = intent.getStringExtra("com.fenvevio.ostkokikokicilik.extra.ERROR_MESSAGE");

                // Show the error string.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
