/*
 * Keeps one process-wide SIP session on Android: a profile built once from PBX settings, a
 * SipManager created lazily, and log-only registration callbacks. Callers supply settings with
 * setSipProfile, then call getSipManager, which runs initSip whenever the manager is missing or
 * the profile reports as not registered or not open. initSip opens the profile with a broadcast
 * PendingIntent for incoming calls, then registers it with this object as listener. The profile
 * and manager fields are shared by every caller. Failures are caught and logged under the
 * "CALLSIP" tag, never thrown. closeLocalProfile closes the current profile.
 */
package com.app.fap.component;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.util.Log;

import com.app.fap.librairies.GenericTools;
import com.app.fap.models.IPBXInfo;

public class SipHelperSingleton implements SipRegistrationListener {

    private SipManager _sipManager;
    private SipProfile _sipProfile;
    Context context;
    private static SipHelperSingleton instance;

    /**
     * Creates the instance on first call, but replaces the context on every call, so the last
     * caller's context is the one later used for SipManager.newInstance and the PendingIntent.
     */
    public static SipHelperSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new SipHelperSingleton();
        }
        instance.context = context;
        return instance;
    }

    private SipHelperSingleton() { }

    /**
     * Returns an empty string until setSipProfile has built a profile.
     */
    public String getSipProfileString() {
        if (_sipProfile != null) {
            return _sipProfile.getUriString();
        }
        return "";
    }

    public String getPhoneNumberToSipFormat(String number) {
        if (!GenericTools.isNullOrEmpty(number)
                && _sipProfile != null
                && !GenericTools.isNullOrEmpty(_sipProfile.getSipDomain())) {
            return "sip:" + number.trim() + "@" + _sipProfile.getSipDomain();
        } else {
            return "";
        }
    }

    public void setSipProfile(IPBXInfo ipbxInfo) {
        try {
            // The profile is built only once; later calls with other settings are ignored while
            // _sipProfile is set.
            if (ipbxInfo != null && _sipProfile == null) {
                String username = ipbxInfo.getUserIPBX();
                String domain =  ipbxInfo.getIpIPBX();
                String password = ipbxInfo.getPasswordIPX();
                String port = ipbxInfo.getPortIPBX();
                SipProfile.Builder builder = new SipProfile.Builder(username, domain);
                // A non-numeric port makes parseInt throw, which is caught below and leaves the
                // profile null.
                builder.setPort(Integer.parseInt(port));
                builder.setPassword(password);
                _sipProfile = builder.build();
            }
        } catch (Exception e) {
            Log.e("CALLSIP", "Exception setSipProfile: " + e.getMessage());
        }
    }

    /**
     * Returns false both when the manager reports "not registered" and when the call throws, e.g.
     * when the manager or profile is still null.
     */
    public boolean checkIfSipProfileIsRegistrered() {
        boolean isRegistered = false;
        try {
            isRegistered = _sipManager.isRegistered(_sipProfile.getUriString());
        } catch (Exception e) {
            Log.e("CALLSIP", "Exception checkIfSipProfileIsRegistrered: " + e.getMessage());
        }
        return isRegistered;
    }

    /**
     * Like the registration check, returns false both for a closed profile and for any exception.
     */
    public boolean checkIfSipProfileIsOpen() {
        boolean isOpen = false;
        try {
            isOpen = _sipManager.isOpened(_sipProfile.getUriString());
        } catch (Exception e) {
            Log.e("CALLSIP", "Exception checkIfSipProfileIsOpen: " + e.getMessage());
        }
        return isOpen;
    }

    public SipManager getSipManager() {
        try {
            if (_sipManager == null) {
                initSip();
            } else {
                // Either check failing re-runs initSip, so a missing or broken profile causes a
                // new attempt on every call. The returned manager may still be null if creation
                // failed.
                if (!checkIfSipProfileIsRegistrered() || !checkIfSipProfileIsOpen()) {
                    initSip();
                }
            }
        } catch (Exception e) {
            Log.e("CALLSIP", "Exception getSipManager: " + e.getMessage());
        }
        return _sipManager;
    }

    private void openSipProfile() {
        try {
            Intent i = new Intent();
            i.setAction("com.app.fap.INCOMING_CALL");
            // Broadcast for the "com.app.fap.INCOMING_CALL" action is handed to open, so incoming
            // calls are delivered to whatever receiver listens for that action.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, Intent.FILL_IN_DATA);
            // Skips open when the profile is already open, so repeated initSip calls do not reopen
            // it.
            if (checkIfSipProfileIsOpen() == false)
            {
                _sipManager.open(_sipProfile, pi, null);
            }
        } catch (Exception e) {
            Log.e("CALLSIP", "Exception openSipProfile: " + e.getMessage());
        }
    }

    private void initSip() {
        try {
            if (_sipManager == null) {
                _sipManager = SipManager.newInstance(this.context);
            }
            // Opens, then registers, both with _sipProfile. With a null profile each step throws
            // and is caught, and the manager created above is kept.
            openSipProfile();
            // Registers with 20 as the timeout in seconds and this object as listener. It then
            // also sets this as the profile's registration listener, so later registration events
            // reach the callbacks below.
            _sipManager.register(_sipProfile, 20, this);
            _sipManager.setRegistrationListener(_sipProfile.getUriString(), this);
        } catch (Exception e) {
            Log.e("CALLSIP", "Exception initSip: " + e.getMessage());
        }
    }

    public void closeLocalProfile() {
        // Does nothing until a manager has been created.
        if (_sipManager == null) {return;}
        try {
            if (_sipProfile != null) {
                _sipManager.close(_sipProfile.getUriString());
            }
        } catch (Exception e) {
            Log.e("CALLSIP", "Exception closeLocalProfile: " + e.getMessage());
        }
    }

    /**
     * The registration callbacks only log; none of them changes state.
     */
    @Override
    public void onRegistering(final String localProfileUri) {
        Log.e("CALLSIP", "onRegistering: " + localProfileUri);
    }

    @Override
    public void onRegistrationDone(final String localProfileUri, final long expiryTime) {
        Log.e("CALLSIP", "onRegistrationDone: " + localProfileUri + " ## expiryTime :" + expiryTime);
    }

    @Override
    public void onRegistrationFailed(final String localProfileUri, final int errorCode, final String errorMessage) {
        Log.e("CALLSIP", "onRegistrationFailed: " + localProfileUri + " ## errorCode :" + errorCode + " ## errorMessage: " + errorMessage);
    }
}
