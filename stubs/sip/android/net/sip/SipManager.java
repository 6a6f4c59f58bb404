// Stand-in for android.net.sip.SipManager: android.net.sip is not in the SDK 35 android-all jar
// used here (the phone's SIP stack is a device). Keeps which local profiles are open and
// registered; register() succeeds (onRegistering then onRegistrationDone, posted to the main
// looper); makeAudioCall() gives a SipAudioCall that rings until endCall().
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class SipManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> opened = new HashSet<>();
    private final Set<String> registered = new HashSet<>();

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        // This stub always gives a manager, whereas Android's SipManager.newInstance returns null
        // on a device where the SIP API is not supported.
        return new SipManager();
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
            SipRegistrationListener listener) throws SipException {
        if (localProfile == null) {
            throw new SipException("no local profile");
        }
        opened.add(localProfile.getUriString());
    }

    public boolean isOpened(String localProfileUri) throws SipException {
        return opened.contains(localProfileUri);
    }

    public boolean isRegistered(String localProfileUri) throws SipException {
        return registered.contains(localProfileUri);
    }

    /** Registers at once for expiryTime seconds; the listener hears onRegistering, then onRegistrationDone. */
    public void register(SipProfile localProfile, int expiryTime,
            final SipRegistrationListener listener) throws SipException {
        if (localProfile == null) {
            throw new SipException("no local profile");
        }
        final String uri = localProfile.getUriString();
        registered.add(uri);
        if (listener != null) {
            final long expiresAt = System.currentTimeMillis() + expiryTime * 1000L;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRegistering(uri);
                    listener.onRegistrationDone(uri, expiresAt);
                }
            });
        }
    }

    /** Nothing to do here: register() already reports the (always successful) registration. */
    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
    }

    /** Closes the local profile: no longer open nor registered. */
    public void close(String localProfileUri) throws SipException {
        opened.remove(localProfileUri);
        registered.remove(localProfileUri);
    }

    /**
     * Makes a call from localProfileUri to peerProfileUri, both "sip:user@domain"; throws
     * SipException when either is not such a URI. The timeout is not used: the call rings until
     * endCall().
     */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
            SipAudioCall.Listener listener, int timeout) throws SipException {
        checkUri(localProfileUri);
        checkUri(peerProfileUri);
        SipAudioCall call = new SipAudioCall(listener);
        call.dial();
        return call;
    }

    private static void checkUri(String uri) throws SipException {
        if (uri == null || !uri.startsWith("sip:")) {
            throw new SipException("not a SIP URI: " + uri);
        }
        int at = uri.indexOf('@');
        if (at <= 4 || at == uri.length() - 1) {
            throw new SipException("not a SIP URI: " + uri);
        }
    }
}
