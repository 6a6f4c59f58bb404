/*
 * Shows the user's panels as clustered, campaign-colored markers on a map and drives the actions
 * around them. Loading runs as a chain: onViewCreated starts an upload or an UploadWorker run,
 * then work updates and a 15-second timer rebuild the per-campaign pin icons in initCampagnePins.
 * That method calls loadPanelsWithMaxZoomAsync, which reads the panels inside the visible bounds
 * from Realm under the saved state filter, and displayPanelsOnMap then clears and redraws the map;
 * each camera move repeats the read unless a marker popup is open. A marker tap reaches
 * preparePopup, which fills a reused PopupWindow placed above the marker, and its buttons lead
 * through confirmation dialogs to AddPanelActivity, whose broadcast back can focus a next panel.
 * Network changes arrive through update(), which starts or cancels the worker, while panels,
 * campagnePins, curScreen and isInfowindowShow are shared by all these paths.
 */
package com.app.fap.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.app.fap.FapApplication;
import com.app.fap.NetworkChangeReceiver;
import com.app.fap.R;
import com.app.fap.activities.AddPanelActivity;
import com.app.fap.activities.FilterPanelActivity;
import com.app.fap.activities.ItinaryActivity;
import com.app.fap.activities.MainActivity;
import com.app.fap.adapters.MapFilterListAdapter;
import com.app.fap.base.BaseActivity;
import com.app.fap.base.BaseFragment;
import com.app.fap.component.GetNextPanelAsync;
import com.app.fap.interfaces.IInfoWindowPopupMarkerManager;
import com.app.fap.interfaces.IMapInfoButtonClickListener;
import com.app.fap.interfaces.IMarkerClickListener;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsFilter;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.maputils.OverlappingMarkerSpiderfier;
import com.app.fap.maputils.PanelClusterOptionsProvider;
import com.app.fap.models.Campagne;
import com.app.fap.models.Campagnes;
import com.app.fap.models.IPBXInfo;
import com.app.fap.models.MapFilterItem;
import com.app.fap.models.OpenCampagnes;
import com.app.fap.models.Panel;
import com.app.fap.models.Result;
import com.app.fap.models.User;
import com.app.fap.service.UploadWorker;
import com.app.fap.webservices.AppData;
import com.app.fap.webservices.IAppData;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves as the click listener for the floating buttons and the filter list, as the
 * popup manager handed to IMarkerClickListener, and as the Observer registered on the network
 * observable in onCreate.
 */
public class HomeFragment extends BaseFragment implements OnClickListener, OnItemClickListener, IMapInfoButtonClickListener, IInfoWindowPopupMarkerManager, RealmChangeListener, Observer {
    /**
     * Holds the instance made by the latest newInstance call; getInstance returns null before the
     * first call and after destroyInstance.
     */
    static HomeFragment fragment = null;
    Button buttonNo;
    Button buttonYes;
    ImageButton closePopup;
    FloatingActionMenu fabMenu;
    FloatingActionButton fabListePanneaux, fabSignalerAbsent, fabItineraire, fabFilterMap, fabNouveauPanneau;
    ImageView imageViewClose;
    TextView textNumArrond;
    TextView textPostalCode;
    TextView textStatut;
    TextView textViewAdresse;
    TextView textViewCirconscription;
    TextView textViewCommentaire;
    TextView textViewNumPanneau;
    TextView textViewQuestion;
    TextView textViewTitle;
    TextView textViewTitleFilter;
    TextView textViewVille, textViewResult;
    /**
     * Visible map bounds, captured on a camera change only while no popup is open; it stays null
     * until the first such change, and while it is null loadPanelsWithMaxZoomAsync keeps the old
     * panels list. It is also sent to AddPanelActivity inside a bundle.
     */
    LatLngBounds curScreen;
    /**
     * Built on first use by showPopupPanel and reused afterwards; its button listeners are set
     * again on each call so they act on the latest panel.
     */
    Dialog dialogPanel;
    Dialog dialogSignalerAbsentPopup;
    LinearLayout containerStatut, containerVille, containerAdresse, containerCodePostal,
            containerCommentaire, containerActionPopupButton, containerNumPanneau, containerArrondissement, containerCirconscription;
    RelativeLayout layoutFilterHeader;
    ListView listViewFilterMap;
    NetworkChangeReceiver networkChangeReceiver;
    /**
     * Both are replaced on every displayPanelsOnMap call, and onStop removes the runnable last
     * stored here.
     */
    Handler handler;
    Runnable runnable;
    /**
     * One-shot request consumed by setMapNeedToCenter; it is set back to true by newInstance, by
     * setUpMap and by onResume when BaseActivity.rechargeMap is set.
     */
    boolean isMapNeedToCenter = true;
    /**
     * Replaced by loadPanelsWithMaxZoomAsync with the panels inside curScreen and read by
     * displayPanelsOnMap to draw markers.
     */
    List<Panel> panels = new ArrayList<>();
    String TAG = "HOME_FRAGMENT";
    /**
     * Maps a campaign id to five icons in a fixed order: to display, not geocoded, realized,
     * missing, new. displayPanelsOnMap relies on that order when it passes indexes 0 to 4 to
     * Panel.getMarkerOption.
     */
    HashMap<Long, ArrayList<BitmapDescriptor>> campagnePins;
    View popupView;
    /**
     * Opened in onCreate and closed in onDestroy; the campaign query in initCampagnePins and the
     * next-panel lookup use it, while other methods open and close their own instance.
     */
    Realm realm;
    /**
     * True while a marker popup is open; camera moves then only reposition the popup and skip the
     * reload, which would otherwise clear the map and remove the popup's marker.
     */
    private boolean isInfowindowShow;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private PopupWindow _popupWindow;
    private AnimatorListenerAdapter filterButtonAnimator;
    /**
     * Marker the popup is anchored to; dismissPopupWindow clears it only when the popup was
     * showing.
     */
    private Marker currentMarker;
    /**
     * Replaced on each redraw; camera moves and refreshMapFragment move it to the stored user
     * position.
     */
    private Marker currentUserMarker;
    private PanelClusterOptionsProvider provider;
    /**
     * Flipped only in filterButtonAnimator's onAnimationEnd, so until an animation ends it still
     * holds the state from before the toggle.
     */
    private boolean isFilterShown = false;
    /**
     * Measured size of popupView in pixels, set in initPopup and used by updatePopup to place the
     * popup above the marker.
     */
    private int _popupWidth;
    private int _popupHeight;
    /**
     * Rebuilt in each setUpMap together with the spiderfier and handed both to the map and to
     * IMarkerClickListener.
     */
    private ClusteringSettings clusterSetting;
    private MapFilterListAdapter mapFilterListAdapter;
    /**
     * Built once, lazily, by initFilters; a list position in onItemClick indexes this list
     * directly.
     */
    private ArrayList<MapFilterItem> mapFilters;
    private OverlappingMarkerSpiderfier oms;
    /**
     * Receives the "from_create_panel" broadcast; it is registered on mainActivity each time this
     * fragment launches AddPanelActivity. A next panel id other than -1 redraws the map around
     * that panel, and an isStateSuccess extra shows a message built from the Message extra.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Falls back to -1 when the extra is absent.
            int statePanel = intent.getIntExtra("KEY_FROM_ADDPANEL", -1);

            if (statePanel == Constant.IS_VALIDATION_PANEL) {
            } else if (statePanel == Constant.IS_REPORTING_PANEL) {
            }

            // Set Next Panel
            long idLocalNextPanel = getIdLocalNextPanel(intent);
            // getIdLocalNextPanel gives -1 when there is no non-zero id, so only a real id
            // replaces the map content with the next panel.
            if (idLocalNextPanel != -1) {
                displayPanelsOnMapAndShowNextPanel(idLocalNextPanel);
            }

            // hasExtra gates the message so it appears only when the sender set the flag;
            // getBooleanExtra still falls back to false when the value is not a boolean.
            if (intent.hasExtra("isStateSuccess")) {
                FapTools.showSimpleMessage(mainActivity, intent.getBooleanExtra("isStateSuccess", false), intent.getStringExtra("Message"));
            }
        }
    };
    /**
     * Lets update() run the full upload-or-fetch choice on the first online notification only;
     * later online notifications start a fetch only when the panel time stamp is 0.
     */
    boolean firstTimeConnected = true;

    /**
     * Each call replaces the shared static instance and returns the new one with centering
     * requested.
     */
    public static HomeFragment newInstance() {

        fragment = new HomeFragment();
        fragment.isMapNeedToCenter = true;

        return fragment;
    }

    public static HomeFragment getInstance() {
        return fragment;
    }

    public static void destroyInstance() {
        fragment = null;
    }

    /**
     * Reuses a map fragment already attached to R.id.container_map and adds a new one only when
     * none is found; the commit is asynchronous, so mapFragment is set at once even though it may
     * not be attached yet.
     */
    private void createMapFragmentIfNeeded() {
        FragmentManager manager = getChildFragmentManager();
        mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.container_map);
        if (mapFragment == null) {
            mapFragment = createMapFragment();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.container_map, mapFragment);
            ft.commit();
        }
    }

    /**
     * Factory for the map fragment, kept separate so a subclass can supply another one.
     */
    protected SupportMapFragment createMapFragment() {
        SupportMapFragment fragment = SupportMapFragment.newInstance();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

        if (getActivity() != null) {
            // Initializes the Maps API so BitmapDescriptorFactory, used later for the pins, can be
            // called.
            MapsInitializer.initialize(getActivity());
        }

        // Shared by both directions of showOrDismissFilter; the callbacks read isFilterShown to
        // tell an opening panel from a closing one.
        filterButtonAnimator = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Closing: the views were already hidden in onAnimationStart, so only the flag
                // changes here.
                if (isFilterShown) {
                    isFilterShown = false;
                } else {
                    // Opening: the header shows the name of the campaign saved in preferences, or
                    // the generic filter title when no campaign matches that id.
                    Realm realm = Realm.getDefaultInstance();
                    Campagne campagne = Campagne.getCampagneById(UtilsFilter.getCampagneFilterFromPreferences(requireContext()));

                    if (realm != null && campagne != null) {
                        // copyFromRealm returns an unmanaged copy, so the name can still be read
                        // after the local Realm is closed below.
                        Campagne uCampagne = realm.copyFromRealm(campagne);
                        if (uCampagne != null) {
                            textViewTitleFilter.setText(uCampagne.getNomCampagne());
                        } else {
                            textViewTitleFilter.setText(getString(R.string.filtrer_carte));
                        }
                    } else {
                        textViewTitleFilter.setText(getString(R.string.filtrer_carte));
                    }
                    realm.close();

                    layoutFilterHeader.setVisibility(View.VISIBLE);
                    listViewFilterMap.setVisibility(View.VISIBLE);
                    isFilterShown = true;
                }

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // isFilterShown still holds the state from before the toggle here, so true means
                // the panel is closing and its views are hidden at once.
                if (isFilterShown) {
                    layoutFilterHeader.setVisibility(View.INVISIBLE);
                    listViewFilterMap.setVisibility(View.INVISIBLE);
                } else {
                    layoutFilterHeader.setVisibility(View.VISIBLE);
                    listViewFilterMap.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }
        };
        realm = Realm.getDefaultInstance();

        // The observer and the receiver registered on the fragment's context are both removed in
        // onDestroy.
        NetworkChangeReceiver.getObservable().addObserver(this);
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        requireContext().registerReceiver(networkChangeReceiver, intentFilter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        textViewResult = (TextView) view.findViewById(R.id.textViewResult);
        fabMenu = (FloatingActionMenu) view.findViewById(R.id.fabMenu);
        fabListePanneaux = (FloatingActionButton) view.findViewById(R.id.fabListePanneaux);
        fabSignalerAbsent = (FloatingActionButton) view.findViewById(R.id.fabSignalerAbsent);
        fabItineraire = (FloatingActionButton) view.findViewById(R.id.fabItineraire);
        fabFilterMap = (FloatingActionButton) view.findViewById(R.id.fabFilterMap);
        fabNouveauPanneau = (FloatingActionButton) view.findViewById(R.id.fabNouveauPanneau);
        fabSignalerAbsent.setColorNormal(getResources().getColor(R.color.white));
        fabSignalerAbsent.setLabelTextColor(Color.RED);
        fabListePanneaux.setColorNormal(getResources().getColor(R.color.white));
        fabItineraire.setColorNormal(getResources().getColor(R.color.white));
        fabFilterMap.setColorNormal(getResources().getColor(R.color.white));
        fabNouveauPanneau.setColorNormal(getResources().getColor(R.color.white));
        // The itinerary button is visible only when FapTools.isProchainPanneau returns true for
        // this context.
        if (FapTools.isProchainPanneau(getContext())) {
            fabItineraire.setVisibility(View.VISIBLE);
        } else {
            fabItineraire.setVisibility(View.GONE);
        }
        // Opening the floating menu closes any open marker popup.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    dismissPopupWindow();
                }
            }
        });
        fabListePanneaux.setOnClickListener(this);
        fabItineraire.setOnClickListener(this);
        fabFilterMap.setOnClickListener(this);
        fabNouveauPanneau.setOnClickListener(this);
        fabSignalerAbsent.setOnClickListener(this);
        layoutFilterHeader = (RelativeLayout) view.findViewById(R.id.layoutFilterHeader);
        // This R.id.textViewTitle belongs to the fragment layout; initPopup looks up the same id
        // in the popup layout and stores it in a separate field.
        textViewTitleFilter = (TextView) view.findViewById(R.id.textViewTitle);
        listViewFilterMap = (ListView) view.findViewById(R.id.listViewFilterMap);
        imageViewClose = (ImageView) view.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(this);
        return view;
    }


    @Override
    public void onDestroy() {

        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        NetworkChangeReceiver.getObservable().deleteObserver(this);
        requireContext().unregisterReceiver(networkChangeReceiver);
        super.onDestroy();

    }

    @Override
    public void menuOpened() {
        super.menuOpened();
        dismissPopupWindow();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createMapFragmentIfNeeded();
        //If Campagne is updated
        if (UtilsUser.isCampagneUpdated(requireContext())) {
            UtilsUser.savePanelTimeStamp(requireContext(), 0L);
            if (UtilsUser.getUser(requireContext()) == null)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(UtilsUser.getCampagneUpdates(requireContext()))
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            (dialog, id) -> {
                                //On "ok"
                                //Reset ShowCampagneUpdates to false and CampagneUpdates to empty
                                UtilsUser.saveCampagneUpdates(requireContext(), false);
                                UtilsUser.saveCampagneUpdates(requireContext(), "");
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Runs right after the dialog is shown, because show() does not wait for the user.
        syncOrLoadPanels();
        // Only when MainActivity holds an upload request, each change to the work tagged
        // "UploadWorker" rebuilds the pins and reloads panels; the observer is bound to the
        // fragment's lifecycle, not to its view's.
        if (MainActivity.uploadWorkRequest != null) {
            WorkManager.getInstance(requireContext())
                    .getWorkInfosByTagLiveData("UploadWorker").observe(HomeFragment.this, list -> {
                        // initCampagnePins needs resources and a context, so it is called only
                        // while getContext is not null.
                        if (getContext() != null)
                            initCampagnePins();
                        if (list != null && !list.isEmpty()) {
                            for (WorkInfo workInfo : list) {
                                Log.e(TAG, "onViewCreated: " + workInfo.getState());
                            }
                        }
                    });
        }

        // A second rebuild fixed at 15 seconds after view creation, independent of the work state;
        // if the fragment is detached by then, initCampagnePins empties campagnePins and returns
        // on the null context.
        new Handler().postDelayed(this::initCampagnePins, 15000L);

    }

    /**
     * Chooses between uploading pending local panels and fetching: when fewer panels are counted
     * as synchronized than counted to sync, BaseActivity.runSyncUpload runs with the host cast to
     * MainActivity. Otherwise FapApplication.panels_index is reset to 1 and the worker is
     * enqueued. Example: 3 synchronized out of 5 to sync takes the upload path, while 5 out of 5
     * enqueues the worker.
     */
    void syncOrLoadPanels() {


        if (FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_SYNCRONYSED, requireContext()) < FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_TO_SYNC, requireContext())) {
            ((BaseActivity) requireActivity()).runSyncUpload((MainActivity) getActivity());
        } else {
            FapApplication.panels_index = 1;
            startPanelCalls();
        }
    }

    /**
     * Enqueues one UploadWorker run with input workType "OneTime" under the unique name
     * "UploadWorker". REPLACE cancels any pending or running work with that name, so repeated
     * calls leave a single run, and the CONNECTED constraint holds the run until a network is
     * available.
     */
    void startPanelCalls() {

        // This reset also sits here because update() and getPanelsResponse reach this method
        // without going through onViewCreated.
        if (UtilsUser.isCampagneUpdated(getContext())) {
            UtilsUser.savePanelTimeStamp(getContext(), 0L);
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data inputData = new Data.Builder().putString("workType", "OneTime").build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setConstraints(constraints).setInputData(inputData).addTag(UploadWorker.TAG).build();
        WorkManager.getInstance(requireContext()).
                beginUniqueWork("UploadWorker", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest)
                .enqueue();

    }

    /**
     * Requests panel index 1 for idUser from the server, sending the stored user's api key,
     * latitude and longitude and the saved panel time stamp; it expects a stored user. Only
     * getPanelsResponse reacts, and the other callbacks discard their results.
     */
    public void getPanels(long idUser) {

        AppData appData = new AppData(requireContext());
        appData.setInterfaceData(new IAppData() {

            @Override
            public void updateRgpdResponse(Result result) {

            }

            @Override
            public void timeOutServer() {

            }

            @Override
            public void resetSynch() {

            }

            @Override
            public void requestError(String errorMessage) {

            }

            @Override
            public void updateUserPosition(Result result) {

            }

            @Override
            public void updatePasswordResponse(Result result) {

            }

            @Override
            public void getTestResponse(Result result) {

            }

            @Override
            public void getProximityPanelResponse(Result result) {

            }

            @Override
            public void OnRgpdTextResponse(Result result, String rgpdText) {

            }

            @Override
            public void loginResponse(Result result, long idUser, String rgpd, String rgpdText) {

            }

            @Override
            public void getLastAppVersionResponse(Result result, String message, String url, boolean force) {

            }

            @Override
            public void getCampagnesResponse(Result result, Campagnes campagnes, boolean noCampagne) {

            }

            @Override
            public void getOpenCampagnesResponse(Result result, OpenCampagnes openCampagnes, boolean isOpenCampagne) {

            }

            @Override
            public void getPanelsResponse(Result result, ArrayList<Panel> panelsList) {
                // isAdded is checked first because requireActivity throws once the fragment is
                // detached; runOnUiThread moves the rebuild onto the main thread, where the map
                // and view calls must run.
                if (isAdded()) {

                    HomeFragment.this.requireActivity().runOnUiThread(() -> {
                        if (getContext() != null)
                            initCampagnePins();
                    });
                }

                if (MainActivity.uploadWorkRequest != null) {
                    if (getContext() != null)
                        startPanelCalls();
                }
            }

            @Override
            public void refreshPanelsResponse(Result result) {

            }

            @Override
            public void addPanelResponse(Result result, int idLocalPanel) {

            }

            @Override
            public void registerDeviceForUserResponse(Result result, IPBXInfo ipbxInfo) {

            }

            @Override
            public void forgotPasswordResponse(Result result) {

            }

            @Override
            public void reportPanelResponse(Result result, int idLocalPanel) {

            }

            @Override
            public void emptyResponseServer() {

            }

            @Override
            public void uploadPhotoResponse(Result result, int idLocalPanel) {

            }

            @Override
            public void validatePanelResponse(Result result, int idLocalPanel) {

            }

            @Override
            public void jsonKitException(Exception ex) {

            }

            @Override
            public void updateUserResponse(Result result) {

            }

        });
        appData.getPanelsWithIndex(UtilsUser.getUser(requireContext()).getApi_key(),
                idUser,
                1,
                UtilsUser.getUser(requireContext()).getLatitude(),
                UtilsUser.getUser(requireContext()).getLongitude(),
                UtilsUser.getPanelTimeStamp(requireContext()));

    }

    /**
     * The list is built once: four state filters with ids 2 to 5, then a final entry with
     * UtilsFilter.NO_FILTER. Each id shows the same pin drawable that
     * displayPanelsOnMapAndShowNextPanel uses for that state id. The adapter and click listener
     * are attached again on each onResume because onCreateView may have inflated a new ListView.
     */
    private void initFilters() {
        if (mapFilters == null) {
            mapFilters = new ArrayList<>();
            MapFilterItem itemToDisplayed = new MapFilterItem(2, R.drawable.pin_to_displayed, getString(R.string.panneaux_a_afficher));
            MapFilterItem itemRealized = new MapFilterItem(3, R.drawable.pin_realized, getString(R.string.panneaux_realises));
            MapFilterItem itemMissing = new MapFilterItem(4, R.drawable.pin_missing, getString(R.string.panneaux_absents));
            MapFilterItem itemNewPanel = new MapFilterItem(5, R.drawable.pin_new_panel, getString(R.string.nouveaux_panneaux));
            MapFilterItem itemAll = new MapFilterItem(UtilsFilter.NO_FILTER, R.drawable.pin_all_pannel, getString(R.string.tous_les_panneaux));
            mapFilters.add(itemToDisplayed);
            mapFilters.add(itemRealized);
            mapFilters.add(itemMissing);
            mapFilters.add(itemNewPanel);
            mapFilters.add(itemAll);

            mapFilterListAdapter = new MapFilterListAdapter(requireContext(), mapFilters);
        }

        listViewFilterMap.setAdapter(mapFilterListAdapter);
        mapFilterListAdapter.notifyDataSetChanged();
        listViewFilterMap.setOnItemClickListener(this);

    }

    /**
     * Rebuilds campagnePins from scratch and then reloads panels for the current bounds. Each
     * campaign of the stored user that has a color gets the five base pins marked with a dot of
     * that color. A campaign without a color, or checked while Google Play services is
     * unavailable, gets no entry, and its panels get no marker in displayPanelsOnMap.
     */
    private void initCampagnePins() {

        // The map is emptied before the context check, so a call made while detached leaves no
        // pins instead of old ones.
        campagnePins = new HashMap<>();
        if (getContext() == null) return;

        // Decoded once per rebuild and shared by all campaigns; drawCircleOnBitmap draws each of
        // them onto a new bitmap.
        Bitmap toBeDisplayPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_to_displayed);
        Bitmap notGeoCodedPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_not_geocoded);
        Bitmap realizedPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_realized);
        Bitmap absentPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_missing);
        Bitmap NewPin = BitmapFactory.decodeResource(getResources(), R.drawable.pin_new_panel);
        RealmResults<Campagne> listCampagnes;

        if (UtilsUser.getUser(requireContext()) != null) {
            // The campaign query uses the long-lived Realm opened in onCreate.
            listCampagnes = Campagne.getCampagnes(UtilsUser.getUser(getContext()).getIdUser(), realm);

            if (listCampagnes != null) {
                for (Campagne campagne : listCampagnes) {
                    ArrayList<BitmapDescriptor> pins = new ArrayList<>();
                    if (campagne.getCampagneColor() != null) {

                        int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                        if (isGooglePlayServicesAvailable == ConnectionResult.SUCCESS) {

                            // The add order fixes indexes 0 to 4, which displayPanelsOnMap passes
                            // to Panel.getMarkerOption in the same order.
                            pins.add(drawCircleOnBitmap(toBeDisplayPin, campagne.getCampagneColor()));
                            pins.add(drawCircleOnBitmap(notGeoCodedPin, campagne.getCampagneColor()));
                            pins.add(drawCircleOnBitmap(realizedPin, campagne.getCampagneColor()));
                            pins.add(drawCircleOnBitmap(absentPin, campagne.getCampagneColor()));
                            pins.add(drawCircleOnBitmap(NewPin, campagne.getCampagneColor()));
                            campagnePins.put(campagne.getIdCampagne(), pins);
                        } else {
                            int requestCode = isGooglePlayServicesAvailable;
                            GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, getActivity(), requestCode);
                        }
                    }

                }
            }
        }

        // Runs even when no pins were built; with curScreen still null, the old panels list is
        // redrawn with the new pins.
        loadPanelsWithMaxZoomAsync(curScreen);
    }

    /**
     * Replaces panels with the user's panels inside the given bounds under the state filter saved
     * in preferences, where NO_FILTER means every state, and then redraws the map. Any exception,
     * including one from a missing stored user, is caught and printed, and the local Realm is
     * closed in finally.
     */
    private void loadPanelsWithMaxZoomAsync(LatLngBounds curScreen) {

        Realm realm = Realm.getDefaultInstance();
        try {
            User user = User.getUserById(UtilsUser.getUser(getContext()).getIdUser());

            if (user != null) {
                if (UtilsFilter.getPanelStateFilterFromPreferences(getContext()) == UtilsFilter.NO_FILTER) {
                    if (curScreen != null) {
                        panels = user.getPanelsWithMaxZoomAsync(curScreen, realm, getContext());
                        Log.e("if Panel Size :", String.valueOf(panels.size()));
                    }
                } else {
                    if (curScreen != null) {
                        panels = user.getPanelsWithFilterStateAndMaxZoomAsync(UtilsFilter.getPanelStateFilterFromPreferences(getContext()), curScreen, realm, getContext());
                        Log.e("else Panel Size:", String.valueOf(panels.size()));
                    }

                }

                displayPanelsOnMap();

            } else {
                // No local User record matches the stored user id, so the map is not redrawn.
                Toast.makeText(getContext(), "Aucun utilisateur correspondant", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }

    }

    /**
     * Shows the floating menu with animation; onResume calls it, and so does showOrDismissFilter
     * when the filter closes.
     */
    public void showFloatingMenu() {
        fabMenu.showMenu(true);
    }

    private void hideFloatingMenu() {
        fabMenu.hideMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.isNeedToRefresh = true;
        mainActivity.configToolBar();
        mainActivity.changeToolBarTitle(getString(R.string.fap_extends));
        mainActivity.showLeftIconToolBar();
        mainActivity.changeHomeNavigationIcon(R.drawable.ico_menu);

        setUpMapIfNeeded();

        showFloatingMenu();

        // The flag is cleared first, so only the first resume after it was set clears the activity
        // handler's messages and recenters the map.
        if (BaseActivity.rechargeMap) {

            BaseActivity.rechargeMap = false;
            if (mainActivity.handler != null) {
                mainActivity.handler.removeMessages(0);
            }
            isMapNeedToCenter = true;
            setMapNeedToCenter();
        }

        // Only logs whether the last redraw got through the whole list; nothing else reads this
        // result.
        if (panels != null) {

            if (mainActivity.panelCharged < panels.size()) {
                Log.d("PANEL CHARGED", "--------aaaaa");
            } else {
                Log.d("PANEL CHARGED", "--------PANEL CHARGE DONE");
            }
        }

        initFilters();
    }

    /**
     * Requests the map asynchronously the first time, and setUpMap runs when it arrives. Once map
     * is set, every later call runs setUpMap directly, which rebuilds clustering and listeners and
     * recenters on each resume.
     */
    private void setUpMapIfNeeded() {

        if (map == null) {
            mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // getContext is checked because the callback can arrive after the fragment has
                    // detached, and setUpMap needs the activity.
                    if (map != null && getContext() != null) {
                        setUpMap();
                    }
                }
            });
        }

        if (map != null) {
            setUpMap();
        }

    }

    /**
     * Disables rotation and the map toolbar, uses normal tiles, turns on clustering through
     * PanelClusterOptionsProvider with markers added dynamically, creates a new spiderfier for
     * overlapping markers, and routes marker taps through IMarkerClickListener, which receives
     * this fragment. It ends by recentering on the user.
     */
    private void setUpMap() {

        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().isMyLocationButtonEnabled();
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        clusterSetting = new ClusteringSettings();
        provider = new PanelClusterOptionsProvider(mainActivity);
        clusterSetting.clusterOptionsProvider(provider);
        clusterSetting.addMarkersDynamically(true);
        map.setClustering(clusterSetting);
        oms = new OverlappingMarkerSpiderfier(map);

        map.setOnMarkerClickListener(new IMarkerClickListener(getActivity(), map, this, oms, clusterSetting));

        // Each camera move repositions an open popup; only while no popup is open are the bounds
        // captured, the panels reloaded for them and the user marker moved to the stored position.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                updatePopup();
                if (!isInfowindowShow) {
                    curScreen = map.getProjection().getVisibleRegion().latLngBounds;
                    loadPanelsWithMaxZoomAsync(curScreen);

                    User user = UtilsUser.getUser(getContext());
                    if (user != null && currentUserMarker != null) {
                        LatLng latLng = new LatLng(user.getLatitude(), user.getLongitude());
                        currentUserMarker.setPosition(latLng);
                    }

                }
            }
        });

        // A tap on the map away from markers closes the popup, which lets camera moves reload
        // panels again.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                isInfowindowShow = false;
                dismissPopupWindow();
            }
        });

        // Setting the flag here recenters the map each time setUpMap runs, and that includes every
        // resume once the map exists.
        isMapNeedToCenter = true;
        setMapNeedToCenter();
    }

    /**
     * Always clears isInfowindowShow, but clears currentMarker only when the popup was showing. A
     * popup that updatePopup hid off-screen keeps its currentMarker, so a later updatePopup can
     * show it again.
     */
    private void dismissPopupWindow() {

        isInfowindowShow = false;
        if (_popupWindow != null && _popupWindow.isShowing()) {
            _popupWindow.dismiss();
            currentMarker = null;
        }
    }

    /**
     * Places the popup so its horizontal center sits on the marker point and its bottom edge is
     * 100 pixels below that point; -1 keeps the current width and height. Example: a marker at
     * (540, 900) with a 400x300 popup gives x = 540 - 200 = 340 and y = 900 - 300 + 100 = 700. A
     * marker outside the visible bounds hides the popup but keeps currentMarker.
     */
    private void updatePopup() {
        if (currentMarker != null && _popupWindow != null) {
            // en bas des coordonnées du marqueur
            if (map.getProjection().getVisibleRegion().latLngBounds.contains(currentMarker.getPosition())) {
                if (!_popupWindow.isShowing()) {
                    // Shown first at (0, 0) of the fragment's window; the update call below moves
                    // it into place.
                    _popupWindow.showAtLocation(getView(), Gravity.NO_GRAVITY, 0, 0);
                }
                Point markerPoint = map.getProjection().toScreenLocation(currentMarker.getPosition());
                _popupWindow.update(markerPoint.x - (_popupWidth / 2), markerPoint.y - _popupHeight + 100, -1, -1);
            } else {
                _popupWindow.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isInfowindowShow = false;
        hideFloatingMenu();
    }

    @Override
    public void onClick(View v) {
        BaseActivity.rechargeMap = true;
        switch (v.getId()) {
            case R.id.fabListePanneaux:
                showProggressBar();
                hideFloatingMenu();
                // The panel list screen opens after a fixed 2-second delay, with the progress bar
                // shown in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), FilterPanelActivity.class);
                        startActivity(intent);
                        dismissProgressDialog();
                    }
                }, 2 * 1000L);
                break;
            case R.id.fabSignalerAbsent: {
                // Rate limit on new panels: the minutes since the saved last-panel time are
                // compared with Constant.PANEL_INTERVAL_TIMER. Example with a timer of 10: 3
                // minutes elapsed shows a wait of 10 - 3 = 7 min, while 12 minutes elapsed opens
                // AddPanelActivity.
                long minutes = BaseActivity.getDateDiff(UtilsUser.getPanelLastTime(requireContext()), TimeUnit.MINUTES);
                long minuteLeft = (Constant.PANEL_INTERVAL_TIMER - minutes);
                if (minuteLeft < 0) {
                    minuteLeft = Constant.PANEL_INTERVAL_TIMER;
                }
                if (minutes < Constant.PANEL_INTERVAL_TIMER) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage("Vous venez de créer un affichage ici. Merci de patienter " + minuteLeft + " min avant d'en recréer un à nouveau si il y a plusieurs emplacements affichés.")
                            .setCancelable(false)
                            .setPositiveButton("Ok",
                                    (dialog, id) -> {
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Intent in = new Intent(getActivity(), AddPanelActivity.class);
                    // The receiver is registered on the activity before the launch so that
                    // AddPanelActivity's "from_create_panel" broadcast reaches mMessageReceiver;
                    // the KEY_VALIDATION_PANEL extra selects the mode.
                    mainActivity.registerReceiver(mMessageReceiver, new IntentFilter("from_create_panel"));
                    in.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_NEW_REPORTING_PANEL);
                    startActivity(in);
                }
                break;
            }
            case R.id.fabNouveauPanneau: {
                // Uses the same wait check as the report button; only the mode extra differs,
                // IS_NEW_PANEL instead of IS_NEW_REPORTING_PANEL.
                long minutes = BaseActivity.getDateDiff(UtilsUser.getPanelLastTime(requireContext()), TimeUnit.MINUTES);
                long minuteLeft = (Constant.PANEL_INTERVAL_TIMER - minutes);
                if (minuteLeft < 0) {
                    minuteLeft = Constant.PANEL_INTERVAL_TIMER;
                }
                if (minutes < Constant.PANEL_INTERVAL_TIMER) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage("Vous venez de créer un affichage ici. Merci de patienter " + minuteLeft + " min avant d'en recréer un à nouveau si il y a plusieurs emplacements affichés.")
                            .setCancelable(false)
                            .setPositiveButton("Ok",
                                    (dialog, id) -> {
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Intent intent = new Intent(getActivity(), AddPanelActivity.class);
                    mainActivity.registerReceiver(mMessageReceiver, new IntentFilter("from_create_panel"));
                    intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_NEW_PANEL);
                    startActivity(intent);
                }
                break;
            }
            // The filter button and the close icon both toggle the same filter panel.
            case R.id.fabFilterMap:
                showOrDismissFilter();
                break;
            case R.id.fabItineraire:
                BaseActivity.rechargeItinaryMap = true;
                Intent itinaryIntent = new Intent(getActivity(), ItinaryActivity.class);
                startActivity(itinaryIntent);
                break;
            case R.id.imageViewClose:
                showOrDismissFilter();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the filter panel by animating the header's translationY: 0 when closing, and minus
     * the list height when opening (a list 500 pixels tall puts it at -500). The duration is zero,
     * so the animation ends on its first frame; the visibility and isFilterShown changes come from
     * filterButtonAnimator's callbacks.
     */
    private void showOrDismissFilter() {

        mapFilterListAdapter.notifyDataSetChanged();
        if (isFilterShown) {
            showFloatingMenu();
            layoutFilterHeader.animate().setListener(filterButtonAnimator).translationY(0).setDuration(0);
        } else {
            hideFloatingMenu();
            layoutFilterHeader.animate().setListener(filterButtonAnimator).translationY(listViewFilterMap.getHeight() * -1).setDuration(0);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mainActivity.isNeedToRefresh = false;
        mainActivity.hideLapInformationIconToolBar();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UtilsFilter.savePanelStateFilterToPreferences(getContext(), mapFilters.get(position).getFilterId());

        mapFilterListAdapter.notifyDataSetChanged();
        showOrDismissFilter();
        if (curScreen != null) {
            loadPanelsWithMaxZoomAsync(curScreen);
        }

        if (panels != null) {

            if (mainActivity.panelCharged < panels.size()) {
                Log.d("PANEL CHARGED", "--------aaaaa");
            } else {
                Log.d("PANEL CHARGED", "--------PANEL CHARGE DONE");
            }
        }

    }

    /**
     * Redraws the whole map: it clears it, resets the spiderfier, adds the user marker when
     * neither stored coordinate is 0, then adds one marker per panel up to the cap using that
     * panel's campaign pins. When the map is not ready it is requested instead. In every case the
     * toolbar progress is shown and a swap back to the information icon is posted 5 seconds later.
     */
    private void displayPanelsOnMap() {

        mainActivity.showRightIconToolBarWithProgressBar();
        mainActivity.hideLapInformationIconToolBar();

        if (map != null) {
            oms.initMarkerArrays();
            map.clear();

            User user = User.getUserById(UtilsUser.getUser(getContext()).getIdUser());
            if (user.getLatitude() != 0 && user.getLongitude() != 0) {
                currentUserMarker = map.addMarker(user.getMarkerOption());
            }

            if (panels.size() > 0) {

                Log.d("PANEL CHARGED", "--------START");

                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                mainActivity.panelCharged = 0;
                int i = 0;
                for (Panel panel : panels) {

                    // i counts the panels handled so far and is checked before each one. Example
                    // with a cap of 2: panels are handled at i = 0, 1 and 2, and the fourth stops
                    // the loop at i = 3.
                    if (i > Constant.PANEL_NUMBER_MAX_MAP)
                        break;

                    MarkerOptions options = null;
                    // Finds the pin list whose key equals the panel's campaign id; when none
                    // matches, options stays null and the panel gets no marker.
                    for (Map.Entry<Long, ArrayList<BitmapDescriptor>> entry : campagnePins.entrySet()) {

                        if (entry.getKey() == panel.getIdCampagne()) {

                            ArrayList<BitmapDescriptor> values = entry.getValue();
                            options = panel.getMarkerOption(values.get(0), values.get(1), values.get(2), values.get(3), values.get(4));
                            break;
                        }
                    }

                    Marker marker;
                    if (options != null) {

                        marker = map.addMarker(options);
                        boundsBuilder.include(marker.getPosition());
                    }

                    i++;
                    // Ends as the number of panels handled, which onResume and onItemClick read
                    // only for logging.
                    mainActivity.panelCharged = i;
                }

                Log.d("PANEL CHARGED", "--------DONE");

            } else {
                if ((getActivity() != null) && !getActivity().isFinishing()) {
                    dismissProgressDialog();
                }
            }
        } else {
            setUpMapIfNeeded();
        }
        // After 5 seconds the toolbar progress indicator gives way to the information icon, unless
        // onStop removes the runnable first.
        handler = new Handler();

        runnable = new Runnable() {
            public void run() {
                mainActivity.hideRightIconToolBarWithProgressBar();
                mainActivity.showLapInformationIconToolBar();
            }
        };
        handler.postDelayed(runnable, 5000);
    }

    /**
     * Makes a 150x150 bitmap in the pin's config, draws the pin with its top-left corner at (50,
     * 50), and draws a dot of radius 5 in fillColor centered on that same corner. Any part of a
     * pin beyond 100 pixels from that corner falls outside the 150-pixel bitmap.
     */
    private BitmapDescriptor drawCircleOnBitmap(Bitmap bitmap, int fillColor) {
        Bitmap result = Bitmap.createBitmap(150, 150, bitmap.getConfig());
        Canvas c = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(fillColor);
        c.drawBitmap(bitmap, 50, 50, null);
        c.drawCircle(50, 50, 5, paint);
        return BitmapDescriptorFactory.fromBitmap(result);
    }


    @Override
    public void infoButtonValidateClicked(Panel panel) {
        dismissPopupWindow();
        Intent intent = new Intent(getActivity(), AddPanelActivity.class);
        mainActivity.registerReceiver(mMessageReceiver, new IntentFilter("from_create_panel"));
        intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_VALIDATION_PANEL);
        intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
        intent.putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
        FapApplication.isFromCarte = true;
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constant.CURSCREEN_USER, curScreen);
        intent.putExtra(Constant.CURSCREEN_USER_BUNDLE, bundle);
        startActivity(intent);
    }

    @Override
    public void infoButtonCancellingClicked(Panel panel) {
        dismissPopupWindow();

        FapApplication.isFromCarte = true;
        Intent intent = new Intent(getActivity(), AddPanelActivity.class);
        mainActivity.registerReceiver(mMessageReceiver, new IntentFilter("from_create_panel"));
        intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_REPORTING_PANEL);
        intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
        intent.putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());

        Bundle bundle = new Bundle();
        bundle.putParcelable(Constant.CURSCREEN_USER, curScreen);
        intent.putExtra(Constant.CURSCREEN_USER_BUNDLE, bundle);

        startActivity(intent);
    }

    /**
     * Fills the shared popup view for a Panel marker and measures it. The view and its child
     * fields are inflated once and reused for later markers, and the fields are filled only while
     * panel.isValid() is true.
     */
    private void initPopup(Marker marker) {
        if (marker.getData() instanceof Panel) {
            final Panel panel = (Panel) marker.getData();
            if (panel.isValid()) {

                if (popupView == null) {
                    LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    popupView = inflate.inflate(R.layout.layout_info_marker, null);

                    containerArrondissement = (LinearLayout) popupView.findViewById(R.id.containerArrondissement);
                    containerActionPopupButton = (LinearLayout) popupView.findViewById(R.id.containerActionButton);
                    textViewTitle = (TextView) popupView.findViewById(R.id.textViewTitle);
                    containerCirconscription = (LinearLayout) popupView.findViewById(R.id.containerCirconscription);
                    textViewCirconscription = (TextView) popupView.findViewById(R.id.textViewCirconscription);
                    textViewVille = (TextView) popupView.findViewById(R.id.textViewVille);
                    containerNumPanneau = (LinearLayout) popupView.findViewById(R.id.containerNumPanneau);
                    textViewNumPanneau = (TextView) popupView.findViewById(R.id.textViewNumPanneau);
                    textViewAdresse = (TextView) popupView.findViewById(R.id.textViewAdresse);
                    buttonYes = (Button) popupView.findViewById(R.id.buttonYes);
                    buttonNo = (Button) popupView.findViewById(R.id.buttonNo);
                    closePopup = (ImageButton) popupView.findViewById(R.id.closeButton);
                    textStatut = (TextView) popupView.findViewById(R.id.textViewStatut);
                    textPostalCode = (TextView) popupView.findViewById(R.id.textViewCodePostal);
                    textNumArrond = (TextView) popupView.findViewById(R.id.textViewNumArrond);
                    containerStatut = (LinearLayout) popupView.findViewById(R.id.containerStatut);
                    containerVille = (LinearLayout) popupView.findViewById(R.id.containerVille);
                    containerAdresse = (LinearLayout) popupView.findViewById(R.id.containerAdresse);
                    containerCodePostal = (LinearLayout) popupView.findViewById(R.id.containerCodePostal);

                    containerCommentaire = (LinearLayout) popupView.findViewById(R.id.containerCommentaire);
                    textViewCommentaire = (TextView) popupView.findViewById(R.id.textViewCommentaire);

                    textViewQuestion = (TextView) popupView.findViewById(R.id.textViewQuestion);
                }

                // The action buttons are hidden for states 3, 4, 5 and 7, and whenever the sending
                // state is 2. Example: state 2 with sending state 0 shows them, while state 2 with
                // sending state 2 hides them.
                int idState = panel.getIdStatePanel();
                int idSendingState = panel.getStateSending();
                if (idState != 4 && idState != 7 && idState != 3 && idState != 5 && idSendingState != 2) {
                    containerActionPopupButton.setVisibility(View.VISIBLE);
                } else {
                    containerActionPopupButton.setVisibility(View.GONE);
                }

                // The campaign's name is looked up only for a campaign id above 0. A panel without
                // one, or whose campaign has no name, gets the title hidden.
                if (panel.getIdCampagne() > 0) {
                    String name = Campagne.getCampagneNameById(panel.getIdCampagne());
                    if (!GenericTools.isNullOrEmpty(name)) {
                        textViewTitle.setVisibility(View.VISIBLE);
                        textViewTitle.setText(name);
                    } else {
                        textViewTitle.setText(getString(R.string.undefined));
                        textViewTitle.setVisibility(View.GONE);
                    }
                } else {
                    textViewTitle.setText(getString(R.string.undefined));
                    textViewTitle.setVisibility(View.GONE);
                }

                // Maps state ids to entries of report_state_panels: 1 to index 0, 2 to 1, 3 to 2,
                // 4 and 7 to 3, 5 to 4; any other id hides the status row.
                containerStatut.setVisibility(View.VISIBLE);
                if (panel.getIdStatePanel() == 2) {
                    textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[1]);
                } else if (panel.getIdStatePanel() == 1) {
                    textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[0]);
                } else if (panel.getIdStatePanel() == 3) {
                    textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[2]);
                } else if (panel.getIdStatePanel() == 4 || panel.getIdStatePanel() == 7) {
                    textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[3]);
                } else if (panel.getIdStatePanel() == 5) {
                    textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[4]);
                } else {
                    containerStatut.setVisibility(View.GONE);
                    textStatut.setText(getString(R.string.undefined));
                }

                // Each optional field below follows the same rule: when the value is not null or
                // empty, its row shows it; otherwise the row is hidden and its text set to the
                // undefined string.
                if (!GenericTools.isNullOrEmpty(panel.getVille())) {
                    containerVille.setVisibility(View.VISIBLE);
                    textViewVille.setText(panel.getVille());
                } else {
                    containerVille.setVisibility(View.GONE);
                    textViewVille.setText(getString(R.string.undefined));
                }

                if (!GenericTools.isNullOrEmpty(panel.getCirconscription())) {
                    textViewCirconscription.setText(panel.getCirconscription());
                    containerCirconscription.setVisibility(View.VISIBLE);
                } else {
                    textViewCirconscription.setText(getString(R.string.undefined));
                    containerCirconscription.setVisibility(View.GONE);
                }

                if (!GenericTools.isNullOrEmpty(panel.getAddress())) {
                    containerAdresse.setVisibility(View.VISIBLE);
                    textViewAdresse.setText(panel.getAddress());
                } else {
                    containerAdresse.setVisibility(View.GONE);
                    textViewAdresse.setText(getString(R.string.undefined));
                }

                // The panel-number row stays hidden in every case; only its text is filled.
                containerNumPanneau.setVisibility(View.GONE);
                if (!GenericTools.isNullOrEmpty(panel.getNumero())) {
                    textViewNumPanneau.setText(String.valueOf(panel.getNumero()));
                } else {
                    textViewNumPanneau.setText(getString(R.string.undefined));
                }

                if (!GenericTools.isNullOrEmpty(panel.getComents())) {
                    containerCommentaire.setVisibility(View.VISIBLE);
                    textViewCommentaire.setText(panel.getComents());
                } else {
                    containerCommentaire.setVisibility(View.GONE);
                    textViewCommentaire.setText(getString(R.string.undefined));
                }
                textViewQuestion.setVisibility(View.GONE);
                buttonYes.setText(getString(R.string.valider_ce_panneau));

                buttonNo.setText(getString(R.string.signaler_absent));

                // Listeners are set on each call so they capture the current panel: Yes asks to
                // confirm validation, and No closes the popup and asks to confirm a missing
                // report.
                buttonYes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showPopupPanel(panel);
                    }
                });

                buttonNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dismissPopupWindow();
                        showSignalerAbsentPopup(panel);
                    }
                });

                closePopup.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopupWindow();
                    }
                });

                if (!GenericTools.isNullOrEmpty(panel.getCodePostal())) {
                    containerCodePostal.setVisibility(View.VISIBLE);
                    textPostalCode.setText(panel.getCodePostal());
                } else {
                    containerCodePostal.setVisibility(View.GONE);
                    textPostalCode.setText(getString(R.string.undefined));
                }

                if (!GenericTools.isNullOrEmpty(panel.getArrondissement())) {
                    containerArrondissement.setVisibility(View.VISIBLE);
                    textNumArrond.setText(panel.getArrondissement());
                } else {
                    containerArrondissement.setVisibility(View.GONE);
                    textNumArrond.setText(getString(R.string.undefined));
                }
            }

            // The PopupWindow is created once around popupView and reused.
            if (_popupWindow == null) {
                _popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // The view is measured against the screen size so _popupWidth and _popupHeight match
            // the content just filled in, before updatePopup places it.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            popupView.measure(size.x, size.y);
            _popupWidth = popupView.getMeasuredWidth();
            _popupHeight = popupView.getMeasuredHeight();
            updatePopup();
        }
    }

    /**
     * Confirmation dialog for reporting a panel missing, built once and reused. Yes closes both
     * dialogs and opens reporting mode for p; No only closes this dialog.
     */
    private void showSignalerAbsentPopup(final Panel p) {
        if (dialogSignalerAbsentPopup == null) {
            dialogSignalerAbsentPopup = FapTools.showConfirmMessageWithTwoButtons(mainActivity, getString(R.string.app_name), getString(R.string.signaler_absent_popup));
        }

        Button okButton = (Button) dialogSignalerAbsentPopup.findViewById(R.id.buttonYes);
        okButton.setText(getString(R.string.oui));
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                dismissSignalerAbsentPopup();
                infoButtonCancellingClicked(p);
            }
        });

        Button noButton = (Button) dialogSignalerAbsentPopup.findViewById(R.id.buttonNo);
        noButton.setText(getString(R.string.non));
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogSignalerAbsentPopup != null && dialogSignalerAbsentPopup.isShowing())
                    dialogSignalerAbsentPopup.dismiss();
            }
        });

        if (!dialogSignalerAbsentPopup.isShowing()) {
            dialogSignalerAbsentPopup.show();
        }
    }

    private void dismissSignalerAbsentPopup() {
        if (dialogSignalerAbsentPopup != null && dialogSignalerAbsentPopup.isShowing()) {
            dialogSignalerAbsentPopup.dismiss();
        }
    }

    @Override
    public void preparePopup(Marker marker) {
        dismissPopupWindow();
        if (marker.getData() instanceof Panel) {
            currentMarker = marker;
            initPopup(marker);
            isInfowindowShow = true;
        }
    }

    @Override
    public void refreshMapFragment() {
        super.refreshMapFragment();
        if (currentUserMarker != null && mainActivity.isNeedToRefresh && mainActivity.userLocation != null) {
            User user = UtilsUser.getUser(getContext());
            if (user != null) {
                LatLng latLng = new LatLng(user.getLatitude(), user.getLongitude());
                currentUserMarker.setPosition(latLng);
            }
        }
    }

    @Override
    public void timeOutServer() {
        super.timeOutServer();

    }

    /**
     * Hide all progressBar
     */
    @Override
    public void hideAllProgressBar() {
        super.hideAllProgressBar();
    }

    /**
     * Opens the itinerary for one panel only when the device is online, after setting both static
     * reload flags; offline, it shows a toast and leaves the flags unchanged.
     */
    public void startItinaryWithRoute(Panel panel) {
        if (GenericTools.isDeviceOnline(getActivity())) {

            BaseActivity.rechargeMap = true;
            BaseActivity.rechargeItinaryMap = true;
            Intent intent = new Intent(getActivity(), ItinaryActivity.class);
            intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
            intent.putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
            startActivity(intent);
        } else {
            Toast.makeText(mainActivity, getString(R.string.impossible_tracer_itineraire_device_off_line), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validation confirmation dialog, built once; Yes opens validation and No opens reporting for
     * p, and both close the dialog and clear the popup flag.
     */
    private void showPopupPanel(final Panel p) {
        if (dialogPanel == null) {
            dialogPanel = FapTools.showConfirmMessageWithTwoButtons(mainActivity, getString(R.string.app_name), getString(R.string.valider_panneau));
        }

        Button okButton = (Button) dialogPanel.findViewById(R.id.buttonYes);
        okButton.setText(getString(R.string.oui));
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                isInfowindowShow = false;
                infoButtonValidateClicked(p);
            }
        });

        Button noButton = (Button) dialogPanel.findViewById(R.id.buttonNo);
        noButton.setText(getString(R.string.non));
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                isInfowindowShow = false;
                infoButtonCancellingClicked(p);
            }
        });

        if (!dialogPanel.isShowing()) {
            dialogPanel.show();
        }
    }

    private void dismissPopup() {
        if (dialogPanel != null && dialogPanel.isShowing()) {
            dialogPanel.dismiss();
        }
    }

    /**
     * The request is cleared before the location and map checks, so a call with no known location
     * or no map uses it up without moving the camera. The location it reads is also stored on
     * mainActivity, where refreshMapFragment checks it.
     */
    public void setMapNeedToCenter() {
        if (isMapNeedToCenter) {
            isMapNeedToCenter = false;
            mainActivity.userLocation = super.getCurrentLocation();
            if (mainActivity.userLocation != null) {
                try {
                    if (map != null) {
                        LatLng latLng = new LatLng(mainActivity.userLocation.getLatitude(), mainActivity.userLocation.getLongitude());
                        // le mouvement sera appliqué immédiatement à la carte.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constant.DEFAULT_ZOOM));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the next panel's local id from the extras, or -1 when the extras or the key are
     * missing or the value is 0. The extra is then overwritten with a null String, so reading the
     * same Intent again gives getLong a default of 0 and the method returns -1.
     */
    private long getIdLocalNextPanel(Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            Bundle bundleExtra = intent.getExtras();
            if (bundleExtra.containsKey(Constant.ID_NEXT_PANEL)) {
                if (bundleExtra.getLong(Constant.ID_NEXT_PANEL) != 0) {
                    long idPanelLocal = bundleExtra.getLong(Constant.ID_NEXT_PANEL);
                    intent.putExtra(Constant.ID_NEXT_PANEL, (String) null);
                    return idPanelLocal;
                }

            }
        }
        return -1;
    }

    /**
     * Clears the map, then shows the user marker and the next panel
     * with its popup, centering the camera on that panel.
     *
     * @param nextPanelLocalId local id of the next panel
     */
    private void displayPanelsOnMapAndShowNextPanel(long nextPanelLocalId) {

        // Draws plain state pins rather than campaign pins and uses the long-lived Realm for the
        // lookup; with no map yet, the map is requested and nothing is drawn.
        if (map != null) {
            map.clear();

            User user = User.getUserById(UtilsUser.getUser(getContext()).getIdUser());
            if (user.getLatitude() != 0 && user.getLongitude() != 0) {
                currentUserMarker = map.addMarker(user.getMarkerOption());
            }

            Panel nextPanel = Panel.getPanelByLocalId(nextPanelLocalId, realm);

            Marker marker = null;

            Log.d(GetNextPanelAsync.class.getCanonicalName(), "Nex Panel Id = " + nextPanelLocalId);


            if (nextPanel != null) {
                Log.d(GetNextPanelAsync.class.getCanonicalName(), "Nex Panel State Id  = " + nextPanel.getIdStatePanel());

                // Picks the pin by state: 2 to display, 1 not geocoded, 3 realized, 4 or 7
                // missing, 5 new panel, and any other state also new panel.
                MarkerOptions markerOption = nextPanel.getMarkerOption(

                        nextPanel.getIdStatePanel() == 2 ?
                                BitmapDescriptorFactory.fromResource(R.drawable.pin_to_displayed) :
                                nextPanel.getIdStatePanel() == 1 ?
                                        BitmapDescriptorFactory.fromResource(R.drawable.pin_not_geocoded) :
                                        nextPanel.getIdStatePanel() == 3 ?
                                                BitmapDescriptorFactory.fromResource(R.drawable.pin_realized) :
                                                (nextPanel.getIdStatePanel() == 4 || nextPanel.getIdStatePanel() == 7) ?
                                                        BitmapDescriptorFactory.fromResource(R.drawable.pin_missing) :
                                                        (nextPanel.getIdStatePanel() == 5) ? BitmapDescriptorFactory.fromResource(R.drawable.pin_new_panel) :
                                                                BitmapDescriptorFactory.fromResource(R.drawable.pin_new_panel));

                if (markerOption != null) {
                    marker = map.addMarker(markerOption);

                    preparePopup(marker);
                    // Cleared right after preparePopup, so the camera move below also reloads
                    // panels for the new bounds and redraws the map around the open popup.
                    isInfowindowShow = false;

                    LatLng positionPanneau = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                    // Zoom level 15 is fixed here; setMapNeedToCenter uses Constant.DEFAULT_ZOOM
                    // instead.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(positionPanneau, 15.0F));
                }
            }
        } else {
            setUpMapIfNeeded();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void getProximityPanelResponse(Result result) {
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (GenericTools.isDeviceOnline(requireContext())) {
            Log.e("test", "connected context is null : " + (requireContext() == null));
            if (firstTimeConnected) {

                if (FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_SYNCRONYSED, requireContext()) < FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_TO_SYNC, requireContext())) {
                    ((BaseActivity) requireActivity()).runSyncUpload(null);
                } else {
                    FapApplication.panels_index = 1;
                    startPanelCalls();
                }
                firstTimeConnected = false;
            } else {

                if (UtilsUser.getPanelTimeStamp(requireContext()) == 0) {

                    FapApplication.panels_index = 1;
                    startPanelCalls();
                }
            }


        } else {
            Log.e("test", "disconnected");

            // Cancelling by tag also drops the run queued by startPanelCalls while it waits for
            // its CONNECTED constraint, if UploadWorker.TAG equals "UploadWorker".
            WorkManager.getInstance(requireContext()).cancelAllWorkByTag("UploadWorker");
        }
    }

    @Override
    public void onChange(Object o) {

    }

    @Override
    public void onStart() {
        super.onStart();

    }
}
