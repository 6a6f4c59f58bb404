/*
 * Covers the call screen opened from the map drawer. The helpers log in, open ContactActivity from
 * the intent main started and let the peer answer through reflection on the SIP call's listener.
 * The tests then check the ringtone, mute, loudspeaker and hang-up, and that the call timer's
 * thread and the media player end with the screen.
 */
package com.app.fap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.widget.TextView;

import com.app.fap.AgentTestCase;
import com.app.fap.R;
import com.app.fap.component.SipHelperSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

public class ContactActivityTest extends AgentTestCase {

    @Test
    public void drawerCallRingsThroughTheIpbxAndClosesOnHangUp() {
        // Gives every media source a 3000 ms length so the ringtone player can be prepared and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        login();
        main.findViewById(R.id.call).performClick();
        // started(...) hands over the intent main launched, so the screen gets the contact the
        // drawer chose.
        ContactActivity call = Robolectric.buildActivity(ContactActivity.class, started(ContactActivity.class.getName())).setup().get();
        assertEquals("Example Signage Company", ((TextView) call.findViewById(R.id.name)).getText().toString());
        assertEquals("01-23-45-67-89", ((TextView) call.findViewById(R.id.phone_number)).getText().toString());
        SipHelperSingleton sip = SipHelperSingleton.getInstance(call);
        // The SIP addresses use the IPBX user from login and the server's host.
        assertEquals("sip:fap-agent-1@127.0.0.1", sip.getSipProfileString());
        assertEquals("sip:01-23-45-67-89@127.0.0.1", sip.getPhoneNumberToSipFormat("01-23-45-67-89"));
        idle();
        assertTrue(call.player.isPlaying());
        call.findViewById(R.id.hang_up).performClick();
        assertTrue(call.isFinishing());
        assertFalse(call.player.isPlaying());
    }

    /** Places the drawer's call and lets the peer answer it: the call screen and its call. */
    private SipAudioCall answered(ActivityController<ContactActivity> screen) throws Exception {
        // Reads the private _currentCall and SipAudioCall's listener field by name and calls
        // onCallEstablished, so renaming either field breaks these tests.
        Field field = ContactActivity.class.getDeclaredField("_currentCall");
        field.setAccessible(true);
        SipAudioCall call = (SipAudioCall) field.get(screen.get());
        Field listener = SipAudioCall.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((SipAudioCall.Listener) listener.get(call)).onCallEstablished(call);
        return call;
    }

    private ActivityController<ContactActivity> callScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        login();
        main.findViewById(R.id.call).performClick();
        ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class, started(ContactActivity.class.getName())).setup();
        idle();
        return screen;
    }

    private static long timerThreads() {
        // Counts live threads of java.util.Timer's thread class, which gives how many timers are
        // running.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("java.util.TimerThread")).count();
    }

    @Test
    public void theMuteButtonMutesThenUnmutesTheMicrophoneAndTheCall() throws Exception {
        ActivityController<ContactActivity> screen = callScreen();
        SipAudioCall call = answered(screen);
        AudioManager audio = screen.get().getSystemService(AudioManager.class);
        screen.get().findViewById(R.id.mute).performClick();
        assertTrue(audio.isMicrophoneMute() && call.isMuted());
        screen.get().findViewById(R.id.mute).performClick();
        assertFalse(audio.isMicrophoneMute() || call.isMuted());
    }

    @Test
    public void theLoudspeakerKeepsAnUnmutedCallUnmuted() throws Exception {
        ActivityController<ContactActivity> screen = callScreen();
        SipAudioCall call = answered(screen);
        screen.get().findViewById(R.id.hp).performClick();
        assertFalse(call.isMuted());
    }

    @Test
    public void theCallTimerStopsWhenTheScreenCloses() throws Exception {
        ActivityController<ContactActivity> screen = callScreen();
        long before = timerThreads();
        answered(screen);
        // Answering starts exactly one timer thread.
        assertEquals(before + 1, timerThreads());
        screen.get().findViewById(R.id.hang_up).performClick();
        screen.pause().stop().destroy();
        // A cancelled timer's thread ends asynchronously, so the test waits rather than checking
        // at once.
        idleUntil(() -> timerThreads() == before);
    }

    @Test
    public void theRingtoneIsReleasedWhenTheScreenCloses() {
        ActivityController<ContactActivity> screen = callScreen();
        screen.get().findViewById(R.id.hang_up).performClick();
        screen.pause().stop().destroy();
        // END is the player's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.get().player).getState());
    }
}
