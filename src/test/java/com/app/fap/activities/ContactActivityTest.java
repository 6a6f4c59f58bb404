package com.app.fap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.app.fap.AgentTestCase;
import com.app.fap.R;
import com.app.fap.component.SipHelperSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ContactActivityTest extends AgentTestCase {

    @Test
    public void drawerCallRingsThroughTheIpbxAndClosesOnHangUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        login();
        main.findViewById(R.id.call).performClick();
        ContactActivity call = Robolectric.buildActivity(ContactActivity.class, started(ContactActivity.class.getName())).setup().get();
        assertEquals("Example Signage Company", ((TextView) call.findViewById(R.id.name)).getText().toString());
        assertEquals("01-23-45-67-89", ((TextView) call.findViewById(R.id.phone_number)).getText().toString());
        SipHelperSingleton sip = SipHelperSingleton.getInstance(call);
        assertEquals("sip:fap-agent-1@127.0.0.1", sip.getSipProfileString());
        assertEquals("sip:01-23-45-67-89@127.0.0.1", sip.getPhoneNumberToSipFormat("01-23-45-67-89"));
        idle();
        assertTrue(call.player.isPlaying());
        call.findViewById(R.id.hang_up).performClick();
        assertTrue(call.isFinishing());
        assertFalse(call.player.isPlaying());
    }
}
