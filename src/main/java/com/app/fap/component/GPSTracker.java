/*
 * Location source built on LocationManager. On construction it checks the GPS and network
 * providers, registers itself for updates from the enabled ones, and caches a last-known fix.
 * Later fixes arrive in onLocationChanged, which drops imprecise readings, caches the rest and
 * forwards them to the ILocationReceiver. canGetLocation reports the last provider check, and
 * getLocation returns the cached fix or reruns that check. showSettingsAlert needs setActivity
 * first, because it builds its dialog on mActivity.
 */
package com.app.fap.component;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.app.fap.R;
import com.app.fap.interfaces.IActionPopupLocation;
import com.app.fap.interfaces.ILocationReceiver;

import java.util.List;

public class GPSTracker extends Service implements LocationListener {

    /**
     * Request code for the location settings screen; the hosting activity can match it in
     * onActivityResult.
     */
    public static final int ACTION_SETTING = 1001;
    /**
     * Passed to requestLocationUpdates together with the minimum time, so updates come at least 5
     * m and 5 s apart.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // metres
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5; // millisecond
    double latitude; // latitude
    double longitude; // longitude
    Location location; // location
    protected LocationManager locationManager;
    public IActionPopupLocation iActionPopupLocation;
    private Activity mActivity;
    private String TAG = getClass().getCanonicalName();
    boolean isGPSEnabled = false;// flag for GPS status
    boolean isNetworkEnabled = false;// flag for network status
    boolean canGetLocation = false;// flag for GPS status
    /**
     * Added to every accepted longitude; at 0.0 it leaves fixes unchanged.
     */
    private Double _debugOffset = 0.0;

    private boolean _isAlertViewDisplay;
    private final Context mContext;
    private ILocationReceiver _iLocationReceiver;

    /**
     * Each constructor runs the provider check at once, so updates are requested as soon as the
     * tracker exists.
     */
    public GPSTracker(Context context) {
        this.mContext = context;

        getLocationSafety();
    }

    public GPSTracker(Application context) {
        this.mContext = context;

        getLocationSafety();
    }

    public GPSTracker(Activity context, ILocationReceiver iLocationReceiver) {

        this.mContext = context;
        this._iLocationReceiver = iLocationReceiver;
        getLocationSafety();
    }

    public void setActivity(Activity pActivity) {
        mActivity = pActivity;
    }

    public void set_iLocationReceiver(ILocationReceiver iLocationReceiver) {
        _iLocationReceiver = iLocationReceiver;
    }

    /**
     * Overrides the flag set inside getLocationSafety: here it is true only when a fix is actually
     * returned.
     */
    public void checkCanGetLocation() {
        if (getLocationSafety() != null) {
            canGetLocation = true;
        } else {
            canGetLocation = false;
        }
    }

    /**
     * Refreshes provider state and returns the cached location. canGetLocation becomes true as
     * soon as any provider is enabled, even before a fix arrives. Exceptions are printed, and
     * whatever fix is already cached is returned.
     */
    @SuppressLint("NewApi")
    private Location getLocationSafety() {

        try {

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither provider on, only a last-known fix can be used, and canGetLocation
            // depends on finding one.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
                Location locationGetter = getLastKnowLocation();
                if (locationGetter != null) {
                    this.canGetLocation = true;
                    latitude = locationGetter.getLatitude();
                    longitude = locationGetter.getLongitude();
                    location = locationGetter;
                } else {
                    this.canGetLocation = false;
                }
            } else {
                this.canGetLocation = true;

                if (isGPSEnabled) {
                    // GPS updates are requested only while no fix is cached, so calls after the
                    // first fix skip this registration.
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d(TAG, "GPS Enabled");
                        if (locationManager != null) {
                            location = getLastKnowLocation();

                            // Fields start at 0.0 and nothing here assigns Double.MIN_VALUE, so
                            // this copy is skipped; the getters read location directly instead.
                            if (location != null && latitude == Double.MIN_VALUE && longitude == Double.MIN_VALUE) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();

                            }
                        }
                    }
                }

                if (isNetworkEnabled) {
                    // Without either permission this returns null early, even if a GPS fix was
                    // just cached, and canGetLocation stays true.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // location permission not granted
                        return null;
                    }
                    // Unlike the GPS branch, network updates are requested on every call, whether
                    // or not a fix is cached.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d(TAG, "Network");
                    if (locationManager != null && location == null) {
                        location = getLastKnowLocation();

                        if (location != null && latitude == Double.MIN_VALUE && longitude == Double.MIN_VALUE) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();

                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return location;
    }

    @SuppressLint("NewApi")
    public Location getLocation() {

        // Once any fix is cached, providers are not checked again on this path.
        if (location != null) {

            return location;
        } else {
            return getLocationSafety();
        }
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            // Without permission the method returns early, and this tracker stays registered for
            // updates.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // location permission not granted
                return;
            }
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        // Getters prefer the cached fix and fall back to the last stored coordinates.
        if (location != null) {
            latitude = location.getLatitude();
        }

        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {

        if (location != null) {
            longitude = location.getLongitude();
        }

        return longitude;
    }

    /**
     * Function to check GPS/wifi enabled
     *
     * @return boolean
     */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * lauch Settings Options
     */
    public void showSettingsAlert() {

        // mActivity must be set through setActivity beforehand; BaseLocationActivity.onCreate does
        // this.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

        // Setting Dialog Title
        alertDialog.setTitle(mActivity.getString(R.string.app_name));
        // Not cancelable, so the user must choose Settings or close.
        alertDialog.setCancelable(false);
        // Setting Dialog Message
        String textMessage = mActivity.getString(R.string.string_gps_is_not_enable) + "\n" + mActivity.getString(R.string.app_name) + " " + mActivity.getString(R.string.string_need_geoloc) + "\n" + mActivity.getString(R.string.string_do_you_want_to_go_setting);

        alertDialog.setMessage(textMessage);

        // On pressing Settings button
        alertDialog.setPositiveButton(mActivity.getString(R.string.action_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The result returns to the activity under ACTION_SETTING.
                mActivity.startActivityForResult(intent, ACTION_SETTING);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(mActivity.getString(R.string.fermer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }

    @Override
    public void onLocationChanged(Location location) {
        // Drops fixes reporting accuracy 0 and those with a radius of 50 m or more; for example,
        // 12.5 is kept and 50 is dropped.
        if (location.getAccuracy() == 0 || location.getAccuracy() >= 50)
            return;

        this.location = location;
        latitude = location.getLatitude();
        // The offset is written into the Location object itself, so the receiver sees the shifted
        // longitude.
        location.setLongitude(location.getLongitude() + _debugOffset);
        longitude = location.getLongitude();


        // No receiver is needed; without one the fix is only cached.
        if (_iLocationReceiver != null) {
            _iLocationReceiver.locationUpdated(this.location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returns the first non-null last-known fix in getAllProviders order, not the newest or most
     * accurate one. It returns null when no provider has a fix or neither permission is granted.
     */
    private Location getLastKnowLocation() {
        Location bestLocation = null;

        List<String> listOfProviders = locationManager.getAllProviders();

        for (String provider : listOfProviders) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // location permission not granted
                return null;
            }
            Location localLocation = locationManager.getLastKnownLocation(provider);

            if (localLocation != null) {
                return localLocation;
            }

        }

        return bestLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
