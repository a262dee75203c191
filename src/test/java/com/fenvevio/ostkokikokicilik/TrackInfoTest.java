/*
 * Holds two nested suites run by Enclosed. Jobs runs on every screen: it picks "Track info" from a
 * row's context menu and reads the dialog that follows. Rules checks ShoutcastInfo.parse and the
 * error codes that ShoutcastInfoTask reports. The shared helpers form one path: menuItem builds
 * the row's context menu and finds the entry, trackInfo selects it, idles and takes the latest
 * dialog, and sections flattens that dialog's six fields into one " | "-joined string for
 * comparison.
 */
package com.fenvevio.ostkokikokicilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** "Track info" from a row's context menu: station figures, file and asset tags, and the dialogs. */
@RunWith(Enclosed.class)
public class TrackInfoTest {

    /**
     * The expected station figures are joined with this separator, so the comparisons hold
     * whatever the platform's line separator is.
     */
    static final String NL = System.getProperty("line.separator");
    /**
     * The track URL on the station; fileAndAssetShowTheirTags registers file metadata under this
     * exact string.
     */
    static final String FILE = Harness.STATION + "/tracks/track1.mp3";

    /** The jobs, on each of the four screens. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Jobs {

        @Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return Harness.screens();
        }

        private final Harness harness = new Harness();
        private final Class<? extends Activity> screen;
        private final String asset;
        private final String file;
        private final String stream;

        /**
         * Derives the row names from the screen's own list, since the lists name the same items
         * differently. The first row is always taken as the asset. Which label a screen uses
         * decides the file row ("Track One" or "Track one") and the stream row ("Station" or
         * "Local Radio").
         */
        public Jobs(String name, Class<? extends Activity> screen, String title, List<String> rows) {
            this.screen = screen;
            asset = rows.get(0);
            file = rows.contains("Track One") ? "Track One" : "Track one";
            stream = rows.contains("Station") ? "Station" : "Local Radio";
        }

        @Test
        public void liveStreamShowsTheStationFigures() {
            // The title contains commas to show that the comma-separated status line keeps commas
            // inside the song title.
            Harness.startStation().setSongTitle("Song, with commas");
            try {
                Dialog info = trackInfo(harness.open(screen).get(), stream);
                String figures = "Station online" + NL + "Listeners: # (# unique)" + NL + "Peak listeners: #" + NL
                        + "Max listeners: 32" + NL + "Bitrate: 128 kbps";
                // The title section holds the row name, a blank line, then the song. Artist, album
                // and year are hidden. Listener counts depend on how many connections the station
                // has seen, so the regexes mask them as "#", while 32 and 128 are the station's
                // fixed maximum and bitrate.
                assertEquals(stream + NL + NL + "Song, with commas | - | - | - | " + figures + " | " + description(stream),
                        sections(info).replaceAll("Listeners: \\d+ \\(\\d+", "Listeners: # (#")
                                .replaceAll("Peak listeners: \\d+", "Peak listeners: #"));
            } finally {
                // Restores the station's default title so later tests see "Test Song" again.
                Harness.startStation().setSongTitle("Test Song");
            }
        }

        @Test
        public void fileAndAssetShowTheirTags() {
            // The file is tagged through the DATE key with "20190514", and the expected year is
            // "2019", so the dialog shows only the year part of a date. The asset is tagged
            // through the YEAR key with "2001", which shows unchanged.
            tag(DataSource.toDataSource(FILE), "File Artist", "File Album", MediaMetadataRetriever.METADATA_KEY_DATE, "20190514");
            // Every descriptor the app opens counts as the one asset.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            tag(DataSource.toDataSource("asset"), "Asset Artist", "Asset Album", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            try {
                Dialog info = trackInfo(harness.open(screen).get(), file);
                assertEquals(file + " | File Artist | File Album | 2019 | - | " + description(file), sections(info));
                info.dismiss();
                // A new screen: Robolectric's showDialog prepares a managed dialog only when creating it.
                info = trackInfo(harness.open(screen).get(), asset);
                assertEquals(asset + " | Asset Artist | Asset Album | 2001 | - | " + description(asset), sections(info));
            } finally {
                // Clears the descriptor transform so later tests open descriptors normally.
                DataSource.reset();
            }
        }

        @Test
        public void unreachableStationGivesTheFallbackAndIsNotAskedAgain() throws IOException {
            Activity activity = harness.open(screen).get();
            // With no station figures, only the title (just the row name, without a song line) and
            // the description stay visible.
            String fallback = stream + " | - | - | - | - | " + description(stream);
            try {
                // Stopping the station makes the look-up fail, which produces the fallback.
                Harness.stopStation();
                Dialog info = trackInfo(activity, stream);
                assertEquals(fallback, sections(info));
                info.dismiss();
                // The stream is remembered as bad: the dialog comes without a new look-up.
                List<Runnable> lookups = new ArrayList<>();
                // Tasks are collected instead of run, so an empty list proves that no new look-up
                // task was started for the stream.
                ShadowPausedAsyncTask.overrideExecutor(lookups::add);
                trackInfo(activity, stream);
                assertTrue(lookups.isEmpty());
            } finally {
                // Restarts the station for the tests that follow.
                Harness.startStation();
            }
        }

        @Test
        public void cancellingTheProgressDialogCancelsTheLookup() {
            Activity activity = harness.open(screen).get();
            List<Runnable> lookups = new ArrayList<>();
            // Capturing the task keeps the look-up from finishing while the progress dialog is
            // still up.
            ShadowPausedAsyncTask.overrideExecutor(lookups::add);
            activity.onContextItemSelected(menuItem(activity, stream));
            Dialog progress = ShadowDialog.getLatestDialog();
            // Exactly one look-up is queued, and the progress dialog is showing while it waits.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing() && lookups.size() == 1);
            progress.cancel();
            Harness.idle();
            // The look-up runs only after the cancel, as a late result would arrive.
            lookups.get(0).run();
            Harness.idle();
            // The latest dialog is still the cancelled progress dialog, so the late result opened
            // no info dialog.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }

        @Test
        public void infoDialogComesBackAfterRotation() {
            ActivityController<? extends Activity> controller = harness.open(screen);
            Dialog info = trackInfo(controller.get(), stream);
            String shown = sections(info);
            // recreate destroys and re-creates the activity, as a rotation does.
            controller.recreate();
            harness.pump();
            // Android then re-creates and prepares the managed dialog; Robolectric leaves that out.
            controller.get().showDialog(2);
            Dialog again = ShadowDialog.getLatestDialog();
            // The new dialog is a different object but must show the same sections, so the
            // looked-up info outlives the re-creation.
            assertTrue(again != info && again.isShowing());
            assertEquals(shown, sections(again));
        }

        /**
         * Registers artist, album and a year under the given source in the shadow retriever.
         * yearKey lets the file use the DATE key and the asset use the YEAR key.
         */
        private static void tag(DataSource source, String artist, String album, int yearKey, String year) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, yearKey, year);
        }

        /** The description the screen's list gives a row (a playlist's entries share its own). */
        private String description(String row) {
            // The asset is checked first so it gets its own description even on the playlist
            // screens.
            if (row.equals(asset)) {
                // "A short chime", "A short bell", "A low tone", "A short click"
                return asset.equals("Low Tone") ? "A low tone" : "A short " + asset.toLowerCase();
            }
            // On the M3U and PLS screens every non-asset row shares the playlist's description.
            // For example, on Audio349491 the stream row gives "From the station's PLS playlist".
            // Otherwise the file row and the stream row each get their own text.
            String list = screen == Audio349439.class ? "M3U" : screen == Audio349491.class ? "PLS" : null;
            return list != null ? "From the station's " + list + " playlist"
                    : row.equals(file) ? "A file from the station" : "The station's live stream";
        }
    }

    /** The rules the jobs rest on: the station page and why a look-up fails. */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {

        @Test
        public void parsesTheSevenStationValues() {
            // The page's seven comma-separated values map, by the assertion's order, to current 3,
            // status 1, peak 5, max 32, unique 4 and bitrate 128. Everything after the sixth comma
            // is the title, commas included.
            ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,32,4,128,Song, with, commas</body></html>");
            assertEquals("3 1 5 32 4 128 Song, with, commas", info.currentListeners + " " + info.status + " "
                    + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                    + info.bitrate + " " + info.getTitle());
            // Six values, or a non-numeric value where a number belongs, make parse return null.
            assertNull(ShoutcastInfo.parse("<html><body>3,1,5,32,4,128</body></html>"));
            assertNull(ShoutcastInfo.parse("<html><body>x,1,5,32,4,128,Song</body></html>"));
        }

        @Test
        public void failureCodesSayWhyThereAreNoFigures() throws IOException {
            // The station stand-in answers /7.html for any stream uri on its port, so a server that
            // is no station serves the "stream" here.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // Port 0 lets the system choose a free port, read back through getAddress().
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The status sits in an array so the handler lambda sees the change between look-ups.
            int[] status = {200};
            server.createContext("/", exchange -> {
                byte[] body = "<html><body>Not audio</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(status[0], body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            String stream = "http://localhost:" + server.getAddress().getPort() + "/page.html";
            try {
                // A 200 page that is not a status page gives code -3, then onDownloaded still
                // receives ShoutcastInfo.none(); a 404 gives the same.
                assertEquals(stream + " -3 none", lookUp(stream));
                status[0] = 404;
                assertEquals(stream + " -3 none", lookUp(stream));
            } finally {
                server.stop(0);
            }
            // Once the server is stopped nothing listens on the port, and the failure is reported
            // as -1 instead, again followed by none.
            assertEquals(stream + " -1 none", lookUp(stream));
        }

        /**
         * Returns the callbacks in the order they fired: the error URL and code, if any, then "
         * none" or " info".
         */
        private static String lookUp(String stream) {
            StringBuilder log = new StringBuilder();
            new ShoutcastInfoTask(new Downloader.DownloadListener() {
                @Override
                public void onDownloaded(ShoutcastInfo info) {
                    log.append(info == ShoutcastInfo.none() ? " none" : " info");
                }

                @Override
                public void onDownloadError(String url, int code) {
                    log.append(url).append(' ').append(code);
                }
            }).execute(stream);
            // Idling runs the main-thread callbacks that the task posted.
            Harness.idle();
            return log.toString();
        }
    }

    /** The row's context menu as the screen builds it, and its "Track info" entry. */
    static MenuItem menuItem(Activity activity, String row) {
        ContextMenuBuilder menu = Harness.contextMenu(activity, Harness.rows(activity).indexOf(row));
        for (int i = 0; i < menu.size(); i++) {
            // The entry is matched by its localized title, the same string resource the screen
            // uses for the menu.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                return menu.getItem(i);
            }
        }
        // Throwing AssertionError fails the test with the row's name when a row has no "Track
        // info" entry.
        throw new AssertionError("no Track info for " + row);
    }

    /** Picks "Track info" for the row and returns the info dialog that follows. */
    static Dialog trackInfo(Activity activity, String row) {
        activity.onContextItemSelected(menuItem(activity, row));
        // Idling lets the look-up finish and the progress dialog give way to the info dialog.
        Harness.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // Requiring title_text tells the info dialog apart from the progress dialog, which has no
        // such view.
        assertTrue("no info dialog", info.isShowing() && info.findViewById(R.id.title_text) != null);
        return info;
    }

    /** The info dialog's sections (title, artist, album, year, station, description); "-" when hidden. */
    static String sections(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Any view that is not VISIBLE, whether GONE or INVISIBLE, becomes "-". The " | "
            // separator is added only once text already exists, so nothing leads the string.
            text.append(text.length() > 0 ? " | " : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return text.toString();
    }
}
