/*
 * Checks nearby-panel polling. Starting the map sends one proximity request and starts
 * PanelService, which sends its own request. A second start command while a poll is waiting must
 * not add a second polling loop.
 */
package com.app.fap.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.app.fap.FapTestCase;
import com.app.fap.activities.MainActivity;
import com.app.fap.webservices.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public class PanelServiceTest extends FapTestCase {

    @Test
    public void theMapAsksForNearbyPanelsAndStartsThePanelService() {
        MainActivity main = startMain(connectJean());
        assertEquals(1, server.getRequestCount("proximity"));

        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(PanelService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the captured intent and started by hand.
        Robolectric.buildService(PanelService.class, started).create().startCommand(0, 1);
        idleUntil(() -> server.getRequestCount("proximity") == 2);
    }

    /** A second start while the next poll waits leaves one poll a minute, not two. */
    @Test
    public void aSecondStartKeepsOnePollAMinute() {
        startMain(connectJean());
        int sent = server.getRequestCount("proximity");
        ServiceController<PanelService> service = Robolectric.buildService(PanelService.class).create().startCommand(0, 1);
        // Each wait also needs the pending-request count back at its starting value
        // (pendingAtStart), so no call is still in flight when the next step runs.
        idleUntil(() -> server.getRequestCount("proximity") == sent + 1 && AppData.getPendingRequests() <= pendingAtStart);
        service.startCommand(0, 2);
        idleUntil(() -> server.getRequestCount("proximity") == sent + 2 && AppData.getPendingRequests() <= pendingAtStart);

        // After sixty seconds of main-looper time, exactly one more request is expected, which
        // shows that the two starts left a single loop. The extra real second gives a duplicate
        // poll time to show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end && AppData.getPendingRequests() <= pendingAtStart);
        assertEquals(sent + 3, server.getRequestCount("proximity"));
        service.destroy();
    }
}
