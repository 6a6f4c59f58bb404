/*
 * Every screen extends this class. It opens a Realm in onCreate and closes it in onDestroy, and it
 * listens to its own AppData, so each web service answer comes back to one of the IAppData methods
 * here, which subclasses override where needed. The upload of waiting panels is a chain of
 * asynchronous calls: runSyncUpload calls sendNextPanel; each panel answer goes through panelSent,
 * and each photo answer back to sendNextPhoto. A finished panel leads to sendNextPanel again,
 * until none is left or a failure calls endSyncUpload. The upload state and the progress dialog
 * are static, so a run goes on across screen changes.
 */
package com.app.fap.base;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.app.fap.FapApplication;
import com.app.fap.R;
import com.app.fap.activities.ConnectionActivity;
import com.app.fap.activities.InscriptionActivity;
import com.app.fap.activities.MainActivity;
import com.app.fap.adapters.CampaignAdapter;
import com.app.fap.component.SavePanelsTask;
import com.app.fap.fragments.HomeFragment;
import com.app.fap.interfaces.IMenuUpdateText;
import com.app.fap.interfaces.IProgressBar;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.FapToolsSingleton;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsFilter;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagne;
import com.app.fap.models.Campagnes;
import com.app.fap.models.IPBXInfo;
import com.app.fap.models.OpenCampagnes;
import com.app.fap.models.Panel;
import com.app.fap.models.PanelPhoto;
import com.app.fap.models.Panels;
import com.app.fap.models.Result;
import com.app.fap.models.User;
import com.app.fap.webservices.AppData;
import com.app.fap.webservices.IAppData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Base of the app's screens: the toolbar, the progress dialog, the screens it opens, the web
 * services with their default answers, the campaign sync and the upload of the panels waiting to
 * be sent.
 */
public class BaseActivity extends AppCompatActivity implements IAppData, IProgressBar {

    /**
     * Set when the map must reload its panels on its next resume.
     */
    public static boolean rechargeMap = false;
    public static boolean rechargeItinaryMap = false;

    /**
     * Local id of the panel being uploaded, -1 while no upload runs. Shared by every screen,
     * because an upload started from one screen goes on after it closes.
     */
    protected static long idCurrentPanelLocal = -1;
    /**
     * Set from runSyncUpload until endSyncUpload. While it is set, a run asked from any screen
     * returns at once, so every path of a run must end in endSyncUpload.
     */
    protected static boolean isSyncInProcess = false;

    /**
     * One loader shared by all screens; showProggressBar replaces it when it belongs to another
     * screen, and dismissProgressDialog drops it.
     */
    protected static Dialog _progressDialog = null;

    /**
     * Opened in onCreate and closed in onDestroy; the upload steps open and close their own
     * instances instead of using it.
     */
    protected Realm realm;
    /**
     * This screen is its listener, so the answers to its calls arrive in the IAppData methods
     * below.
     */
    protected AppData appData;

    private Toolbar toolbar;
    /**
     * The running save of downloaded panels; stopAndCancelSavePanelsTask ends it before a new one
     * is made.
     */
    private SavePanelsTask savePanelsTask;
    /**
     * Set by the last runSyncUpload and used by resetSynch.
     */
    private IMenuUpdateText iMenuUpdateText;
    /**
     * The user's campaigns as stored when the sync was asked, to tell a turn or lap change.
     */
    private List<Campagne> campagnesBeforeSync = new ArrayList<>();
    /**
     * Photos still to send for the panel being uploaded.
     */
    private final ArrayList<Long> photosToSend = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        appData = new AppData(this);
        appData.setInterfaceData(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (realm != null && !realm.isClosed())
            realm.close();
    }

    /* ______________________________ TOOLBAR ______________________________ */

    public void configToolBar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title goes in R.id.toolbar_title through changeToolBarTitle, not in the action
            // bar's own title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void changeHomeNavigationIcon(int drawableId) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setHomeAsUpIndicator(drawableId);
    }

    public void changeToolBarTitle(String title) {
        TextView textViewTitle = findViewById(R.id.toolbar_title);
        if (textViewTitle != null)
            textViewTitle.setText(title);
    }

    public void showLeftIconToolBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void showRightIconToolBar() {
        setToolbarViewVisibility(R.id.toolbar_ico_right, View.VISIBLE);
    }

    public void showRightIconToolBarWithProgressBar() {
        setToolbarViewVisibility(R.id.toolbar_progress, View.VISIBLE);
    }

    public void hideRightIconToolBarWithProgressBar() {
        setToolbarViewVisibility(R.id.toolbar_progress, View.GONE);
    }

    /**
     * The lap icon tells, when tapped, the current turn and lap of each campaign.
     */
    public void showLapInformationIconToolBar() {
        ImageView lapIcon = findViewById(R.id.toolbar_ico_lap);
        if (lapIcon == null)
            return;
        lapIcon.setVisibility(View.VISIBLE);
        // The message is built on each tap, so it shows the turns and laps stored at that moment;
        // with no user the message is empty.
        lapIcon.setOnClickListener(view -> {
            StringBuilder message = new StringBuilder();
            User user = UtilsUser.getUser(getApplicationContext());
            if (user != null) {
                for (Campagne campagne : Campagne.getCampagnes(user.getIdUser(), realm)) {
                    message.append(getString(R.string.campagne_tour_passage, campagne.getNomCampagne(),
                            campagne.getTurnNumber(), campagne.getLapNumber())).append("\n");
                }
            }
            FapTools.showSimpleMessage(this, getString(R.string.app_name), message.toString().trim());
        });
    }

    public void hideLapInformationIconToolBar() {
        setToolbarViewVisibility(R.id.toolbar_ico_lap, View.GONE);
    }

    /**
     * Puts the toolbar back as the map shows it, when a screen of the menu closes.
     */
    public void updateToolbarSetting() {
        setToolbarViewVisibility(R.id.toolbar_ico_right, View.GONE);
    }

    private void setToolbarViewVisibility(int viewId, int visibility) {
        View view = findViewById(viewId);
        if (view != null)
            view.setVisibility(visibility);
    }

    /* ______________________________ PROGRESS ______________________________ */

    public void showProggressBar() {
        try {
            // A dialog made for another screen is replaced, so the loader always belongs to the
            // current screen.
            if (_progressDialog == null || _progressDialog.getOwnerActivity() != this)
                _progressDialog = FapTools.createSimpleLoaderDialog(this);
            // Not shown twice, and not shown on a finishing screen.
            if (_progressDialog != null && !_progressDialog.isShowing() && !isFinishing())
                _progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        try {
            if (_progressDialog != null && _progressDialog.isShowing())
                _progressDialog.dismiss();
            // Dropped even when it was not showing, so the next showProggressBar builds a new one
            // for its own screen.
            _progressDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateWaitingMessage(String messageToDisplay) {
        // Posted to the UI thread, so callers on any thread may use it. With no loader open,
        // nothing changes.
        runOnUiThread(() -> {
            if (_progressDialog != null) {
                TextView textView = _progressDialog.findViewById(R.id.textViewResult);
                if (textView != null)
                    textView.setText(messageToDisplay);
            }
        });
    }

    protected void showAllProgressBar() {
        showProggressBar();
    }

    protected void hideAllProgressBar() {
        dismissProgressDialog();
    }

    /* ______________________________ SCREENS ______________________________ */

    protected void openConnexionScreen() {
        dismissProgressDialog();
        Intent intent = new Intent(this, ConnectionActivity.class);
        // The flags clear the back stack, so Back cannot return to a screen of the ended session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void openInscriptionScreen() {
        startActivity(new Intent(this, InscriptionActivity.class));
    }

    protected void openMainActivityScreen() {
        dismissProgressDialog();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /* ______________________________ TOOLS ______________________________ */

    protected Location getCurrentLocation() {
        try {
            // Gives null when the location can't be read, after asking the user to turn location
            // on, and also when reading fails.
            if (FapTools.gpsTracker.canGetLocation()) {
                return FapTools.gpsTracker.getLocation();
            } else {
                FapTools.gpsTracker.showSettingsAlert();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Time from the given date (ms) until now, in the given unit.
     */
    public static long getDateDiff(long date, TimeUnit timeUnit) {
        // TimeUnit.convert truncates: a date 150,000 ms ago gives 2 in MINUTES. A future date
        // gives a negative value.
        return timeUnit.convert(new Date().getTime() - date, TimeUnit.MILLISECONDS);
    }

    /**
     * Puts the stored user of the last login back in the preferences when they lost it.
     */
    protected void setUserIfNeeded(User user) {
        // Acts only when the user is missing and both the last login and the password are kept, so
        // clearing the password stops it.
        if (user == null) {
            String lastLogin = FapTools.getLastLogin(this);
            String lastPassword = FapTools.getLastPassword(this);
            if (!GenericTools.isNullOrEmpty(lastLogin) && !GenericTools.isNullOrEmpty(lastPassword))
                UtilsUser.saveUserToPreferences(getApplicationContext(), User.getCurrentUser(lastLogin, lastPassword));
        }
    }

    protected void reInitializeFilters() {
        UtilsFilter.savePanelStateFilterToPreferences(this, UtilsFilter.NO_FILTER);
        UtilsFilter.saveCampagneFilterToPreferences(this, -1);
        UtilsFilter.saveRegionFilterToPreferences(this, "");
        UtilsFilter.saveDepartementFilterToPreferences(this, "");
        UtilsFilter.saveCantonFilterToPreferences(this, "");
        UtilsFilter.saveCommuneFilterToPreferences(this, "");
    }

    protected void resetCurrentIDs() {
        idCurrentPanelLocal = -1;
        isSyncInProcess = false;
    }

    protected void stopAndCancelSavePanelsTask() {
        if (savePanelsTask != null) {
            // The listener is detached first, so the cancelled task can no longer call back into
            // this screen.
            savePanelsTask.iSavePanelsTaskListener = null;
            savePanelsTask.cancel(true);
            savePanelsTask = null;
        }
    }

    /**
     * Called once the panels of an answer are saved.
     */
    protected void getPanelsFinish() {
    }

    /**
     * Ends the session: the background work stops and the stored user is forgotten. With
     * openConnexion, the password is forgotten too and the login screen opens.
     */
    protected void logout(boolean openConnexion) {
        // Queued background work stops first, so nothing more runs for the user being logged out.
        WorkManager.getInstance(getApplicationContext()).cancelAllWork();
        stopAndCancelSavePanelsTask();
        FapToolsSingleton.destroyInstance();
        HomeFragment.destroyInstance();
        resetCurrentIDs();
        // The next panel download starts again from its first page.
        FapApplication.panels_index = 1;
        // Both the stored user and the in-memory user are cleared. With openConnexion false, the
        // caller decides which screen comes next.
        UtilsUser.saveUserToPreferences(getApplicationContext(), null);
        UtilsUser.resetUser();
        if (openConnexion) {
            FapTools.savePasswordToPreferences(this, "");
            openConnexionScreen();
        }
    }

    protected void registerDevice() {
        User user = UtilsUser.getUser(getApplicationContext());
        // Nothing is sent without a stored user. The answer comes back in
        // registerDeviceForUserResponse.
        if (user != null)
            appData.registerDevice(user.getApi_key(), user.getIdUser());
    }

    /* ______________________________ CAMPAIGNS ______________________________ */

    protected void syncCampagnes(long idUser) {
        User user = UtilsUser.getUser(getApplicationContext());
        // When logged out or offline, nothing is asked and the previous snapshot stays.
        if (user == null || !GenericTools.isDeviceOnline(this))
            return;
        // A detached copy, so it keeps the old turn and lap numbers after the answer's parsing
        // stores the new ones.
        campagnesBeforeSync = realm.copyFromRealm(Campagne.getCampagnes(idUser, realm));
        appData.getCampagnes(user.getApi_key(), idUser);
    }

    /**
     * The campaigns are stored by the answer's parsing. Here the turn or lap changes are kept for
     * the map to announce, and the panels of the campaigns the server no longer gives are
     * deleted. With no campaign at all, the open campaigns are asked and the session is reset.
     */
    @Override
    public void getCampagnesResponse(Result result, Campagnes campagnes, boolean resetSession) {
        if (!result.isStateSuccess()) {
            // On a failed answer, nothing stored is changed.
            FapTools.showSimpleMessage(this, false, result.getMessage());
            return;
        }
        User user = UtilsUser.getUser(getApplicationContext());
        // logout(false) does not open the login screen; the popup of getOpenCampagnesResponse
        // opens it when it is closed.
        if (resetSession) {
            if (user != null)
                appData.getOpenCampagnes(user.getApi_key());
            // The password goes too, or setUserIfNeeded would bring the user back.
            FapTools.savePasswordToPreferences(this, "");
            logout(false);
            return;
        }
        // The old campaigns are indexed by id, so each new campaign needs one lookup.
        HashMap<Long, Campagne> before = new HashMap<>();
        for (Campagne campagne : campagnesBeforeSync)
            before.put(campagne.getIdCampagne(), campagne);
        StringBuilder updates = new StringBuilder();
        for (Campagne campagne : campagnes.getCampagnes()) {
            Campagne old = before.get(campagne.getIdCampagne());
            // Only campaigns present both before and after the sync count, so a new campaign is
            // not announced. The numbers are compared with equals, as objects.
            if (old != null && (!campagne.getTurnNumber().equals(old.getTurnNumber()) || !campagne.getLapNumber().equals(old.getLapNumber()))) {
                updates.append(getString(R.string.campagne_tour_passage, campagne.getNomCampagne(),
                        campagne.getTurnNumber(), campagne.getLapNumber())).append("\n");
            }
        }
        if (updates.length() > 0) {
            // Example: a campaign that goes from turn 2 lap 1 to turn 2 lap 2 adds one line under
            // the title line. The flag tells the map there is text to show.
            UtilsUser.saveCampagneUpdates(this, getString(R.string.campagne_mise_a_jour) + "\n" + updates.toString().trim());
            UtilsUser.saveCampagneUpdates(this, true);
        }
        // These are the panels whose campaign id is not among the campaigns of the answer.
        RealmResults<Panel> panelsGone = Panel.getPanelsNotInCampagneId(campagnes.getCampagnes(), realm);
        if (panelsGone != null && !panelsGone.isEmpty())
            Panels.deleteLocally(panelsGone, this, this);
        // Example: with campaigns 1, 2 and 3 before the sync and 1 and 3 in the answer, campaign 2
        // is removed. All removals run in one transaction.
        realm.executeTransaction(transactionRealm -> {
            for (Campagne campagne : campagnesBeforeSync) {
                boolean kept = false;
                for (Campagne current : campagnes.getCampagnes())
                    kept |= current.getIdCampagne() == campagne.getIdCampagne();
                if (!kept)
                    campagne.removeWithoutTransacation(transactionRealm);
            }
        });
    }

    /**
     * Lists the campaigns open to sign up, for a user who has none; closing goes back to login.
     */
    @Override
    public void getOpenCampagnesResponse(Result result, OpenCampagnes openCampagnes, boolean isOpenCampagne) {
        // No popup is shown on a closing screen.
        if (isFinishing())
            return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_popup_open_campaigns);
        // The dialog can't be cancelled, so the only way out is the close button, which leads to
        // the login screen.
        dialog.setCancelable(false);
        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerViewCampaigns);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // When the answer held no list, the adapter gets null.
        recyclerView.setAdapter(new CampaignAdapter(openCampagnes != null ? openCampagnes.getCampagnes() : null));
        Button buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(view -> {
            dialog.dismiss();
            openConnexionScreen();
        });
        dialog.show();
    }

    /* ______________________________ SYNC UPLOAD ______________________________ */

    /**
     * Sends the panels waiting to be sent (stateSending 1), one after the other, each followed by
     * its photos. A panel the server took is marked sent (stateSending 3) and counted as
     * synchronised. A failure stops the run and leaves the rest for the next one.
     */
    public void runSyncUpload(IMenuUpdateText iMenuUpdateText) {
        // Refused while a run is going on, when offline, and when there is no user.
        if (isSyncInProcess || !GenericTools.isDeviceOnline(this) || UtilsUser.getUser(getApplicationContext()) == null)
            return;
        this.iMenuUpdateText = iMenuUpdateText;
        // Set before the first call, because the answers can only arrive after it.
        isSyncInProcess = true;
        startAnimationSync();
        sendNextPanel();
    }

    private void sendNextPanel() {
        User user = UtilsUser.getUser(getApplicationContext());
        // A fresh instance for this step, closed before returning; the detached copy of the panel
        // outlives it.
        Realm syncRealm = Realm.getDefaultInstance();
        try {
            // Without a user the id is 0, which ends the run at once. Otherwise
            // Panel.getIdPanelLocalIdToSync picks the panel, and 0 or less means none is left.
            idCurrentPanelLocal = user == null ? 0 : Panel.getIdPanelLocalIdToSync(user.getIdUser(), syncRealm);
            if (idCurrentPanelLocal <= 0) {
                endSyncUpload();
                return;
            }
            Panel panel = syncRealm.copyFromRealm(Panel.getPanelByLocalId(idCurrentPanelLocal, syncRealm));
            // A panel with no server id yet is added; idStatePanel 3 goes to validatePanel, and
            // any other state to reportPanel. All three answers lead to panelSent.
            if (panel.getIdPanel() <= 0)
                appData.addPanel(user.getApi_key(), panel);
            else if (panel.getIdStatePanel() == 3)
                appData.validatePanel(user.getApi_key(), panel);
            else
                appData.reportPanel(user.getApi_key(), panel);
        } finally {
            syncRealm.close();
        }
    }

    private void panelSent(Result result, int idPanelLocal) {
        // A failed answer, or one for a panel other than the current one, ends the whole run. That
        // panel is not marked sent, so a later run picks it again.
        if (!result.isStateSuccess() || idPanelLocal != idCurrentPanelLocal) {
            endSyncUpload();
            return;
        }
        Realm syncRealm = Realm.getDefaultInstance();
        try {
            // The photo ids are read once by the panel's local id; the photos are then sent one by
            // one from this list.
            photosToSend.clear();
            for (PanelPhoto photo : PanelPhoto.getAllPhotosByIdPanelLocal(idPanelLocal, syncRealm))
                photosToSend.add(photo.getIdPanelPhotoLocal());
        } finally {
            syncRealm.close();
        }
        sendNextPhoto();
    }

    private void sendNextPhoto() {
        // An empty list means every photo of the panel was accepted, or the panel had none.
        if (photosToSend.isEmpty()) {
            Realm syncRealm = Realm.getDefaultInstance();
            try {
                syncRealm.executeTransaction(transactionRealm -> {
                    Panel panel = Panel.getPanelByLocalId(idCurrentPanelLocal, transactionRealm);
                    if (panel != null)
                        panel.setStateSending(3);
                });
            } finally {
                syncRealm.close();
            }
            // The counter goes up by one, for example from 4 synchronised panels to 5.
            FapTools.setIntValueInSharedPreference(Constant.COUNT_PANEL_SYNCRONYSED,
                    FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_SYNCRONYSED, this) + 1, this);
            refreshSyncCountTextView();
            sendNextPanel();
            return;
        }
        Realm syncRealm = Realm.getDefaultInstance();
        try {
            // Always the first id left in the list; uploadPhotoResponse removes it once the photo
            // is accepted.
            PanelPhoto photo = syncRealm.copyFromRealm(PanelPhoto.getPanelPhotoByLocalId(photosToSend.get(0), syncRealm));
            appData.uploadPhoto(UtilsUser.getUser(getApplicationContext()).getApi_key(), photo);
        } finally {
            syncRealm.close();
        }
    }

    private void endSyncUpload() {
        // Everything shared is reset, so a later run can start from any screen.
        isSyncInProcess = false;
        idCurrentPanelLocal = -1;
        photosToSend.clear();
        stopAnimationSync();
        refreshSyncCountTextView();
    }

    protected void startAnimationSync() {
    }

    protected void stopAnimationSync() {
    }

    /**
     * Shows the counter of synchronised panels where a screen has one.
     */
    protected void refreshSyncCountTextView() {
    }

    @Override
    public void addPanelResponse(Result result, int idPanelLocal) {
        panelSent(result, idPanelLocal);
    }

    @Override
    public void validatePanelResponse(Result result, int idPanelLocal) {
        panelSent(result, idPanelLocal);
    }

    @Override
    public void reportPanelResponse(Result result, int idPanelLocal) {
        panelSent(result, idPanelLocal);
    }

    @Override
    public void uploadPhotoResponse(Result result, int idPhotoLocal) {
        if (!result.isStateSuccess()) {
            endSyncUpload();
            return;
        }
        // Widened to Long so that List.remove(Object) removes that id rather than the element at
        // that index.
        photosToSend.remove(Long.valueOf(idPhotoLocal));
        sendNextPhoto();
    }

    @Override
    public void resetSynch() {
        if (iMenuUpdateText != null)
            iMenuUpdateText.resetSynchroText(true);
    }

    /* ______________________________ OTHER ANSWERS ______________________________ */

    @Override
    public void getPanelsResponse(Result result, ArrayList<Panel> panels) {
        if (result.isStateSuccess() && panels != null && !panels.isEmpty()) {
            // A save still running is dropped before the new one starts, so only one task writes
            // the downloaded panels.
            stopAndCancelSavePanelsTask();
            savePanelsTask = new SavePanelsTask(this::getPanelsFinish, this);
            savePanelsTask.execute(panels);
        } else {
            // A failed or empty answer still calls getPanelsFinish, so the screen always learns
            // the download ended.
            getPanelsFinish();
        }
    }

    @Override
    public void registerDeviceForUserResponse(Result result, IPBXInfo ipbxInfo) {
        // Saved only on success with details; otherwise the details kept before stay.
        if (result.isStateSuccess() && ipbxInfo != null)
            FapTools.saveIpbxInfo(getApplicationContext(), ipbxInfo);
    }

    @Override
    public void timeOutServer() {
        serverFailed(getString(R.string.serveur_ne_repond_pas));
    }

    @Override
    public void emptyResponseServer() {
        serverFailed(getString(R.string.serveur_reponse_vide));
    }

    @Override
    public void requestError(String errorMessage) {
        serverFailed(errorMessage);
    }

    @Override
    public void jsonKitException(Exception errorException) {
        serverFailed(getString(R.string.serveur_reponse_invalide));
    }

    private void serverFailed(String message) {
        // Any server failure during an upload ends the run, because otherwise isSyncInProcess
        // would stay set and block every later run.
        if (isSyncInProcess)
            endSyncUpload();
        hideAllProgressBar();
        // No message is shown on a closing screen.
        if (!isFinishing())
            FapTools.showSimpleMessage(this, getString(R.string.app_name), message);
    }

    @Override
    public void loginResponse(Result result, long idUser, String rgpd, String rgpdText) {
    }

    @Override
    public void forgotPasswordResponse(Result result) {
    }

    @Override
    public void updatePasswordResponse(Result result) {
    }

    @Override
    public void updateUserResponse(Result result) {
    }

    @Override
    public void updateUserPosition(Result result) {
    }

    @Override
    public void updateRgpdResponse(Result result) {
    }

    @Override
    public void OnRgpdTextResponse(Result result, String rgpdText) {
    }

    @Override
    public void getLastAppVersionResponse(Result result, String version, String url, boolean isForceUpdate) {
    }

    @Override
    public void getProximityPanelResponse(Result result) {
    }

    @Override
    public void getTestResponse(Result result) {
    }

    @Override
    public void refreshPanelsResponse(Result result) {
        refreshFinish();
    }

    /**
     * Called once the panels are refreshed.
     */
    protected void refreshFinish() {
    }
}
