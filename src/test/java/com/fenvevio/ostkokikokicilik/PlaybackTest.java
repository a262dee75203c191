/*
 * Checks playback on every screen through the Harness. Each Controls test opens a screen, taps
 * rows or buttons, and pumps the service starts that follow. It then compares AudioService state
 * with what the screen shows. Track ends are made by moving the main looper clock past the fixed
 * 60 s length, so completion handling and the next track happen inside the test. Rules checks
 * Playlist navigation and TimeFormatter without any screen.
 */
package com.fenvevio.ostkokikokicilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue "Playback": the controls of each screen and the AudioService rules they rest on. */
@RunWith(Enclosed.class)
public class PlaybackTest {

    /** The playback jobs, on each of the four screens. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Controls {

        /**
         * Every Controls test runs once per screen and is named by the screen's name.
         */
        @Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return Harness.screens();
        }

        private final Class<? extends Activity> screen;
        private final List<String> rows;
        private final Harness harness = new Harness();
        private Activity activity;

        /**
         * The parameter order follows the rows of Harness.screens.
         */
        public Controls(String name, Class<? extends Activity> screen, String title, List<String> rows) {
            this.screen = screen;
            this.rows = rows;
        }

        @Test
        public void playAndPauseSwitchTheButtons() {
            open();
            // Play with no row chosen starts the first row, and the pause button replaces the play
            // button.
            click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, harness.audio.getPlaybackState());
            assertEquals(rows.get(0), harness.audio.getCurrentItem().title);
            assertTrue(shown(R.id.pause) && !shown(R.id.play));
            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, harness.audio.getPlaybackState());
            assertTrue(shown(R.id.play) && !shown(R.id.pause));
        }

        @Test
        public void stopFromTheMenu() {
            open();
            // Row 0 is played first so that Stop has something to stop.
            tap(0);
            select(R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());
            assertTrue(shown(R.id.play) && !shown(R.id.pause));
        }

        @Test
        public void nextAndPreviousMoveTheLocalIndexOrTheService() {
            // Another screen's track plays: here only the local index moves, and nothing starts.
            Class<? extends Activity> otherScreen = screen == Audio349345.class ? Audio349470.class : Audio349345.class;
            Activity other = harness.open(otherScreen).get();
            Harness.row(other, 0).performClick();
            harness.pump();
            AudioItem playing = harness.audio.getCurrentItem();
            open();
            int starts = harness.started.size();
            // While another screen's item is current, next and prev move only this screen's
            // highlight and start no service. The assertion expects row 0 to end highlighted, as
            // from no selection next, next, prev gives 0, 1, 0.
            click(R.id.next);
            click(R.id.next);
            click(R.id.prev);
            assertTrue(Harness.row(activity, 0).isActivated() && !Harness.row(activity, 1).isActivated());
            assertEquals(starts, harness.started.size());
            assertEquals(playing, harness.audio.getCurrentItem());
            // Once this screen's own row plays, next and prev go through the service and change
            // the item that is playing.
            tap(0);
            click(R.id.next);
            assertEquals(rows.get(1), harness.audio.getCurrentItem().title);
            assertTrue(Harness.row(activity, 1).isActivated());
            click(R.id.prev);
            assertEquals(rows.get(0), harness.audio.getCurrentItem().title);
            assertTrue(harness.audio.isPlaying());
        }

        @Test
        public void seekBarDragMovesThePlayer() {
            open();
            tap(0);
            SeekBar bar = activity.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bar);
            // fromUser is true, as for a finger drag. The position is checked with at least 30000
            // ms, because playback may have moved on since the seek.
            drag.onProgressChanged(bar, 30000, true);
            drag.onStopTrackingTouch(bar);
            harness.pump();
            assertTrue(harness.audio.getCurrentPosition() >= 30000);
            // The current-time label shows the seek target as m:ss.
            assertEquals("0:30", text(R.id.time_current));
        }

        @Test
        public void shuffleAndRepeatAreKeptAndFollowedAtTrackEnd() {
            open();
            int last = rows.size() - 1;
            // The last row is used, so that with repeat off its end stops playback instead of
            // moving on.
            tap(last);
            // One click on each indicator turns on repeat of one track and turns on shuffle, as
            // the toasts and the icon show.
            click(R.id.indicator_repeat);
            assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            // Both modes are stored by enum name under these keys in the screens' preferences.
            assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
            // Repeat of one track wins over shuffle at the track's end: the same row starts again
            // from near 0.
            endTrack();
            assertEquals(rows.get(last), harness.audio.getCurrentItem().title);
            assertTrue(harness.audio.isPlaying() && harness.audio.getCurrentPosition() < 1000);

            // Both modes are turned off through the menu. The last row's end then stops the
            // player, matching a COMPLETED step past the end giving -1 in Rules.
            select(R.id.shuffle_mode_off);
            select(R.id.repeat_mode_off);
            assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
            assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
            assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
            endTrack();
            assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());
        }

        @Test
        public void titleAndTimesFollowTheService() {
            open();
            tap(0);
            assertEquals(rows.get(0), text(R.id.track_title));
            assertEquals("1:00", text(R.id.time_total));
            // 3.5 s of looper time move the clock on. The label shows whole seconds, so 0:03.
            idle(Duration.ofMillis(3500));
            assertEquals("0:03", text(R.id.time_current));
            // With the default modes, the end of row 0 brings row 1, and the time label resets to
            // 0:00.
            endTrack();
            assertEquals(rows.get(1), text(R.id.track_title));
            assertEquals("0:00", text(R.id.time_current));
        }

        @Test
        public void aTrackThatFailsShowsTheError() {
            // The player throws on this URL, which is row 2's source on every screen. The service
            // stays stopped, and the title label names the row that failed.
            ShadowMediaPlayer.addException(DataSource.toDataSource(Harness.STATION + "/tracks/track1.mp3"),
                    new IOException());
            open();
            tap(2);
            assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());
            assertEquals("Unable to play " + rows.get(2), text(R.id.track_title));
        }

        private void open() {
            activity = harness.open(screen).get();
            // Every test starts from the screen's full set of rows, which also shows that the
            // playlist is ready.
            assertEquals(rows, Harness.rows(activity));
        }

        private void tap(int row) {
            Harness.row(activity, row).performClick();
            harness.pump();
        }

        private void click(int id) {
            activity.findViewById(id).performClick();
            harness.pump();
        }

        private Menu menu() {
            Menu menu = Harness.menu(activity);
            // Lets the screen set checked and visible states before an item is looked up, as
            // happens before the menu is shown.
            activity.onPrepareOptionsMenu(menu);
            return menu;
        }

        private void select(int id) {
            // Selects the item without opening the menu, then pumps the service starts it causes.
            activity.onOptionsItemSelected(menu().findItem(id));
            harness.pump();
        }

        /** Lets the 60 s track play to its end, and what the service does next happen at once. */
        private void endTrack() {
            // Runs only the time left of the 60 s track: at 3500 ms it idles 56500 ms. A negative
            // position counts as 0.
            idle(Duration.ofMillis(60000 - Math.max(harness.audio.getCurrentPosition(), 0)));
            harness.pump();
        }

        private static void idle(Duration time) {
            shadowOf(Looper.getMainLooper()).idleFor(time);
        }

        private boolean shown(int id) {
            return activity.findViewById(id).getVisibility() == View.VISIBLE;
        }

        private String text(int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        private int drawable(int id) {
            ShadowDrawable shadow = Shadow.extract(((ImageView) activity.findViewById(id)).getDrawable());
            // Resource id the drawable was created from, so icons are compared by id.
            return shadow.getCreatedFromResId();
        }

        private SharedPreferences prefs() {
            // Preferences file in which the screens store the repeat and shuffle modes.
            return harness.app.getSharedPreferences("com.fenvevio.ostkokikokicilik.AudioActivity", 0);
        }
    }

    /** The rules the service's track end and the time label rest on. */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {

        private static Playlist playlist(int size) {
            // Builds a list of size asset tracks t0.wav, t1.wav and so on, using each name as
            // file, title and description.
            String[] files = new String[size];
            String[] types = new String[size];
            for (int i = 0; i < size; i++) {
                files[i] = "t" + i + ".wav";
                types[i] = "asset";
            }
            return new Playlist.PlaylistExpander("id", "Rules/list").addTracks(files, files, files, types).build();
        }

        private static int next(Playlist list, Playlist.AdvanceReason reason) {
            list.next(reason);
            return list.getCurrentIndex();
        }

        @Test
        public void nextAndPreviousFollowRepeatModes() {
            Playlist list = playlist(3);
            list.previous();
            // On a fresh list of three, previous lands on the last index, 2, and a MANUAL next
            // from there wraps to 0.
            assertEquals(2, list.getCurrentIndex());
            assertEquals(0, next(list, Playlist.AdvanceReason.MANUAL));
            list.previous();
            assertEquals(2, list.getCurrentIndex());
            // With repeat off, a COMPLETED next on the last track gives -1, and a COMPLETED next
            // from -1 starts again at 0.
            assertEquals(-1, next(list, Playlist.AdvanceReason.COMPLETED));
            assertEquals(0, next(list, Playlist.AdvanceReason.COMPLETED));
            // ONE_TRACK keeps the index on COMPLETED but still moves on a MANUAL next.
            list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            assertEquals(0, next(list, Playlist.AdvanceReason.COMPLETED));
            assertEquals(1, next(list, Playlist.AdvanceReason.MANUAL));
            // ALL_TRACKS wraps from 2 to 0 even on COMPLETED.
            list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            list.setCurrentIndex(2);
            assertEquals(0, next(list, Playlist.AdvanceReason.COMPLETED));
            // An empty list stays at -1 for both previous and next.
            Playlist empty = playlist(0);
            empty.previous();
            assertEquals(-1, empty.getCurrentIndex());
            assertEquals(-1, next(empty, Playlist.AdvanceReason.MANUAL));
        }

        @Test
        public void shufflePlaysEveryTrackOnceAndBacksUpTheSameWay() {
            Playlist list = playlist(8);
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // shuffle() draws the order, and next then walks it.
            list.shuffle();
            List<Integer> played = new ArrayList<Integer>();
            // Eight COMPLETED steps visit all eight tracks once each. A ninth runs off the end to
            // -1, since repeat is off.
            for (int i = 0; i < 8; i++) {
                played.add(next(list, Playlist.AdvanceReason.COMPLETED));
            }
            Set<Integer> distinct = new HashSet<Integer>(played);
            assertEquals(8, distinct.size());
            assertFalse(distinct.contains(-1));
            assertEquals(-1, next(list, Playlist.AdvanceReason.COMPLETED));
            // previous follows the shuffled order backwards: from the sixth track played back to
            // the fifth, and from the first it wraps to the last.
            list.setCurrentIndex(played.get(5));
            list.previous();
            assertEquals(played.get(4), Integer.valueOf(list.getCurrentIndex()));
            list.setCurrentIndex(played.get(0));
            list.previous();
            assertEquals(played.get(7), Integer.valueOf(list.getCurrentIndex()));
        }

        @Test
        public void timesFormatMinutesHoursAndNegatives() {
            // 59999 ms truncates to 0:59. An hour adds a leading field with zero-padded minutes,
            // and negative times clamp to 0:00.
            assertEquals("0:59", TimeFormatter.format(59999));
            assertEquals("1:02:03", TimeFormatter.format(3723000));
            assertEquals("0:00", TimeFormatter.format(-5000));
        }
    }
}
