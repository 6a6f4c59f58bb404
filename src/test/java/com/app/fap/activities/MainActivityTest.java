/*
 * Exercises the drawer of the main screen for an agent. Panels are validated or reported while
 * offline so they queue locally, and then the drawer's sync sends them, shows progress and refuses
 * a second start while running. Tests also cover syncing offline or against a server that never
 * answers, the PDF document entries, and the proximity timer thread ending with the screen.
 */
package com.app.fap.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.fap.AgentTestCase;
import com.app.fap.R;
import com.app.fap.fragments.PdfViewFragment;
import com.app.fap.webservices.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import fapserver.FapServer;

public class MainActivityTest extends AgentTestCase {

    /** Validates (or reports removed) the panel from the map, offline: it waits to be sent. */
    private void queue(int idPanel, boolean validate) throws Exception {
        // Validating needs a photo; reporting instead picks the reason at spinner position 6.
        AddPanelActivity add = openPanel(idPanel, validate);
        if (validate)
            takePhoto(add);
        else
            ((Spinner) add.findViewById(R.id.spinnerRaisonSignalement)).setSelection(6);
        idle();
        add.findViewById(R.id.buttonValidate).performClick();
        // Confirms the submission; while offline the panel is only queued for sending.
        press(R.id.buttonYes);
        idle();
    }

    @Test
    public void drawerSyncSendsTheQueuedPanelsAndCountsThem() throws Exception {
        login();
        setOnline(false);
        queue(13, true);
        queue(2, true);
        setOnline(true);
        TextView counter = main.findViewById(R.id.textViewNbPanelsToSync);
        List<String> texts = new ArrayList<>();
        // Records every text the counter takes, so the progress messages can be checked once the
        // sync ends.
        counter.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        main.findViewById(R.id.containerSync).performClick();
        // The second click comes while the first sync is still running, so it only shows the
        // already-started toast.
        main.findViewById(R.id.containerSync).performClick();
        assertEquals(main.getString(R.string.sync_already_start_message), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> texts.contains("Synchronisation terminée"));
        assertEquals(Arrays.asList("1/2 panneau(x) synchronisé(s)", "Synchronisation terminée"),
                texts.stream().distinct().collect(Collectors.toList()));
        // Both validated panels reach state 3 on the server, and panel 2's photo was uploaded.
        assertEquals(3, server.getPanel(13).idStatePanel);
        assertEquals(3, server.getPanel(2).idStatePanel);
        assertEquals(1, server.getPhotoCount(2));
    }

    @Test
    public void drawerSyncOfflineOrWithoutAnswerKeepsThePanelsQueued() throws Exception {
        login();
        setOnline(false);
        main.findViewById(R.id.containerSync).performClick();
        // Offline, the sync stops straight away with the connection-unavailable message.
        assertEquals(main.getString(R.string.connexion_indisponible), shown());
        queue(13, false);
        setOnline(true);
        server.stop();
        // The short timeout makes the request to the silent socket fail after 500 ms; the finally
        // block puts back 20000 and restarts the server.
        AppData.TIMEOUT_MS = 500;
        try (ServerSocket silent = new ServerSocket(FapServer.DEFAULT_PORT)) {
            main.findViewById(R.id.containerSync).performClick();
            idleUntil(() -> main.getString(R.string.serveur_ne_repond_pas).equals(shown()));
        } finally {
            AppData.TIMEOUT_MS = 20000;
            server = FapServer.start(FapServer.DEFAULT_PORT);
        }
        // After the failed sync the panel is still queued, with sending state 1.
        assertEquals(1, panel(13).getStateSending());
        main.findViewById(R.id.containerSync).performClick();
        // Sending state 3 means the queued report was sent; the server then holds it as state 6.
        idleUntil(() -> panel(13).getStateSending() == 3);
        assertEquals(6, server.getPanel(13).idStatePanel);
    }

    @Test
    public void drawerOpensThePanelOrderAndSpecsDocuments() {
        login();
        TextView title = main.findViewById(R.id.toolbar_title);
        // The drawer's document entries open with their error view hidden, and each sets its
        // title.
        assertEquals(View.GONE, drawer(R.id.nav_panel_order).findViewById(R.id.tvError).getVisibility());
        assertEquals("Bon de commande", title.getText().toString());
        assertEquals(View.GONE, drawer(R.id.nav_specs).findViewById(R.id.tvError).getVisibility());
        assertEquals("Cahier des charges", title.getText().toString());

        // This path is not a bundled document, so the fragment shows its unavailable message
        // instead.
        main.pushFragment(PdfViewFragment.newInstance("Notice", "pdf/notice.pdf"));
        idle();
        TextView error = main.getActiveFragment().getView().findViewById(R.id.tvError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(main.getString(R.string.pdf_indisponible), error.getText().toString());
    }

    @Test
    public void theProximityTimerStopsWithTheMainScreen() {
        Intent intent = connectJean();
        // Counts live java.util.Timer threads, so the timer started by the main screen can be
        // seen.
        Supplier<Long> timers = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("java.util.TimerThread")).count();
        long before = timers.get();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        // Setting up the main screen adds exactly one timer thread.
        assertEquals(before + 1, (long) timers.get());
        screen.pause().stop().destroy();
        // Destroying the screen cancels the timer, so the count returns to the baseline.
        idleUntil(() -> timers.get() == before);
    }
}
