/*
 * Background task that saves the current panel and then scans the user's panels in Realm for the
 * one nearest the given location. Panels in states 3, 4 and 5 and the current panel itself are
 * skipped. The winner is detached with copyFromRealm, so it remains usable after the Realm closes,
 * and its distance is kept in a field for onPostExecute. A null result, for any reason, is
 * reported to the listener as an error with an empty message.
 */
package com.app.fap.component;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.app.fap.interfaces.IGetNextPanel;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Panel;
import com.app.fap.models.User;

import io.realm.Realm;
import io.realm.RealmResults;

public class GetNextPanelAsync extends AsyncTask<Location, Void, Panel> {

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work completes.
     */
    float nextPanelDistance = 0f;
    IGetNextPanel listener;
    Panel currentPanel;
    Context context;

    public GetNextPanelAsync(IGetNextPanel listener, Panel currentPanel, Context context) {
        try {
            this.listener = listener;
            this.currentPanel = currentPanel;
            this.context = context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Panel doInBackground(Location... locations) {
        User userLoaded = User.getUserById(UtilsUser.getUser(context).getIdUser());
        Panel nextPanel = null;
        if (userLoaded != null) {
            Realm mRealm = Realm.getDefaultInstance();

            try {
                // The current panel is saved first, in the same Realm the query then reads.
                currentPanel.updateOrCreateLocally(mRealm);
                RealmResults<Panel> panels = userLoaded.getPanelsWithMaxZoomAndPanelToValidate(UtilsUser.getUser(context).getIdUser(), mRealm);
                // Starting at Float.MAX_VALUE lets the first eligible panel always win, and strict
                // < keeps the earlier panel on ties. For example, distances 120, 80, 80 select the
                // second panel at 80.
                float nextDistance = Float.MAX_VALUE;
                // With a null location no scan runs, nextPanel stays null, and the listener gets
                // the error callback.
                if (locations[0] != null) {
                    Location userLocation = locations[0];
                    for (Panel p : panels) {
                        // skip panels in states 4, 5 and 3
                        if (p.getIdStatePanel() != 4 && p.getIdStatePanel() != 5 && p.getIdStatePanel() != 3) {
                            if (p.getIdPanelLocal() != currentPanel.getIdPanelLocal()) {
                                // The provider name is empty because only latitude and longitude
                                // matter to distanceTo.
                                Location locationPanel = new Location("");
                                locationPanel.setLatitude(p.getLatitude());
                                locationPanel.setLongitude(p.getLongitude());
                                if (userLocation.distanceTo(locationPanel) < nextDistance) {
                                    nextDistance = userLocation.distanceTo(locationPanel);
                                    // The copy is detached, because mRealm is closed in the
                                    // finally block before the result reaches the UI thread.
                                    nextPanel = mRealm.copyFromRealm(p);
                                    nextPanelDistance = nextDistance;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mRealm.close();
            }
        }
        return nextPanel;
    }

    @Override
    protected void onPostExecute(Panel nextPanel) {
        super.onPostExecute(nextPanel);
        if (nextPanel != null) {
            if (listener != null)
                listener.getNextPanelSuccess(nextPanel, this.nextPanelDistance);
        } else {
            // onCancelled is called directly to reuse its error callback; the task itself is not
            // marked cancelled.
            this.onCancelled();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.getNextPanelError("");
        }
    }
}
