/*
 * Checks that one map refresh cycle sends the device position to the local FapServer. After the
 * location is set and the main looper moves on by FapTools.refreshMapCycleValue seconds, exactly
 * one more user_position request must arrive with the new coordinates, and the stored user must
 * hold them too.
 */
package com.app.fap.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.fap.FapTestCase;
import com.app.fap.activities.MainActivity;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;

import org.junit.Test;

import java.time.Duration;

public class BaseLocationActivityTest extends FapTestCase {

    @Test
    public void eachMapRefreshSendsTheUsersPosition() {
        // A fresh start of the app: no refresh cycle left by an earlier test's map screen.
        BaseLocationActivity.refreshMapCountDownTimer = null;
        MainActivity main = startMain(connectJean());
        int sent = server.getRequestCount("user_position");

        setLocation(48.8600, 2.3400);
        // The request finishes off the main looper's clock, so the test polls for the count
        // instead of asserting right after idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(FapTools.refreshMapCycleValue));

        idleUntil(() -> server.getRequestCount("user_position") == sent + 1);
        assertArrayEquals(new double[]{48.8600, 2.3400}, server.getUserPosition(1), 1e-9);
        assertEquals(48.8600, UtilsUser.getUser(main).getLatitude(), 1e-9);
    }
}
