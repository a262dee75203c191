/*
 * Covers the playlist managers. The parameterized Jobs suite takes the two expandable screens
 * through opening, expanding, refreshing, reloading, saving and rotating. It watches the manager
 * actions the harness records and the refresh item's spinner. Rules calls managers directly, to
 * check how saved files load, how a cancel ends an expand, what a save round trip keeps and how
 * station .m3u and .pls entries are parsed. Each manager keeps a STATUS in its own preferences
 * file, which several tests set by hand to mimic a manager at work. The static helpers at the end
 * build these names and read the recorded starts.
 */
package com.fenvevio.ostkokikokicilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Expandable playlists: loaded from their saved file, expanded, refreshed, reloaded and saved. */
@RunWith(Enclosed.class)
public class PlaylistsTest {

    /**
     * Manager actions, broadcasts and extras are named from this prefix plus the screen name and
     * ".PlaylistManager.".
     */
    static final String PACKAGE = "com.fenvevio.ostkokikokicilik.";
    static final String FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
    static final String STATUS = PACKAGE + "PlaylistManager.extra.STATUS";

    /** The jobs of the two screens whose playlist is expanded from the station's .m3u / .pls. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Jobs {

        @Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return Harness.expandableScreens();
        }

        private final String name;
        private final Class<? extends Activity> screen;
        private final List<String> rows;
        private final Harness harness = new Harness();

        public Jobs(String name, Class<? extends Activity> screen, String title, List<String> rows) {
            this.name = name;
            this.screen = screen;
            this.rows = rows;
        }

        /** The first open expands and saves; the second loads the saved file. */
        @Test
        public void opensFromItsFreshSavedPlaylist() {
            // A full open and close cycle. The first open finds no saved file and expands, and the
            // stop saves; pump runs those starts.
            harness.open(screen).pause().stop().destroy();
            harness.pump();
            assertTrue(savedFile(harness, name).exists());
            // The first cycle's starts are forgotten, so the checks see only the second open.
            harness.started.clear();
            Activity activity = harness.open(screen).get();
            assertTrue(actions(harness).contains("LOAD"));
            assertFalse(actions(harness).contains("EXPAND"));
            assertEquals(rows, Harness.rows(activity));
        }

        @Test
        public void expandsWithoutASavedPlaylist() {
            // Built without Harness.open so that the EXPAND start can be held back before it runs.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Intent expand = untilExpand(harness);
            // While the EXPAND waits, the refresh item shows its expanded action view. It must
            // collapse once the rows arrive.
            assertTrue(refreshItem(controller.get()).isActionViewExpanded());
            harness.run(expand);
            harness.pump();
            assertEquals(rows, Harness.rows(controller.get()));
            assertFalse(refreshItem(controller.get()).isActionViewExpanded());
        }

        @Test
        public void refreshesFromTheOptionsMenu() {
            Activity activity = harness.open(screen).get();
            harness.started.clear();
            MenuItem refresh = refreshItem(activity);
            // onOptionsItemSelected returns true for a handled item. The action view stays
            // expanded until the manager's result arrives after pump.
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertTrue(refresh.isActionViewExpanded());
            harness.pump();
            assertTrue(actions(harness).contains("EXPAND"));
            assertEquals(rows, Harness.rows(activity));
            assertFalse(refresh.isActionViewExpanded());
        }

        @Test
        public void reloadsOnReturn() {
            ActivityController<? extends Activity> controller = harness.open(screen);
            // pause and stop save the playlist, and the manager records SAVED as its status.
            controller.pause().stop();
            harness.pump();
            assertEquals("SAVED", prefs(harness, name).getString("STATUS", null));
            harness.started.clear();
            // Returning to the screen calls for a LOAD of the saved file, which gives back the
            // same rows.
            controller.restart().resume();
            harness.pump();
            assertTrue(actions(harness).contains("LOAD"));
            assertEquals(rows, Harness.rows(controller.get()));
        }

        @Test
        public void savesOnStop() {
            ActivityController<? extends Activity> controller = harness.open(screen);
            File file = savedFile(harness, name);
            // The file the open wrote is deleted, so its presence afterwards proves the stop saved
            // again. SAVE must be the only manager action.
            assertTrue(file.delete());
            harness.started.clear();
            controller.pause().stop();
            harness.pump();
            assertEquals(Arrays.asList("SAVE"), actions(harness));
            assertTrue(file.exists());
        }

        /** A rotation while the manager is at work keeps the rows that the manager holds. */
        @Test
        public void rotationWhileTheManagerWorksKeepsTheRows() {
            ActivityController<? extends Activity> controller = harness.open(screen);
            // With the status claiming EXPANDING, the recreated screen still shows the rows the
            // manager holds, without any pump.
            prefs(harness, name).edit().putString("STATUS", "EXPANDING").commit();
            controller.recreate();
            assertEquals(rows, Harness.rows(controller.get()));
        }

        @Test
        public void expandErrorStopsTheSpinner() throws Exception {
            // With the station down, the EXPAND fails. finally restarts the station, because every
            // later test shares it.
            Harness.stopStation();
            try {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
                Intent expand = untilExpand(harness);
                assertTrue(refreshItem(controller.get()).isActionViewExpanded());
                harness.run(expand);
                harness.pump();
                // The failure is the last broadcast. It is named after this screen's manager and
                // carries the status ERROR_EXPANDING.
                Intent error = harness.lastBroadcast();
                assertEquals(PACKAGE + name + ".PlaylistManager.broadcast.ERROR", error.getAction());
                assertEquals("ERROR_EXPANDING", error.getStringExtra(STATUS));
                assertFalse(refreshItem(controller.get()).isActionViewExpanded());
            } finally {
                Harness.startStation();
            }
        }
    }

    /** The managers' rules for saved files and the parsing of remote playlists. */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {

        private final Harness harness = new Harness();
        /**
         * Manager names in the same order as Harness.screens. Each has a _PlaylistManager class
         * and _track_* arrays.
         */
        private static final String[] MANAGERS = {"Audio349345", "Audio349439", "Audio349470", "Audio349491"};

        @Test
        public void loadRejectsStaleMissingAndCorruptFiles() throws Exception {
            save("stale.json");
            File stale = new File(harness.app.getFilesDir(), "stale.json");
            // The saved file is backdated two days, which makes it stale. A missing name must give
            // NOT_FOUND and unparsable JSON ERROR_LOADING, for every manager.
            assertTrue(stale.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            try (FileWriter writer = new FileWriter(new File(harness.app.getFilesDir(), "corrupt.json"))) {
                // JSON cut off inside an array, so parsing fails.
                writer.write("{\"items\": [");
            }
            for (String manager : MANAGERS) {
                assertEquals(manager, "STALE", notLoaded(manager, "stale.json"));
                assertEquals(manager, "NOT_FOUND", notLoaded(manager, "missing.json"));
                assertEquals(manager, "ERROR_LOADING", notLoaded(manager, "corrupt.json"));
            }
        }

        /** An EXPAND that a CANCEL has already reached ends cancelled, with one error broadcast. */
        @Test
        public void expandAfterACancelReportsTheCancelOnce() throws Exception {
            // An empty current playlist is set before the service runs.
            Audio349439_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Rules/list").build());
            Audio349439_PlaylistManager service = Robolectric.buildService(Audio349439_PlaylistManager.class).create().get();
            // CANCEL goes through onStartCommand and is seen at once. The EXPAND is then handled
            // directly, as the worker would after it.
            service.onStartCommand(manager("Audio349439", "CANCEL"), 0, 1);
            service.onHandleIntent(manager("Audio349439", "EXPAND"));
            List<String> errors = shadowOf(harness.app).getBroadcastIntents().stream()
                    .filter(intent -> (PACKAGE + "Audio349439.PlaylistManager.broadcast.ERROR").equals(intent.getAction()))
                    .map(intent -> intent.getStringExtra(STATUS)).collect(Collectors.toList());
            // Exactly one ERROR broadcast, with the cancel status, and the same status is kept in
            // the manager's preferences.
            assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
            assertEquals("CANCELLED_EXPANDING", prefs(harness, "Audio349439").getString("STATUS", null));
        }

        @Test
        public void savedPlaylistLoadsBackWithItemsTypesFolderAndModes() throws Exception {
            Playlist saved = save("trip.json");
            // Cleared first, so the loaded playlist cannot be the saved object itself.
            Audio349439_PlaylistManager.setCurrentPlaylist(null);
            harness.run(manager("Audio349439", "LOAD").putExtra(FILENAME, "trip.json"));
            Playlist loaded = Audio349439_PlaylistManager.getCurrentPlaylist();
            // matches and the item-by-item descriptions must both agree. The folder, repeat mode
            // and shuffle mode must come back as well.
            assertTrue(loaded.matches(saved));
            assertEquals(describe(saved), describe(loaded));
            assertEquals("Audio349345", loaded.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        }

        @Test
        public void m3uAndPlsEntriesBecomeStreamsOrTracks() {
            // Opening each screen has its manager expand the station's playlist into its current
            // playlist.
            harness.open(Audio349439.class);
            harness.open(Audio349491.class);
            check(Audio349439_PlaylistManager.getCurrentPlaylist(), R.array.Audio349439_track_descriptions);
            check(Audio349491_PlaylistManager.getCurrentPlaylist(), R.array.Audio349491_track_descriptions);
        }

        /** The entry with length -1 becomes a live stream, the other a track; both get the entry's description. */
        private void check(Playlist playlist, int descriptions) {
            // Index 1 of the descriptions array is the one that both parsed entries carry.
            String description = harness.app.getResources().getStringArray(descriptions)[1];
            // Items 1 and 2 are the parsed entries, and item 0 is the screen's own first track.
            assertEquals(Arrays.asList(Harness.STATION + "/stream|Station|" + description + "|STREAM",
                    Harness.STATION + "/tracks/track1.mp3|Track one|" + description + "|URL"),
                    describe(playlist).subList(1, 3));
        }

        @Test
        public void plainScreensNeverExpand() {
            List<Boolean> expandable = new ArrayList<>();
            for (String name : MANAGERS) {
                // Only the screens whose track arrays point at a remote playlist are expandable:
                // the second and the fourth.
                expandable.add(Playlist.isExpandable(harness.app, array(name + "_track_types"), array(name + "_track_files")));
            }
            assertEquals(Arrays.asList(false, true, false, true), expandable);
            for (Class<? extends Activity> screen : Arrays.asList(Audio349345.class, Audio349470.class)) {
                ActivityController<? extends Activity> controller = harness.open(screen);
                // Plain screens get no refresh item, and neither a stop nor a return starts an
                // EXPAND.
                assertEquals(null, refreshItem(controller.get()));
                controller.pause().stop();
                harness.pump();
                controller.restart().resume();
                harness.pump();
            }
            assertFalse(actions(harness).contains("EXPAND"));
        }

        @Test
        public void noSaveOrLoadWhileTheManagerExpands() {
            for (String name : new String[] {"Audio349439", "Audio349491"}) {
                // Status set before opening, so each screen finds its manager busy.
                prefs(harness, name).edit().putString("STATUS", "EXPANDING").commit();
            }
            for (Class<? extends Activity> screen : Arrays.asList(Audio349439.class, Audio349491.class)) {
                ActivityController<? extends Activity> controller = harness.open(screen);
                assertTrue(refreshItem(controller.get()).isActionViewExpanded());
                controller.pause().stop();
                harness.pump();
            }
            // Neither the opens nor the stops started any manager action while the status was
            // EXPANDING.
            assertEquals(new ArrayList<String>(), actions(harness));
        }

        private Intent manager(String name, String action) throws ClassNotFoundException {
            // Explicit intent to the manager class named after the screen, such as
            // Audio349439_PlaylistManager.
            return new Intent(PACKAGE + name + ".PlaylistManager.action." + action, null, harness.app,
                    Class.forName(PACKAGE + name + "_PlaylistManager"));
        }

        private int array(String name) {
            // getIdentifier gives 0 when no array of that name exists.
            return harness.app.getResources().getIdentifier(name, "array", harness.app.getPackageName());
        }

        /** Saves the plain Audio349345 tracks (an asset, a url, a stream) through a manager's SAVE. */
        private Playlist save(String file) throws ClassNotFoundException {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(harness.app);
            expander.name = "Audio349345/playlist_822135_245788_349345";
            // Repeat and shuffle modes are set to values other than off, so that a round trip that
            // lost them would fail the check.
            expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Playlist saved = expander.addTracks(harness.app, R.array.Audio349345_track_files,
                    R.array.Audio349345_track_titles, R.array.Audio349345_track_descriptions,
                    R.array.Audio349345_track_types).build();
            saved.setCurrentIndex(2);
            // SAVE writes the current playlist of the Audio349439 manager, so this playlist is set
            // there first.
            Audio349439_PlaylistManager.setCurrentPlaylist(saved);
            harness.run(manager("Audio349439", "SAVE").putExtra(FILENAME, file));
            return saved;
        }

        /** Runs a LOAD and returns the status its PLAYLIST_NOT_LOADED broadcast gives. */
        private String notLoaded(String name, String file) throws ClassNotFoundException {
            harness.run(manager(name, "LOAD").putExtra(FILENAME, file));
            // The LOAD must end with PLAYLIST_NOT_LOADED as the last broadcast, and its STATUS
            // gives the reason.
            Intent last = harness.lastBroadcast();
            assertEquals(PACKAGE + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last.getAction());
            return last.getStringExtra(STATUS);
        }

        private static List<String> describe(Playlist playlist) {
            // One string per item, uri|title|description|type, so item lists compare as plain
            // strings.
            return IntStream.range(0, playlist.size()).mapToObj(playlist::getItem)
                    .map(item -> item.uri + "|" + item.title + "|" + item.description + "|" + item.type)
                    .collect(Collectors.toList());
        }
    }

    /** Where a manager keeps its status. */
    static SharedPreferences prefs(Harness harness, String name) {
        // Each manager's own preferences file, in which it keeps STATUS.
        return harness.app.getSharedPreferences(PACKAGE + name + ".PlaylistManager", Context.MODE_PRIVATE);
    }

    static File savedFile(Harness harness, String name) {
        // Saved playlists are named <screen>_playlist.json in the app's files folder.
        return new File(harness.app.getFilesDir(), name + "_playlist.json");
    }

    /** The last word of every action the app started a service with (LOAD, EXPAND, SAVE...). */
    static List<String> actions(Harness harness) {
        // String.valueOf turns a null action into "null", so the filter never fails on it.
        return harness.started.stream().map(intent -> String.valueOf(intent.getAction()))
                .filter(action -> action.contains("PlaylistManager.action."))
                .map(action -> action.substring(action.lastIndexOf('.') + 1)).collect(Collectors.toList());
    }

    static MenuItem refreshItem(Activity activity) {
        return Harness.menu(activity).findItem(R.id.refresh);
    }

    /** Runs the services the app starts until it asks its manager to EXPAND; returns that intent, not yet run. */
    static Intent untilExpand(Harness harness) {
        while (true) {
            // Idles first, so anything the screen posted can start services.
            Harness.idle();
            Intent intent = shadowOf(harness.app).getNextStartedService();
            // Fails instead of looping forever when the queue empties without an EXPAND.
            assertNotNull("no EXPAND was started", intent);
            // Recorded in started, as pump does, so that actions also sees the starts run here.
            harness.started.add(intent);
            if (String.valueOf(intent.getAction()).endsWith("PlaylistManager.action.EXPAND")) {
                return intent;
            }
            harness.run(intent);
        }
    }
}
