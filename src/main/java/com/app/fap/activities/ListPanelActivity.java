/*
 * Shows the signed-in user's panels as a pull-to-refresh list that loads further pages when pulled
 * from the bottom, and opens a detail dialog for a tapped panel. onResume resets the page offset
 * and loads the first page, and each later pull loads the next one. From the detail dialog the
 * user can validate or report the panel through a confirmation dialog, report it absent, or start
 * a route. The validate, report and report-absent paths, like the new-panel button, open
 * AddPanelActivity after registering a broadcast receiver that shows one success message and then
 * unregisters itself. The map buttons return to the calling screen.
 */
package com.app.fap.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fap.FapApplication;
import com.app.fap.R;
import com.app.fap.adapters.PanelListAdapter;
import com.app.fap.base.BaseActivity;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;
import com.app.fap.models.User;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLngBounds;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Listens for clicks on the floating buttons and filter icon and for taps on list rows; the popup
 * views are kept in fields so one dialog can be refilled for each tapped panel.
 */
public class ListPanelActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    PullToRefreshListView list_panel_pull_to_refresh;
    FloatingActionButton fabMapHome, fabMapHome1, fabNewPanel;
	TextView labelMapHome1;
    FloatingActionMenu fabMenu;
    ImageView imageViewFilter;
    protected ImageView toolbar_ico_right;
    int limit_panel_number = 500;
    PanelListAdapter panelListAdapter;
    /**
     * The list last handed to the adapter; onItemClick looks up tapped rows in it.
     */
    ArrayList<Panel> panels;
    TextView textViewSize; 
    /**
     * dialogPopupPanel is the validate-or-report confirmation and dialogSignalerAbsentPopup the
     * report-absent confirmation; each is built on first use and then reused.
     */
    Dialog dialogPopupPanel, dialogSignalerAbsentPopup;
    ImageButton closePopup;

    TextView textViewTitle;
    TextView textViewAdresse;
    TextView textViewCirconscription;
    TextView textViewNumPanneau;
    TextView textViewVille;
    TextView textPostalCode;
    TextView textStatut;
    TextView textNumArrond;
    TextView textViewCommentaire;
    TextView textViewQuestion;
    LinearLayout containerAdresse;
    LinearLayout containerCirconscription;
    LinearLayout containerNumPanneau;
    LinearLayout containerCodePostal;
    LinearLayout containerVille;
    LinearLayout containerArrondissement;
    LinearLayout containerStatut;
    LinearLayout containerCommentaire;
    Button buttonYes;
    Button buttonNo;
    Button buttonSignalerAbsent;
    /**
     * Detail dialog built by createPopupPanel on the first row tap; the view fields above belong
     * to its layout and stay null until then.
     */
    Dialog dialogPanel;
    LinearLayout containerActionButton;

    /**
     * Visible map bounds read from the launching intent by initCurscreen; null when none were
     * passed.
     */
    LatLngBounds curscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_panel);
        textViewSize = findViewById(R.id.textViewSize);
        imageViewFilter = findViewById(R.id.imageViewFilter);
        list_panel_pull_to_refresh = findViewById(R.id.list_panel);
        setTitle(getString(R.string.liste_panneaux));
        fabMapHome = findViewById(R.id.fabMapHome);
        fabMapHome1 = findViewById(R.id.fabMapHome1);
		labelMapHome1 = findViewById(R.id.labelMapHome1);
        fabMapHome.setColorNormal(getResources().getColor(R.color.white));
        fabMapHome1.setColorNormal(getResources().getColor(R.color.white));
        fabNewPanel = findViewById(R.id.fabNewPanel);
        fabNewPanel.setColorNormal(getResources().getColor(R.color.white));
        fabMenu = findViewById(R.id.fabMenu);
        // Opens the floating menu with animation so its buttons show as soon as the list appears.
        fabMenu.open(true);
        fabNewPanel.setOnClickListener(this);
        fabMapHome.setOnClickListener(this);
        fabMapHome1.setOnClickListener(this);
		labelMapHome1.setOnClickListener(this);
        imageViewFilter.setOnClickListener(this);
        panels = new ArrayList<Panel>();
        panelListAdapter = new PanelListAdapter(this, panels);
        list_panel_pull_to_refresh.setAdapter(panelListAdapter);
        // A pull calls initDataRefreshList, which fetches the page at the current index.
        list_panel_pull_to_refresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				initDataRefreshList();
			}
		});
        // Refresh is triggered only from the end of the list, so pulling past the last row asks
        // for the next page.
        list_panel_pull_to_refresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Row taps go to onItemClick, where positions are shifted by one for the header.
        list_panel_pull_to_refresh.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        configToolBar();
        changeToolBarTitle(getString(R.string.liste_des_panneaux));
        toolbar_ico_right = findViewById(R.id.toolbar_ico_right);
        toolbar_ico_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The offset is reset before loading, so every return to this screen restarts at the first
        // page.
        initIndexRefreshList();
        initDataRefreshList();
        changeHomeNavigationIcon(R.drawable.ico_back_nav_menu);
    }

    /**
     * Offset of the next page to request: set to 0 in onResume and advanced by NB_PANEL_LIMIT
     * after each successful load.
     */
    int index;

    /**
     * Asks the stored user for the filtered page of panels starting at index, hands it to the
     * adapter and advances index; with no stored user it only shows a toast. In both cases the
     * list is redrawn and a running pull-to-refresh indicator is closed through hideLoader.
     */
    private void initDataRefreshList() {
        User user = UtilsUser.getUser(getApplicationContext());
        if (user != null) {
            // The returned page replaces the panels field rather than being added to it.
            this.panels = user.getArrayListPanelsWithFiltersSwipeRefresh(this.index, getApplicationContext());
            Log.e("Panel Size :", String.valueOf(this.panels.size()));
            if (this.panels != null) {
                panelListAdapter.setData(this.panels);
                // The index advances by one page per successful load. For example, with
                // NB_PANEL_LIMIT at 20, it goes 0, then 20, then 40.
                this.index = this.index + Constant.NB_PANEL_LIMIT;
                textViewSize.setVisibility(View.INVISIBLE);
            }
            dismissProgressDialog();
        } else {
            Toast.makeText(ListPanelActivity.this, "Aucun utilisateur correspondant", Toast.LENGTH_SHORT).show();
        }
        
        list_panel_pull_to_refresh.invalidate();
        panelListAdapter.notifyDataSetChanged();
        hideLoader();
    }
    
    /**
     * Ends the pull-to-refresh animation 500 ms later, and only while a refresh is running; a load
     * started from onResume leaves nothing to close.
     */
    private void hideLoader() {
        if (list_panel_pull_to_refresh.isRefreshing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    list_panel_pull_to_refresh.onRefreshComplete();
                }
            }, 500);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both map buttons and the label end the screen with RESULT_OK and the launching
            // intent; the filter icon finishes without setting a result, so the caller gets the
            // default RESULT_CANCELED.
            case R.id.fabMapHome1:
			case R.id.labelMapHome1:
            case R.id.fabMapHome:
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.fabNewPanel:
                Intent intent = new Intent(ListPanelActivity.this, AddPanelActivity.class);
                // The receiver is registered before AddPanelActivity starts so its
                // "from_create_panel" broadcast is caught. It unregisters itself after the first
                // message, or in onDestroy when none came.
                ListPanelActivity.this.registerReceiver(this.mMessageReceiver, new IntentFilter("from_create_panel"));
                // IS_NEW_PANEL sends AddPanelActivity into creation mode, and no panel id is
                // passed, unlike the validate and report paths.
                intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_NEW_PANEL);
                startActivity(intent);
                break;
            case R.id.imageViewFilter:
                finish();
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any failure while looking up or showing the panel is caught and shown as a request to
		// wait for loading. For example, position 0 gives index -1, which ArrayList.get rejects,
		// and the toast appears.
		try {
    		// The dialog and its view fields are built once and reused for every later tap.
    		if (dialogPanel == null) {
        		dialogPanel = createPopupPanel(this);
    		}

    		// list positions are shifted by one because of the list header
    		if (panels.get(position - 1) != null) {
        		initPopupData(panels.get(position - 1));
        		showPopupPanel();
    		}
    	}  catch  (IllegalStateException e) {
        	Log.d("ON CLICK LIST ITEM", e.getMessage());
        	Toast.makeText(this, "Veuillez attendre le chargement des panneaux.", Toast.LENGTH_LONG).show();
    	} catch (Exception e) {
        	Log.d("ON CLICK LIST ITEM", e.getMessage());
        	Toast.makeText(this, "Veuillez attendre le chargement des panneaux.", Toast.LENGTH_LONG).show();
    	}
                                        
    }
    
    /**
     * Returns true without inflating any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home icon, set to a back arrow in onResume, closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the marker info layout and stores its views in the fields that initPopupData fills.
     * The layout goes into a dialog with no title and a transparent window, so only the layout's
     * own background shows. The panel number row and the bottom arrow start hidden, and the
     * report-absent button starts visible.
     */
    private Dialog createPopupPanel(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_info_marker, null);
        textViewTitle = layout.findViewById(R.id.textViewTitle);
        textViewVille = layout.findViewById(R.id.textViewVille);
        containerCirconscription = layout.findViewById(R.id.containerCirconscription);
        containerNumPanneau = layout.findViewById(R.id.containerNumPanneau);
        containerNumPanneau.setVisibility(View.GONE);
        textViewCirconscription = layout.findViewById(R.id.textViewCirconscription);
        textViewNumPanneau = layout.findViewById(R.id.textViewNumPanneau);
        textViewAdresse = layout.findViewById(R.id.textViewAdresse);
        buttonYes = layout.findViewById(R.id.buttonYes);
        buttonNo = layout.findViewById(R.id.buttonNo);
        buttonSignalerAbsent = layout.findViewById(R.id.buttonSignalerAbsent);
        closePopup = layout.findViewById(R.id.closeButton);
        containerActionButton = layout.findViewById(R.id.containerActionButton);
        ImageView imageFlechBottom = layout.findViewById(R.id.imageViewArrowBottom);
        imageFlechBottom.setVisibility(View.INVISIBLE);
        textStatut = layout.findViewById(R.id.textViewStatut);
        textPostalCode = layout.findViewById(R.id.textViewCodePostal);
        textNumArrond = layout.findViewById(R.id.textViewNumArrond);
        containerArrondissement = layout.findViewById(R.id.containerArrondissement);
        containerStatut = layout.findViewById(R.id.containerStatut);
        containerVille = layout.findViewById(R.id.containerVille);
        containerAdresse = layout.findViewById(R.id.containerAdresse);
        containerCodePostal = layout.findViewById(R.id.containerCodePostal);
        containerCommentaire = layout.findViewById(R.id.containerCommentaire);
        textViewCommentaire = layout.findViewById(R.id.textViewCommentaire);
        textViewQuestion = layout.findViewById(R.id.textViewQuestion);
        buttonSignalerAbsent.setVisibility(View.VISIBLE);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Closes the detail dialog; dismissPopup is the one that closes the validate confirmation.
     */
    private void dismissPopupPanel() {
        if (dialogPanel != null && dialogPanel.isShowing()) {
            dialogPanel.dismiss();
        }
    }

    /**
     * Shows the detail dialog only when it exists and is not already showing;
     * showPopupPanel(Panel) is a separate overload that opens the confirmation instead.
     */
    private void showPopupPanel() {
        if (dialogPanel != null && !dialogPanel.isShowing()) {
            dialogPanel.show();
        }
    }

    /**
     * Fills the detail dialog for one panel. Each optional field shows its value, or hides its row
     * and holds the undefined text when null or empty. The button listeners are replaced on every
     * call, so they act on this panel and not on one tapped earlier.
     */
    private void initPopupData(final Panel currentPanel) {
        if (currentPanel != null) {
            // The title shows the campaign's name; without a campaign id or name it is hidden.
            if (currentPanel.getIdCampagne() > 0) {
                String campName = Campagne.getCampagneNameById(currentPanel.getIdCampagne());
                if (!GenericTools.isNullOrEmpty(campName)) {
                    textViewTitle.setVisibility(View.VISIBLE);
                    textViewTitle.setText(campName);
                } else {
                    textViewTitle.setVisibility(View.GONE);
                    textViewTitle.setText(getString(R.string.undefined));
                }
            } else {
                textViewTitle.setVisibility(View.GONE);
                textViewTitle.setText(getString(R.string.undefined));
            }
            containerStatut.setVisibility(View.VISIBLE);
            // Maps idStatePanel to report_state_panels: 1 to entry 0, 2 to 1, 3 to 2, 4 and 7 both
            // to 3, and 5 to 4; any other value hides the status row. For example, state 7 shows
            // the same label as state 4.
            if (currentPanel.getIdStatePanel() == 2) {
                textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[1]);
            } else if (currentPanel.getIdStatePanel() == 1) {
                textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[0]);
            } else if (currentPanel.getIdStatePanel() == 3) {
                textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[2]);
            } else if (currentPanel.getIdStatePanel() == 4 || currentPanel.getIdStatePanel() == 7) {
                textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[3]);
            } else if (currentPanel.getIdStatePanel() == 5) {
                textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[4]);
            } else {
                containerStatut.setVisibility(View.GONE);
                textStatut.setText(getString(R.string.undefined));
            }

            if (!GenericTools.isNullOrEmpty(currentPanel.getAddress())) {
                containerAdresse.setVisibility(View.VISIBLE);
                textViewAdresse.setText(currentPanel.getAddress());
            } else {
                containerAdresse.setVisibility(View.GONE);
                textViewAdresse.setText(getString(R.string.undefined));
            }

            if (!GenericTools.isNullOrEmpty(currentPanel.getCirconscription())) {
                textViewCirconscription.setText(currentPanel.getCirconscription());
                containerCirconscription.setVisibility(View.VISIBLE);
            } else {
                textViewCirconscription.setText(getString(R.string.undefined));
                containerCirconscription.setVisibility(View.GONE);
            }

            // The number text is filled, but its row stays hidden here.
            containerNumPanneau.setVisibility(View.GONE);
            if (!GenericTools.isNullOrEmpty(currentPanel.getNumero())) {
                textViewNumPanneau.setText(currentPanel.getNumero());
            } else {
                textViewNumPanneau.setText(getString(R.string.undefined));
            }

            if (!GenericTools.isNullOrEmpty(currentPanel.getVille())) {
                containerVille.setVisibility(View.VISIBLE);
                textViewVille.setText(currentPanel.getVille());
            } else {
                containerVille.setVisibility(View.GONE);
                textViewVille.setText(getString(R.string.undefined));
            }

            if (!GenericTools.isNullOrEmpty(currentPanel.getCodePostal())) {
                containerCodePostal.setVisibility(View.VISIBLE);
                textPostalCode.setText(currentPanel.getCodePostal());
            } else {
                containerCodePostal.setVisibility(View.GONE);
                textPostalCode.setText(getString(R.string.undefined));
            }

            if (!GenericTools.isNullOrEmpty(currentPanel.getArrondissement())) {
                containerArrondissement.setVisibility(View.VISIBLE);
                textNumArrond.setText(currentPanel.getArrondissement());
            } else {
                containerArrondissement.setVisibility(View.GONE);
                textNumArrond.setText(getString(R.string.undefined));
            }

            if (!GenericTools.isNullOrEmpty(currentPanel.getComents())) {
                containerCommentaire.setVisibility(View.VISIBLE);
                textViewCommentaire.setText(currentPanel.getComents());
            } else {
                containerCommentaire.setVisibility(View.GONE);
                textViewCommentaire.setText(getString(R.string.undefined));
            }

            int idState = currentPanel.getIdStatePanel();
            int sendingState = currentPanel.getStateSending();

            // The action row is hidden for states 3, 4 and 5, or when getStateSending is 2. State
            // 7 shares the label of state 4 but keeps the row visible.
            if (idState == 4 || idState == 3 || idState == 5 || sendingState == 2) {
                containerActionButton.setVisibility(View.GONE);
            } else {
                containerActionButton.setVisibility(View.VISIBLE);
            }

            // The question line is hidden; buttonYes is relabelled to validate and buttonNo to go
            // to the panel.
            textViewQuestion.setVisibility(View.GONE);
            buttonYes.setText(getString(R.string.valider_ce_panneau));

            buttonNo.setText(getString(R.string.aller_vers_ce_panneau));
            // The route button appears only when FapTools.isProchainPanneau returns true for this
            // activity.
            if (FapTools.isProchainPanneau(this)) {
                buttonNo.setVisibility(View.VISIBLE);
            } else {
                buttonNo.setVisibility(View.GONE);
            }

            // Opens the validate-or-report confirmation for this panel; errors while building it
            // are only logged.
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (currentPanel != null) {
                            ListPanelActivity.this.showPopupPanel(currentPanel);
                        }
                    } catch (IllegalStateException e) {
                        Log.d("ON CLICK LIST ITEM", e.getMessage());
                    } catch (Exception e) {
                        Log.d("ON CLICK LIST ITEM", e.getMessage());
                    }
                }
            });

            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListPanelActivity.this.startItinaryWithRoute(currentPanel);
                }
            });

            buttonSignalerAbsent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListPanelActivity.this.showSignalerAbsentPopup(currentPanel);
                }
            });

            closePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopupPanel();
                }
            });
        }
    }
    
    /**
     * Builds the report-absent confirmation on first use and rebinds its buttons to the given
     * panel on every call, so a reused dialog never acts on an older panel.
     */
    private void showSignalerAbsentPopup(final Panel panel) {
        if (dialogSignalerAbsentPopup == null) {
            dialogSignalerAbsentPopup = FapTools.showConfirmMessageWithTwoButtons(ListPanelActivity.this, getString(R.string.app_name), getString(R.string.signaler_absent_popup));
        }
        Button buttonYes = dialogSignalerAbsentPopup.findViewById(R.id.buttonYes);
        buttonYes.setText(getString(R.string.oui));
        // Yes closes all three dialogs, clears FapApplication.isFromCarte and opens
        // AddPanelActivity in report mode with only the local panel id.
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                FapApplication.isFromCarte = false;
                dismissPopupPanel();
                dismissSignalerAbsentPopup();
                final Intent intent = new Intent(ListPanelActivity.this, AddPanelActivity.class);
        		intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_REPORTING_PANEL);
                intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
                // Registering before the activity starts lets the receiver catch its result
                // broadcast.
                ListPanelActivity.this.registerReceiver(mMessageReceiver, new IntentFilter("from_create_panel"));
        		ListPanelActivity.this.startActivity(intent);
            }
        });
        Button buttonNo = dialogSignalerAbsentPopup.findViewById(R.id.buttonNo);
        buttonNo.setText(getString(R.string.non));
        // No closes only this confirmation and leaves the detail dialog open.
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogSignalerAbsentPopup != null && dialogSignalerAbsentPopup.isShowing()) {
                    dialogSignalerAbsentPopup.dismiss();
                }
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
    
    /**
     * Closes the detail dialog, sets rechargeItinaryMap, then starts ItinaryActivity with both the
     * local and the remote panel id.
     */
    public void startItinaryWithRoute(Panel panel) {
        dismissPopupPanel();
        BaseActivity.rechargeItinaryMap = true;
        Intent intent = new Intent(this, ItinaryActivity.class);
        intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
        intent.putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
        startActivity(intent);
    }

    /**
     * Builds the confirmation on first use, then rebinds both buttons to this panel. Yes opens
     * AddPanelActivity to validate the panel and No opens it to report the panel; each closes both
     * dialogs and registers the result receiver first.
     */
    private void showPopupPanel(final Panel panel) {
        if (dialogPopupPanel == null) {
            dialogPopupPanel = FapTools.showConfirmMessageWithTwoButtons(ListPanelActivity.this, getString(R.string.app_name), getString(R.string.valider_panneau));
        }
        Button buttonYes = dialogPopupPanel.findViewById(R.id.buttonYes);
        buttonYes.setText(getString(R.string.oui));
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupPanel();
                dismissPopup();
                FapApplication.isFromCarte = false;
                Intent intent = new Intent(ListPanelActivity.this, AddPanelActivity.class);
        		intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_VALIDATION_PANEL);
                intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
                ListPanelActivity.this.registerReceiver(mMessageReceiver, new IntentFilter("from_create_panel"));
        		ListPanelActivity.this.startActivity(intent);
            }
        });
        
        Button buttonNo = dialogPopupPanel.findViewById(R.id.buttonNo);
        buttonNo.setText(getString(R.string.non));
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                FapApplication.isFromCarte = false;
                dismissPopupPanel();
                Intent intent = new Intent(ListPanelActivity.this, AddPanelActivity.class);
        		intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_REPORTING_PANEL);
        		intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
                // Unlike the report-absent path, this report also passes the remote panel id.
                intent.putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
                ListPanelActivity.this.registerReceiver(mMessageReceiver, new IntentFilter("from_create_panel"));
        		ListPanelActivity.this.startActivity(intent);
            }
        });
        
        if (!dialogPopupPanel.isShowing()) {
            dialogPopupPanel.show();
        }
    }
    
    /**
     * Closes the validate confirmation, not the detail dialog.
     */
    private void dismissPopup() {
        if (dialogPopupPanel != null && dialogPopupPanel.isShowing()) {
            dialogPopupPanel.dismiss();
        }
    }
    
    /**
     * Reads map bounds from a bundle nested in the intent extras under CURSCREEN_USER_BUNDLE. If
     * that bundle is missing, the resulting exception is printed and curscreen keeps its previous
     * value.
     */
    private void initCurscreen() {
        try {
            Intent intent = this.getIntent();
            if (intent != null && this.getIntent().getExtras() != null) {
                Bundle bundleCurscreen = this.getIntent().getParcelableExtra(Constant.CURSCREEN_USER_BUNDLE);
                if (bundleCurscreen.getParcelable(Constant.CURSCREEN_USER) != null) {
                    curscreen = bundleCurscreen.getParcelable(Constant.CURSCREEN_USER);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets paging so the next initDataRefreshList call loads from the first panel.
     */
    public void initIndexRefreshList() {
        this.index = 0;
    }

    @Override
    protected void refreshFinish() {
        super.refreshFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mMessageReceiver);
        } catch (IllegalArgumentException e) {
            // not registered, or already removed on its message
        }
    }

    /**
     * Listens for the AddPanelActivity result and picks a success message from the
     * KEY_FROM_ADDPANEL extra. A missing extra reads as -1 and gets the creation message, the same
     * as the new-panel mode.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
        		int validationKey = intent.getIntExtra("KEY_FROM_ADDPANEL", -1);
        		if (validationKey == Constant.IS_VALIDATION_PANEL) {
            		FapTools.showSimpleMessage(ListPanelActivity.this, true, getString(R.string.validation_panneau_success1) + getString(R.string.validation_panneau_success2));
        		} else if (validationKey == Constant.IS_REPORTING_PANEL) {
        			FapTools.showSimpleMessage(ListPanelActivity.this, true, getString(R.string.validation_panneau_success1) + getString(R.string.report_panneau_success2));
        		} else {
        			FapTools.showSimpleMessage(ListPanelActivity.this, true, getString(R.string.creation_panneau_success));
        		}
        		// Unregistering here pairs with the registration made before each AddPanelActivity
        		// launch, so the next launch can register the receiver again.
        		ListPanelActivity.this.unregisterReceiver(mMessageReceiver);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    };
}
