/*
 * Parameterized Robolectric test that takes each screen's name, activity class, expected title and
 * expected rows from Harness.screens(). It checks what the screen shows at launch and what happens
 * when a row is tapped. Each run builds its own Harness, so every test opens a fresh screen.
 */
package com.fenvevio.ostkokikokicilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The jobs every screen offers, run on each of the four screens as it is launched. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The "{0}" pattern names each run after the first parameter, the name string that the
     * constructor ignores.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Harness.screens();
    }

    private final Class<? extends Activity> screen;
    private final String title;
    private final List<String> rows;
    private final Harness harness = new Harness();

    /**
     * The parameters follow the order of each Object[] from Harness.screens(): name, activity
     * class, title, rows. The name only labels the run.
     */
    public ScreensTest(String name, Class<? extends Activity> screen, String title, List<String> rows) {
        this.screen = screen;
        this.title = title;
        this.rows = rows;
    }

    @Test
    public void opensWithTitleControlsAndRows() {
        Activity activity = harness.open(screen).get();
        assertEquals(title, ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        assertTrue(activity.findViewById(R.id.seekbar) != null);
        assertEquals(rows, Harness.rows(activity));
    }

    @Test
    public void playsATappedRow() {
        Activity activity = harness.open(screen).get();
        // Row index 1 is tapped, so every screen's list needs at least two rows; the same index
        // then picks the expected title out of rows.
        Harness.row(activity, 1).performClick();
        // The tap's queued work is run by the harness before the playback state and the shown
        // title are read.
        harness.pump();
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getPlaybackState());
        assertEquals(rows.get(1), harness.audio.getCurrentItem().title);
        assertEquals(rows.get(1), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
