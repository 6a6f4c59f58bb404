/*
 * Checks the panel download that runs when MainActivity starts. The worker asks the local
 * FapServer for pages until one comes back empty, stores panels and addresses in Realm, and saves
 * a timestamp. A later start then brings back only what changed, without overwriting panels still
 * waiting to be sent. Other tests cover a removed campaign, the outcome of the WorkManager work,
 * and a start with no stored user.
 */
package com.app.fap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.fap.FapApplication;
import com.app.fap.FapTestCase;
import com.app.fap.activities.ConnectionActivity;
import com.app.fap.activities.MainActivity;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Address;
import com.app.fap.models.Panel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import io.realm.Realm;

public class PanelDownloadTest extends FapTestCase {

    /** HomeFragment enqueues UploadWorker through WorkManager; it pages until a page is empty. */
    @Test
    public void theWorkerPagesThroughThePanelsAndADownloadAgainTakesOnlyTheChanges() {
        MainActivity main = startMain(connectJean());
        Realm realm = Realm.getDefaultInstance();
        // Thirty panels take four requests, and the last of them is the empty page that ends the
        // paging.
        assertEquals(4, server.getRequestCount("panels"));
        assertEquals(30, realm.where(Panel.class).count());
        assertEquals(30, realm.where(Address.class).count());
        assertEquals("1 rue de Rivoli 75004 Paris", realm.where(Address.class).equalTo("idAdresse", 1L).findFirst().getAdresse_reel());
        assertEquals(30.0, FapApplication.panels_count, 0);
        // The saved timestamp must be set now and must move forward after the next download.
        long timestamp = UtilsUser.getPanelTimeStamp(main);
        assertTrue(timestamp > 0);

        // A panel validated here and not sent yet keeps its local state.
        Panel pending = realm.where(Panel.class).equalTo("idPanel", 2).findFirst();
        // Panel 2 is changed locally to state 3 and marked with stateSending 1, as if it were
        // validated and not yet sent.
        realm.executeTransaction(r -> {
            pending.setIdStatePanel(3);
            pending.setStateSending(1);
        });
        // On the server, panel 1 moves to state 3, panel 2 to state 4, and one panel is added. The
        // second start makes two more requests, 4 becoming 6.
        server.setPanelState(1, 3);
        server.setPanelState(2, 4);
        int added = server.createPanel(1, 48.857, 2.353, 2);
        startMain(main.getIntent());
        assertEquals(6, server.getRequestCount("panels"));
        // Panel 1 takes the server's state, while pending panel 2 keeps its local state 3 over the
        // server's 4. The added panel brings the count from 30 to 31 and belongs to user 1.
        assertEquals(3, realm.where(Panel.class).equalTo("idPanel", 1).findFirst().getIdStatePanel());
        assertEquals(3, pending.getIdStatePanel());
        assertEquals(1, pending.getStateSending());
        assertEquals(31, realm.where(Panel.class).count());
        assertEquals(1L, realm.where(Panel.class).equalTo("idPanel", added).findFirst().getIdUser());
        assertTrue(UtilsUser.getPanelTimeStamp(main) > timestamp);
    }

    /** With a campaign gone, the user has fewer panels than local ids: the new ones overwrite none. */
    @Test
    public void newPanelsAfterACampaignIsGoneKeepTheOthers() {
        MainActivity main = startMain(connectJean());
        // User 1 loses campaign 1, and four panels are added to campaign 2. Ending with 18 in
        // campaign 2 means the 14 it had plus the 4 new ones, none written over an existing entry.
        server.removeCampagneFromUser(1, 1);
        for (int i = 0; i < 4; i++)
            server.createPanel(2, 48.857, 2.353, 2);
        startMain(main.getIntent());
        assertEquals(18, Realm.getDefaultInstance().where(Panel.class).equalTo("idCampagne", 2L).count());
    }

    private static List<WorkInfo.State> downloadStates() {
        try {
            // Blocks on WorkManager's future for the state of every work tagged UploadWorker.TAG.
            // Checked exceptions are rethrown unchecked so that the method can be used inside
            // lambdas.
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(UploadWorker.TAG).get()
                    .stream().map(WorkInfo::getState).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void theDownloadWorkEndsAsASuccess() {
        startMain(connectJean());
        // Waits until every tagged work is finished, then expects at least one success and no
        // failure. The state list is the assertion message.
        idleUntil(() -> downloadStates().stream().allMatch(WorkInfo.State::isFinished));
        assertTrue(downloadStates().toString(), downloadStates().contains(WorkInfo.State.SUCCEEDED));
        assertFalse(downloadStates().toString(), downloadStates().contains(WorkInfo.State.FAILED));
    }

    /** Opened with no stored user in a new process (no request built yet), it goes to the login. */
    @Test
    public void theMainScreenWithNoUserOpensTheLogin() {
        // Clearing the static request imitates a new process, in which MainActivity has not built
        // its download request yet.
        MainActivity.uploadWorkRequest = null;
        // The activity is built from a bare intent with no stored user, and it must start
        // ConnectionActivity.
        MainActivity main = buildMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        idle();
        assertEquals(ConnectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
