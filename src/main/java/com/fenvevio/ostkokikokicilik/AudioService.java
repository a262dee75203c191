/*
 * Drives a single MediaPlayer through prepare, start, pause and release, tracking PlaybackState
 * plus a prepared flag that says whether the player may be queried. Start commands and the bound
 * playlist lead into play, playCurrent and prepare, and then the player's callbacks take over.
 * onPrepared starts or parks the track, onCompletion asks the playlist for the next one, and
 * onError retries the same track before giving up through fail. Every setState broadcasts the new
 * state with the last player type, and prepare also announces track and title changes.
 */
package com.fenvevio.ostkokikokicilik;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to hand over their
 * playlist and read the player's state, and start it with the play, pause, stop, previous and next
 * actions. Every change is announced by a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.fenvevio.ostkokikokicilik.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String ACTION = PREFIX + "audio.action.";
    /**
     * Counted per track, so a track is attempted at most three times: the first prepare and two
     * retries.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Failed prepares of the current track. Screens reset it to 0 when they hand over a playlist;
     * after MAX_RETRIES retries the service gives up on the track.
     */
    public int retryCount;

    /**
     * Null before the first prepare and after every release; it is dereferenced only while
     * prepared is true or right after creation.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. It guards every call that needs a
     * prepared player: position, duration, seek, start and pause.
     */
    private boolean prepared;
    /**
     * Checked only in onPrepared, so changing it has no effect on a track that is already
     * prepared.
     */
    private boolean startPaused;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Copied from each start command that carries the extra and echoed on every STATE_CHANGED
     * broadcast; commands without the extra keep the last value.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY takes the track index extra (-1 or absent: the playlist's current track, or the first
     * one when none is selected). NEXT and PREVIOUS move the playlist by hand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                if (playlist != null) {
                    // Without a playlist, NEXT and PREVIOUS still call playCurrent, which then
                    // stops playback.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                playCurrent();
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null) {
                    playlist.previous();
                }
                playCurrent();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * A request for the track already loaded resumes it when paused and is ignored otherwise.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a current index of -1 (nothing selected) gives 0, and a current index of 4
            // gives 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // A new prepare happens when there is no player, no current track or a different uri. A
        // request for the same uri only has an effect when paused.
        if (player == null || currentItem == null || !item.isSameTrack(currentItem)) {
            prepare(item);
        } else if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused before onPrepared arrived: going back to Preparing lets onPrepared start
                // the track when it comes.
                setState(PlaybackState.Preparing);
            }
        }
    }

    /**
     * Plays the playlist's current track, or stops when the playlist has moved past its end.
     */
    private void playCurrent() {
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Releases the old player and prepares the item in a new one; onPrepared starts it.
     */
    private void prepare(AudioItem item) {
        // release clears prepared, so no getter touches the new player before onPrepared.
        release();
        // Compared by identity: a retry passes currentItem itself and keeps the retry count. Any
        // other object, even one with the same uri, counts as a new track, resets the count and
        // broadcasts TRACK_CHANGED.
        if (item != currentItem) {
            currentItem = item;
            retryCount = 0;
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        nowPlayingText = item.title != null ? item.title : "";
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened through a descriptor with offset and length because they sit
                // inside the APK, and the descriptor is closed once setDataSource has taken it.
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist != null ? playlist.folder : null));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // Everything else, streams and playlists included, goes to the player as a uri
                // string.
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows through the listeners
            // set above.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures skip the retry path and fail at once; RuntimeException covers the
            // IllegalStateException and IllegalArgumentException that setDataSource can throw.
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // A track paused while preparing stays paused once prepared
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Gives up on the current track: stops, then reports the error, so the message is what the
     * screens show last.
     */
    private void fail() {
        // The title is read first; stop leaves currentItem in place, so the message names the
        // track that failed.
        String title = currentItem != null ? currentItem.title : null;
        stop();
        send(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A successful prepare resets the retry count for the next error on this track.
        retryCount = 0;
        // Starts only if still Preparing and startPaused is off. A pause issued during preparation
        // has already set Paused, so the track stays paused.
        if (!startPaused && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist decides the next track from its repeat and shuffle modes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: the first error passes 0 < 2 and retries (count 1), the second passes 1 < 2 and
        // retries (count 2), and the third fails 2 < 2. Returning true marks the error handled, so
        // MediaPlayer does not also call onCompletion.
        if (retryCount++ < MAX_RETRIES) {
            prepare(currentItem);
        } else {
            fail();
        }
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist neither stops nor restarts the current track; the next play, next
        // or previous command uses the new one.
        this.playlist = playlist;
    }

    /**
     * When true, a prepared track stays paused instead of starting.
     */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Position in ms, or -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length in ms, or -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration() {
        return prepared && !isStreaming() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track the player is on (or was on last), null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Repeat and shuffle modes live in the playlist, which applies them when a track ends.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, sequential order is reported, matching the OFF default of
        // getRepeatMode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // Only a prepared player seeks, and the broadcast carries the requested ms, not the
            // position the player lands on.
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }
}
