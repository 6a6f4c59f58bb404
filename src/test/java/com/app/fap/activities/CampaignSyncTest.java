/*
 * Checks how a map start syncs the user's campaigns. One test removes a campaign and changes a
 * turn on the server, then restarts MainActivity several times. It checks that the panels, photos,
 * addresses and campaign rows tied to the removed campaign are deleted, that kept campaigns keep
 * their colour, and that the turn change is announced on exactly one later start. The other test
 * leaves the user with no campaign and expects the session to be cleared and the open campaigns to
 * be listed.
 */
package com.app.fap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Address;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;
import com.app.fap.models.PanelPhoto;
import com.app.fap.webservices.AppData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

public class CampaignSyncTest extends FapTestCase {

    @Test
    public void campaignsKeepTheirColoursDropTheirPanelsAndAnnounceATurnOnce() {
        MainActivity main = startMain(connectJean());
        Realm realm = Realm.getDefaultInstance();
        Campagne campagne = realm.where(Campagne.class).equalTo("idCampagne", 1L).findFirst();
        Integer colour = campagne.getCampagneColor();
        assertNotNull(colour);
        assertNotNull(realm.where(Campagne.class).equalTo("idCampagne", 2L).findFirst().getCampagneColor());
        Panel gone = realm.where(Panel.class).equalTo("idPanel", 20).findFirst();
        long idAdresse = gone.getIdAdresse();
        // A photo on panel 20 lets the test check that photos of deleted panels are removed too.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(new PanelPhoto(20, gone.getIdPanelLocal(), "", "photo20.jpg", "")));

        server.removeCampagneFromUser(1, 2);
        server.setCampagneTurn(1, 2, 1);
        Intent intent = main.getIntent();
        // This start only syncs; the change dialog is expected on the following start, so none is
        // shown yet.
        startMain(intent);
        assertEquals(0, realm.where(Panel.class).equalTo("idCampagne", 2L).count());
        // Only campaign 2's panels go; the 16 rows left belong to the kept campaign.
        assertEquals(16, realm.where(Panel.class).count());
        assertEquals(0, realm.where(PanelPhoto.class).count());
        assertNull(realm.where(Address.class).equalTo("idAdresse", idAdresse).findFirst());
        assertNull(realm.where(Campagne.class).equalTo("idCampagne", 2L).findFirst());
        assertEquals(colour, realm.where(Campagne.class).equalTo("idCampagne", 1L).findFirst().getCampagneColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The next map shows the change once.
        startMain(intent);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vos campagnes ont changé :\nMunicipales Paris Centre : tour 2, passage 1", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Resetting the dialog record lets the next null check see only dialogs from the third
        // start.
        ShadowAlertDialog.reset();
        startMain(intent);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noCampaignAtAllResetsTheSessionAndListsTheOpenOnes() {
        server.removeCampagneFromUser(1, 1);
        server.removeCampagneFromUser(1, 2);
        MainActivity main = buildMain(connectJean()).get();
        // Waits for the open-campaigns request and for pending requests to fall back to their
        // starting level, so the session reset has finished.
        idleUntil(() -> server.getRequestCount("open_campagnes") == 1 && AppData.getPendingRequests() <= pendingAtStart);
        assertNull(UtilsUser.getUser(main));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerViewCampaigns);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Législatives Sud ( Tour 1 / Passage 1 )",
                ((TextView) list.getChildAt(2).findViewById(R.id.textCampaign)).getText().toString());
        dialog.findViewById(R.id.buttonClose).performClick();
        // Closing the list sends the user back to the login screen.
        assertEquals(ConnectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
