/*
 * Base activity that registers itself with the shared GPS tracker and runs a self-restarting
 * countdown. Each time the countdown ends, it stores the user's position in Realm and sends it to
 * the server. The countdown is static, so all instances share it: onFinish cancels and clears it,
 * runs refreshMap, then builds and starts a new one. The cycle lasts FapTools.refreshMapCycleValue
 * seconds, and the position work runs only while isNeedToRefresh is true.
 */
package com.app.fap.base;

import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.app.fap.interfaces.ILocationReceiver;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.User;

import io.realm.Realm;

public class BaseLocationActivity extends BaseActivity implements ILocationReceiver {

    /**
     * Static and shared, so a second activity's onCreate restarts the existing timer instead of
     * building another.
     */
    protected static CountDownTimer refreshMapCountDownTimer;
    public boolean isNeedToRefresh = false;
    public Location userLocation;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These setters replace the previous activity's registration, so the most recently created
        // activity gets location updates and hosts the settings dialog.
        FapTools.gpsTracker.set_iLocationReceiver(this);
        FapTools.gpsTracker.setActivity(this);

        initResfreshMapCountDownTimer();
    }

    protected void initResfreshMapCountDownTimer() {
        // The value is in seconds; for example, 30 gives a 30000 ms countdown with ignored 1000 ms
        // ticks. Zero or less disables the cycle entirely.
        if (FapTools.refreshMapCycleValue > 0) {
            if (refreshMapCountDownTimer == null) {
                refreshMapCountDownTimer = new CountDownTimer(FapTools.refreshMapCycleValue * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Clearing the field first makes the next init build a fresh timer instead
                        // of restarting this finished one.
                        stopRefreshMapCountDownTimer();
                        refreshMap();
                        initResfreshMapCountDownTimer();
                    }
                };
            }
            // Calling start on an existing timer restarts its countdown from the full duration.
            refreshMapCountDownTimer.start();
        }
    }

    protected void stopRefreshMapCountDownTimer() {
        if (refreshMapCountDownTimer != null) {
            refreshMapCountDownTimer.cancel();
            refreshMapCountDownTimer = null;
        }
    }

    protected void refreshMap() {

        // Skips the work for a finishing activity; onFinish still arms the next cycle afterwards.
        if (isFinishing()) {
            return;
        }

        if (isNeedToRefresh) {

            if (FapTools.gpsTracker.canGetLocation()) {
                userLocation = getCurrentLocation();

                if (userLocation != null) {
                    Realm mRealm = Realm.getDefaultInstance();
                    try {
                        User user = UtilsUser.getUser(getApplicationContext());
                        // Falls back to 0 when no user is saved, so the transaction finds only a
                        // stored user whose id is 0, if any.
                        final long idUser = user != null ? user.getIdUser() : 0;

                            // The update runs asynchronously on a Realm background thread. It
                            // reads the userLocation field when it runs, not when it is queued.
                            mRealm.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The stored user is read again in the transaction's own Realm.
                                    User stored = realm.where(User.class).equalTo("idUser", idUser).findFirst();
                                    if (stored != null) {
                                        stored.setLongitude(userLocation.getLongitude());
                                        stored.setLatitude(userLocation.getLatitude());
                                    }
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {

                                }
                            });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {

                        mRealm.close();
                    }


                    // The local update above happens even offline; the server is told only when a
                    // user is saved and the device is online.
                    if (UtilsUser.getUser(getApplicationContext()) != null && GenericTools.isDeviceOnline(this))
                        appData.updateUserPosition(UtilsUser.getUser(getApplicationContext()).getApi_key()
                                , UtilsUser.getUser(getApplicationContext()).getIdUser()
                                , String.valueOf(userLocation.getLatitude())
                                , String.valueOf(userLocation.getLongitude()));
                }

            } else {
                FapTools.gpsTracker.showSettingsAlert();
            }
        }
    }

    @Override
    public void locationUpdated(Location newLocation) {
    }
}
