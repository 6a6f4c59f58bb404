package com.app.fap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.app.fap.AgentTestCase;
import com.app.fap.R;
import com.app.fap.component.GPSTracker;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsFilter;
import com.app.fap.models.Panel;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import fapserver.FapServer;
import io.realm.Realm;

public class AddPanelActivityTest extends AgentTestCase {

    /** Presses "valider": the message or question shown. */
    private static String validate(AddPanelActivity add) {
        add.findViewById(R.id.buttonValidate).performClick();
        return shown();
    }

    /**
     * In these tests 0 means nothing was queued, 1 means queued for sending and 3 means sent to
     * the server.
     */
    private static int toSync(int idPanel) {
        return panel(idPanel).getStateSending();
    }

    /** Once the created panel is sent, its server id is the local one: the server's panel. */
    private static FapServer.Panel created() {
        // Waits for exactly one sent panel, so it only works in tests where no other panel reaches
        // state 3 before the creation.
        idleUntil(() -> Realm.getDefaultInstance().where(Panel.class).equalTo("stateSending", 3).count() == 1);
        int idPanel = Realm.getDefaultInstance().where(Panel.class).equalTo("stateSending", 3).findFirst().getIdPanel();
        // Holds only if the server numbers a new panel by its panel count and the app then stores
        // that id locally, e.g. a 17th server panel gets id 17.
        assertEquals(server.getPanelCount(), idPanel);
        return server.getPanel(idPanel);
    }

    /** The phone's geocoder (ShadowGeocoder answers only a Geocoder the test holds, not the app's). */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setSubThoroughfare("12");
            address.setThoroughfare("Rue de Rivoli");
            address.setPostalCode("75004");
            address.setLocality("Paris");
            address.setCountryName("France");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void validatesAPanelOfTheMapWithItsPhotoAndSendsIt() throws Exception {
        login();
        // The true flag leads to the validation question and false to the report question, as the
        // messages asserted in these tests show.
        AddPanelActivity add = openPanel(13, true);
        takePhoto(add);
        ((RatingBar) add.findViewById(R.id.ratingBarPanel)).setRating(4);
        ((EditText) add.findViewById(R.id.editTextCommentaire)).setText("Affiche en place");
        assertEquals(add.getString(R.string.valider_panneau), validate(add));
        press(R.id.buttonYes);
        // After "yes" the panel is only queued (1), and the to-sync counter counts it until the
        // upload ends.
        assertEquals(1, toSync(13));
        assertEquals(1, FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_TO_SYNC, add));

        // The upload is asynchronous, so the test idles until the panel is sent (3) and the
        // success message replaces the question.
        idleUntil(() -> toSync(13) == 3 && add.getString(R.string.panneau_valider_avec_succes).equals(shown()));
        FapServer.Panel sent = server.getPanel(13);
        assertEquals(3, sent.idStatePanel);
        assertEquals(4, sent.rating);
        assertEquals("Affiche en place", sent.commentaire);
        assertEquals(1, server.getPhotoCount(13));
        assertEquals(1, FapTools.getPanelsSynchronized(Constant.COUNT_PANEL_SYNCRONYSED, add));
        press(R.id.buttonClose);
        idle();
        assertTrue(add.isFinishing());
    }

    @Test
    public void validationNeedsAPhotoAndThePanelWithin1Km() throws Exception {
        // This position puts panel 13 out of range, so the photo check passes and the distance
        // check refuses it.
        setLocation(48.8710, 2.3522);
        login();
        AddPanelActivity add = openPanel(13, true);
        assertEquals(add.getString(R.string.veuillez_ajouter_une_photo), validate(add));
        takePhoto(add);
        // The return value is not checked; the click only raises the question that "yes" answers.
        validate(add);
        press(R.id.buttonYes);
        assertEquals(add.getString(R.string.panneau_hors_zone_validation), shown());
        assertEquals(0, toSync(13));
    }

    @Test
    public void reportsAPanelWithACauseAndAPhoto() throws Exception {
        login();
        AddPanelActivity add = openPanel(2, false);
        ((Spinner) add.findViewById(R.id.spinnerRaisonSignalement)).setSelection(3);
        takePhoto(add);
        assertEquals(add.getString(R.string.signal_panneau), validate(add));
        press(R.id.buttonYes);
        idleUntil(() -> toSync(2) == 3);
        assertEquals(4, server.getPanel(2).idStatePanel);
        assertEquals(3, server.getPanel(2).idRaisonSignalement);
        assertEquals(1, server.getPhotoCount(2));
    }

    @Test
    public void removedPanelNeedsNoPhotoAndTheTitleCauseIsRefused() throws Exception {
        login();
        AddPanelActivity add = openPanel(13, false);
        ((Spinner) add.findViewById(R.id.spinnerRaisonSignalement)).setSelection(6);
        // The spinner's selection callback is posted rather than run at once, so the removed cause
        // only takes effect once the looper runs, before validation.
        idle();
        assertEquals(add.getString(R.string.popup_delete_panel_message), validate(add));
        press(R.id.buttonYes);
        idleUntil(() -> toSync(13) == 3);
        // Cause 6 becomes state 6 on the server, and no photo is sent because this cause needs
        // none.
        assertEquals(6, server.getPanel(13).idStatePanel);
        assertEquals(0, server.getPhotoCount(13));

        add = openPanel(3, false);
        ((Spinner) add.findViewById(R.id.spinnerRaisonSignalement)).setSelection(0);
        takePhoto(add);
        validate(add);
        press(R.id.buttonYes);
        // Position 0 is the empty choice, so the report is refused and stays unqueued.
        assertEquals(add.getString(R.string.aucun_raison_signalement), shown());
        assertEquals(0, toSync(3));
    }

    @Test
    @Config(shadows = ParisGeocoder.class)
    public void createsANewPanelFromTheMenuAndPausesTheNextOne() throws Exception {
        login();
        main.findViewById(R.id.fabNouveauPanneau).performClick();
        AddPanelActivity add = startedAddPanel();
        EditText postcode = add.findViewById(R.id.editTextCodePostal);
        // The address is filled in after an asynchronous geocoder lookup, so the test waits for
        // the postcode.
        idleUntil(() -> postcode.getText().length() > 0);
        assertEquals("12 Rue de Rivoli 75004 Paris", ((EditText) add.findViewById(R.id.editTextRue)).getText() + " "
                + postcode.getText() + " " + ((EditText) add.findViewById(R.id.editTextCommune)).getText());
        Spinner campagnes = add.findViewById(R.id.spinnerCampagne);
        assertEquals("Municipales Paris Centre, Régionales Ouest et Oise", campagnes.getItemAtPosition(0) + ", " + campagnes.getItemAtPosition(1));
        // Position 1 is the second campaign, which the server receives as idCampagne 2.
        campagnes.setSelection(1);
        takePhoto(add);
        assertEquals(add.getString(R.string.ajout_panneau), validate(add));
        press(R.id.buttonYes);
        // The screen closes right after "yes"; the upload goes on without it, which created()
        // waits for.
        assertTrue(add.isFinishing());

        FapServer.Panel created = created();
        // A panel created from the menu is stored with state 5, while an absent report gives 7.
        assertEquals(5, created.idStatePanel);
        assertEquals(2, created.idCampagne);
        assertEquals("12 Rue de Rivoli 75004 Paris, France", created.adresseReel);
        assertEquals(1, server.getPhotoCount(created.idPanel));
        main.findViewById(R.id.fabNouveauPanneau).performClick();
        // A second creation right after the first is refused with a dialog asking to wait 30
        // minutes.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("patienter 30 min"));
    }

    /** With a campaign gone, a stored panel holds the local id after the count: a new panel takes another. */
    @Test
    @Config(shadows = ParisGeocoder.class)
    public void aNewPanelOverwritesNoStoredPanel() throws Exception {
        login();
        // Dropping campaign 1 and adding two server panels changes the local count, so the local
        // id chosen for the new panel differs from the count the app last stored.
        server.removeCampagneFromUser(1, 1);
        server.createPanel(2, 48.857, 2.353, 2);
        server.createPanel(2, 48.857, 2.353, 2);
        // The map is restarted so that it syncs again and picks up the changed campaigns and
        // panels.
        main = startMain(main.getIntent());
        main.findViewById(R.id.fabNouveauPanneau).performClick();
        AddPanelActivity add = startedAddPanel();
        idleUntil(() -> ((EditText) add.findViewById(R.id.editTextCodePostal)).getText().length() > 0);
        takePhoto(add);
        validate(add);
        press(R.id.buttonYes);
        created();
        // The new panel is a 17th row with id 17 in campaign 2, so no stored row was replaced.
        assertEquals(17, Realm.getDefaultInstance().where(Panel.class).count());
        assertEquals(2, panel(17).getIdCampagne());
    }

    @Test
    public void newAbsentReportNeedsStreetAndPostcode() throws Exception {
        login();
        main.findViewById(R.id.fabSignalerAbsent).performClick();
        AddPanelActivity add = startedAddPanel();
        EditText street = add.findViewById(R.id.editTextRue), postcode = add.findViewById(R.id.editTextCodePostal);
        takePhoto(add);
        validate(add);
        // The street is checked first; the postcode error only appears once the street is filled.
        assertEquals(add.getString(R.string.veuillez_remplir_ce_champ), street.getError().toString());
        street.setText("3 rue de Rivoli");
        validate(add);
        assertEquals(add.getString(R.string.veuillez_remplir_ce_champ), postcode.getError().toString());
        postcode.setText("75004");
        assertEquals(add.getString(R.string.ajout_panneau), validate(add));
        press(R.id.buttonYes);
        assertEquals(7, created().idStatePanel);
    }

    @Test
    public void validatingWithoutAPositionFixSaysSo() throws Exception {
        login();
        LocationManager manager = main.getSystemService(LocationManager.class);
        // Clearing every provider's last fix, together with a fresh tracker, leaves the app with
        // the GPS on but no position.
        for (String provider : manager.getAllProviders())
            shadowOf(manager).setLastKnownLocation(provider, null);
        FapTools.gpsTracker = new GPSTracker(main.getApplication()); // the GPS is on, with no fix yet
        AddPanelActivity add = openPanel(13, true);
        takePhoto(add);
        validate(add);
        press(R.id.buttonYes);
        assertEquals(add.getString(R.string.unable_to_get_location), shown());
        // With no position the validation stops before queuing, so the panel keeps state 0.
        assertEquals(0, toSync(13));
    }

    @Test
    public void aNewPanelOpensWhenTheFilteredCampaignIsGone() {
        server.removeCampagneFromUser(1, 2);
        login();
        UtilsFilter.saveCampagneFilterToPreferences(main, 2L); // chosen in the filter screen before it ended
        main.findViewById(R.id.fabNouveauPanneau).performClick();
        Spinner campagnes = startedAddPanel().findViewById(R.id.spinnerCampagne);
        // The saved filter names a campaign the user no longer has, yet the screen opens with the
        // one campaign left.
        assertEquals(1, campagnes.getCount());
    }
}
