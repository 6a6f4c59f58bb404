/*
 * Shows the logged-in user's panels on a clustered map, draws a driving route from the user's
 * marker to one chosen panel, and opens a details popup over that panel's marker. onCreate reads
 * an optional destination panel id from the launch intent and builds campaign-coloured pins.
 * onResume sets up the map, and camera moves then reload the panels inside the visible bounds
 * through displayPanelsOnMap, which redraws every marker and asks for a route when a destination
 * exists. getRoute fetches directions with Volley, and drawRoute puts the polyline on the map.
 * Tapping the destination marker goes through preparePopup, initPopup and updatePopup, whose
 * button hands both positions to external navigation. The fields currentMarker, currentUserMarker
 * and currentPolyline, with the flags shouldShow, isRouteDrawed and _isLoadingItinary, decide
 * which of these steps run.
 */
package com.app.fap.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.SupportMapFragment;
import com.app.fap.R;
import com.app.fap.base.BaseActivity;
import com.app.fap.base.BaseLocationActivity;
import com.app.fap.interfaces.IInfoWindowPopupMarkerManager;
import com.app.fap.interfaces.IMapInfoItinaryButtonClickListener;
import com.app.fap.interfaces.IMapItinaryUpdateCurrentMarker;
import com.app.fap.interfaces.IMarkerItinaryClickListener;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.MapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.maputils.MapInfoAdapter;
import com.app.fap.maputils.OverlappingMarkerSpiderfier;
import com.app.fap.maputils.PanelClusterOptionsProvider;
import com.app.fap.maputils.Route;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;
import com.app.fap.models.User;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click, Realm-change, popup-manager, info-button and current-marker listener, so
 * the marker click listener built in setUpMap can call back into this activity.
 */
public class ItinaryActivity extends BaseLocationActivity implements View.OnClickListener,
        RealmChangeListener, IInfoWindowPopupMarkerManager, IMapInfoItinaryButtonClickListener, IMapItinaryUpdateCurrentMarker {

    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Measured size of the popup view, set in initPopup and used by updatePopup to centre the
     * popup over the marker.
     */
    private int _popupWidth;
    private int _popupHeight;
    public int panelItinaryCharged = 0;
    private boolean _isLoadingItinary = false;
    /**
     * One-shot flag: true at start and again after a recharge request in onResume, and cleared by
     * setMapNeedToCenter once the camera has been moved to the user.
     */
    boolean isMapNeedToCenter = true ;
    /**
     * The destination marker. It is the end point of every route request and the anchor of the
     * popup, and resetMarkers and dismissPopupWindow clear it.
     */
    private Marker currentMarker = null;
    JsonObjectRequest jsonObjectRequest;
    private RequestQueue queue;
    /**
     * Timeout in milliseconds for each directions request, used with zero retries.
     */
    final int MY_SOCKET_TIMEOUT_MS = 5000;
    /**
     * Visible map bounds, captured on camera changes and used as the area of the panel query.
     */
    LatLngBounds curScreen;
    /**
     * Local id of the destination panel: -1 when the intent carried none, a positive id while it
     * still has to be drawn, and 0 once its route has been requested.
     */
    long idPanel_destination;
    public Handler handlerItinary;
    private OverlappingMarkerSpiderfier oms;
    RealmResults<Panel> panels;
    private PopupWindow _popupWindow;
    View popupView;
    private Marker currentUserMarker;
    /**
     * Campaign id mapped to five coloured pins, in the order to-display, not geocoded, realized,
     * missing, new panel.
     */
    HashMap<Long, ArrayList<BitmapDescriptor>> campagnePins;
    private Polyline currentPolyline;
    TextView textViewNumPanneau, textViewStatut, textViewAdresse, textViewCirconscription, textViewNumArrond,
            textViewDistance, textViewTemps, textViewCirconscriptionLab,textViewCommentaire, textViewCodePostal;
    ImageButton btnClose;
    LinearLayout containerNumPanel, containerStatut, containerAdresse, containerCirconscription,
    containerCodePostal, containerArrondissement, containerCommentaire, containerDistance, containerTemp;
    Button btnlaunchNavigation;
    private ClusteringSettings clusterSetting;
    private PanelClusterOptionsProvider provider;
    /* Affichge de l'itinéraire */
    private String distance = "", duration = "";
    /**
     * True while a popup is waiting to be shown. It also blocks panel reloads on camera changes so
     * the map is not cleared under an opening popup.
     */
    private boolean shouldShow = false;
    /**
     * Set once a polyline is drawn, and stops camera changes from reloading panels, since that
     * reload clears the route.
     */
    boolean isRouteDrawed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinary);
        // The map fragment must exist before onResume calls setUpMapIfNeeded, which reads
        // mapFragment without a null check.
        createMapFragmentIfNeeded();
        configToolBar();
        changeHomeNavigationIcon(R.drawable.ico_back_nav_menu);
        findViewById(R.id.imageViewFilter).setOnClickListener(this);
        // -1 here means no destination panel was passed, so displayPanelsOnMap draws only the
        // filtered panels.
        idPanel_destination = getIdLocalPanel();
        // Needs the logged-in user and the base-class realm, because the pins are built per
        // campaign of that user.
        initCampagnePins();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        switch (item.getItemId()) {
            case android.R.id.home: // Mode back
                finish(); // close this activity and return to preview activity (if there is any)
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createMapFragmentIfNeeded() {
        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated the fragment manager restores the fragment, so it is
        // reused rather than a second map being added to the container.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.container_map_itinary);
        if (mapFragment == null) {
            mapFragment = createMapFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.container_map_itinary, mapFragment);
            fragmentTransaction.commit();
        }
    }

    protected SupportMapFragment createMapFragment() {
        return SupportMapFragment.newInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // A static flag raised elsewhere is consumed once here by flipping it back to false.
        // Pending handler messages are dropped and the map is recentred on the user.
        if (BaseActivity.rechargeItinaryMap){
            if (handlerItinary != null)
                handlerItinary.removeMessages(0);
            BaseActivity.rechargeItinaryMap = !BaseActivity.rechargeItinaryMap;
            isMapNeedToCenter = true ;
        }
        // Re-enables the base-class refreshes that onStop turned off. refreshMap then asks for the
        // route again if both markers exist.
        isNeedToRefresh = true ;
        refreshMap();
    }

    private void setUpMapIfNeeded() {
        if (map == null) {
            // On the first call the map arrives asynchronously, so the check below still sees null
            // and setUpMap runs only from this callback.
            mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    if (map != null) {
                        setUpMap();
                    }

                }
            });

        }

        // On later resumes the map already exists, so setUpMap runs again and replaces the cluster
        // settings, spiderfier and listeners with new instances.
        if (map != null)
            setUpMap();
    }


    private void setUpMap() {
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Initialisation d'un moteur de clustering
        clusterSetting = new ClusteringSettings();
        provider = new PanelClusterOptionsProvider(this);
        clusterSetting.clusterOptionsProvider(provider);
        map.setClustering(clusterSetting);
        // The spiderfier spreads markers that share a spot. Its marker arrays are reset on every
        // redraw in displayPanelsOnMap.
        oms = new OverlappingMarkerSpiderfier(map);
        map.setOnMarkerClickListener(new IMarkerItinaryClickListener(this, map, this, oms, clusterSetting, this));
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // A tap on empty map closes the popup and drops the destination and its route.
                // Clearing isRouteDrawed lets camera moves reload panels again.
                dismissPopupWindow();
                resetMarkers();
                isRouteDrawed = false;
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Runs before the reload check, so an open popup follows its marker on every pan
                // or zoom.
                updatePopup();
                // Reloads only at zoom 1 or more, with no popup pending and no route drawn. A pan
                // after a route is drawn keeps the route and does not refresh the panels.
                if (cameraPosition.zoom >= 1.0f && !shouldShow && !isRouteDrawed){
                    curScreen = map.getProjection().getVisibleRegion().latLngBounds;
                    loadPanelsWithMaxZoom(curScreen);
                }
            }
        });
        setMapNeedToCenter();
    }

    private void initCampagnePins(){
        campagnePins = new HashMap<>();
        // The base pins are decoded once, and each campaign then gets its own copies marked with
        // its colour.
        Bitmap pinToDisplay = BitmapFactory.decodeResource(getResources(), R.drawable.pin_to_displayed);
        Bitmap pinNotGeocoded = BitmapFactory.decodeResource(getResources(), R.drawable.pin_not_geocoded);
        Bitmap pinRealized = BitmapFactory.decodeResource(getResources(), R.drawable.pin_realized);
        Bitmap pinMissing = BitmapFactory.decodeResource(getResources(), R.drawable.pin_missing);
        Bitmap pinNewPanel = BitmapFactory.decodeResource(getResources(), R.drawable.pin_new_panel);
        RealmResults<Campagne> campagnes = Campagne.getCampagnes(UtilsUser.getUser(getApplicationContext()).getIdUser(), realm);
        for(Campagne campagne : campagnes){
            ArrayList<BitmapDescriptor> images = new ArrayList<>();
            // A campaign with no colour gets no entry, so its panels find no icons in
            // displayPanelsOnMap and are not drawn.
            if (null != campagne && campagne.getCampagneColor() != null){
                // The order of these five adds must match the order in which getMarkerOption
                // receives its five icons.
                images.add(drawCircleOnBitmap(pinToDisplay, campagne.getCampagneColor()));
                images.add(drawCircleOnBitmap(pinNotGeocoded, campagne.getCampagneColor()));
                images.add(drawCircleOnBitmap(pinRealized, campagne.getCampagneColor()));
                images.add(drawCircleOnBitmap(pinMissing, campagne.getCampagneColor()));
                images.add(drawCircleOnBitmap(pinNewPanel, campagne.getCampagneColor()));
                campagnePins.put(campagne.getIdCampagne(), images);
            }
        }
    }

    private void loadPanelsWithMaxZoom(LatLngBounds latLngBounds){
        // With no matching user the toast is the only effect, and the map keeps its current
        // markers.
        User user = User.getUserById(UtilsUser.getUser(getApplicationContext()).getIdUser());
        if (user != null){
            // The query below reads the curScreen field; it is taken from the current projection
            // only when the field is still null.
            if (curScreen == null)
                curScreen = map
                    .getProjection()
                    .getVisibleRegion()
                    .latLngBounds;
            // The result is kept in the panels field, which displayPanelsOnMap iterates.
            panels = user.getPanelsWithFiltersAndZoom(curScreen, getApplicationContext());
            displayPanelsOnMap();
        } else {
            Toast.makeText(ItinaryActivity.this, "Aucun utilisateur correspondant", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetMarkers() {
        // Drops the destination and removes the polyline from the map. The currentPolyline field
        // keeps its reference, and shouldShow is cleared so no popup reopens.
        if (currentMarker != null) {
            currentMarker = null;
        }
        if (currentPolyline != null) {
            currentPolyline.remove();
        }
        shouldShow = false;
    }

    private void displayPanelsOnMap() {
        if (map != null) {
            // re-initialisation du moteur de clustering
            oms.initMarkerArrays();
            map.clear();
            // map.clear() removed the user marker, so it is re-added first and can serve as the
            // route's starting point.
            createUserMarker();
            // Initialisation du constructeur des limites de la map
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Déclaration des icone d'affichage des marqueurs
            BitmapDescriptor blueMarkerToDisplayed = BitmapDescriptorFactory.fromResource(R.drawable.pin_to_displayed);
            BitmapDescriptor blackMarkerNotGeocoded = BitmapDescriptorFactory.fromResource(R.drawable.pin_not_geocoded);
            BitmapDescriptor greenMarkerRealized = BitmapDescriptorFactory.fromResource(R.drawable.pin_realized);
            BitmapDescriptor yellow_marker = BitmapDescriptorFactory.fromResource(R.drawable.pin_missing);
            BitmapDescriptor orange_marker = BitmapDescriptorFactory.fromResource(R.drawable.pin_new_panel);
            // Vérifier si un panneau de destination a été transmis à l'activité
            if (idPanel_destination > 0) {
                // Récupération du panneau ciblé
                final Panel panel_destination = Panel.getPanelByLocalId(idPanel_destination, realm);
                if (panel_destination != null) {
                    // Moves the user marker to the latest location fix so the route starts from
                    // there.
                    if (null != userLocation && null != currentUserMarker)
                        currentUserMarker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                    // Looks up the destination's campaign in campagnePins. If it is not found, no
                    // marker is added here, and the fallback after the panel loop may add one.
                    Iterator<Map.Entry<Long, ArrayList<BitmapDescriptor>>> it = campagnePins.entrySet().iterator();
                    MarkerOptions markerOptions = null;
                    while (it.hasNext()){
                        Map.Entry<Long, ArrayList<BitmapDescriptor>> campagne = it.next();
                        if (campagne.getKey() == panel_destination.getIdCampagne()){
                            ArrayList<BitmapDescriptor> images = campagne.getValue();
                            markerOptions = panel_destination.getMarkerOption(images.get(0), images.get(1), images.get(2), images.get(3), images.get(4));
                            break;
                        }
                    }
                    if (null != markerOptions){
                        currentMarker = map.addMarker(markerOptions);
                        builder.include(currentMarker.getPosition());
                    }
                    // Vérifier si le marqueur de l'utilisateur n'est pas null. Without a destination
                    // marker the route waits for the one added below the panel loop.
                    if (this.currentUserMarker != null && currentMarker != null) {
                        if (GenericTools.isDeviceOnline(ItinaryActivity.this)) {
                            getRoute(this.currentUserMarker.getPosition(),
                                    currentMarker.getPosition());
                            // Zeroing the id stops later redraws from re-adding the destination or
                            // requesting the route again. With 0, the check in the panel loop then
                            // lets every panel whose local id is not 0 be drawn.
                            idPanel_destination = 0;
                        } else {
                            resetMarkers();
                            Toast.makeText(this, getString(R.string.impossible_tracer_itineraire_device_off_line), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // nombre de panneaux a afficher
            int position = 0;
            // An empty result draws no panels and only dismisses the progress dialog.
            if (panels.size() > 0) {
                for (Panel panel : panels) {
                    // The loop stops once position exceeds the cap, so at most
                    // PANEL_NUMBER_MAX_MAP + 1 panels are drawn. With a cap of 100 and 150 panels
                    // it draws positions 0 to 100 and breaks at 101.
                    if (position > Constant.PANEL_NUMBER_MAX_MAP) break;
                    MarkerOptions markerOptions = null;
                    Iterator<Map.Entry<Long, ArrayList<BitmapDescriptor>>> it = campagnePins.entrySet().iterator();
                    while (it.hasNext()){
                        Map.Entry<Long, ArrayList<BitmapDescriptor>> campagne = it.next();
                        if (campagne.getKey() == panel.getIdCampagne()){
                            ArrayList<BitmapDescriptor> images = campagne.getValue();
                            markerOptions = panel.getMarkerOption(images.get(0), images.get(1), images.get(2), images.get(3), images.get(4));
                            break;
                        }
                    }
                    if (null != markerOptions){
                        Log.d("position itinary", String.valueOf(position));
                        Log.d("panel id itinary", String.valueOf(panel.getIdPanel()));
                        // Skips the destination panel, already drawn as currentMarker. With -1 (no
                        // destination) every panel is drawn.
                        if (idPanel_destination == -1 || panel.getIdPanelLocal() != idPanel_destination) {
                            builder.include(map.addMarker(markerOptions).getPosition());
                        }
                    }
                    position++;
                }
                // Vérifier si les panneaux ont été afficher sur la carte
                if (position == panels.size()) {
                    // Vérifier si l'utilisateur a selectionner un panneau dans l'aperçu cartographique
                    if (idPanel_destination != -1 && currentMarker == null) {
                        Panel panel = getPanelByIdLocal(idPanel_destination);
                        if (panel != null) {
                            // State 2 uses the to-display icon, 1 not geocoded, 3 keeps the
                            // realized icon, 4 or 7 missing, and anything else the new-panel icon.
                            if (panel.getIdStatePanel() == 2) {
                                greenMarkerRealized = blueMarkerToDisplayed;
                            } else if (panel.getIdStatePanel() == 1) {
                                greenMarkerRealized = blackMarkerNotGeocoded;
                            } else if (panel.getIdStatePanel() == 3) {
                                // l'icône "réalisé" reste sélectionnée
                            } else if (panel.getIdStatePanel() == 4 || panel.getIdStatePanel() == 7) {
                                greenMarkerRealized = yellow_marker;
                            } else {
                                greenMarkerRealized = orange_marker;
                            }
                            // Uses the single-icon getMarkerOption, so this marker has no campaign
                            // colour.
                            currentMarker = map.addMarker(panel.getMarkerOption(greenMarkerRealized));
                        }
                    }
                    // Writes a null string extra under the panel key of the launch intent. The
                    // idPanel_destination field itself is not changed here.
                    reinitIdLocalPanel();
                    // refreshMap requests the route whenever both markers exist, which covers a
                    // destination added by the fallback above.
                    refreshMap();
                }
            }else {
                try {
                    dismissProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The map is not ready yet, so setup is started instead. The camera-change listener
            // installed there loads the panels later.
            setUpMapIfNeeded();
        }
    }

    /**
     * Only one directions request at a time. The flag is set here and cleared in both the success
     * and error listeners (and in onStop, which cancels the request), so calls in between are
     * dropped.
     */
    private void getRoute(final LatLng fromPosition, final LatLng toPosition) {
        if(!_isLoadingItinary){
            _isLoadingItinary = true;
            // The progress bar is shown only when online, but the request is still queued when
            // offline.
            if(GenericTools.isDeviceOnline(ItinaryActivity.this)) {
                showProggressBar();
            }
            final String url = MapTools.getGoogleDirectionUrl(fromPosition, toPosition, ItinaryActivity.this);
            // One queue serves every route request of the screen; onDestroy stops it.
            if (queue == null)
                queue = Volley.newRequestQueue(ItinaryActivity.this);
            // The empty string is the request body, and the JSON response is parsed by
            // Route.buildWithJSON.
            jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, "", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    final Route route = Route.buildWithJSON(response);
                    dismissProgressDialog();
                    // The formatted values are stored for initPopup, which shows them the next
                    // time the popup opens.
                    distance = FapTools.distanceFormat(route.distance);
                    duration = FapTools.timeFormat(route.duration);
                    // Draws the route in dark grey without clearing the map, so the panel markers
                    // stay visible.
                    drawRoute(route, false, "#3d3d3d");
                    _isLoadingItinary = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    reInitializeDuration();
                    _isLoadingItinary = false;
                }
            });
            // A single attempt with a 5-second timeout and no retries, so a slow response goes
            // straight to the error listener.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonObjectRequest);
        }
    }

    protected void drawRoute(Route route, boolean clearMap, String colorCode) {
        if(map == null || route == null) return;
        if(clearMap){
            map.clear();
        }
        // The user marker is removed so it can be re-added from the user's stored marker options.
        // It is added again only when this field held a marker.
        if (currentUserMarker != null)
            currentUserMarker.remove();

        if(null != currentPolyline)
            currentPolyline.remove();
        User user = UtilsUser.getUser(getApplicationContext());
        if (currentUserMarker != null && null != user)
            currentUserMarker = map.addMarker(user.getMarkerOption());
        // A route missing either end location is not drawn. The state is reset and the user is
        // told the route could not be traced.
        if (route.startLocation != null && route.endLocation != null) {
            isRouteDrawed = true;
            currentPolyline = route.drawOnMap(this, map, colorCode);
            // Fits the camera to the route's start and end points.
            route.boundsMap(map, route.startLocation, route.endLocation);
        }else{
            reInitializeDuration();
            resetMarkers();
            reinitState();
            // The response can arrive after finish() was called, so no toast is shown on a
            // finishing activity.
            if (!isFinishing())
                Toast.makeText(this, getString(R.string.impossible_tracer_itineraire), Toast.LENGTH_SHORT).show();
        }
    }

    private void reInitializeDuration(){
        // Clears the static strings on MapInfoAdapter. The distance and duration fields of this
        // activity keep their values.
        MapInfoAdapter.duration = "";
        MapInfoAdapter.distance = "";
    }

    /**
     * Stops listening to the panel results, halts base-class refreshes and cancels any directions
     * request in flight. A cancelled request calls neither listener, so its flag is cleared here
     * and the route is asked again on resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(panels != null)
            panels.removeChangeListener(this);
        isNeedToRefresh = false;
        if(jsonObjectRequest != null){
            jsonObjectRequest.cancel();
        }
        _isLoadingItinary = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue shared by every route request of this screen. It is stopped only here,
        // not in onStop.
        if (queue != null)
            queue.stop();
    }

    @Override
    public void onChange(Object element) {

    }
    @Override
    protected void refreshMap() {
        // The base-class refresh runs first, then the user marker is moved to the latest location
        // and the route is requested again. getRoute drops the call while an earlier request is
        // still running.
        super.refreshMap();
        if (userLocation != null && currentUserMarker != null)
            currentUserMarker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
        if (currentMarker != null && currentUserMarker != null)
            if (GenericTools.isDeviceOnline(ItinaryActivity.this)) {
                getRoute(currentUserMarker.getPosition(), currentMarker.getPosition());
            } else {
                resetMarkers();
                Toast.makeText(this, getString(R.string.impossible_tracer_itineraire_device_off_line), Toast.LENGTH_SHORT).show();
            }
    }

    private Panel getPanelByIdLocal(long idLocal) {
        User user = UtilsUser.getUser(getApplicationContext());
        // Returns a new empty Panel when there is no logged-in user. With a user,
        // User.getPanelById may return null, and the caller checks for that.
        Panel panel = new Panel();
        if (user != null){
            panel = User.getPanelById(idLocal);
        }
        return panel;
    }

    private void centerMap(LatLngBounds.Builder builder){
        // Initialisation de la vue limite
        final LatLngBounds bounds = builder.build();
        // Appliquer un padding
        final int padding = getResources().getDimensionPixelSize(R.dimen.map_bound_padding);
        try {
            // newLatLngBounds throws IllegalStateException before the map has been laid out, so
            // the same animation is retried from the map-loaded callback.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } catch (IllegalStateException exception){
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }
            });
        }
    }

    private void centerMapToMarker(Marker marker){

        // Defaults cover XHDPI and any density not listed. XXHDPI changes only the horizontal
        // offset, to 50.
        int offsetX = 40;
        int offsetY = 200;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Décalage du centre selon la densité de l'écran
        switch (metrics.densityDpi){
            case DisplayMetrics.DENSITY_LOW:// LDPI
                offsetX = 20;
                offsetY = 80;
                break;
            case DisplayMetrics.DENSITY_MEDIUM: // MDPI
                offsetX = 25;
                offsetY = 100;
                break;
            case DisplayMetrics.DENSITY_HIGH: // HDPI
                offsetX = 30;
                offsetY = 150;
                break;
            case DisplayMetrics.DENSITY_XHIGH: // XHDPI
                break;
            case DisplayMetrics.DENSITY_XXHIGH: // XXHDPI
                offsetX = 50;
                break;
        }
        Projection projection = map.getProjection();
        Point markerPoint  = projection.toScreenLocation(marker.getPosition());
        // At HDPI, a marker at screen point (500, 800) gives a target of (530, 650). Centring the
        // camera there leaves the marker 30 px left of and 150 px below the centre.
        Point targetPoint  = new Point((markerPoint.x + offsetX), (markerPoint.y - offsetY));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(projection.fromScreenLocation(targetPoint));
        map.animateCamera(cameraUpdate);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageViewFilter){
            // The route and destination are dropped before the filter screen opens, so the map
            // redraws from the new filters on return.
            resetMarkers();
            startActivity(new Intent(this, FilterPanelActivity.class));
        }
    }

    @Override
    public void preparePopup(Marker marker){
        dismissPopupWindow();
        // A popup opens only for a panel marker while a route is drawn, and only when the tapped
        // marker sits at exactly the same latitude and longitude as the destination.
        if (marker.getData() instanceof Panel) {
            if(currentPolyline != null){
                if (currentMarker != null && marker.getPosition().latitude == currentMarker.getPosition().latitude
                    && marker.getPosition().longitude == currentMarker.getPosition().longitude) {
                    // shouldShow makes the updatePopup call at the end of initPopup show the
                    // window.
                    shouldShow = true;
                    currentMarker = marker;
                    initPopup(currentMarker);
                }
            }
        }
    }

    @Override
    public void launchNavigation(Panel panel) {
        // The two marker positions are handed to GenericTools.displayItinary; the panel's own
        // fields are not read.
        if (currentUserMarker != null && currentMarker != null){
            GenericTools.displayItinary(currentUserMarker.getPosition(), currentMarker.getPosition(), ItinaryActivity.this);
            resetMarkers();
            dismissPopupWindow();
        }
    }

    private void dismissPopupWindow() {
        // The destination is cleared only when a popup was actually showing. A hidden or
        // never-created popup leaves currentMarker as it is.
        if (_popupWindow != null && _popupWindow.isShowing()) {
            _popupWindow.dismiss();
            currentMarker = null;
        }
    }

    // si la fenètre popup a été ouvert mais ensuite l'utilisateur a zoomé ou déplacé le centre on est obligé de le refermer
    private void updatePopup(){
        // Nothing to do until a destination exists and initPopup has created the window.
        if (currentMarker == null || _popupWindow == null) return;

        // A marker scrolled out of view closes the popup and cancels any pending show.
        // currentMarker is kept, so the route stays the same.
        if (!map.getProjection().getVisibleRegion().latLngBounds.contains(currentMarker.getPosition())) {
            _popupWindow.dismiss();
            shouldShow = false;
            return;
        }

        // The window is first shown at (0, 0), and the update below then moves it over the marker.
        if(!_popupWindow.isShowing() && shouldShow) {
            _popupWindow.showAtLocation((View) findViewById(android.R.id.content),
                    Gravity.NO_GRAVITY, 0, 0);
            shouldShow = false;
        }

        Point p = map.getProjection().toScreenLocation(currentMarker.getPosition());
        // Centres the popup horizontally on the marker, with its bottom 100 px below the marker
        // point. For a marker at (540, 900) and a 400 by 300 popup, the window goes to (340, 700).
        _popupWindow.update(p.x - _popupWidth / 2, p.y - _popupHeight + 100, -1, -1);
    }

    private void initPopup(Marker marker){
        if(marker.getData() instanceof Panel){
            final Panel panel = (Panel) marker.getData();
            if(panel.isValid()) {
                // The popup layout is inflated and its views looked up only once and cached in
                // fields. Later calls only refill the texts.
                if(popupView == null){
                    popupView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_info_marker_itinary, null);
                    textViewNumPanneau = popupView.findViewById(R.id.textViewNumPanneau);
                    textViewAdresse = popupView.findViewById(R.id.textViewAdresse);
                    textViewCirconscription = popupView.findViewById(R.id.textViewCirconscription);
                    textViewDistance = popupView.findViewById(R.id.textViewDistance);
                    textViewTemps = popupView.findViewById(R.id.textViewTemps);
                    btnClose = popupView.findViewById(R.id.btnClose);
                    btnlaunchNavigation = popupView.findViewById(R.id.btnlaunchNavigation);
                    textViewCirconscriptionLab = popupView.findViewById(R.id.textViewCirconscriptionLab);
                    containerNumPanel = popupView.findViewById(R.id.containerNumPanel);
                    textViewStatut = popupView.findViewById(R.id.textViewStatut);
                    textViewCodePostal = popupView.findViewById(R.id.textViewCodePostal);
                    textViewNumArrond = popupView.findViewById(R.id.textViewNumArrond);
                    containerCommentaire = popupView.findViewById(R.id.containerCommentaire);
                    textViewCommentaire = popupView.findViewById(R.id.textViewCommentaire);
                    containerStatut = popupView.findViewById(R.id.containerStatut);
                    containerAdresse = popupView.findViewById(R.id.containerAdresse);
                    containerCirconscription = popupView.findViewById(R.id.containerCirconscription);
                    containerCodePostal = popupView.findViewById(R.id.containerCodePostal);
                    containerArrondissement = popupView.findViewById(R.id.containerArrondissement);
                    containerDistance = popupView.findViewById(R.id.containerDistance);
                    containerTemp = popupView.findViewById(R.id.containerTemp);
                }
                containerStatut.setVisibility(View.VISIBLE);
                // Maps the panel state to the state_panel array. Example: state 4 or 7 picks index
                // 3, state 5 picks index 4, and any unlisted state hides the row.
                if (panel.getIdStatePanel() == 2){
                    textViewStatut.setText(getResources().getStringArray(R.array.state_panel)[1]);
                } else if (panel.getIdStatePanel() == 1){
                    textViewStatut.setText(getResources().getStringArray(R.array.state_panel)[0]);
                } else if (panel.getIdStatePanel() == 3){
                    textViewStatut.setText(getResources().getStringArray(R.array.state_panel)[2]);
                } else if (panel.getIdStatePanel() == 4 || panel.getIdStatePanel() == 7){
                    textViewStatut.setText(getResources().getStringArray(R.array.state_panel)[3]);
                } else if (panel.getIdStatePanel() == 5) {
                    textViewStatut.setText(getResources().getStringArray(R.array.state_panel)[4]);
                } else {
                    containerStatut.setVisibility(View.GONE);
                    textViewStatut.setText(getString(R.string.undefined));
                }
                // The panel-number row is always hidden, even though its text is filled below.
                containerNumPanel.setVisibility(View.GONE);
                if (!GenericTools.isNullOrEmpty(String.valueOf(panel.getIdPanelLocal())))
                    textViewNumPanneau.setText(String.valueOf(panel.getIdPanelLocal()));
                else
                    textViewNumPanneau.setText(getString(R.string.undefined));
                if (!GenericTools.isNullOrEmpty(panel.getAddress())) {
                    containerAdresse.setVisibility(View.VISIBLE);
                    textViewAdresse.setText(panel.getAddress());
                } else {
                    containerAdresse.setVisibility(View.GONE);
                    textViewAdresse.setText(getString(R.string.undefined));
                }
                if (!GenericTools.isNullOrEmpty(panel.getCirconscription())){
                    containerCirconscription.setVisibility(View.VISIBLE);
                    textViewCirconscription.setText(panel.getCirconscription());
                } else {
                    containerCirconscription.setVisibility(View.GONE);
                    textViewCirconscription.setText(getString(R.string.undefined));
                }
                // Before the first route response the distance is empty, so its row is hidden; the
                // duration row below works the same way.
                if (!TextUtils.isEmpty(distance)){
                    containerDistance.setVisibility(View.VISIBLE);
                    textViewDistance.setText(distance);
                } else {
                    containerDistance.setVisibility(View.GONE);
                    textViewDistance.setText(getString(R.string.undefined));
                }
                if (!TextUtils.isEmpty(duration)){
                    containerTemp.setVisibility(View.VISIBLE);
                    textViewTemps.setText(duration);
                } else {
                    containerTemp.setVisibility(View.GONE);
                    textViewTemps.setText(getString(R.string.undefined));
                }
                // The listeners are set again on every call, so they act on the panel shown now
                // rather than an earlier one.
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopupWindow();
                    }
                });
                btnlaunchNavigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { launchNavigation(panel);
                    }
                });
                if (!GenericTools.isNullOrEmpty(panel.getCodePostal())){
                    containerCodePostal.setVisibility(View.VISIBLE);
                    textViewCodePostal.setText(panel.getCodePostal());
                } else {
                    containerCodePostal.setVisibility(View.GONE);
                    textViewCodePostal.setText(getString(R.string.undefined));
                }
                if (!GenericTools.isNullOrEmpty(panel.getArrondissement())){
                    containerArrondissement.setVisibility(View.VISIBLE);
                    textViewNumArrond.setText(panel.getArrondissement());
                } else {
                    containerArrondissement.setVisibility(View.GONE);
                    textViewNumArrond.setText(getString(R.string.undefined));
                }
                if (!GenericTools.isNullOrEmpty(panel.getComents())){
                    containerCommentaire.setVisibility(View.VISIBLE);
                    textViewCommentaire.setText(panel.getComents());
                }else {
                    containerCommentaire.setVisibility(View.GONE);
                    textViewCommentaire.setText(getString(R.string.undefined));
                }
            }
            // One PopupWindow wraps the cached view and is reused for every later popup.
            if(_popupWindow ==  null){
                _popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            final Display display = getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            // Measured against the screen size to get the width and height that updatePopup uses
            // for placement.
            popupView.measure(size.x, size.y);
            _popupWidth = popupView.getMeasuredWidth();
            _popupHeight = popupView.getMeasuredHeight();
            updatePopup();
        }
    }

    @Override
    public void updateCurrentMarker(Marker marker) {
        // currentUserMarker must already be set, because its position is read here without a null
        // check.
        currentMarker = marker;
        if (GenericTools.isDeviceOnline(ItinaryActivity.this)) {
            getRoute(currentUserMarker.getPosition(), currentMarker.getPosition());
        } else {
            resetMarkers();
            Toast.makeText(this, getString(R.string.impossible_tracer_itineraire_device_off_line), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void hideAllProgressBar(){
        super.hideAllProgressBar();
    }

    private long getIdLocalPanel(){
        // Returns -1 both when the extra is missing and when it holds 0.
        long idLocal = -1;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey(Constant.KEY_ID_LOCAL_PANEL)) {
                    if (extras.getLong(Constant.KEY_ID_LOCAL_PANEL) != 0) {
                        idLocal = extras.getLong(Constant.KEY_ID_LOCAL_PANEL);
                    }
                }
            }
        }
        return idLocal;
    }

    private void reinitIdLocalPanel(){
        Intent intent = getIntent();
        intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, (String) null);
    }

    public void setMapNeedToCenter() {
        // Runs only once per flag raise, so later calls leave the camera alone.
        if(isMapNeedToCenter){
            isMapNeedToCenter = false ;
            // Stores the fix in the base-class field that refreshMap and displayPanelsOnMap read
            // for the user marker.
            userLocation = super.getCurrentLocation();
            if(userLocation != null){
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), Constant.DEFAULT_ZOOM));
                    createUserMarker();
                } catch (Exception e) {
                    Log.d("moveCmaera", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    public void createUserMarker() {
        User user = UtilsUser.getUser(getApplicationContext());
        // Needs a non-null user. A stored position of exactly 0.0 in either coordinate means no
        // user marker is added.
        if (user.getLatitude() != 0.0 && user.getLongitude() != 0.0)
            currentUserMarker = map.addMarker(user.getMarkerOption());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing these flags lets camera moves reload panels again after the activity returns.
        reinitState();
    }

    private void reinitState(){
        shouldShow = false;
        isRouteDrawed = false;
    }

    private BitmapDescriptor drawCircleOnBitmap(Bitmap bitmap,int color){
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

        // The result is a fixed 150 by 150 canvas. The pin is drawn with its top-left corner at
        // (50, 50), so anything beyond 100 px on either axis is cut off.
        Bitmap result = Bitmap.createBitmap(150, 150, bitmap.getConfig() );
        Canvas tempCanvas = new Canvas(result);
        // pastille à la couleur de la campagne
        Paint paint=new Paint();
        paint.setColor(color);
        tempCanvas.drawBitmap(bitmap, 50, 50, null);
        // A 5 px radius dot in the campaign colour, centred at (50, 50), which is the pin's
        // top-left corner.
        tempCanvas.drawCircle(50, 50, 5, paint);

        return BitmapDescriptorFactory.fromBitmap(result);
    }
}
