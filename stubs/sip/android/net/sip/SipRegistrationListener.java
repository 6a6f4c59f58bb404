// Stand-in for android.net.sip.SipRegistrationListener: android.net.sip is not in the SDK 35
// android-all jar used here (the phone's SIP stack is a device). The callbacks SipHelperSingleton
// implements.
package android.net.sip;

/**
 * Callbacks for a registration's start, success with expiry time, or failure with error code.
 */
public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
