/*
 * Tests the itinerary screen for panel 13. It builds the screen the way the map and the list open
 * it, waits for the directions answer to be drawn as a single polyline, and checks the marker
 * popup, the distance and duration, and the navigation intent. Other tests cover a route that
 * cannot be drawn, an offline device, a campaign with no colour, a request dropped when the screen
 * stops, and the number of Volley queue threads over the screen's lifecycle.
 */
package com.app.fap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.base.BaseActivity;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.maputils.Route;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fapserver.Directions;
import fapserver.FapServer;
import fapserver.Json;
import io.realm.Realm;

public class ItinaryActivityTest extends FapTestCase {

    /** Opens the itinerary to panel 13 as the map and the list do, and lets its map load. */
    private ItinaryActivity openItinary() {
        // The controller is already set up; idle lets the map and its first requests run before
        // the screen is returned.
        ItinaryActivity activity = itinaryTo13().get();
        idle();
        return activity;
    }

    /** The itinerary to panel 13 as the map and the list open it, set up. */
    private static ActivityController<ItinaryActivity> itinaryTo13() {
        // Panel 13 must already be in the default Realm, which connecting the user loads;
        // otherwise panel is null and this throws.
        Panel panel = Realm.getDefaultInstance().where(Panel.class).equalTo("idPanel", 13).findFirst();
        // rechargeItinaryMap is a static flag on BaseActivity, so it is set again for every screen
        // built here.
        BaseActivity.rechargeItinaryMap = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItinaryActivity.class)
                .putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal()).putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
        return Robolectric.buildActivity(ItinaryActivity.class, intent).setup();
    }

    /** Live threads of the directions requests' queues. */
    private static long volleyThreads() {
        // Counts live threads whose class is in the Volley package, so the tests can compare queue
        // threads before, during and after the screen.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    private static GoogleMap map(ItinaryActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_map_itinary)).getExtendedMap();
    }

    @Test
    public void routeToAPanelWithItsDistanceDurationAndNavigation() throws Exception {
        startMain(connectJean());
        ItinaryActivity activity = openItinary();
        GoogleMap map = map(activity);
        // One polyline means the directions answer has been drawn.
        idleUntil(() -> map.getPolylines().size() == 1);
        assertEquals(1, server.getRequestCount("directions"));
        // Besides the user and the destination, the other panels in view also get markers, so
        // there are more than two.
        assertTrue(map.getMarkers().size() > 2); // the user, the panel and the panels in view

        Marker destination = null;
        // Keeps the last displayed marker whose data is panel 13; if there is none, destination
        // stays null and the next line throws.
        for (Marker m : map.getDisplayedMarkers())
            if (m.getData() instanceof Panel && ((Panel) m.getData()).getIdPanel() == 13)
                destination = m;
        // Converts the marker's position to screen pixels so that a down and up at that point
        // count as a tap on it.
        Point p = map.getProjection().toScreenLocation(destination.getPosition());
        View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.container_map_itinary).getView();
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
        assertTrue(activity.popupView.isAttachedToWindow());
        // Builds the expected route from the same directions answer the test server returns for
        // the user's location and panel 13's coordinates, so the shown distance and time can be
        // compared with the formatted values.
        Route route = Route.buildWithJSON(new JSONObject(Json.write(Directions.answer(LATITUDE + "," + LONGITUDE, "48.8555,2.3534"))));
        assertEquals(FapTools.distanceFormat(route.distance), activity.textViewDistance.getText().toString());
        assertEquals(FapTools.timeFormat(route.duration), activity.textViewTemps.getText().toString());

        activity.btnlaunchNavigation.performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The navigation intent targets panel 13's coordinates in driving mode.
        assertEquals("google.navigation:q=48.8555,2.3534&mode=d", navigation.getDataString());
    }

    @Test
    public void offlineOrWithoutARouteItSaysSo() {
        startMain(connectJean());
        // Advances the main looper by a minute before the location is moved.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        setLocation(40.7128, -74.0060); // across the ocean from the panels
        idle();
        openItinary();
        // The request is still sent, and the toast says the route cannot be drawn.
        idleUntil(() -> server.getRequestCount("directions") == 1 && ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.impossible_tracer_itineraire), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is marked as disconnected, so the next itinerary should not ask for a
        // route at all.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        openItinary();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.impossible_tracer_itineraire_device_off_line), ShadowToast.getTextOfLatestToast());
        // The count stays at 1: the offline screen sent no directions request.
        assertEquals(1, server.getRequestCount("directions"));
    }

    @Test
    public void aPanelOfACampaignWithoutColourStillGetsItsRoute() {
        startMain(connectJean());
        Realm realm = Realm.getDefaultInstance();
        Campagne campagne = realm.where(Campagne.class).equalTo("idCampagne", 1L).findFirst();
        // The colour is cleared inside a Realm transaction, since managed objects can only be
        // changed inside one.
        realm.executeTransaction(r -> campagne.setCampagneColor(null));
        ItinaryActivity activity = openItinary();
        idleUntil(() -> map(activity).getPolylines().size() == 1);
    }

    @Test
    public void aRouteCancelledByAStopIsAskedAgainOnTheReturn() throws Exception {
        startMain(connectJean());
        List<ActivityController<ItinaryActivity>> screen = new ArrayList<>();
        server.stop();
        // A bare socket on the server's port accepts the connection but never answers, so the
        // request stays pending until the screen stops.
        try (ServerSocket silent = new ServerSocket(FapServer.DEFAULT_PORT)) { // the route is asked, not answered
            screen.add(itinaryTo13());
            // Waits until the request object exists, which means the route has been asked for,
            // before the screen is paused and stopped.
            idleUntil(() -> screen.get(0).get().jsonObjectRequest != null);
            screen.get(0).pause().stop();
        } finally {
            // The real server is restarted even if the steps above fail, so later tests still find
            // it.
            server = FapServer.start(FapServer.DEFAULT_PORT);
        }
        // On return the route is asked for again and drawn from the real server.
        screen.get(0).restart().resume();
        idleUntil(() -> map(screen.get(0).get()).getPolylines().size() == 1);
    }

    @Test
    public void everyRouteGoesThroughOneQueueThatStopsWithTheScreen() {
        startMain(connectJean());
        long before = volleyThreads();
        ActivityController<ItinaryActivity> screen = itinaryTo13();
        idleUntil(() -> map(screen.get()).getPolylines().size() == 1);
        // The number of threads that one itinerary screen's queue adds.
        long oneQueue = volleyThreads() - before;
        screen.pause().resume();
        // The pause and resume send a second directions request and draw the route again.
        idleUntil(() -> server.getRequestCount("directions") == 2 && map(screen.get()).getPolylines().size() == 1);
        // The second request used the same queue, because the thread count did not grow.
        assertEquals(oneQueue, volleyThreads() - before);
        screen.pause().stop().destroy();
        // Destroying the screen stops its queue, so the thread count goes back to the baseline.
        idleUntil(() -> volleyThreads() == before);
    }
}
