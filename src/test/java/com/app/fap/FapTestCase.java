/*
 * Sets up each test's device and app state. It starts the FapServer once per process and resets
 * it, and records how many AppData requests are still pending. It grants permissions, rebuilds the
 * GPS tracker, feeds a position, reports validated Wi-Fi and installs a fresh WorkManager. Tests
 * log in through connect, open the main screen with buildMain or startMain, and pump the main
 * looper with idleUntil or settle until the answers arrive. After the test, closeMainScreens waits
 * for its requests to fall back to the recorded count, then destroys every main screen it opened.
 * The static fields outlive each test, so setUpDevice resets the ones that matter.
 */
package com.app.fap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.app.fap.activities.ConnectionActivity;
import com.app.fap.activities.MainActivity;
import com.app.fap.component.GPSTracker;
import com.app.fap.librairies.FapTools;
import com.app.fap.webservices.AppData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fapserver.FapServer;

/**
 * Runs the app under Robolectric against the server stand-in, on the port the app's setting
 * names, with a device that has the app's permissions and a position in Paris.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FapTestCase {

    /**
     * The device's first position in every test.
     */
    protected static final double LATITUDE = 48.8566, LONGITUDE = 2.3522;
    /**
     * Started by the first set-up and kept for the whole process.
     */
    protected static FapServer server;
    /** Requests of earlier tests still counted as pending: their answers went to a looper now gone. */
    protected static int pendingAtStart;
    protected static final String JEAN = "jean.dupont@example.com";
    /**
     * Set by setWifi; settle waits for the panel download only when it is true.
     */
    private static boolean validatedNetwork;
    /**
     * Elapsed-realtime nanoseconds of the last simulated fix; set back to 0 in each set-up.
     */
    private static long lastFix;
    /**
     * Every main screen built by buildMain, destroyed and cleared after each test.
     */
    private static final List<ActivityController<MainActivity>> mainScreens = new ArrayList<>();

    @Before
    public void setUpDevice() {
        if (server == null)
            server = FapServer.start(FapServer.DEFAULT_PORT);
        // Read before anything in this test sends a request, so that requests stranded by earlier
        // tests form the baseline every later wait compares against.
        pendingAtStart = AppData.getPendingRequests();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The app's GPS tracker starts again now that the permissions are given (on a phone they
        // were given before the start), so it follows the device's position.
        FapTools.gpsTracker = new GPSTracker(app);
        // Without this reset, the first fix would be pushed 5 s past the previous test's last fix.
        lastFix = 0;
        setLocation(LATITUDE, LONGITUDE);
        setWifi(true);
        // Each test's app gets its own WorkManager (its singleton would keep the first test's app).
        WorkManager.getInstance(app).cancelAllWork();
        Configuration configuration = new Configuration.Builder().build();
        // The delegate becomes the instance that WorkManager.getInstance returns, now bound to
        // this test's application.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /**
     * At the test's end, its requests under way are answered (not in the next test, where they
     * would upset the count of pending requests) and the main screens it opened close, with the
     * fragments the app keeps between screens.
     */
    @After
    public void closeMainScreens() {
        try {
            // Fails with an AssertionError after 15 s; the finally block closes the screens even
            // then.
            idleUntil(() -> AppData.getPendingRequests() <= pendingAtStart);
        } finally {
            for (ActivityController<MainActivity> main : mainScreens)
                main.pause().stop().destroy();
            mainScreens.clear();
        }
    }

    /**
     * The phone's Wi-Fi. WorkManager's CONNECTED constraint (the panel download) asks for a
     * validated network, one that reached the internet; an unvalidated one keeps the work waiting.
     */
    protected static void setWifi(boolean validated) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated)
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the capabilities to the current active network. INTERNET is always present, and
        // VALIDATED only when asked.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        validatedNetwork = validated;
    }

    /** Logs in from the launcher (accepting the RGPD text if asked): the main screen it starts. */
    protected static Intent connect(String login, String password) {
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        ((EditText) connection.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) connection.findViewById(R.id.editTextPassword)).setText(password);
        connection.findViewById(R.id.buttonConnexion).performClick();
        // Each pass runs the looper first, accepts a showing RGPD alert, and ends once the login
        // screen has started another activity. peek leaves that intent queued so started() can
        // take it.
        idleUntil(() -> {
            AlertDialog rgpd = ShadowAlertDialog.getLatestAlertDialog();
            if (rgpd != null && rgpd.isShowing())
                rgpd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return shadowOf(connection).peekNextStartedActivity() != null;
        });
        return started(MainActivity.class.getName());
    }

    protected static Intent connectJean() {
        return connect(JEAN, "Azerty123");
    }

    /** The next activity started for that class or action, skipping the others. */
    protected static Intent started(String classOrAction) {
        Intent intent;
        do {
            // Each call removes the intent from the queue, so the intents skipped here are lost to
            // later calls. An empty queue yields null, which ends the loop and means not found.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !classOrAction.equals(intent.getAction())
                && !classOrAction.equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return intent;
    }

    /** Opens the main screen (as after a login); it closes at the test's end. */
    protected static ActivityController<MainActivity> buildMain(Intent intent) {
        // setup drives the activity through creation up to resumed and visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mainScreens.add(main);
        return main;
    }

    /**
     * Opens the main screen (as after a login) and waits until its requests, the panel download
     * included, are answered.
     */
    protected static MainActivity startMain(Intent intent) {
        MainActivity main = buildMain(intent).get();
        settle();
        return main;
    }

    /**
     * Runs the main looper until the requests sent since the test's start are answered, the panel
     * download's included when the network lets WorkManager run it.
     */
    protected static void settle() {
        // Also waits for FapApplication.panels_index to exceed 1, unless the network is
        // unvalidated; in that case WorkManager holds the download back, and only the request
        // count is awaited.
        idleUntil(() -> AppData.getPendingRequests() <= pendingAtStart && (FapApplication.panels_index > 1 || !validatedNetwork));
    }

    protected static void setLocation(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10); // a GPS fix (GPSTracker drops those without an accuracy)
        // GPSTracker asks for a fix every 5 s at most (the location manager drops faster ones):
        // the device's next fix comes 5 s after the last.
        lastFix = Math.max(SystemClock.elapsedRealtimeNanos(), lastFix + 5_000_000_000L);
        location.setElapsedRealtimeNanos(lastFix);
        location.setTime(System.currentTimeMillis());
        // The provider is enabled before the location is simulated, so that listeners on GPS
        // receive it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Runs the main looper (where the server's answers arrive) until the condition holds.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        // A wall-clock deadline, so a test fails instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks due now. Answers posted from network threads only arrive between
            // passes, which is why the loop sleeps 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    protected static void idle() {
        // A single pass with no waiting for other threads, unlike idleUntil.
        ShadowLooper.idleMainLooper();
    }
}
