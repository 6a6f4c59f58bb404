package com.app.fap.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.fap.FapTestCase;
import com.app.fap.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PanelServiceTest extends FapTestCase {

    @Test
    public void theMapAsksForNearbyPanelsAndStartsThePanelService() {
        MainActivity main = startMain(connectJean());
        assertEquals(1, server.getRequestCount("proximity"));

        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(PanelService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PanelService.class, started).create().startCommand(0, 1);
        idleUntil(() -> server.getRequestCount("proximity") == 2);
    }
}
