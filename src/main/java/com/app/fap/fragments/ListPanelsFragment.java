/*
 * Lists the logged-in user's panels, filtered by the user's filters, and opens a detail popup when
 * a row is tapped. Each onResume calls initData, which reloads the user from storage, fetches the
 * filtered panels and builds a new adapter. Returning from FilterPanelActivity or AddPanelActivity
 * therefore shows the updated list. A row tap builds one dialog on first use, reuses it
 * afterwards, and fills it through initPopupData. The popup's yes and no buttons open
 * AddPanelActivity in validation or reporting mode for that panel. The new-panel button registers
 * a broadcast receiver before starting AddPanelActivity; the receiver shows a result message and
 * then unregisters itself.
 */
package com.app.fap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fap.R;
import com.app.fap.activities.AddPanelActivity;
import com.app.fap.activities.FilterPanelActivity;
import com.app.fap.adapters.PanelListAdapter;
import com.app.fap.base.BaseFragment;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;
import com.app.fap.models.User;
import com.github.clans.fab.FloatingActionButton;

import io.realm.RealmChangeListener;

import java.util.ArrayList;

/**
 * Ecran de la liste des panneaux.
 *
 */
public class ListPanelsFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, RealmChangeListener {

    /**
     * One shared instance, created by the first newInstance call and reused afterwards.
     */
    static ListPanelsFragment fragment;
    ListView listViewPannel;
    TextView textViewSize;
    PanelListAdapter panelListAdapter;
    ImageView imageViewFilter;
    FloatingActionButton fabNewPanel;
    FloatingActionButton fabMapHome;
    /**
     * Current filtered panels, replaced by initData; row positions in the list match indices here,
     * so onItemClick uses the position directly.
     */
    ArrayList<Panel> panels;

    /***************************************   Popup Panel   ***********************************************/
    LinearLayout containerActionButton;
    /**
     * This and the popup views below are set only by createPopupPanel, so they stay null until the
     * first row is tapped.
     */
    LinearLayout containerVille;
    LinearLayout containerCirconscription;
    LinearLayout containerNumPanneau;
    LinearLayout containerAdresse;
    LinearLayout containerStatut;
    LinearLayout containerCodePostal;
    LinearLayout containerCommentaire;
    LinearLayout containerArrondissement;
    TextView textViewVille;
    TextView textPostalCode;
    TextView textNumArrond;
    TextView textViewAdresse;
    TextView textViewCirconscription;
    TextView textViewNumPanneau;
    TextView textViewCommentaire;
    TextView textViewTitle;
    TextView textStatut;
    ImageButton closePopup;
    Button buttonYes;
    Button buttonNo;
    /**
     * Popup built on the first row tap and reused for every later panel; initPopupData rewrites
     * its contents each time.
     */
    Dialog dialogPanel;

    public ListPanelsFragment() {
    }

    /**
     * Returns the cached instance once one exists, so the list and popup fields remain across
     * uses.
     */
    public static ListPanelsFragment newInstance() {
        if (fragment == null)
            fragment = new ListPanelsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_panels, container, false);
        textViewSize = (TextView) view.findViewById(R.id.textViewSize);
        imageViewFilter = (ImageView) view.findViewById(R.id.imageViewFilter);
        listViewPannel = (ListView) view.findViewById(R.id.listViewPannel);
        mainActivity.setTitle(this.getString(R.string.liste_panneaux));
        fabMapHome = (FloatingActionButton) view.findViewById(R.id.fabMapHome);
        // Both floating buttons get a white normal colour before their click listeners are
        // attached.
        fabMapHome.setColorNormal(getResources().getColor(R.color.white));
        fabNewPanel = (FloatingActionButton) view.findViewById(R.id.fabNewPanel);
        fabNewPanel.setColorNormal(getResources().getColor(R.color.white));
        fabNewPanel.setOnClickListener(this);
        fabMapHome.setOnClickListener(this);
        imageViewFilter.setOnClickListener(this);
        listViewPannel.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.configToolBar();
        mainActivity.changeToolBarTitle(getString(R.string.liste_des_panneaux));
        mainActivity.showRightIconToolBar();
        // Reloading on every resume picks up filters changed in FilterPanelActivity and panels
        // added or updated in AddPanelActivity.
        initData();
        // Puts a back arrow in place of the home icon while this list is shown.
        mainActivity.changeHomeNavigationIcon(R.drawable.ico_back_nav_menu);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.updateToolbarSetting();
    }

    private void initData() {
        // Looks up the stored user record by the id of the session user; if none is found a toast
        // appears and the list is left as it was.
        User user = User.getUserById(UtilsUser.getUser(getContext()).getIdUser());
        if (user != null) {
            panels = user.getArrayListPanelsWithFilters(getContext());
            int nbResult = panels.size();

            // getContext is null when the fragment is detached, and in that case no adapter is
            // built.
            if (getContext() != null) {
                textViewSize.setVisibility(View.INVISIBLE);
                initAdapter();
            }
        } else {
            Toast.makeText(getContext(), "Aucun utilisateur correspondant", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Realm change notifications reach this listener but change nothing; the list is refreshed
     * only through initData.
     */
    @Override
    public void onChange(Object element) {
    }

    /**
     * Wraps the current panels in a new adapter each time and then dismisses the progress dialog.
     */
    private void initAdapter() {
        panelListAdapter = new PanelListAdapter(getContext(),panels);
        listViewPannel.setAdapter(panelListAdapter);
        panelListAdapter.notifyDataSetChanged();
        dismissProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabMapHome:
                // Empties the list before leaving, then pops this fragment to return to the
                // previous screen.
                panels = new ArrayList<>();
                mainActivity.popCurrentFragment();
                break;
            case R.id.fabNewPanel:
                Intent intent = new Intent(getActivity(), AddPanelActivity.class);
                // The receiver must be registered before the activity starts so that the
                // "from_create_panel" broadcast is caught; onReceive unregisters it after the
                // first message.
                mainActivity.registerReceiver(mMessageReceiver,
                        new IntentFilter("from_create_panel"));
                // Opens the add screen in new-panel mode, unlike the popup buttons, which pass
                // validation or reporting mode.
                intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_NEW_PANEL);
                startActivity(intent);
                break;
            case R.id.imageViewFilter:
                startActivity(new Intent(getActivity(), FilterPanelActivity.class));
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras are read as -1; any mode other than validation or reporting produces
            // the creation message.
            int isValidationPanel = intent.getIntExtra("KEY_FROM_ADDPANEL", -1);
            int numPanel = intent.getIntExtra("NUM_PANEL_FROM_ADDPANEL", -1);
            if (isValidationPanel == Constant.IS_VALIDATION_PANEL) {
                // The message is built from the number; for example, panel 12 gives success1
                // followed by "12" and then success2.
                FapTools.showSimpleMessage(mainActivity, true, getString(R.string.validation_panneau_success1) + String.valueOf(numPanel) + getString(R.string.validation_panneau_success2));
            } else if (isValidationPanel == Constant.IS_REPORTING_PANEL) {
                FapTools.showSimpleMessage(mainActivity, true, getString(R.string.validation_panneau_success1) + String.valueOf(numPanel) + getString(R.string.report_panneau_success2));
            } else {
                FapTools.showSimpleMessage(mainActivity, true, getString(R.string.creation_panneau_success));
            }
            // Unregisters after one broadcast, so each registration shows at most one message.
            mainActivity.unregisterReceiver(this);

        }
    };



    /**
     * Inflates the marker info layout with no parent and binds every popup view to its field. It
     * hides the panel-number row and the bottom arrow, then returns a dialog with no title and a
     * transparent window.
     */
    private Dialog createPopupPanel(Activity ctx) {
        // init popup layout

        View layout = ctx.getLayoutInflater().inflate(R.layout.layout_info_marker, null);
        textViewTitle = (TextView) layout.findViewById(R.id.textViewTitle);
        textViewVille = (TextView) layout.findViewById(R.id.textViewVille);
        containerCirconscription = (LinearLayout) layout.findViewById(R.id.containerCirconscription);
        containerNumPanneau = (LinearLayout) layout.findViewById(R.id.containerNumPanneau);
        // The number row starts hidden, and initPopupData hides it again for every panel.
        containerNumPanneau.setVisibility(View.GONE);
        textViewCirconscription = (TextView) layout.findViewById(R.id.textViewCirconscription);
        textViewNumPanneau = (TextView) layout.findViewById(R.id.textViewNumPanneau);
        textViewAdresse = (TextView) layout.findViewById(R.id.textViewAdresse);
        buttonYes = (Button) layout.findViewById(R.id.buttonYes);
        buttonNo = (Button) layout.findViewById(R.id.buttonNo);
        closePopup = (ImageButton) layout.findViewById(R.id.closeButton);
        containerActionButton = (LinearLayout) layout.findViewById(R.id.containerActionButton);
        ImageView imageViewArrowBottom = (ImageView) layout.findViewById(R.id.imageViewArrowBottom);
        imageViewArrowBottom.setVisibility(View.INVISIBLE);
        textStatut = (TextView) layout.findViewById(R.id.textViewStatut);
        textPostalCode = (TextView) layout.findViewById(R.id.textViewCodePostal);
        textNumArrond = (TextView) layout.findViewById(R.id.textViewNumArrond);
        containerArrondissement = (LinearLayout) layout.findViewById(R.id.containerArrondissement);
        containerStatut = (LinearLayout) layout.findViewById(R.id.containerStatut);
        containerVille = (LinearLayout) layout.findViewById(R.id.containerVille);
        containerAdresse = (LinearLayout) layout.findViewById(R.id.containerAdresse);
        containerCodePostal = (LinearLayout) layout.findViewById(R.id.containerCodePostal);
        containerCommentaire = (LinearLayout) layout.findViewById(R.id.containerCommentaire);
        textViewCommentaire = (TextView) layout.findViewById(R.id.textViewCommentaire);


        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Dismisses only a dialog that exists and is showing, so this can be called from any button.
     */
    private void dismissPopupPanel() {
        if (dialogPanel != null && dialogPanel.isShowing()) {
            dialogPanel.dismiss();
        }
    }

    /**
     * Shows the dialog only if it exists and is not already on screen.
     */
    private void showPopupPanel() {
        if (dialogPanel != null && !dialogPanel.isShowing()) {
            dialogPanel.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // Built on the first tap and kept for later taps.
            if (dialogPanel == null) dialogPanel = createPopupPanel(getActivity());
            if (panels.get(i) != null) {
                initPopupData(panels.get(i));
                showPopupPanel();
            }

        } catch (IllegalStateException e) {
            // Any exception from the lookup or popup filling gets the same log and the same toast
            // asking the user to wait for the panels to load.
            Log.d("ON CLICK LIST ITEM", e.getMessage());
            Toast.makeText(getActivity(), "Veuillez attendre le chargement des panneaux.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.d("ON CLICK LIST ITEM", e.getMessage());
            Toast.makeText(getActivity(), "Veuillez attendre le chargement des panneaux.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For each field, shows its row with the value when the value is non-empty; otherwise it hides
     * the row and sets the undefined text. It then decides whether the action buttons appear and
     * rebinds the buttons to this panel.
     */
    private void initPopupData(final Panel panel) {
        if (panel != null) {
            // The campaign's name is looked up only when the campaign id is above 0. Otherwise
            // the title is hidden, as for a campaign with no name.
            if (panel.getIdCampagne() > 0) {
                String campagneName = Campagne.getCampagneNameById(panel.getIdCampagne());
                if (!GenericTools.isNullOrEmpty(campagneName)) {
                    textViewTitle.setVisibility(View.VISIBLE);
                    textViewTitle.setText(campagneName);
                } else {
                    textViewTitle.setVisibility(View.GONE);
                    textViewTitle.setText(getString(R.string.undefined));
                }
            } else {
                textViewTitle.setVisibility(View.GONE);
                textViewTitle.setText(getString(R.string.undefined));
            }
            containerStatut.setVisibility(View.VISIBLE);
            // Maps the state to the report_state_panels array: 1 to index 0, 2 to 1, 3 to 2, 4 or
            // 7 to 3, and 5 to 4. Any other state hides the status row; for example, state 7 shows
            // the same label as state 4.
            int etatPanel = panel.getIdStatePanel();
            if (etatPanel == 2) {
                textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[1]);
            } else {
                if (etatPanel == 1) {
                    textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[0]);
                } else {
                    if (etatPanel == 3) {
                        textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[2]);
                    } else {
                        if (etatPanel == 4 || etatPanel == 7) {
                            textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[3]);
                        } else {
                            if (etatPanel == 5) {
                                textStatut.setText(getResources().getStringArray(R.array.report_state_panels)[4]);
                            } else {
                                containerStatut.setVisibility(View.GONE);
                                textStatut.setText(getString(R.string.undefined));
                            }
                        }
                    }
                }
            }
            if (!GenericTools.isNullOrEmpty(panel.getAddress())) {
                containerAdresse.setVisibility(View.VISIBLE);
                textViewAdresse.setText(panel.getAddress());
            } else {
                containerAdresse.setVisibility(View.GONE);
                textViewAdresse.setText(getString(R.string.undefined));
            }

            if (!GenericTools.isNullOrEmpty(panel.getCirconscription())) {
                textViewCirconscription.setText(panel.getCirconscription());
                containerCirconscription.setVisibility(View.VISIBLE);
            } else {
                textViewCirconscription.setText(getString(R.string.undefined));
                containerCirconscription.setVisibility(View.GONE);
            }
            // The number row stays hidden; its text is still set.
            containerNumPanneau.setVisibility(View.GONE);
            if (!GenericTools.isNullOrEmpty(panel.getNumero())) {
                textViewNumPanneau.setText(panel.getNumero());
            } else {
                textViewNumPanneau.setText(getString(R.string.undefined));
            }
            if (!GenericTools.isNullOrEmpty(panel.getVille())) {
                containerVille.setVisibility(View.VISIBLE);
                textViewVille.setText(panel.getVille());
            } else {
                containerVille.setVisibility(View.GONE);
                textViewVille.setText(getString(R.string.undefined));
            }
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
            if (!GenericTools.isNullOrEmpty(panel.getComents())) {
                containerCommentaire.setVisibility(View.VISIBLE);
                textViewCommentaire.setText(panel.getComents());
            } else {
                containerCommentaire.setVisibility(View.GONE);
                textViewCommentaire.setText(getString(R.string.undefined));
            }

            int idStatePanel = panel.getIdStatePanel();
            int stateSendingPanel = panel.getStateSending();
            // Hides the action buttons for states 3, 4 or 5, or for sending state 2; for example,
            // state 1 with sending state 0 shows them.
            if (idStatePanel == 4 || idStatePanel == 3 || idStatePanel == 5 || stateSendingPanel == 2) {
                containerActionButton.setVisibility(View.GONE);
            } else {
                containerActionButton.setVisibility(View.VISIBLE);
            }

            // The listeners are replaced on every call and capture this panel, so the buttons
            // always act on the panel shown last.
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopupPanel();
                    Intent intent = new Intent(getActivity(), AddPanelActivity.class);
                    // Validation mode passes both the local and the server id of the panel.
                    intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_VALIDATION_PANEL);
                    intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
                    intent.putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
                    startActivity(intent);
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopupPanel();
                    Intent intent = new Intent(getActivity(), AddPanelActivity.class);
                    // Reporting mode uses the same two ids as validation; only the mode differs.
                    intent.putExtra(Constant.KEY_VALIDATION_PANEL, Constant.IS_REPORTING_PANEL);
                    intent.putExtra(Constant.KEY_ID_LOCAL_PANEL, panel.getIdPanelLocal());
                    intent.putExtra(Constant.KEY_ID_PANEL, panel.getIdPanel());
                    startActivity(intent);
                }
            });

            closePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopupPanel();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
