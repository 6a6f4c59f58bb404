// Stand-in for android.net.sip.SipAudioCall: android.net.sip is not in the SDK 35 android-all jar
// used here (the phone's SIP stack is a device). A call that, once made by SipManager, reports
// onCalling (it rings; nobody answers) and reports onCallEnded once when endCall() is called. Audio,
// speaker and mute only keep flags. Callbacks are posted to the main looper.
package android.net.sip;

import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private boolean inCall;
    private boolean muted;
    private boolean speakerMode;
    private boolean audioStarted;

    SipAudioCall(Listener listener) {
        this.listener = listener;
    }

    /** Called by SipManager.makeAudioCall: the call starts ringing. */
    void dial() {
        inCall = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (inCall) { // not when the call ended before this ran
                    listener.onCalling(SipAudioCall.this);
                }
            }
        });
    }

    /** Ends the call; the listener hears onCallEnded once, later calls do nothing. */
    public void endCall() throws SipException {
        // This stub never throws SipException here, unlike Android's SipAudioCall, whose endCall
        // throws it when the SIP service fails to end the call.
        if (!inCall) {
            return;
        }
        inCall = false;
        audioStarted = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onCallEnded(SipAudioCall.this);
            }
        });
    }

    /** Releases the call; a call still running ends without telling the listener. */
    public void close() {
        inCall = false;
        audioStarted = false;
    }

    public void startAudio() {
        audioStarted = inCall;
    }

    public void setSpeakerMode(boolean speakerMode) {
        this.speakerMode = speakerMode;
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    private void post(Runnable r) {
        if (listener != null) {
            mainHandler.post(r);
        }
    }

    /** Call events; every method does nothing unless overridden. */
    public static class Listener {
        public void onCalling(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }
}
