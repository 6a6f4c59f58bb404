/*
 * Checks that connectivity broadcasts drive the panel download queued as unique work
 * "UploadWorker". The download helper swaps the active network through Robolectric's
 * ConnectivityManager shadow, broadcasts the connectivity change and reads back the work's state,
 * so each step of the test is one network event. Losing the network is expected to cancel the
 * work, and regaining it to enqueue it again and reset FapApplication.panels_index.
 */
package com.app.fap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.fap.activities.MainActivity;

import org.junit.Test;

public class NetworkChangeReceiverTest extends FapTestCase {

    /**
     * Reads only the first WorkInfo under the unique name, so get(0) throws if the receiver never
     * enqueued that work; passing null as the network reproduces a device with no connection.
     */
    private static WorkInfo.State download(MainActivity main, NetworkInfo network) throws Exception {
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        return WorkManager.getInstance(main).getWorkInfosForUniqueWork("UploadWorker").get().get(0).getState();
    }

    @Test
    public void goingOfflineCancelsThePanelDownloadAndComingBackStartsIt() throws Exception {
        setWifi(false); // the download waits for the internet, so its state can be seen
        MainActivity main = startMain(connectJean());
        NetworkInfo online = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        assertEquals(WorkInfo.State.ENQUEUED, download(main, online));
        assertEquals(WorkInfo.State.CANCELLED, download(main, null));
        // Any value other than 1 works here; the last assertion proves that reconnecting resets
        // the index to 1.
        FapApplication.panels_index = 3;
        assertEquals(WorkInfo.State.ENQUEUED, download(main, online));
        assertEquals(1, FapApplication.panels_index);
    }
}
