/*
 * Rig shared by the Robolectric suites. It starts one local HTTP station for all tests and makes
 * AsyncTasks run inline. It gives every MediaPlayer source a 60 s length and binds the screens to
 * a single AudioService instance. Tests open a screen with open, and after each user action they
 * call pump. pump takes the app's queued service starts one by one, records them in started, and
 * runs each through run, idling the main looper between steps. The static helpers read rows, menus
 * and broadcasts from a screen.
 */
package com.fenvevio.ostkokikokicilik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Joins the app's parts under Robolectric as Android would: the screens bind to a real AudioService,
 * every service the app starts is run, the broadcasts that follow are delivered, and the remote tracks
 * come from the radio station stand-in on this machine.
 */
class Harness {
    /**
     * Fixed port of the station. STATION is the base of every remote URL the tests use.
     */
    static final int PORT = 18000;
    static final String STATION = "http://localhost:" + PORT;
    /**
     * One station per test JVM, shared by every Harness. startStation and stopStation change it
     * under the class lock.
     */
    private static RadioStation station;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /**
     * Long-lived services by class, so repeated starts reach the same instance. AudioService is
     * entered in the constructor, so starts and binds share it.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Every intent the app started a service with, in order. */
    final List<Intent> started = new ArrayList<>();

    /** The four screens as test parameters: name, class, toolbar title, rows once the playlist is ready. */
    static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio349345", Audio349345.class, "Chimes", Arrays.asList("Chime", "Beep", "Track One", "Local Radio")},
                {"Audio349439", Audio349439.class, "Radio M3U", Arrays.asList("Bell", "Station", "Track one")},
                {"Audio349470", Audio349470.class, "Tones", Arrays.asList("Low Tone", "High Tone", "Track One", "Local Radio")},
                {"Audio349491", Audio349491.class, "Radio PLS", Arrays.asList("Click", "Station", "Track one")},
        });
    }

    /** The screens whose playlist is expanded from a remote playlist. */
    static Collection<Object[]> expandableScreens() {
        return screens().stream().filter(s -> s[0].equals("Audio349439") || s[0].equals("Audio349491"))
                .collect(Collectors.toList());
    }

    Harness() {
        startStation();
        // AsyncTasks run at once; their results still reach the UI thread through its looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 60000 ms duration and no preparation delay. The 1:00 total
        // label and the track-end timing in the tests rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.setupService(AudioService.class);
        running.put(AudioService.class, audio);
        // bindService for AudioService returns this instance's binder, so the screens and the
        // tests see the same service state.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    static synchronized RadioStation startStation() {
        // Later calls reuse the running station. A failure to start becomes an unchecked error
        // that fails the test.
        if (station == null) {
            try {
                station = new RadioStation();
                station.start(PORT);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return station;
    }

    static synchronized void stopStation() throws java.io.IOException {
        if (station != null) {
            station.stop();
            // Cleared so that a later startStation builds and starts a new station.
            station = null;
        }
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup takes the screen through create, start and resume, and pump then runs whatever
        // services the screen started.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        pump();
        return controller;
    }

    /** Runs each service start the app asked for, and what follows from it, until none is left. */
    void pump() {
        // Capped at 100 starts, so a chain of services that keep starting each other fails the
        // test instead of looping forever.
        for (int i = 0; i < 100; i++) {
            // Idles first, so that broadcasts and posted work from the previous step can queue
            // further starts.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent);
            run(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Delivers one intent to its service: an IntentService handles it in a fresh instance. */
    void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // An IntentService is run synchronously. A new instance gets onHandleIntent by
            // reflection, because the method is protected, and then onDestroy, much like one
            // queued job.
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                // Other services keep state across starts, so the stored instance is reused. The
                // first start creates one through onCreate.
                Service service = running.get(type);
                if (service == null) {
                    service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Idles again, so the service's broadcasts and posted callbacks reach the screens before
        // returning.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // No adapter means the screen has no playlist yet, so an empty list is returned.
        if (list.getAdapter() == null) {
            return titles;
        }
        // A forced measure and a 4000 px tall layout bind the rows as children before their titles
        // are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity screen, int index) {
        // Called for its layout step, so that the child at the index exists.
        rows(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The menu a long press on a row opens, built through the row's own context-menu path. */
    static ContextMenuBuilder contextMenu(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills a fresh builder through its own createContextMenu, with no long press
        // needed.
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    Intent lastBroadcast() {
        // Throws if nothing was broadcast yet. Callers use it right after a step that must
        // broadcast.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
