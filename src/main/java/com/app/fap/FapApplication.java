/*
 * Runs once when the process starts, before any screen opens. It sets up the Realm database, the
 * shared GPS tracker that screens read through FapTools, the default image loader and WorkManager.
 * The static fields are app-wide state that the screens read and write; logout puts panels_index
 * back to 1.
 */
package com.app.fap;

import android.app.Application;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.app.fap.component.GPSTracker;
import com.app.fap.librairies.FapTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.realm.Realm;

/**
 * Started first by Android: sets up Realm, the GPS tracker, the image loader and WorkManager
 * (through androidx.startup, which the manifest's InitializationProvider may have run already).
 */
public class FapApplication extends Application {

    /**
     * Page of the panel download asked next; 1 starts a fresh download.
     */
    public static int panels_index = 1;
    /**
     * Number of panels the server holds for the user, as its last answer said.
     */
    public static double panels_count = 0;
    public static boolean is_sync_panel_running = false;
    public static boolean isFromCarte = false;
    public static boolean needtoOpenMain = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because BaseActivity.onCreate asks Realm for its default instance.
        Realm.init(this);
        FapTools.gpsTracker = new GPSTracker(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
    }
}
