/*
 * Robolectric tests, run once for each screen in Harness.screens(), that pick a row's "set as"
 * context menu item and check what follows: the permission requests that must come first, the
 * refusal toasts, the service intent, and the default sound URI the service leaves behind.
 * openScreen registers MediaStand as the media store, mounts storage, allows the write-settings op
 * and grants storage, so each test breaks only the one precondition it is about. MediaStand keeps
 * every insert in static state that its onCreate clears, so tests can read the newest entry and
 * the file written for it. Tests call harness.pump() or harness.run() before reading MediaStand,
 * so the service has run by then.
 */
package com.fenvevio.ostkokikokicilik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone, notification sound or alarm sound from a row's context menu, on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of SetRingtoneService's action and extra names; the tests build RINGTONE_SET, ERROR,
     * RINGTONE_TYPE and AUDIO_FOLDER from it, so it must be the service's full class name plus a
     * dot.
     */
    private static final String PREFIX = "com.fenvevio.ostkokikokicilik.SetRingtoneService.";
    /**
     * The one runtime permission the screens ask for before starting the service; tests deny and
     * grant it on the shadow application.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** Context menu group -> sound type. */
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    /**
     * Each tuple is name, screen class, title and row titles, in the order the constructor takes
     * them; the name labels the run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Harness.screens();
    }

    private final Class<? extends Activity> screen;
    private final int streamRow;
    private final Harness harness = new Harness();
    private Activity activity;

    public RingtoneTest(String name, Class<? extends Activity> screen, String title, List<String> rows) {
        this.screen = screen;
        // A screen whose playlist has four rows keeps its live stream last, at index 3; the
        // two-row playlists keep it at index 1. The title argument is not needed here.
        this.streamRow = rows.size() == 4 ? 3 : 1;
    }

    @Before
    public void openScreen() {
        // Robolectric creates a fresh provider here, and its onCreate clears the static rows and
        // last entry left by an earlier test. This must come before the screen opens so the
        // service's inserts reach it.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(harness.app).grantPermissions(STORAGE);
        activity = harness.open(screen).get();
    }

    @Test
    public void setsBundledTrackAsEachSound() {
        // Row 0 is a track bundled with the app. Group 1 is the ringtone, 2 the notification sound
        // and 3 the alarm, so TYPES[group] is the default each pass must change. Each pass inserts
        // a new entry, so MediaStand.last moves on every time.
        for (int group = 1; group <= 3; group++) {
            assertTrue(choose(0, group));
            harness.pump();
            Uri entry = MediaStand.last;
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(harness.app, TYPES[group]));
            assertTrue(MediaStand.file(entry).length() > 44); // the track's bytes, not only a WAV header
            assertEquals(PREFIX + "RINGTONE_SET", harness.lastBroadcast().getAction());
        }
    }

    /**
     * With the write-settings op refused, the notification item first shows a dialog and starts no
     * service. Its positive button opens the system settings page for this package, and the
     * service starts only when that page returns.
     */
    @Test
    public void asksToWriteSettingsFirst() {
        setCanWrite(false);
        choose(0, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(harness.app).peekNextStartedService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, request.requestCode);
        Intent settings = request.intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The op is allowed again before the result is delivered, as it would be after the user
        // grants it, so the returned result can go on to start the service.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, startedType());
    }

    /**
     * For each sound, denying storage makes the screen ask for it with the group number as request
     * code (1, 2 or 3). It starts the service with the matching type only after a granted result
     * comes back.
     */
    @Test
    public void asksForStorageThenSets() {
        for (int group = 1; group <= 3; group++) {
            // The previous pass granted storage, so it is denied again at the top of each pass.
            shadowOf(harness.app).denyPermissions(STORAGE);
            choose(0, group);
            assertNull(shadowOf(harness.app).peekNextStartedService());
            IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(group, request.requestCode);
            String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[] {STORAGE}, asked);
            shadowOf(harness.app).grantPermissions(STORAGE);
            // The result intent carries the requested names and their grant results as parallel
            // arrays, which is how a permission request reports back.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[] {PackageManager.PERMISSION_GRANTED}));
            assertEquals(TYPES[group], startedType());
        }
    }

    @Test
    public void refusesWithToasts() {
        // Each refusal is a toast naming the sound. The live stream row cannot become the alarm,
        // and with storage removed no notification sound can be set.
        choose(streamRow, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The ringtone item is taken while telephony still reports a phone, so it exists. Once the
        // phone type is NONE the menu leaves it out, yet selecting the saved item still gets the
        // Wi-Fi toast.
        MenuItem ringtone = item(0, 1);
        shadowOf((TelephonyManager) harness.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals may have started the service.
        assertNull(shadowOf(harness.app).peekNextStartedService());
    }

    /** The service's sources: a remote track is fetched from the station; a missing asset gives
     *  ERROR and leaves neither a media entry nor a changed default behind. */
    @Test
    public void serviceFetchesRemoteTrackAndLeavesNothingOnError() {
        // Row 2 is served by the station (its share text ends in STATION + "/tracks/track1.mp3"),
        // so the service downloads it before making it the notification sound.
        choose(2, 2);
        harness.pump();
        Uri remote = MediaStand.last;
        assertEquals(remote, notificationSound());
        assertTrue(MediaStand.file(remote).length() > 0);
        choose(0, 2);
        // The service intent from the second choice is run directly with AUDIO_FOLDER replaced by
        // "missing", so the bundled asset cannot be found. The service then broadcasts ERROR, adds
        // no second media row and keeps the remote entry as the default.
        harness.run(shadowOf(harness.app).getNextStartedService().putExtra(PREFIX + "AUDIO_FOLDER", "missing"));
        assertEquals(PREFIX + "ERROR", harness.lastBroadcast().getAction());
        assertEquals(1, MediaStand.rows.size());
        assertEquals(remote, notificationSound());
    }

    private Uri notificationSound() {
        return RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * True when the screen handled the item.
     */
    private boolean choose(int row, int group) {
        return activity.onContextItemSelected(item(row, group));
    }

    /** The row's context menu entry of the group, as the screen builds it; null when not offered. */
    private MenuItem item(int row, int group) {
        // Harness.contextMenu builds the menu the screen would show on a long press. The loop
        // returns the first item in the group, and group numbers 1 to 3 match the TYPES index.
        ContextMenuBuilder menu = Harness.contextMenu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Pops the next started service, so each call uses up one start. It checks that the service is
     * SetRingtoneService and returns its sound type, or -1 when the extra is missing.
     */
    private int startedType() {
        Intent intent = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
    }

    /**
     * MODE_ERRORED makes the write check fail. The mode is set for this process's uid and package,
     * the pair the check looks up.
     */
    private void setCanWrite(boolean allowed) {
        // Settings.System.canWrite asks AppOpsManager for OP_WRITE_SETTINGS.
        shadowOf(harness.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), harness.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Media store stand-in: keeps the inserted rows and a file for each. */
    public static class MediaStand extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; tests reach the data through
         * the class. Index i holds the entry whose id is i + 1.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static Uri last;

        /**
         * Maps an entry to a cache file named by its id: entry id 3 gives media-3. openFile uses
         * the same name, so the bytes the service writes are the bytes the test measures.
         */
        static File file(Uri entry) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(),
                    "media-" + ContentUris.parseId(entry));
        }

        @Override
        public boolean onCreate() {
            rows.clear();
            last = null;
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the first insert gets id 1 and the second
            // id 2. delete never removes a row, so ids are never reused.
            last = ContentUris.withAppendedId(uri, rows.size());
            return last;
        }

        @Override
        public String getType(Uri uri) {
            // Turns the id back into list index id - 1 and returns the MIME type that was stored
            // with the entry.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns a mode such as "w" or "rw" into open flags; write modes include
            // create, so the first write makes the file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // No cursor is returned. Only insert, getType and openFile keep any state.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
