/*
 * Robolectric tests for the shared screen behaviour, in three groups under the Enclosed runner.
 * Jobs runs on each of the four screens, Expandable runs on the two screens whose playlist
 * expands, and Rules runs once against the adapter and the parent check. Each test instance owns a
 * fresh Harness. A test keeps the ActivityController so it can recreate the screen and read the
 * new activity. The static helpers at the end read menu titles, the marked current row, the
 * expected icon tint and the toolbar's title view. marked() also asserts that each row's activated
 * state and bold title agree, so every mark check tests that rule too.
 */
package com.fenvevio.ostkokikokicilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue "Screen base and list": toolbar colours, menus, share, rotation, and the rules under them. */
@RunWith(Enclosed.class)
public class ScreenMenusTest {

    /** The jobs on each of the four screens. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Jobs {

        /**
         * Same tuples as RingtoneTest: name, screen, title and row titles.
         */
        @Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return Harness.screens();
        }

        private final Class<? extends Activity> screen;
        private final List<String> rows;
        private final Harness harness = new Harness();
        /**
         * Kept so rotation can recreate the screen; activity must then be read again from it.
         */
        private ActivityController<? extends Activity> controller;
        private Activity activity;

        public Jobs(String name, Class<? extends Activity> screen, String title, List<String> rows) {
            this.screen = screen;
            this.rows = rows;
        }

        @Test
        public void opensInTheToolbarColours() {
            open();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            int titleColour = toolbarTitle(toolbar).getCurrentTextColor();
            assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                    ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
            assertEquals(titleColour, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
            assertEquals(tint(titleColour), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        }

        @Test
        public void longPressOpensTheTrackMenu() {
            // The phone type is set before the screen opens. With a GSM phone, row 1's menu is
            // headed by its title and offers all five items in this order.
            phoneType(TelephonyManager.PHONE_TYPE_GSM);
            open();
            ContextMenuBuilder menu = Harness.contextMenu(activity, 1);
            assertEquals(rows.get(1), menu.getHeaderTitle().toString());
            assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                    "Set as alarm sound", "Share"), titles(menu));
        }

        @Test
        public void sharesWhatPlaysAndARow() {
            open();
            // The tapped row must start playing, hence the pump, before the share option can name
            // it.
            Harness.row(activity, 0).performClick();
            harness.pump();
            assertTrue(activity.onOptionsItemSelected(Harness.menu(activity).findItem(R.id.share)));
            assertEquals("Listening to " + rows.get(0), shared());
            Menu rowMenu = Harness.contextMenu(activity, 2);
            // Share is the last context item, so it is reached by position. A row's share adds the
            // station's track URL to the title.
            assertTrue(activity.onContextItemSelected(rowMenu.getItem(rowMenu.size() - 1)));
            assertEquals("Listening to " + rows.get(2) + " " + Harness.STATION + "/tracks/track1.mp3", shared());
        }

        @Test
        public void goToCurrentTrackShowsItsToast() {
            open();
            // With nothing playing, going to the current track only shows a toast.
            assertTrue(activity.onOptionsItemSelected(Harness.menu(activity).findItem(R.id.goto_current_track)));
            assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void rotationKeepsRowsCurrentTrackAndModes() {
            open();
            // Row 1 plays, and repeat and shuffle are each switched once. After the rebuild,
            // shuffle must be tinted in the title colour and repeat must show the repeat-one icon.
            Harness.row(activity, 1).performClick();
            activity.findViewById(R.id.indicator_repeat).performClick();
            activity.findViewById(R.id.indicator_shuffle).performClick();
            harness.pump();
            List<String> before = Harness.rows(activity);
            String playing = harness.audio.getCurrentItem().title;
            controller.recreate();
            harness.pump();
            // recreate builds a new activity; the old reference would point at the destroyed one.
            activity = controller.get();
            assertEquals(before, Harness.rows(activity));
            // The mark is located by the playing title's position in the rows, not assumed to be
            // row 1.
            assertEquals(Arrays.asList(before.indexOf(playing)), marked(activity));
            int on = ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor();
            assertEquals(tint(on), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                    ((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }

        /** Rules: no ringtone item without a phone; with no track chosen the share names the station. */
        @Test
        public void fallbacksWithoutAPhoneOrATrack() {
            // Without a phone, row 0's menu drops the ringtone item. With no track chosen, the
            // share names the station instead of a track.
            phoneType(TelephonyManager.PHONE_TYPE_NONE);
            open();
            assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                    titles(Harness.contextMenu(activity, 0)));
            assertTrue(activity.onOptionsItemSelected(Harness.menu(activity).findItem(R.id.share)));
            assertEquals("Listening to Ostkokikokicilik", shared());
        }

        private void open() {
            controller = harness.open(screen);
            activity = controller.get();
        }

        private void phoneType(int type) {
            // Must run before open() for the menu to reflect it, as both callers do.
            shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
        }

        /** The text of the share the screen started last. */
        private String shared() {
            // Pops the next started activity, so each call consumes one share. The share must be a
            // plain-text ACTION_SEND.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals("text/plain", intent.getType());
            return intent.getStringExtra(Intent.EXTRA_TEXT);
        }
    }

    /** The refresh item of the two screens whose playlist expands. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Expandable {

        @Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // Only the screens whose playlist expands have a refresh item.
            return Harness.expandableScreens();
        }

        private final Class<? extends Activity> screen;
        private final List<String> rows;
        private final Harness harness = new Harness();

        public Expandable(String name, Class<? extends Activity> screen, String title, List<String> rows) {
            this.screen = screen;
            this.rows = rows;
        }

        @Test
        public void refreshProgressShowsKeepsThroughRotationAndHides() {
            ActivityController<? extends Activity> controller = harness.open(screen);
            MenuItem refresh = Harness.menu(controller.get()).findItem(R.id.refresh);
            assertTrue(controller.get().onOptionsItemSelected(refresh));
            assertTrue(refresh.isActionViewExpanded());
            // The manager's worker marks itself EXPANDING as it starts; the harness runs it only at pump()
            harness.app.getSharedPreferences(screen.getName() + ".PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
            // commit() has already written EXPANDING, so the rebuilt screen reads the manager as
            // running before pump() lets the worker finish.
            controller.recreate();
            Harness.idle();
            assertTrue(Harness.menu(controller.get()).findItem(R.id.refresh).isActionViewExpanded());
            harness.pump();
            assertFalse(Harness.menu(controller.get()).findItem(R.id.refresh).isActionViewExpanded());
            // After the expansion, the list shows exactly the screen's expected rows.
            assertEquals(rows, Harness.rows(controller.get()));
        }
    }

    /** The rules the screens rest on. */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {

        @Test
        public void adapterMarksTheCurrentRowAndReportsTapsAfterTheListChanges() {
            // setup() brings the activity far enough for setContentView.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            List<Integer> taps = new ArrayList<>();
            Playlist four = playlist(activity, R.array.Audio349345_track_files, R.array.Audio349345_track_titles,
                    R.array.Audio349345_track_descriptions, R.array.Audio349345_track_types);
            four.setCurrentIndex(2);
            // The tap listener records row indexes, and the menu creator titles its one item with
            // the row index it was given.
            PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
                    (menu, index) -> menu.add("row " + index), four, R.layout.audio_list_row_audio349345);
            RecyclerView list = new RecyclerView(activity);
            list.setId(R.id.recycler);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(adapter);
            activity.setContentView(list);
            assertEquals(Arrays.asList("Chime", "Beep", "Track One", "Local Radio"), Harness.rows(activity));
            assertEquals(Arrays.asList(2), marked(activity));

            Playlist two = playlist(activity, R.array.Audio349439_track_files, R.array.Audio349439_track_titles,
                    R.array.Audio349439_track_descriptions, R.array.Audio349439_track_types);
            two.setCurrentIndex(1);
            adapter.setPlaylist(two);
            assertEquals(Arrays.asList("Bell", "Station (M3U)"), Harness.rows(activity));
            assertEquals(Arrays.asList(1), marked(activity));
            Harness.row(activity, 1).performClick();
            assertEquals(Arrays.asList(1), taps);
            assertEquals(Arrays.asList("row 0"), titles(Harness.contextMenu(activity, 0)));
        }

        @Test
        public void parentIsReachableOnlyWhenAnotherAppClassIsNamed() {
            // Built without setup(), since isReachable needs only the instance.
            Child child = Robolectric.buildActivity(Child.class).get();
            AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
            // The check passes as soon as the list names an existing class other than the child. A
            // missing class name is passed over, and the child's own name does not count. A plain
            // Activity with no parent list is never reachable.
            Child.parents = new String[] {"com.example.Missing", Audio349345.class.getName()};
            assertTrue(checker.isReachable(child, "material"));
            Child.parents = new String[] {Child.class.getName(), "com.example.Missing"};
            assertFalse(checker.isReachable(child, "material"));
            assertFalse(checker.isReachable(Robolectric.buildActivity(Activity.class).get(), "material"));
        }

        /**
         * Builds a playlist from four parallel resource arrays of files, titles, descriptions and
         * types.
         */
        private static Playlist playlist(Context context, int files, int titles, int descriptions, int types) {
            return new Playlist.PlaylistExpander(context).addTracks(context, files, titles, descriptions, types).build();
        }

        /** A screen whose parent list the test sets. */
        public static class Child extends AndromoActivity {
            /**
             * Static so each test can set it just before a check; starts empty.
             */
            static String[] parents = new String[0];

            @Override
            public String[] getParentClassNamesArray() {
                return parents;
            }
        }
    }

    /**
     * Titles in menu order, so list comparisons also check the order.
     */
    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The rows shown as current: bold and activated (a row that is only one of them fails). */
    static List<Integer> marked(Activity activity) {
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < Harness.rows(activity).size(); i++) {
            View row = Harness.row(activity, i);
            Typeface face = ((TextView) row.findViewById(R.id.title)).getTypeface();
            // A null typeface counts as not bold, so an activated row with a plain title fails
            // here, as does a bold row that is not activated.
            assertEquals(row.isActivated(), face != null && face.getStyle() == Typeface.BOLD);
            if (row.isActivated()) {
                marked.add(i);
            }
        }
        return marked;
    }

    static PorterDuffColorFilter tint(int colour) {
        // The tint the screens are expected to apply: the colour drawn through the icon's shape.
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }

    static TextView toolbarTitle(Toolbar toolbar) {
        // Returns the toolbar child that shows the title text, since Toolbar creates that view
        // itself, and fails the test if there is none.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && toolbar.getTitle().equals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        throw new AssertionError("no toolbar title");
    }
}
