/*
 * Checks the contact screen's four buttons for the app team and for the user's supplier. The call
 * buttons must start ACTION_DIAL with a tel: number, and the mail buttons must start ACTION_SEND
 * with the address in EXTRA_EMAIL. A user whose supplier has neither phone nor mail gets the
 * unavailable message from both supplier buttons.
 */
package com.app.fap.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.app.fap.AgentTestCase;
import com.app.fap.R;

import org.junit.Test;

public class ContactFragmentTest extends AgentTestCase {

    /**
     * Reads the recipients array of the ACTION_SEND intent that the inherited started helper
     * finds.
     */
    private static String[] mailedTo() {
        return started(Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL);
    }

    @Test
    public void dialsAndMailsTheTeamAndTheSupplier() {
        login();
        View contact = drawer(R.id.nav_contact);
        contact.findViewById(R.id.callFap).performClick();
        assertEquals("tel:01-23-45-67-89", started(Intent.ACTION_DIAL).getDataString());
        contact.findViewById(R.id.mailFap).performClick();
        assertArrayEquals(new String[]{main.getString(R.string.mail_fap)}, mailedTo());
        contact.findViewById(R.id.callFournisseur).performClick();
        // The supplier's number is written without dashes, unlike the team's number, so each value
        // is checked exactly as it was stored.
        assertEquals("tel:0144556677", started(Intent.ACTION_DIAL).getDataString());
        contact.findViewById(R.id.mailFournisseur).performClick();
        assertArrayEquals(new String[]{"contact@affichage-lutece.example.com"}, mailedTo());
    }

    @Test
    public void supplierWithoutPhoneOrMailIsSaidUnavailable() {
        // This account's supplier has no phone or mail on the server. The first message is closed
        // before the mail button is tried, so shown reads the second one.
        login("marie.martin@example.com", "Soleil456");
        View contact = drawer(R.id.nav_contact);
        contact.findViewById(R.id.callFournisseur).performClick();
        assertEquals(main.getString(R.string.info_fournisseur_insdisponible), shown());
        press(R.id.buttonClose);
        contact.findViewById(R.id.mailFournisseur).performClick();
        assertEquals(main.getString(R.string.info_fournisseur_insdisponible), shown());
    }
}
