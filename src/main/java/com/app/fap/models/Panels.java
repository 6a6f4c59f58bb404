/*
 * Holds a list of Panel objects parsed from a JSON array and provides static routines that write
 * panels into Realm or delete them. saveLocally merges a downloaded batch into the stored panels
 * inside one transaction, choosing per panel whether to create it, refresh only its user link,
 * overwrite it, or skip it, while reporting progress through an optional callback. deleteLocally
 * removes each given panel together with its photos (files included) and its address in one
 * transaction. The two deleteAllPanels variants queue asynchronous transactions that delete Panel
 * objects only: all of them, or only those belonging to one user.
 */
package com.app.fap.models;

import android.content.Context;

import com.app.fap.R;
import com.app.fap.interfaces.IProgressBar;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Panels {

    public ArrayList<Panel> array;

    public Panels() {
        this.array= new ArrayList<>();
    }
    public void populateObject(JSONArray jsonPanels)
    {
        try {
            // Stops at the first element that fails to parse; panels added before it stay in the
            // list.
            for(int i = 0; i < jsonPanels.length(); i++) {
                this.array.add(new Panel().populateObject(jsonPanels.getJSONObject(i)));
            }
        } catch (JSONException e) { e.printStackTrace();}
     }

    public static void saveLocally(final ArrayList<Panel> panels, final int part, final IProgressBar iProgressBar, final Context context)
    {
        // Create instance of realm
        Realm realm = Realm.getDefaultInstance();
        try {
            // Run transaction in realm
            realm.executeTransaction((Realm transactionRealm) -> {
                int progress = 1;
                for (Panel panel :panels){
                    // The message ends like "- Part 2 - 3/10" for the third of ten panels in part
                    // 2.
                    if(iProgressBar!=null){
                        // Update progress bar
                        iProgressBar.updateWaitingMessage(context.getString(R.string.load_message_manage_panel)
                        + " - Part "+part+ " - "+progress+"/"+panels.size());
                    }
                    // Select panel on local storage by idPanel and idCampagne
                    Panel panelCheck = transactionRealm.where(Panel.class)
                            .equalTo("idPanel", panel.getIdPanel())
                            .equalTo("idCampagne", panel.getIdCampagne()).findFirst();
                    // Stored panels are matched on the pair idPanel and idCampagne, not on the
                    // local id.
                    if (panelCheck == null) {//Add
                            panel.updateOrCreateViaWS(context,transactionRealm);
                            if (panel.addressObject!=null) {
                                // Update or create the address
                                panel.addressObject.updateOrCreate(transactionRealm);
                            }
                    } else if (panelCheck.getTurnNumber()==panel.getTurnNumber() && panelCheck.getIdStatePanel() == panel.getIdStatePanel()) {
                        // When the turn number and the state are unchanged, only the user link of
                        // the stored panel is refreshed and the rest of the incoming data is
                        // discarded.
                        panelCheck.updateUserIdPane(context,transactionRealm);
                    } else if (panel.getIdStatePanel()!=6) {
                        // Reached when the turn or the state differs and the incoming state is not
                        // 6; a panel with state 6 in that case is skipped entirely. A stored panel
                        // whose stateSending is 1 keeps its own fields, but its address is still
                        // updated below.
                        if(panelCheck.getStateSending()!=1)
                        {
                            panel.updateOrCreateViaWS(context,transactionRealm);
                        }
                        if (panel.addressObject!=null) {
                            // Update or create the address
                            panel.addressObject.updateOrCreate(transactionRealm);
                        }

                    }
                    progress++;
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    public static void deleteLocally(final RealmResults<Panel> panels, final IProgressBar iProgressBar, final Context context)
    {
        // Create instance of realm
        Realm realm = Realm.getDefaultInstance();
        try {
            // Run transaction in realm
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm transactionRealm) {
                    int progress = 1;
                    // The size is read once before the loop, so the total shown stays fixed while
                    // panels are deleted.
                    int totalProgress = panels.size();
                    for (Panel panel :panels){
                        if(iProgressBar!=null){
                            // Update progress bar
                            iProgressBar.updateWaitingMessage(context.getString(R.string.load_message_manage_panel_delete)
                                    + " "+progress+"/"+totalProgress);
                        }
                        // Delete allphotos of panels
                        final RealmResults<PanelPhoto> panelPhotoRealmResults = PanelPhoto.getAllPhotosByIdPanelLocal(panel.getIdPanelLocal(), realm);
                        // The photo query runs through the outer realm reference; each photo's
                        // file is deleted before its record.
                        if (panelPhotoRealmResults!=null && panelPhotoRealmResults.size()>0) {
                            for (PanelPhoto panelPhoto : panelPhotoRealmResults) {
                                panelPhoto.removeWithoutTransacation(transactionRealm,context);
                            }
                        }

                        // Photos and address go first because their keys are read from panel,
                        // which is deleted last.
                        final Address address = Address.getAddress(panel.getIdAdresse(), transactionRealm);
                        if(address!=null){
                            address.removeWithoutTransacation(transactionRealm);
                        }
                        // Delete panel
                        panel.removeWithoutTransacation(transactionRealm);
                        progress++;

                    }

                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }
    public static void deleteAllPanels(final Realm realm)
    {
        // Runs on a background thread and returns at once; photos and addresses of the deleted
        // panels are left in Realm.
        realm.executeTransactionAsync(bgRealm -> {
            RealmResults<Panel> panels = bgRealm.where(Panel.class).findAll();
            panels.deleteAllFromRealm();
        });
    }

    public  static void deleteAllPanels(long idUser)
    {
        // The instance is closed by try-with-resources right after the transaction is queued; the
        // transaction itself receives its own background Realm.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Panel> panels = realm.where(Panel.class).findAll();
                    // Narrows all panels to those whose idUser equals the argument; panels of
                    // other users remain.
                    panels.where().equalTo("idUser", idUser).findAll().deleteAllFromRealm();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
