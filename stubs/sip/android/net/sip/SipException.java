// Stand-in for android.net.sip.SipException: android.net.sip is not in the SDK 35 android-all jar
// used here (the phone's SIP stack is a device), so this small checked exception takes its place.
package android.net.sip;

public class SipException extends Exception {
    public SipException() {
    }

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
