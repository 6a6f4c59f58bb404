/*
 * Lets the user pick panel filters (campaign, panel state, region, département, canton, commune)
 * and stores every choice in preferences through UtilsFilter, so the same choices are restored the
 * next time the screen opens. Campaigns come from Realm for the current user. The place spinners
 * form a chain: a region choice starts a LoadAdressesAsyncTask, and its list arrives in
 * onFinishLoading. That method fills the next spinner and restores its saved value, which in turn
 * starts the next load, down to communes. Filtering opens ListPanelActivity, and this screen
 * closes when that activity returns RESULT_OK.
 */
package com.app.fap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.app.fap.R;
import com.app.fap.base.BaseActivity;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsFilter;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Addresses;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;
import com.app.fap.service.LoadAdressesAsyncTask;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class FilterPanelActivity extends BaseActivity implements View.OnClickListener, RealmChangeListener<RealmResults<Campagne>>, LoadAdressesAsyncTask.ILoadAdressesAsyncTask {

    /**
     * Request code for ListPanelActivity; onActivityResult finishes this screen only for a
     * RESULT_OK reply carrying this code.
     */
    private final int code = 9001;

    Spinner spinnerStatePanel, spinnerDepartement, spinnerCaton, spinnerCampaign, spinnerCommune, spinnerRegion;
    Button buttonFiltrer, buttonReset;
    private ProgressBar progressBar;
    private RealmResults<Panel> panelRealmResults;
    private ArrayAdapter<String> spinnerRegionAdapter, spinnerDepartementAdapter;
    private ArrayAdapter<String> spinnerCommuneAdapter;
    private ArrayAdapter<String> spinnerCantonAdapter;
    private RealmResults<Campagne> campagnes;
    /**
     * Each flag stays false until onFinishLoading has handled its level once. While a flag is
     * false, the matching selection listener does not clear the saved lower-level filters, so the
     * selections made while restoring a saved chain keep it intact.
     */
    boolean afterRegionFirstLoad = false,
            afterDeptFirstLoad = false,
            afterCantonFirstLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProggressBar();
        setContentView(R.layout.activity_filter_panel);
        configToolBar();
        changeHomeNavigationIcon(R.drawable.ico_back_nav_menu);

        progressBar = findViewById(R.id.progressBar);
        spinnerStatePanel = findViewById(R.id.spinnerStatePanel);
        spinnerDepartement = findViewById(R.id.spinnerDepartement);
        spinnerCaton = findViewById(R.id.spinnerCaton);
        spinnerCommune = findViewById(R.id.spinnerCommune);
        spinnerRegion = findViewById(R.id.spinnerRegion);
        spinnerCampaign = findViewById(R.id.spinnerCampaign);
        buttonFiltrer = findViewById(R.id.buttonFiltrer);
        buttonReset = findViewById(R.id.buttonReset);

        buttonFiltrer.setOnClickListener(this);
        buttonReset.setOnClickListener(this);
        // Lower levels stay disabled until onFinishLoading has filled them with the list for a
        // chosen parent.
        spinnerCaton.setEnabled(false);
        spinnerCommune.setEnabled(false);
        spinnerDepartement.setEnabled(false);

        // Campaigns of the logged-in user; the same results are used below to look up the saved
        // campaign id.
        campagnes = Campagne.getCampagnes(UtilsUser.getUser(getApplicationContext()).getIdUser(), realm);
        if (!campagnes.isEmpty() && !isFinishing()) {
            List<String> campagneName = new ArrayList<>();
            // The listed campaigns, in the spinner's order: those without a name are left out.
            List<Campagne> campagnesListed = new ArrayList<>();
            // Position 0 is the all-campaigns entry, so spinner position p matches campagnesListed
            // index p - 1; for example, position 3 is campagnesListed.get(2).
            campagneName.add(getString(R.string.all_campaign));
            for (Campagne campagne : campagnes) {
                if (!GenericTools.isNullOrEmpty(campagne.getNomCampagne())) {
                    campagneName.add(campagne.getNomCampagne());
                    campagnesListed.add(campagne);
                }
            }

            // Always true here, since the all-campaigns entry was just added.
            if (campagneName.size() > 0) {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, campagneName);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCampaign.setAdapter(spinnerAdapter);


                // A saved id of 0 or less leaves the all-campaigns entry selected. Selection goes
                // by name, so with two campaigns of the same name the first one's position is
                // used. A saved id that is not among this user's campaigns changes nothing.
                if (UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext()) > 0) {
                    Campagne campagne = campagnes.where().equalTo("idCampagne", UtilsFilter.getCampagneFilterFromPreferences(getApplicationContext())).findFirst();
                    if (campagne != null) {
                        spinnerCampaign.setSelection(spinnerAdapter.getPosition(campagne.getNomCampagne()));
                    }
                }
            }
            initSpinnerData();

            // Attached after the saved selection is restored; choosing position 0 saves -1L, which
            // clears the campaign filter.
            spinnerCampaign.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // first entry is "all campaigns"
                    position = position - 1;
                    // For example, position 1 gives index 0, the first named campaign, and its id
                    // is saved.
                    if (position >= 0) {
                        Campagne campagne = campagnesListed.get(position);
                        UtilsFilter.saveCampagneFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), campagne.getIdCampagne());
                    } else {
                        UtilsFilter.saveCampagneFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), -1L);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            dismissProgressDialog();
        } else {
            // Without campaigns the other filters are still offered.
            initSpinnerData();
            dismissProgressDialog();
        }
        // The flag is already false here, so the first region selection only loads départements
        // and keeps the saved département, canton and commune.
        afterRegionFirstLoad = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes the screen; filters already written to preferences stay
        // saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the panel-state spinner from the state_panels array and the region spinner from the
     * address data in Realm, and restores both from preferences. Restoring the region selection is
     * what starts the département, canton and commune chain.
     */
    private void initSpinnerData() {
        Addresses addresses = new Addresses(realm);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.state_panels, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStatePanel.setAdapter(spinnerAdapter);
        spinnerStatePanel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions above 0 are saved shifted by one, and position 0 is saved as 0:
                // position 1 saves 2 and position 3 saves 4. A saved value of 1 is therefore never
                // produced here.
                if (i > 0) {
                    UtilsFilter.savePanelStateFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), i + 1);
                } else {
                    UtilsFilter.savePanelStateFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), i);
                }
                // Sets the inherited rechargeMap flag after every state selection.
                rechargeMap = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (UtilsFilter.getPanelStateFilterFromPreferences(getApplicationContext()) != UtilsFilter.NO_FILTER) {
            int indice = UtilsFilter.getPanelStateFilterFromPreferences(getApplicationContext());
            // Undoes the listener's shift: a saved 4 selects position 3 and a saved 2 selects
            // position 1. A saved 0 or 1 leaves the spinner on its default position 0.
            if (indice > 1) {
                indice = indice - 1;
                spinnerStatePanel.setSelection(indice);
            }
        }

        initSpinnerRegion((ArrayList<String>) addresses.getRegions());

        // A saved region is selected by its position in the region adapter; with no saved region,
        // position 0 is selected.
        if (!GenericTools.isNullOrEmpty(UtilsFilter.getRegionFilterFromPreferences(getApplicationContext()))) {
            if (spinnerRegion != null) {
                spinnerRegion.setSelection(spinnerRegionAdapter.getPosition(UtilsFilter.getRegionFilterFromPreferences(getApplicationContext())));
            }
        } else {
            spinnerRegion.setSelection(0);
        }

    }


    /**
     * A null or empty list leaves any previous adapter in place; the selection listener is
     * attached either way.
     */
    private void initSpinnerRegion(ArrayList<String> regionListe) {
        if (regionListe != null && regionListe.size() > 0) {
            spinnerRegionAdapter = new ArrayAdapter<>(FilterPanelActivity.this, android.R.layout.simple_spinner_dropdown_item, regionListe);
            spinnerRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerRegion.setAdapter(spinnerRegionAdapter);
        }
        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (FilterPanelActivity.this.spinnerRegion.getSelectedItem() != null && i >= 0) {

                    String region = FilterPanelActivity.this.spinnerRegion.getSelectedItem().toString();
                    UtilsFilter.saveRegionFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), region);

                    // Lower levels stay disabled until their lists come back through
                    // onFinishLoading.
                    FilterPanelActivity.this.spinnerDepartement.setEnabled(false);
                    FilterPanelActivity.this.spinnerCaton.setEnabled(false);
                    FilterPanelActivity.this.spinnerCommune.setEnabled(false);

                    // Once the first département load has happened, a region selection is a real
                    // change, so the saved lower filters belong to another region and are cleared.
                    // On the first, restoring selection they are kept so onFinishLoading can
                    // reselect them.
                    if (afterRegionFirstLoad) {
                        UtilsFilter.saveDepartementFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), "");
                        UtilsFilter.saveCantonFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), "");
                        UtilsFilter.saveCommuneFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), "");
                    }

                    // Loads in the background with only the region set; the activity is passed in
                    // as the callback, and its onFinishLoading receives the resulting list.
                    new LoadAdressesAsyncTask(region, null, null, null, FilterPanelActivity.this, FilterPanelActivity.this).execute();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    /**
     * Replaces the département adapter and listener only for a non-empty list; otherwise the
     * spinner keeps its previous entries and listener.
     */
    private void initSpinnerDepartement(ArrayList<String> deptListe) {

        if (deptListe != null && deptListe.size() > 0) {
            spinnerDepartementAdapter = new ArrayAdapter<>(FilterPanelActivity.this, android.R.layout.simple_spinner_dropdown_item, deptListe);
            spinnerDepartement.setAdapter(spinnerDepartementAdapter);
            spinnerDepartement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (FilterPanelActivity.this.spinnerDepartement.getSelectedItem() != null && i >= 0) {
                        String departement = FilterPanelActivity.this.spinnerDepartement.getSelectedItem().toString();
                        UtilsFilter.saveDepartementFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), departement);
                        // A specific département enables the commune spinner; the canton spinner
                        // is enabled by onFinishLoading instead.
                        if (!departement.equalsIgnoreCase("Tous les départements")) {
                            FilterPanelActivity.this.spinnerCommune.setEnabled(true);
                        }
                        if (afterDeptFirstLoad) {

                        }
                        // Every département selection starts this load, including the one made
                        // while restoring a saved value.
                        new LoadAdressesAsyncTask(null, departement, null, null, FilterPanelActivity.this, FilterPanelActivity.this).execute();

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }


    /**
     * Replaces the canton adapter and listener only for a non-empty list.
     */
    private void initSpinnerCanton(ArrayList<String> cantons) {
        if (cantons != null && cantons.size() > 0) {
            spinnerCantonAdapter = new ArrayAdapter<>(FilterPanelActivity.this, android.R.layout.simple_spinner_dropdown_item, cantons);
            spinnerCaton.setAdapter(spinnerCantonAdapter);
            spinnerCaton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (FilterPanelActivity.this.spinnerCaton.getSelectedItem() != null && i >= 0) {
                        String canton = FilterPanelActivity.this.spinnerCaton.getSelectedItem().toString();
                        UtilsFilter.saveCantonFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), canton);
                        // Commune stays disabled until its list is loaded. The saved commune is
                        // cleared only after the first commune load, so a restored commune
                        // survives the first, restoring canton selection.
                        FilterPanelActivity.this.spinnerCommune.setEnabled(false);
                        if (afterCantonFirstLoad) {
                            UtilsFilter.saveCommuneFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), "");
                        }

                        // Loads the next level for this canton alone; region and département are
                        // passed as null.
                        new LoadAdressesAsyncTask(null, null, canton, null, FilterPanelActivity.this, FilterPanelActivity.this).execute();

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Last level of the chain: a commune selection only saves the commune and starts no further
     * load.
     */
    private void initSpinnerCommune(ArrayList<String> communes) {
        if (communes != null && communes.size() > 0) {
            spinnerCommuneAdapter = new ArrayAdapter<>(FilterPanelActivity.this, android.R.layout.simple_spinner_dropdown_item, communes);
            spinnerCommune.setAdapter(spinnerCommuneAdapter);
            spinnerCommune.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (FilterPanelActivity.this.spinnerCommune.getSelectedItem() != null && i >= 0) {
                        String commune = FilterPanelActivity.this.spinnerCommune.getSelectedItem().toString();
                        UtilsFilter.saveCommuneFilterToPreferences(FilterPanelActivity.this.getApplicationContext(), commune);

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }

    }

    @Override
    public void onChange(RealmResults<Campagne> childElement) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFiltrer:

                // Sets the inherited rechargeItinaryMap flag before the filtered list is shown.
                rechargeItinaryMap = true;

                Intent i = new Intent(FilterPanelActivity.this, ListPanelActivity.class);
                startActivityForResult(i, code);
                break;
            case R.id.buttonReset:
                resetSpinners();
                break;
            default:
                break;
        }
    }

    /**
     * Moves every spinner to its first entry and disables the lower levels, then calls
     * reInitializeFilters from the base activity. Spinners whose selection changes report it to
     * their listeners, which save those first entries.
     */
    private void resetSpinners() {
        spinnerRegion.setSelection(0);
        spinnerStatePanel.setSelection(0);
        spinnerDepartement.setSelection(0);
        spinnerCaton.setSelection(0);
        spinnerCommune.setSelection(0);
        spinnerCampaign.setSelection(0);
        spinnerDepartement.setEnabled(false);
        spinnerCaton.setEnabled(false);
        spinnerCommune.setEnabled(false);
        reInitializeFilters();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to this screen's own request code closes it; any other result
        // leaves the filters open.
        if (resultCode == RESULT_OK) {
            if (requestCode == code) {
                finish();
            }
        }
    }


    /**
     * Receives a loaded list along with flags that say its level. The dept, canton and commune
     * flags are checked in that order and only the first true one is handled; isAddresse is not
     * handled. Each branch fills that level's spinner, restores its saved value, enables or
     * disables it according to the saved parent filters, then sets that level's first-load flag.
     */
    @Override
    public void onFinishLoading(boolean isDept, boolean isCanton, boolean isCommune, boolean isAddresse, ArrayList<String> addresses) {

        if (isDept) {
            initSpinnerDepartement(addresses);

            // For all regions, département and canton go back to their first entry and stay
            // disabled.
            if (UtilsFilter.getRegionFilterFromPreferences(getApplicationContext()).equals("Toutes les régions")) {
                spinnerDepartement.setSelection(0);
                spinnerDepartement.setEnabled(false);
                spinnerCaton.setSelection(0);
                spinnerCaton.setEnabled(false);
            } else {
                //SET DEPT
                if (addresses.contains(UtilsFilter.getDepartementFilterFromPreferences(getApplicationContext()))) {
                    // contains matches case-sensitively, but the loop compares ignoring case, so
                    // it picks the first entry equal to the saved value in any case. For example,
                    // saved "Abc" in ["all", "ABC", "Abc"] selects position 1.
                    int indice_dept = 0;
                    for (String dept : addresses) {
                        if (dept.equalsIgnoreCase(UtilsFilter.getDepartementFilterFromPreferences(getApplicationContext()))) {
                            spinnerDepartement.setSelection(indice_dept);
                            break;
                        }
                        indice_dept++;
                    }
                } else {
                    // With no match, the first entry is selected, and its listener then saves it
                    // as the département filter.
                    spinnerDepartement.setSelection(0);
                }

                // Canton is enabled only when a specific region, not position 0, is chosen.
                if (spinnerRegion.getSelectedItemPosition() != 0) {
                    spinnerCaton.setEnabled(true);
                }
                spinnerDepartement.setEnabled(true);
            }
            // From here on, a region change clears the saved département, canton and commune.
            afterRegionFirstLoad = true;
        } else if (isCanton) {
            initSpinnerCanton(addresses);

            // Canton stays disabled only when both the département and the region filters are
            // their all entries.
            if (UtilsFilter.getDepartementFilterFromPreferences(getApplicationContext()).equals("Tous les départements") && UtilsFilter.getRegionFilterFromPreferences(getApplicationContext()).equals("Toutes les régions")) {
                spinnerCaton.setSelection(0);
                spinnerCaton.setEnabled(false);
            } else {
                //SET CANTON
                if (addresses.contains(UtilsFilter.getCantonFilterFromPreferences(getApplicationContext()))) {
                    int indice_canton = 0;
                    for (String canton : addresses) {
                        if (canton.equalsIgnoreCase(UtilsFilter.getCantonFilterFromPreferences(getApplicationContext()))) {
                            spinnerCaton.setSelection(indice_canton);
                            break;
                        }
                        indice_canton++;
                    }
                } else {
                    spinnerCaton.setSelection(0);
                }

                //SET COMMUNE, from the commune list (addresses holds the cantons here)
                if (spinnerCommuneAdapter != null && spinnerCommuneAdapter.getPosition(UtilsFilter.getCommuneFilterFromPreferences(getApplicationContext())) >= 0) {
                    // Runs only if an earlier commune list exists and holds the saved commune;
                    // getPosition matches it exactly.
                    spinnerCommune.setSelection(spinnerCommuneAdapter.getPosition(UtilsFilter.getCommuneFilterFromPreferences(getApplicationContext())));
                }
                // Commune is enabled only when a specific département, not position 0, is chosen.
                if (spinnerDepartement.getSelectedItemPosition() != 0) {
                    spinnerCommune.setEnabled(true);
                }
                spinnerCaton.setEnabled(true);
            }
            afterDeptFirstLoad = true;
        } else if (isCommune) {
            initSpinnerCommune(addresses);
            // Commune stays disabled only when both the canton and the département filters are
            // their all entries.
            if (UtilsFilter.getCantonFilterFromPreferences(getApplicationContext()).equals("Tous les cantons") && UtilsFilter.getDepartementFilterFromPreferences(getApplicationContext()).equals("Tous les départements")) {
                spinnerCommune.setSelection(0);
                spinnerCommune.setEnabled(false);
            } else {
                //SET COMMUNE
                if (addresses.contains(UtilsFilter.getCommuneFilterFromPreferences(getApplicationContext()))) {
                    int indice_commune = 0;
                    for (String commune : addresses) {
                        if (commune.equalsIgnoreCase(UtilsFilter.getCommuneFilterFromPreferences(getApplicationContext()))) {
                            spinnerCommune.setSelection(indice_commune);
                            break;
                        }
                        indice_commune++;
                    }
                } else {
                    spinnerCommune.setSelection(0);
                }
                spinnerCommune.setEnabled(true);
            }
            // From here on, a canton change clears the saved commune.
            afterCantonFirstLoad = true;
        }
    }

}
