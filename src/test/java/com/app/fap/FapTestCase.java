package com.app.fap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import fapserver.FapServer;

/**
 * Runs the app under Robolectric against the server stand-in, on the port the app's setting
 * names, with a device that has the app's permissions and a position in Paris.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FapTestCase {

    protected static final double LATITUDE = 48.8566, LONGITUDE = 2.3522;
    protected static FapServer server;
    /** Requests of earlier tests still counted as pending: their answers went to a looper now gone. */
    protected static int pendingAtStart;

    @Before
    public void setUpDevice() {
        if (server == null)
            server = FapServer.start(FapServer.DEFAULT_PORT);
        pendingAtStart = AppData.getPendingRequests();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The app's GPS tracker starts again now that the permissions are given (on a phone they
        // were given before the start), so it follows the device's position.
        FapTools.gpsTracker = new GPSTracker(app);
        setLocation(LATITUDE, LONGITUDE);
        // The network is validated, as WorkManager's CONNECTED constraint asks; each test's app
        // gets its own WorkManager (its singleton would keep the first test's app).
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        WorkManager.getInstance(app).cancelAllWork();
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /**
     * Logs jean.dupont in on the login screen; gives the intent of the main screen it starts.
     */
    protected static Intent connectJean() {
        ConnectionActivity login = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("jean.dupont@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("Azerty123");
        login.findViewById(R.id.buttonConnexion).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Starts the main screen (as after a login) and waits until its requests, the panel download
     * included, are answered.
     */
    protected static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> AppData.getPendingRequests() <= pendingAtStart && FapApplication.panels_index > 1);
        return main;
    }

    protected static void setLocation(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10); // a GPS fix (GPSTracker drops those without an accuracy)
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Runs the main looper (where the server's answers arrive) until the condition holds.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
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
        ShadowLooper.idleMainLooper();
    }
}
