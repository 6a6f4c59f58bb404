/*
 * Checks the update dialog that the main screen shows from the server's last_version answer, and
 * the RGPD text fetched after it. A forced update has one non-cancelable button that opens the
 * store. An optional one can open the store or be put off for good. A lower version shows no
 * dialog. The RGPD text is cached, so it is still shown when the server cannot be reached.
 */
package com.app.fap.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.librairies.FapTools;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fapserver.FapServer;

public class MainActivityVersionTest extends FapTestCase {

    /**
     * The store page the update buttons open.
     */
    private static final String STORE = "market://details?id=com.app.fap";
    private static final String RGPD = "Vos positions servent aux tournées.";

    /** The update dialog when it is the one showing, else null. */
    private static Dialog updateDialog() {
        // Only the newest dialog is checked; it counts as the update dialog when it is showing and
        // its question names version 0.0.81.0.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView question = dialog.findViewById(R.id.textViewQuestion);
        return dialog.isShowing() && question.getText().toString().contains("0.0.81.0") ? dialog : null;
    }

    private static void tap(int button) {
        // Throws if the update dialog is not the one showing.
        updateDialog().findViewById(button).performClick();
    }

    /** Taps the dialog's button while the server cannot be reached, then starts it again. */
    private static void tapServerDown(int button) {
        // The server is down while the tap and the requests it leads to run; the finally block
        // restarts it even if they fail.
        server.stop();
        try {
            tap(button);
            settle();
        } finally {
            server = FapServer.start(FapServer.DEFAULT_PORT);
        }
    }

    /**
     * Fails unless the RGPD button is visible, then taps it and returns the message of the alert
     * it opens.
     */
    private static String rgpdButtonText(MainActivity main) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonRGPD).getVisibility());
        main.findViewById(R.id.buttonRGPD).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void forcedUpdateHasOneButtonThatOpensTheStore() {
        server.setLastVersion("0.0.81.0", true);
        MainActivity main = startMain(connectJean());
        assertFalse(shadowOf(updateDialog()).isCancelable());
        // A forced update has no No button, and the dialog cannot be cancelled.
        assertNull(updateDialog().findViewById(R.id.buttonNo));
        tap(R.id.buttonClose);
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
        // Once the update dialog is closed, the RGPD text is requested once.
        idleUntil(() -> server.getRequestCount("rgpd_text") == 1);
    }

    @Test
    public void optionalUpdateOpensTheStoreOrIsPutOffForGood() {
        server.setLastVersion("0.0.81.0", false);
        ActivityController<MainActivity> main = buildMain(connectJean());
        settle();
        tap(R.id.buttonYes);
        assertEquals(STORE, shadowOf(main.get()).getNextStartedActivity().getDataString());

        // Resuming asks for the last version again, and the optional dialog shows again with its
        // later button.
        main.pause().resume();
        idleUntil(() -> updateDialog() != null);
        assertEquals(main.get().getString(R.string.later), ((TextView) updateDialog().findViewById(R.id.buttonNo)).getText().toString());
        tap(R.id.buttonNo);
        // Choosing later is stored and opens nothing.
        assertTrue(FapTools.isUpdateLater(main.get()));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().resume();
        idle();
        // The third resume sends no new version request: only the first two resumes asked the
        // server.
        assertEquals(2, server.getRequestCount("last_version"));
    }

    @Test
    public void olderServerVersionWithAGreaterLastPartShowsNoDialog() {
        // This version is older than the app's, even though its last part is greater, so no update
        // dialog may appear.
        server.setLastVersion("0.0.79.5", true);
        startMain(connectJean());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView question = dialog.findViewById(R.id.textViewQuestion);
            assertFalse(question != null && question.getText().toString().contains("0.0.79.5"));
        }
        idleUntil(() -> server.getRequestCount("rgpd_text") == 1);
    }

    @Test
    public void rgpdTextIsFetchedCachedAndUsedWhenTheServerCannotBeReached() {
        server.setLastVersion("0.0.81.0", true);
        MainActivity first = startMain(connectJean());
        // The server is down when the forced dialog is closed, so no RGPD text is fetched and the
        // button stays hidden.
        tapServerDown(R.id.buttonClose);
        assertEquals(View.GONE, first.findViewById(R.id.buttonRGPD).getVisibility());
        // Takes the store intent off the queue so it does not affect the next screen.
        shadowOf(first).getNextStartedActivity();

        server.setRgpdText(RGPD);
        MainActivity upToDate = startMain(connectJean());
        // This start shows no update dialog, and the RGPD text is fetched and shown.
        assertNull(updateDialog());
        assertEquals(RGPD, rgpdButtonText(upToDate));

        server.setLastVersion("0.0.81.0", true);
        MainActivity offline = startMain(connectJean());
        // The server is unreachable again, so the button shows the text cached by the previous
        // start.
        tapServerDown(R.id.buttonClose);
        assertEquals(RGPD, rgpdButtonText(offline));
    }
}
