/*
 * Checks how the main screen ends a session and switches screens. Logging out asks for
 * confirmation, clears the stored user and password but keeps the login, and cancels the pending
 * upload work. Back on the map asks to quit and keeps the password. pushFragment sets the toolbar
 * title for each screen, and backup writes the Realm store to external storage.
 */
package com.app.fap.activities;

import static com.app.fap.activities.ConnectionActivityTest.opened;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.base.BaseFragment;
import com.app.fap.fragments.AddPanelFragment;
import com.app.fap.fragments.HomeFragment;
import com.app.fap.fragments.ListPanelsFragment;
import com.app.fap.fragments.ReportPanelFragment;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class MainActivitySessionTest extends FapTestCase {

    /** The question shown last, after checking its text. */
    private static Dialog asked(String question) {
        // Fails the test if the newest dialog asks anything else, so each confirmation is checked
        // before one of its buttons is tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(R.id.textViewQuestion)).getText().toString());
        return dialog;
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndReturnsToLogin() throws Exception {
        // With wifi off, the upload work stays enqueued, so there is still something for the
        // logout to cancel.
        setWifi(false); // the download waits for the internet: the logout has it to cancel
        MainActivity main = startMain(connectJean());
        main.findViewById(R.id.buttonLogout).performClick();
        asked(main.getString(R.string.deconnexion_message_confirmation)).findViewById(R.id.buttonYes).performClick();
        idle();

        assertNotNull(opened(main, ConnectionActivity.class));
        assertTrue(main.isFinishing());
        assertNull(UtilsUser.getUser(main));
        assertNull(HomeFragment.getInstance());
        // The login is kept for the next sign-in, while the password is cleared to an empty
        // string.
        assertEquals(JEAN, FapTools.getLastLogin(main));
        assertEquals("", FapTools.getLastPassword(main));
        // The unique work named UploadWorker has been cancelled.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(main).getWorkInfosForUniqueWork("UploadWorker").get().get(0).getState());
    }

    @Test
    public void backOnTheMapAsksToQuitAndYesClosesTheApp() {
        MainActivity main = startMain(connectJean());
        main.onBackPressed();
        // No dismisses the question and leaves the activity running.
        asked(main.getString(R.string.quitter_application_message)).findViewById(R.id.buttonNo).performClick();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        asked(main.getString(R.string.quitter_application_message)).findViewById(R.id.buttonYes).performClick();
        assertTrue(main.isFinishing());
        assertNull(UtilsUser.getUser(main));
        // Quitting clears the stored user but, unlike logging out, keeps the last password.
        assertEquals("Azerty123", FapTools.getLastPassword(main));
    }

    @Test
    public void pushFragmentShowsTheScreensWithTheirTitlesAndBackupExportsTheStore() throws Exception {
        MainActivity main = startMain(connectJean());
        TextView title = main.findViewById(R.id.toolbar_title);
        // Each row pairs a fragment with the title string it should put in the toolbar.
        Object[][] screens = {{AddPanelFragment.newInstance(), R.string.ajouter_un_panneau},
                {ReportPanelFragment.newInstance(), R.string.signaler_un_panneau}, {ListPanelsFragment.newInstance(), R.string.liste_des_panneaux}};
        for (Object[] screen : screens) {
            main.pushFragment((BaseFragment) screen[0]);
            idle();
            assertEquals(main.getString((int) screen[1]), title.getText().toString());
        }
        // The last fragment pushed is the active one.
        assertTrue(main.getActiveFragment() instanceof ListPanelsFragment);

        main.backup();
        File file = new File(Environment.getExternalStorageDirectory(), "fap.realm");
        // The exported store is read as text; it contains the login, which shows the user's data
        // was written.
        assertTrue(Files.readString(file.toPath()).contains(JEAN));
        assertEquals("File exported to Path: " + file.getParent() + "/fap.realm", ShadowToast.getTextOfLatestToast());
    }
}
