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
import com.app.fap.models.Panel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import fapserver.Directions;
import fapserver.Json;
import io.realm.Realm;

public class ItinaryActivityTest extends FapTestCase {

    /** Opens the itinerary to panel 13 as the map and the list do, and lets its map load. */
    private ItinaryActivity openItinary() {
        Panel panel = Realm.getDefaultInstance().where(Panel.class).equalTo("idPanel", 13).findFirst();
        BaseActivity.rechargeItinaryMap = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItinaryActivity.class)
                .putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal()).putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
        ItinaryActivity activity = Robolectric.buildActivity(ItinaryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static GoogleMap map(ItinaryActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_map_itinary)).getExtendedMap();
    }

    @Test
    public void routeToAPanelWithItsDistanceDurationAndNavigation() throws Exception {
        startMain(connectJean());
        ItinaryActivity activity = openItinary();
        GoogleMap map = map(activity);
        idleUntil(() -> map.getPolylines().size() == 1);
        assertEquals(1, server.getRequestCount("directions"));
        assertTrue(map.getMarkers().size() > 2); // the user, the panel and the panels in view

        Marker destination = null;
        for (Marker m : map.getDisplayedMarkers())
            if (m.getData() instanceof Panel && ((Panel) m.getData()).getIdPanel() == 13)
                destination = m;
        Point p = map.getProjection().toScreenLocation(destination.getPosition());
        View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.container_map_itinary).getView();
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
        assertTrue(activity.popupView.isAttachedToWindow());
        Route route = Route.buildWithJSON(new JSONObject(Json.write(Directions.answer(LATITUDE + "," + LONGITUDE, "48.8555,2.3534"))));
        assertEquals(FapTools.distanceFormat(route.distance), activity.textViewDistance.getText().toString());
        assertEquals(FapTools.timeFormat(route.duration), activity.textViewTemps.getText().toString());

        activity.btnlaunchNavigation.performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("google.navigation:q=48.8555,2.3534&mode=d", navigation.getDataString());
    }

    @Test
    public void offlineOrWithoutARouteItSaysSo() {
        startMain(connectJean());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        setLocation(40.7128, -74.0060); // across the ocean from the panels
        idle();
        openItinary();
        idleUntil(() -> server.getRequestCount("directions") == 1 && ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.impossible_tracer_itineraire), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        openItinary();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.impossible_tracer_itineraire_device_off_line), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getRequestCount("directions"));
    }
}
