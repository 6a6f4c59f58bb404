/*
 * Records a panel for the signed-in user in one of four modes read from the launching intent:
 * IS_VALIDATION_PANEL, IS_REPORTING_PANEL, IS_NEW_REPORTING_PANEL or the default IS_NEW_PANEL.
 * onCreate loads or creates an unmanaged Panel, prepares three photo slots, shapes the form for
 * the mode and starts a one-time location read whose reverse geocoding fills the address fields.
 * Tapping a photo view either launches the camera into an app-specific file or deletes that slot's
 * photo, and onActivityResult stores the shot in the slot held in positionImage. Validation checks
 * fields, photos, a 1 km distance and a campaign, then saves locally, starts the upload, and
 * either finishes or asks for the next panel.
 */
package com.app.fap.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.app.fap.FapApplication;
import com.app.fap.R;
import com.app.fap.adapters.ReportCauseArrayAdapter;
import com.app.fap.base.BaseActivity;
import com.app.fap.component.GetNextPanelAsync;
import com.app.fap.interfaces.IGetNextPanel;
import com.app.fap.librairies.AddressTools;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.DateTools;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsFilter;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;
import com.app.fap.models.PanelPhoto;
import com.app.fap.models.ReportCause;
import com.app.fap.models.Result;
import com.google.android.gms.maps.model.LatLngBounds;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One screen serves all four panel modes. It acts as its own click, permission, Realm-change and
 * next-panel callback, so every handler below shares the fields of one instance.
 */
public class AddPanelActivity extends BaseActivity implements
        EasyPermissions.PermissionCallbacks, View.OnClickListener, RealmChangeListener, IGetNextPanel {

    /**
     * Request code passed to startActivityForResult for the camera. onActivityResult keys both its
     * success branch and its empty-file cleanup on this value.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 19200;
    /**
     * Slot indexes 0, 1 and 2. initPanelPhoto adds them to the base photo id, and they must match
     * the literal cases 0, 1 and 2 used in onActivityResult and removePictureTaken.
     */
    private int SELECT_FIRST_IMAGE = 0;
    private int SELECT_SECOND_IMAGE = 1;
    private int SELECT_THIRD_IMAGE = 2;
    /**
     * Slot of the last tapped photo view. onClick writes it before the camera or the delete dialog
     * opens, and it is read back when the result or the deletion arrives. The initial -1 matches
     * no case, so nothing is stored or deleted for it.
     */
    int positionImage = -1;
    Spinner spinnerRaisonSignalement;
    Spinner spinnerCampagne;
    LinearLayout containerReporting;
    LinearLayout containerCampagne;
    LinearLayout containerAdresseEmplacement;
    LinearLayout containerShared;
    EditText editTextRue;
    EditText editTextCommune;
    EditText editTextCodePostal;
    EditText editTextCommentaire;
    ImageView imageViewPicture1;
    ImageView imageViewPicture2;
    ImageView imageViewPicture3;
    TextView txtPhotoDesc;
    /**
     * Built on first use and then reused. takeOrRemovePicture rebinds its buttons before every
     * show.
     */
    Dialog dialogDeletePicture;
    Dialog dialogPanelValidation;
    RatingBar ratingBarPanel;
    /**
     * Photo slots built in initPanelPhoto. A null or empty fileUrl marks a slot as empty for
     * isPhotosAdded, setCampagneIdPanelPhoto and deletePicture.
     */
    PanelPhoto panelPhoto1;
    PanelPhoto panelPhoto2;
    PanelPhoto panelPhoto3;
    /**
     * Unmanaged Panel: either a detached copy of the stored one or a new object. Edits stay in
     * memory until updateOrCreateLocally runs in the confirmation handler.
     */
    Panel panel;
    /**
     * Rebuilt on each validatePanel call. Its yes handler holds the whole save sequence.
     */
    Dialog confirmationDialog;
    /**
     * File created for the latest camera launch. It is deleted when the capture does not return
     * RESULT_OK, and it is the file announced to the media scanner on success.
     */
    File currentImageFile;
    String imageFileName;

    /**
     * Form mode. It stays IS_NEW_PANEL unless the intent carries KEY_VALIDATION_PANEL, and many
     * methods below branch on it.
     */
    int TYPE_VALIDATION_PANEL = Constant.IS_NEW_PANEL;

    /**
     * Latest reverse-geocoding task. initLocation replaces this reference on each retry, and
     * onStop cancels only the task held here.
     */
    private GetAdressAsyncTask adressAsyncTask;

    /**
     * Absolute path of the latest camera file. ExifInterface reads it, and it becomes the slot's
     * fileUrl.
     */
    String currentPhotoPath;
    /**
     * Assigned only in the confirmation handler. There it falls back to the saved panel
     * coordinates before the next-panel lookup.
     */
    Location userLocation;
    /**
     * The current user's campaigns from Realm. The campaign spinner lists their names in this
     * order.
     */
    private RealmResults<Campagne> campagnes;
    Location realPanelLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initPanel sets the mode and the panel. The photo slots, spinners,
        // form layout, photo hint and location step all read those values, so initPanel must run
        // first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_panel);
        configToolBar();
        changeHomeNavigationIcon(R.drawable.ico_back_nav_menu);


        findViewById(R.id.buttonValidate).setOnClickListener(this);

        spinnerRaisonSignalement = findViewById(R.id.spinnerRaisonSignalement);
        spinnerCampagne = findViewById(R.id.spinnerCampagne);
        containerReporting = findViewById(R.id.containerReporting);
        containerCampagne = findViewById(R.id.containerCampagne);
        containerAdresseEmplacement = findViewById(R.id.containerAdresseEmplacement);
        containerShared = findViewById(R.id.containerShared);
        editTextRue = findViewById(R.id.editTextRue);
        editTextCommune = findViewById(R.id.editTextCommune);
        editTextCodePostal = findViewById(R.id.editTextCodePostal);
        editTextCommentaire = findViewById(R.id.editTextCommentaire);
        ratingBarPanel = findViewById(R.id.ratingBarPanel);
        imageViewPicture1 = findViewById(R.id.imageViewPicture1);
        imageViewPicture2 = findViewById(R.id.imageViewPicture2);
        imageViewPicture3 = findViewById(R.id.imageViewPicture3);

        imageViewPicture1.setOnClickListener(this);
        imageViewPicture2.setOnClickListener(this);
        imageViewPicture3.setOnClickListener(this);
        txtPhotoDesc = findViewById(R.id.txtPhotoDesc);

        editTextCommentaire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment field is made focusable only when tapped, and the soft keyboard is
                // then requested for it explicitly.
                editTextCommentaire.setFocusableInTouchMode(true);
                editTextCommentaire.setFocusable(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTextCommentaire, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        initPanel();
        initPanelPhoto();
        initSpinnerData();
        manageStatePanelValidation();
        initDescPhoto();
        initLocation();
    }

    /**
     * Reporting mode shows its own photo instruction; every other mode uses the general one.
     */
    private void initDescPhoto() {
        // Description Selection Photos
        if (TYPE_VALIDATION_PANEL == Constant.IS_REPORTING_PANEL)
            txtPhotoDesc.setText(getString(R.string.instruction_photo_signaler));
        else
            txtPhotoDesc.setText(getString(R.string.instruction_photo));
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including after the camera. With no stored user it
        // calls openConnexionScreen. Otherwise it writes non-empty panel values back into the
        // address fields, replacing the text they held.
        super.onResume();
        if (UtilsUser.getUser(getApplicationContext()) == null) {
            openConnexionScreen();
        } else {
            initDataViews();
        }
    }

    /**
     * A field whose panel value is empty keeps its current text, such as what setAddress wrote.
     */
    private void initDataViews() {
        if (!TextUtils.isEmpty(panel.getAddress()))
            editTextRue.setText(panel.getAddress());
        if (!TextUtils.isEmpty(panel.getCodePostal()))
            editTextCodePostal.setText(panel.getCodePostal());
        if (!TextUtils.isEmpty(panel.getCommune()))
            editTextCommune.setText(panel.getCommune());
    }

    /**
     * Only the two reporting modes fill the cause spinner. IS_NEW_REPORTING_PANEL hides the
     * spinner's container but still reads its selection when saving, so the spinner must be filled
     * there too.
     */
    private void initSpinnerData() {
        if (TYPE_VALIDATION_PANEL == Constant.IS_REPORTING_PANEL || TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) {
            final ReportCauseArrayAdapter reportCauseArrayAdapter = new ReportCauseArrayAdapter(this,
                    android.R.layout.simple_spinner_item, ReportCause.getReportCauses(this));
            reportCauseArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Preselects the cause with id 2 by looking up its position in the cause list.
            int position = ReportCause.getIndexOfReportCauseById(2);
            spinnerRaisonSignalement.setAdapter(reportCauseArrayAdapter);
            spinnerRaisonSignalement.setSelection(position);
            spinnerRaisonSignalement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                    // Cause id 6 hides the photo section. isPhotosAdded then accepts a panel with
                    // no photo. The confirmation handler gives this cause state 6 and skips the 1
                    // km distance check for it.
                    if (reportCauseArrayAdapter.getItem(position).getIdReportCause() == 6) {
                        containerShared.setVisibility(View.GONE);
                    } else {
                        containerShared.setVisibility(View.VISIBLE);
                    }

                }

                // With no selection the photo section stays visible, so a photo is required.
                public void onNothingSelected(AdapterView<?> arg0) {
                    containerShared.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    /**
     * The listener is empty. The confirmation handler reads the chosen campaign from
     * getSelectedItem instead.
     */
    private void initSpinnerCampagneListener() {
        spinnerCampagne.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Names follow the query order of campagnes, so spinner positions line up with it. Saving maps
     * the selected name back to a campaign by name, not by position.
     */
    private List<String> getAllCampagnesName() {
        List<String> items = new ArrayList<>();

        for (Campagne campagne : campagnes) {
            items.add(campagne.getNomCampagne());
        }
        return items;
    }

    /**
     * This location is read once. initLocation is called again on every click, so it keeps
     * retrying while this is null. The confirmation handler calls distanceTo on it; while it is
     * still null the handler says the position is missing and saves nothing.
     */
    Location locationPanel;

    /**
     * Called from onCreate and at the start of every click, but it does work only while
     * locationPanel is null. The first non-null reading fills the panel's coordinates when they
     * are unset. The address lookup starts whenever the panel has no address, even with a null
     * location; in that case the task returns null and setAddress does nothing.
     */
    private void initLocation() {
        if (locationPanel == null) {

            locationPanel = getCurrentLocation();

            if (locationPanel != null) {
                // Coordinates of exactly (0, 0) count as unset. An existing panel keeps its stored
                // coordinates, and only a panel without them takes the device position.
                if (panel.getLatitude() == 0 && panel.getLongitude() == 0) {
                    panel.setLatitude(locationPanel.getLatitude());
                    panel.setLongitude(locationPanel.getLongitude());
                }
            }

            // Each call that reaches here with an empty address starts a new task and overwrites
            // the reference. For example, three clicks without a location fix start three lookups.
            if (GenericTools.isNullOrEmpty(panel.getAddress())) {
                adressAsyncTask = new GetAdressAsyncTask();
                adressAsyncTask.execute(locationPanel);
            }
        }
    }

    /**
     * Reads the mode first, then the panel. A local id loads the stored panel. Otherwise a new
     * panel gets server id 0, a fresh unique id and the current user's id. A server id in the
     * extras then overrides idPanel in both cases.
     */
    private void initPanel() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey(Constant.KEY_VALIDATION_PANEL)) {
                TYPE_VALIDATION_PANEL = bundle.getInt(Constant.KEY_VALIDATION_PANEL);
            }
            if (bundle.containsKey(Constant.KEY_ID_LOCAL_PANEL)) {
                long idPanelLocal = bundle.getLong(Constant.KEY_ID_LOCAL_PANEL);
                // copyFromRealm returns an unmanaged copy, so the setters below work without a
                // Realm transaction and nothing is stored until updateOrCreateLocally.
                panel = realm.copyFromRealm(Panel.getPanelByLocalId(idPanelLocal, realm));
            } else {
                panel = new Panel();
                panel.setIdPanel(0);
                panel.setUniqueId();
                panel.setIdUser(UtilsUser.getUser(getApplicationContext()).getIdUser());
            }

            if (bundle.containsKey(Constant.KEY_ID_PANEL)) {
                int idPanel = bundle.getInt(Constant.KEY_ID_PANEL);
                panel.setIdPanel(idPanel);
            }
        }
    }

    /**
     * Sets the title, the visible sections and the initial state code for each mode: 3 for
     * validation, 7 for new-reporting and 5 for new panel. Reporting keeps the stored state until
     * a cause is confirmed. Hiding the address section also lets isPanelCanSave pass without
     * address input.
     */
    private void manageStatePanelValidation() {
        if (TYPE_VALIDATION_PANEL == Constant.IS_VALIDATION_PANEL) {
            changeToolBarTitle(getString(R.string.valider_un_panneau));

            containerReporting.setVisibility(View.GONE);
            containerCampagne.setVisibility(View.GONE);
            containerAdresseEmplacement.setVisibility(View.GONE);
            panel.setIdStatePanel(3);
            panel.setIdRaisonSignalement(Constant.NO_REASON);

        } else if (TYPE_VALIDATION_PANEL == Constant.IS_REPORTING_PANEL) {
            changeToolBarTitle(getString(R.string.signaler_un_panneau));

            containerReporting.setVisibility(View.VISIBLE);
            containerCampagne.setVisibility(View.GONE);
            containerAdresseEmplacement.setVisibility(View.GONE);
        } else if (TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) {
            changeToolBarTitle(getString(R.string.signaler_absent));
            containerReporting.setVisibility(View.GONE);
            containerCampagne.setVisibility(View.VISIBLE);
            containerAdresseEmplacement.setVisibility(View.VISIBLE);
            panel.setIdStatePanel(7);
            panel.setIdRaisonSignalement(Constant.NO_REASON);
            // Campaign data for the current user. With no campaigns the spinner stays empty, and
            // the confirmation handler then skips campaign assignment.
            campagnes = Campagne.getCampagnes(UtilsUser.getUser(getApplicationContext()).getIdUser(), realm);
            if (!campagnes.isEmpty() && !isFinishing()) {
                if (TYPE_VALIDATION_PANEL == Constant.IS_NEW_PANEL || TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) {
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_dropdown_item, getAllCampagnesName());
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerCampagne.setAdapter(arrayAdapter);
                    // A saved campaign filter above 0 preselects that campaign by finding its name
                    // in the adapter.
                    if (UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext()) > 0) {
                        Campagne c = Campagne.getCampagneById(UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext()));
                        if (c != null) {
                            // The campaign is detached from Realm before its name is read.
                            c = realm.copyFromRealm(c);
                            spinnerCampagne.setSelection(arrayAdapter.getPosition(c.getNomCampagne()));
                        }
                    }
                    initSpinnerCampagneListener();
                }
            }
        } else {
            // IS_NEW_PANEL, and any mode value not matched above, lands here with state 5.
            changeToolBarTitle(getString(R.string.ajouter_un_panneau));
            containerReporting.setVisibility(View.GONE);
            containerCampagne.setVisibility(View.VISIBLE);
            containerAdresseEmplacement.setVisibility(View.VISIBLE);
            panel.setIdStatePanel(5);
            panel.setIdRaisonSignalement(Constant.NO_REASON);
            campagnes = Campagne.getCampagnes(UtilsUser.getUser(getApplicationContext()).getIdUser(), realm);
            if (!campagnes.isEmpty() && !isFinishing()) {
                if (TYPE_VALIDATION_PANEL == Constant.IS_NEW_PANEL || TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) {
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_dropdown_item, getAllCampagnesName());
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerCampagne.setAdapter(arrayAdapter);
                    if (UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext()) > 0) {
                        Campagne c = Campagne.getCampagneById(UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext()));
                        if (c != null) {
                            c = realm.copyFromRealm(c);
                            spinnerCampagne.setSelection(arrayAdapter.getPosition(c.getNomCampagne()));
                        }
                    }
                    initSpinnerCampagneListener();
                }
            }

        }
    }

    /**
     * All slot ids come from one base: getUniqueIdMax plus the slot index, so a base of 40 gives
     * 40, 41 and 42. Each photo copies the panel's local id, server id, turn and lap. Campaign id,
     * turn and lap are reassigned from the campaign at save time.
     */
    private void initPanelPhoto() {
        panelPhoto1 = new PanelPhoto();
        long idPanelPhotoLocal = panelPhoto1.getUniqueIdMax();
        panelPhoto1.setIdPanelPhotoLocal(idPanelPhotoLocal + SELECT_FIRST_IMAGE);
        panelPhoto1.setIdPanelLocal(panel.getIdPanelLocal());
        panelPhoto1.setIdPanel(panel.getIdPanel());
        panelPhoto1.setTurnNumber(panel.getTurnNumber());
        panelPhoto1.setLapNumber(panel.getLapNumber());

        panelPhoto2 = new PanelPhoto();
        panelPhoto2.setIdPanelPhotoLocal(idPanelPhotoLocal + SELECT_SECOND_IMAGE);
        panelPhoto2.setIdPanelLocal(panel.getIdPanelLocal());
        panelPhoto2.setIdPanel(panel.getIdPanel());
        panelPhoto2.setTurnNumber(panel.getTurnNumber());
        panelPhoto2.setLapNumber(panel.getLapNumber());

        panelPhoto3 = new PanelPhoto();
        panelPhoto3.setIdPanelPhotoLocal(idPanelPhotoLocal + SELECT_THIRD_IMAGE);
        panelPhoto3.setIdPanelLocal(panel.getIdPanelLocal());
        panelPhoto3.setIdPanel(panel.getIdPanel());
        panelPhoto3.setTurnNumber(panel.getTurnNumber());
        panelPhoto3.setLapNumber(panel.getLapNumber());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up deletes the files of all slots before closing, so photos taken for an unsaved panel
        // are removed from storage.
        if (item.getItemId() == android.R.id.home) {
            deleteAllPictures();
            finish();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View view) {
        // Every click retries the location read for as long as none has been obtained.
        initLocation();
        switch (view.getId()) {

            // isPanelCanSave runs first and && stops there, so the missing-photo message appears
            // only once the address fields pass.
            case R.id.buttonValidate:
                // Save panel photo(s) and validate
                if (isPanelCanSave() && isPhotosAdded()) {
                    validatePanel();
                }
                break;
            case R.id.imageViewPicture1:
                // The slot must be set before takeOrRemovePicture, because the camera result and
                // the delete dialog read positionImage later.
                positionImage = SELECT_FIRST_IMAGE;
                takeOrRemovePicture(imageViewPicture1);
                break;
            case R.id.imageViewPicture2:
                positionImage = SELECT_SECOND_IMAGE;
                takeOrRemovePicture(imageViewPicture2);
                break;
            case R.id.imageViewPicture3:
                positionImage = SELECT_THIRD_IMAGE;
                takeOrRemovePicture(imageViewPicture3);
                break;


        }
    }

    /**
     * Picks the confirmation text for the mode; cause 6 switches a report to a different message.
     * All saving happens in the yes handler, and the no button leaves the panel untouched.
     */
    private void validatePanel() {

        String message = "";
        if (TYPE_VALIDATION_PANEL == Constant.IS_VALIDATION_PANEL) {
            message = getString(R.string.valider_panneau);
        } else if (TYPE_VALIDATION_PANEL == Constant.IS_REPORTING_PANEL) {
            message = getString(R.string.signal_panneau);
            if (((ReportCause) spinnerRaisonSignalement.getSelectedItem()).getIdReportCause() == 6)
                message = getString(R.string.popup_delete_panel_message);
        } else {
            message = getString(R.string.ajout_panneau);
        }

        confirmationDialog = FapTools.showConfirmMessageWithTwoButtons(this, getString(R.string.confirmer), message);

        confirmationDialog.findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler applies the mode-specific fields first, then runs the location,
                // distance and campaign checks. Each failing check dismisses the progress dialog
                // and returns before anything is stored.
                confirmationDialog.dismiss();
                showProggressBar();
                if (TYPE_VALIDATION_PANEL == Constant.IS_VALIDATION_PANEL) {
                    panel.setIdStatePanel(3);

                } else if (TYPE_VALIDATION_PANEL == Constant.IS_REPORTING_PANEL) {
                    // Reporting: cause 6 gives state 6 and any other cause gives state 4. The
                    // cause id is stored as the report reason.
                    if (((ReportCause) spinnerRaisonSignalement.getSelectedItem()).getIdReportCause() == 6)
                        panel.setIdStatePanel(6);
                    else
                        panel.setIdStatePanel(4);

                    int reportCauseId = ((ReportCause) spinnerRaisonSignalement.getSelectedItem()).getIdReportCause();
                    panel.setIdRaisonSignalement(reportCauseId);

                } else if (TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) {
                    // New-reporting: the campaign id is looked up by the selected name. It is
                    // applied, with that campaign's turn and lap, only when it is above 0.
                    if (spinnerCampagne.getSelectedItem() != null) {
                        long idCampagne = Campagne.getCampagneIdByName(spinnerCampagne.getSelectedItem().toString());
                        Campagne campagne = Campagne.getCampagneByName(spinnerCampagne.getSelectedItem().toString());
                        if (idCampagne > 0) {
                            panel.setIdCampagne(idCampagne);
                            panel.setTurnNumber(campagne.getTurnNumber());
                            panel.setLapNumber(campagne.getLapNumber());
                        }
                    }
                    // The stored address joins street, postal code and the city set by setAddress
                    // with spaces. For example, "1 Main St", "75001" and "Paris" give "1 Main St
                    // 75001 Paris".
                    panel.setAddress(editTextRue.getText().toString() + " " +
                            editTextCodePostal.getText().toString() + " " +
                            panel.getVille());

                    panel.setCodePostal(editTextCodePostal.getText().toString());
                    panel.setIdStatePanel(7);

                    // The cause comes from the reporting spinner, which initSpinnerData filled for
                    // this mode even though its container is hidden.
                    int reportCauseId = ((ReportCause) spinnerRaisonSignalement.getSelectedItem()).getIdReportCause();
                    panel.setIdRaisonSignalement(reportCauseId);
                } else {
                    // New panel: campaign, turn and lap are applied only when a campaign with the
                    // selected name is found.
                    if (spinnerCampagne.getSelectedItem() != null) {
                        Campagne campagne = Campagne.getCampagneByName(spinnerCampagne.getSelectedItem().toString());
                        if (campagne != null) {
                            panel.setIdCampagne(campagne.getIdCampagne());
                            panel.setTurnNumber(campagne.getTurnNumber());
                            panel.setLapNumber(campagne.getLapNumber());
                        }
                    }
                    panel.setAddress(editTextRue.getText().toString() + " " +
                            editTextCodePostal.getText().toString() + " " +
                            panel.getVille());

                    panel.setCodePostal(editTextCodePostal.getText().toString());
                    panel.setIdStatePanel(5);
                }

                float distanceToTravel = 0;
                boolean matchIdRaisonReport = false;
                String alertMessage = "";
                // Point built from the panel's coordinates. When those were unset, initLocation
                // copied locationPanel into them, so the distance below is 0.
                Location newLocationPanel = new Location("");
                newLocationPanel.setLatitude(panel.getLatitude());
                newLocationPanel.setLongitude(panel.getLongitude());

                // Without a device location the save stops and a message is shown.
                if (locationPanel == null) {
                    dismissProgressDialog();
                    FapTools.showSimpleMessage(AddPanelActivity.this, false, getString(R.string.unable_to_get_location));
                    return;
                }

                // Distance in meters between the device fix and the panel. For example, 850 passes
                // the 1 km check below, and 1200 fails it unless the cause is 6.
                distanceToTravel = locationPanel.distanceTo(newLocationPanel);

                // getSelectedItem is null in modes whose cause spinner has no adapter, so
                // matchIdRaisonReport stays false there.
                ReportCause reportCause = (ReportCause) spinnerRaisonSignalement.getSelectedItem();
                matchIdRaisonReport = (reportCause != null && reportCause.getIdReportCause() == 6);

                // The panel must be within 1 km unless it is reported as removed
                if (!(distanceToTravel <= 1000) && !matchIdRaisonReport) {
                    // The alert text is set only for validation and reporting; other modes show an
                    // empty message.
                    if (TYPE_VALIDATION_PANEL == Constant.IS_VALIDATION_PANEL)
                        alertMessage = getString(R.string.panneau_hors_zone_validation);
                    else {
                        if (TYPE_VALIDATION_PANEL == Constant.IS_REPORTING_PANEL)
                            alertMessage = getString(R.string.panneau_hors_zone_signal);
                    }
                    dismissProgressDialog();
                    FapTools.showSimpleMessage(AddPanelActivity.this, false, alertMessage);
                    return;
                }

                // A campaign is required. Validation and reporting rely on the campaign already
                // stored on the loaded panel.
                if (panel.getIdCampagne() > 0) {
                    // The reporting modes also need a cause other than NO_REASON. Validation and
                    // new panel pass this test unconditionally.
                    if (((TYPE_VALIDATION_PANEL == Constant.IS_REPORTING_PANEL ||
                            TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) &&
                            reportCause.getIdReportCause() != Constant.NO_REASON) ||
                            TYPE_VALIDATION_PANEL == Constant.IS_VALIDATION_PANEL ||
                            TYPE_VALIDATION_PANEL == Constant.IS_NEW_PANEL) {

                        // Adds one to the integer stored under COUNT_PANEL_TO_SYNC before saving.
                        int countPanelSave = FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_TO_SYNC, AddPanelActivity.this);
                        FapTools.setIntValueInSharedPreference(Constant.COUNT_PANEL_TO_SYNC, (countPanelSave + 1), AddPanelActivity.this);
                        // Photos that have a file are stamped with the campaign and stored before
                        // the panel itself.
                        setCampagneIdPanelPhoto();
                        panel.setStateSending(1);
                        // The saved coordinates are the device fix and replace any stored ones.
                        // The rating is truncated to an int, so 3.5 stars saves as 3.
                        panel.setLatitude(locationPanel.getLatitude());
                        panel.setLongitude(locationPanel.getLongitude());
                        panel.setRating((int) ratingBarPanel.getRating());
                        panel.setComents(editTextCommentaire.getText().toString());
                        // The panel is stored with stateSending 1, and then runSyncUpload is
                        // called with null.
                        panel.updateOrCreateLocally();
                        runSyncUpload(null);

                        // New panel and new-reporting: increment the app-wide panel count, record
                        // the save time, broadcast the mode and panel number, flag the map for
                        // reload and close.
                        if (TYPE_VALIDATION_PANEL == Constant.IS_NEW_PANEL || TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) {
                            FapApplication.panels_count += 1;
                            UtilsUser.savePanelLastTime(AddPanelActivity.this, new Date().getTime());

                            dismissProgressDialog();
                            Intent intent = new Intent();
                            intent.setAction("from_create_panel");
                            intent.putExtra("KEY_FROM_ADDPANEL", TYPE_VALIDATION_PANEL);
                            intent.putExtra("NUM_PANEL_FROM_ADDPANEL", panel.getNumero());
                            sendBroadcast(intent);

                            BaseActivity.rechargeMap = true;
                            finish();
                        } else {
                            // Validation and reporting: when opened from the map, look for the
                            // next panel near userLocation. userLocation defaults to the panel
                            // coordinates just set from the device fix. Otherwise broadcast the
                            // mode and close.
                            if (FapApplication.isFromCarte) {
                                if (userLocation == null && panel != null) {
                                    userLocation = new Location("");
                                    userLocation.setLatitude(panel.getLatitude());
                                    userLocation.setLongitude(panel.getLongitude());
                                }
                                getNextPanel(userLocation, panel);
                            } else {
                                dismissProgressDialog();
                                Intent intent = new Intent();
                                intent.setAction("from_create_panel");
                                intent.putExtra("KEY_FROM_ADDPANEL", TYPE_VALIDATION_PANEL);
                                sendBroadcast(intent);
                                finish();
                            }
                        }
                    } else if (reportCause != null && reportCause.getIdReportCause() == Constant.NO_REASON) {
                        // A reporting mode with no cause chosen keeps the screen open and shows a
                        // message.
                        dismissProgressDialog();
                        FapTools.showSimpleMessage(AddPanelActivity.this, false, getString(R.string.aucun_raison_signalement));

                    } else {
                        // Any other combination only removes the progress dialog.
                        dismissProgressDialog();
                    }
                } else {
                    // No campaign: nothing is saved and the user is told so.
                    dismissProgressDialog();
                    FapTools.showSimpleMessage(AddPanelActivity.this, false, getString(R.string.panneau_associe_a_aucun_campagne));
                }


            }
        });

        confirmationDialog.findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmationDialog.dismiss();
            }
        });
        confirmationDialog.show();
    }

    /**
     * Slots without a file are skipped and never stored. The campaign is looked up by the panel's
     * campaign id, which the caller has checked is above 0.
     */
    private void setCampagneIdPanelPhoto() {
        Campagne c = Campagne.getCampagneById(panel.getIdCampagne());
        if (!GenericTools.isNullOrEmpty(panelPhoto1.getFileUrl())) {
            panelPhoto1.setIdCampagne(c.getIdCampagne());
            panelPhoto1.setTurnNumber(c.getTurnNumber());
            panelPhoto1.setLapNumber(c.getLapNumber());
            panelPhoto1.updateOrCreate();
        }
        if (!GenericTools.isNullOrEmpty(panelPhoto2.getFileUrl())) {
            panelPhoto2.setIdCampagne(c.getIdCampagne());
            panelPhoto2.setTurnNumber(c.getTurnNumber());
            panelPhoto2.setLapNumber(c.getLapNumber());
            panelPhoto2.updateOrCreate();
        }
        if (!GenericTools.isNullOrEmpty(panelPhoto3.getFileUrl())) {
            panelPhoto3.setIdCampagne(c.getIdCampagne());
            panelPhoto3.setTurnNumber(c.getTurnNumber());
            panelPhoto3.setLapNumber(c.getLapNumber());
            panelPhoto3.updateOrCreate();
        }
    }

    /**
     * True when at least one slot has a file, or when cause 6 has hidden the photo section.
     * Otherwise a message asks for a photo.
     */
    private boolean isPhotosAdded() {
        // No photo is required when the photo section is hidden
        boolean hasPhoto = containerShared.getVisibility() == View.GONE;
        if (!GenericTools.isNullOrEmpty(panelPhoto1.getFileUrl()))
            hasPhoto = true;
        if (!GenericTools.isNullOrEmpty(panelPhoto2.getFileUrl()))
            hasPhoto = true;
        if (!GenericTools.isNullOrEmpty(panelPhoto3.getFileUrl()))
            hasPhoto = true;

        if (!hasPhoto)
            FapTools.showSimpleMessage(this, false, getString(R.string.veuillez_ajouter_une_photo));
        return hasPhoto;
    }

    /**
     * A view that already shows an image offers deletion instead of a new shot, so a new photo
     * normally goes to an empty slot. Otherwise the camera opens only when GenericTools reports
     * enough memory for the 1000000 threshold.
     */
    private void takeOrRemovePicture(final ImageView imageView) {


        if (GenericTools.hasImage(imageView)) {

            // The dialog is built once and reused, so its buttons are rebound here each time to
            // capture the current imageView.
            if (dialogDeletePicture == null)
                dialogDeletePicture = FapTools.showConfirmMessageWithTwoButtons(this, getString(R.string.suppression),
                        getString(R.string.confirmation_suppression_image));

            Button buttonYes = dialogDeletePicture.findViewById(R.id.buttonYes);
            Button buttonNo = dialogDeletePicture.findViewById(R.id.buttonNo);
            buttonYes.setText(getString(R.string.oui));
            buttonNo.setText(getString(R.string.non));

            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remove View
                    dialogDeletePicture.dismiss();
                    removePictureTaken(imageView);
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogDeletePicture.dismiss();
                }
            });


            dialogDeletePicture.show();

        } else if (GenericTools.isMemorySizeAvailableAndroid(1000000, true)) {
            dispatchTakePictureIntent();
        } else {
            FapTools.showSimpleMessage(this, getString(R.string.app_name), getString(R.string.memoire_insuffisante));
        }
    }


    /**
     * Locale.US keeps the timestamp digits ASCII on any device locale. createTempFile adds random
     * digits, so two shots in the same second get different names. currentPhotoPath ends as the
     * absolute path (and imageFileName as the file's name) only when creation succeeds. Otherwise
     * it keeps the bare timestamp and null is returned.
     */
    File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // App-specific pictures directory
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;

        try {
            currentPhotoPath = timeStamp;
            image = File.createTempFile(
                    "JPEG_" + timeStamp + "_",  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            currentPhotoPath = image.getAbsolutePath();
            imageFileName = image.getName();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Requires the camera permission. Without it, the request is made with code 1001, and
     * onPermissionsGranted calls this method again. With it, nothing happens unless some app
     * handles ACTION_IMAGE_CAPTURE.
     */
    private void dispatchTakePictureIntent() {
        final String[] permissions = new String[]{
                Manifest.permission.CAMERA
        };
        if (EasyPermissions.hasPermissions(this, permissions)) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // A null file, which means creation failed, stops the launch without any
                    // message.
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    currentImageFile = photoFile;
                    // The camera app receives a content URI. Its authority is the package name
                    // plus ".provider", which must match the FileProvider declared for this app.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            photoFile);

                    // The current display rotation is passed to the camera app in an extra as 0,
                    // 90, 180 or 270.
                    final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 0);
                            break;
                        case Surface.ROTATION_90:
                            intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 90);
                            break;
                        case Surface.ROTATION_180:
                            intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 180);
                            break;
                        case Surface.ROTATION_270:
                            intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 270);
                            break;
                    }

                    // With EXTRA_OUTPUT the image is written to photoFile, so onActivityResult
                    // reads currentPhotoPath rather than the returned Intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.camera_rationale),
                    1001, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,
                this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the camera request code retries the launch.
        if (requestCode == 1001)
            dispatchTakePictureIntent();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shows an explanation whose positive action opens this app's system settings page, where
        // the permission can be granted.
        FapTools.createAlertDialog(AddPanelActivity.this,
                dialog -> {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                },
                "",
                getString(R.string.camera_permission_is_not_allowed) + "\n"
                        + getString(R.string.app_name) + " " + getString(R.string.need_camera_permission_to_capture_picture) + "\n" +
                        getString(R.string.string_do_you_want_to_go_setting),
                getString(R.string.action_settings),
                getString(R.string.fermer))
                .show();
    }

    /**
     * Only successful camera results are handled. The file is rotated in place according to its
     * EXIF orientation before display. If the EXIF cannot be read, rotation is skipped and the
     * photo is still kept. Any other camera result deletes the empty file made for the photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // Two forms of the same file are used: a file URI string for rotation and
                // ImageLoader, and the raw path for ExifInterface and the stored fileUrl.
                String imagePath = Uri.fromFile(new File(currentPhotoPath)).toString();
                try {
                    ExifInterface exif = new ExifInterface(currentPhotoPath);
                    // Orientation tags for 90, 180 and 270 rotate the file by that many degrees.
                    // Any other value, including undefined, leaves the file unchanged.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            GenericTools.rotateImageWithDegrees(imagePath, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            GenericTools.rotateImageWithDegrees(imagePath, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            GenericTools.rotateImageWithDegrees(imagePath, 270);
                            break;
                        default:
                            Log.e("ADD-PANEL", "No rotation needed : " + orientation);
                            break;
                    }

                } catch (IOException e) {
                    Log.e("ADD-PANEL", "onActivityResult: " + e.getMessage());
                    e.printStackTrace();
                }

                // The result fills the slot that was tapped before the camera opened, recording
                // the file path, the file name and today's date.
                switch (positionImage) {
                    case 0:
                        ImageLoader.getInstance().displayImage(imagePath, imageViewPicture1);
                        panelPhoto1.setFileUrl(currentPhotoPath);
                        panelPhoto1.setFilename(imageFileName);
                        panelPhoto1.setDatePrisePhoto(DateTools.getDateTodayToString());
                        break;
                    case 1:
                        ImageLoader.getInstance().displayImage(imagePath, imageViewPicture2);
                        panelPhoto2.setFileUrl(currentPhotoPath);
                        panelPhoto2.setFilename(imageFileName);
                        panelPhoto2.setDatePrisePhoto(DateTools.getDateTodayToString());
                        break;
                    case 2:
                        ImageLoader.getInstance().displayImage(imagePath, imageViewPicture3);
                        panelPhoto3.setFileUrl(currentPhotoPath);
                        panelPhoto3.setFilename(imageFileName);
                        panelPhoto3.setDatePrisePhoto(DateTools.getDateTodayToString());
                        break;
                }

                // Asks the media scanner to index the new file.
                Intent mediaScanIntent = new
                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(currentImageFile);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                // Failures are only logged, and the steps after the failing one do not run.
                e.printStackTrace();
            }
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && currentImageFile != null) {
            // No photo taken: the empty file made for it is removed.
            currentImageFile.delete();
        }
    }


    /**
     * Clears the view and deletes the file of the slot held in positionImage, which the click that
     * opened the dialog set.
     */
    private void removePictureTaken(ImageView imageView) {
        imageView.setImageBitmap(null);

        switch (positionImage) {
            case 0:
                deletePicture(panelPhoto1);
                break;
            case 1:
                deletePicture(panelPhoto2);
                break;
            case 2:
                deletePicture(panelPhoto3);
                break;
        }
    }


    /**
     * Validation and reporting hide the address section and always pass. The other modes need the
     * street and postal code filled; the commune field is not checked.
     */
    public boolean isPanelCanSave() {
        if (containerAdresseEmplacement.getVisibility() == View.GONE)
            return true;

        boolean canSave = GenericTools.isEditTextFilled(this, editTextRue) &&
                GenericTools.isEditTextFilled(this, editTextCodePostal);


        return canSave;
    }

    @Override
    public void onChange(Object element) {
        if (element instanceof RealmResults) {
            try {
                campagnes = (RealmResults<Campagne>) element;
                if (!campagnes.isEmpty() && !isFinishing()) {
                    if (TYPE_VALIDATION_PANEL == Constant.IS_NEW_PANEL || TYPE_VALIDATION_PANEL == Constant.IS_NEW_REPORTING_PANEL) {
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                                android.R.layout.simple_spinner_dropdown_item, getAllCampagnesName());
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerCampagne.setAdapter(arrayAdapter);
                        if (UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext()) > 0) {
                            Campagne c = Campagne.getCampagneById(UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext()));
                            if (c != null) {
                                c = realm.copyFromRealm(c);
                                spinnerCampagne.setSelection(arrayAdapter.getPosition(c.getNomCampagne()));
                            }
                        }
                        initSpinnerCampagneListener();
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        }
    }

    /**
     * Does nothing for an empty slot. Resetting fileUrl and filename to empty marks the slot as
     * empty for isPhotosAdded and the save step; the slot keeps its local id.
     */
    private void deletePicture(PanelPhoto panelPhoto) {
        if (!GenericTools.isNullOrEmpty(panelPhoto.getFileUrl())) {
            GenericTools.deletePhysicalFile(panelPhoto.getFileUrl());
            panelPhoto.setFileUrl("");
            panelPhoto.setFilename("");
        }
    }

    /**
     * Used when leaving without saving. The save path finishes without calling it, so saved photos
     * stay on disk.
     */
    private void deleteAllPictures() {
        deletePicture(panelPhoto1);
        deletePicture(panelPhoto2);
        deletePicture(panelPhoto3);
    }

    @Override
    public void onBackPressed() {
        deleteAllPictures();
        super.onBackPressed();
    }

    /**
     * Returns early for a null result, a closing screen, or a missing view or panel. A street line
     * of "Unnamed Road" clears the street field for manual entry. The postal code is always
     * replaced, but the commune only when the first address has a locality. The panel's ville gets
     * the city and country, which the save step appends to the address.
     */
    private void setAddress(List<Address> addressFound) {
        if (addressFound == null) {
            return;
        }
        if (isFinishing()) {

            return;
        }

        if (editTextCodePostal == null || panel == null) {
            return;
        }

        final AddressTools addressTools = new AddressTools(addressFound);

        if (!TextUtils.isEmpty(addressTools.getAdressLine()) && addressTools.getAdressLine().equalsIgnoreCase("Unnamed Road")) {
            editTextRue.setText("");
        } else
            editTextRue.setText(String.format("%s", addressTools.getAdressLine()));

        editTextCodePostal.setText(addressTools.getPostalCode());
        if (addressFound.size() != 0 && addressFound.get(0).getLocality() != null)
            editTextCommune.setText(String.format("%s", addressFound.get(0).getLocality()));

        panel.setVille(addressTools.getCityAndCountry());
    }

    /**
     * Geocodes the location off the main thread and passes the list to setAddress on the main
     * thread. A null location yields null, which setAddress ignores.
     */
    private class GetAdressAsyncTask extends AsyncTask<Location, Void, List<Address>> {
        @Override
        protected List<Address> doInBackground(Location... params) {

            Location locationPanel = params[0];
            if (locationPanel == null)
                return null;

            return GenericTools.locationToLocalityAddress(locationPanel, AddPanelActivity.this);
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            setAddress(addresses);
        }
    }

    @Override
    public void timeOutServer() {

        super.timeOutServer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adressAsyncTask != null) {
            adressAsyncTask.cancel(true);
            adressAsyncTask = null;
        }

        if (campagnes != null) {
            campagnes.removeChangeListener(this);
        }
    }

    // *** Prochain Panneau **** //


    private void showPopupAfterValidation(Panel next_panel_send, String message, int distance) {

        if (dialogPanelValidation == null)
            dialogPanelValidation = FapTools.showConfirmMessageWithTwoButtons(this, getString(R.string.app_name), message);

        dialogPanelValidation.setCancelable(false);
        Button buttonYes = dialogPanelValidation.findViewById(R.id.buttonYes);
        buttonYes.setVisibility(View.GONE);
        buttonYes.setText(getString(R.string.aller_au_Prochain_panneau));
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismissPopup();

                // Notify the map through a broadcast
                try {
                    Intent intent = new Intent();
                    intent.setAction("from_create_panel");
                    if (next_panel_send != null) {
                        Log.d(AddPanelActivity.class.getCanonicalName(),
                                "next Panel State : + " + next_panel_send.getIdStatePanel());
                        next_panel_send.updateOrCreateLocally();
                        Log.d(AddPanelActivity.class.getCanonicalName(),
                                "next Panel State after update : + " + next_panel_send.getIdStatePanel());

                        intent.putExtra(Constant.ID_NEXT_PANEL, next_panel_send.getIdPanelLocal());
                    }
                    intent.putExtra("KEY_FROM_ADDPANEL", TYPE_VALIDATION_PANEL);
                    intent.putExtra("NUM_PANEL_FROM_ADDPANEL", panel.getNumero());
                    sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BaseActivity.rechargeMap = false;
                finish();
            }
        });

        // Return back to the map
        Button buttonNo = dialogPanelValidation.findViewById(R.id.buttonNo);
        buttonNo.setText(getString(R.string.retour_a_la_carte));
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
                BaseActivity.rechargeMap = true;
                finish();
            }
        });

        if (!dialogPanelValidation.isShowing())
            dialogPanelValidation.show();
    }

    private void dismissPopup() {
        if (dialogPanelValidation != null && dialogPanelValidation.isShowing())
            dialogPanelValidation.dismiss();
    }

    /**
     * Starts GetNextPanelAsync with this activity as the callback. A null location goes straight
     * to getNextPanelError.
     */
    public void getNextPanel(Location userLocation, Panel panel_send) {

        try {
            if (userLocation != null) {
                new GetNextPanelAsync(this, panel_send, getApplicationContext()).execute(userLocation);
            } else {

                getNextPanelError("");

            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        }

    }


    @Override
    public void getNextPanelSuccess(Panel nextPanel, float distancetoTravel) {
        try {
            Intent intent = new Intent();
            intent.setAction("from_create_panel");

            if (nextPanel != null) {

                FapTools.showSimpleMessage(this, true,
                        getString(R.string.panneau_valider_avec_succes),
                        dialog -> {
                            BaseActivity.rechargeMap = false;
                            finish();
                        });
            }
            dismissProgressDialog();

        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        }

    }

    @Override
    public void getNextPanelError(String errorContent) {
        try {
            FapTools.showSimpleMessage(this, true,
                    getString(R.string.panneau_valider_avec_succes_aucun_prochain_panneau),
                    dialog -> {
                        BaseActivity.rechargeMap = false;
                        finish();
                    });
            dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        }
    }


    private void initCurscreen() {

        try {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                Bundle bundle = getIntent().getParcelableExtra(Constant.CURSCREEN_USER_BUNDLE);
                if (bundle.getParcelable(Constant.CURSCREEN_USER) != null) {
                    curscreen = bundle.getParcelable(Constant.CURSCREEN_USER);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    LatLngBounds curscreen;

    @Override
    public void refreshPanelsResponse(Result result) {
        super.refreshPanelsResponse(result);
    }


    /**
     * Log tag for the lifecycle messages below.
     */
    String TAG = "AddPanelActivity";

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        Log.e(TAG, "onActivityReenter: resultCode " + resultCode);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart: ");
    }
}
