/*
 * Background task that persists a list of panels on a lowest-priority thread. For each panel it
 * saves the address first, then the panel through updateOrCreateViaWS. Once the loop ends, it
 * tells the listener. It takes a raw ArrayList and casts each element to Panel; the public panels
 * field is not read by the task.
 */
package com.app.fap.component;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.fap.models.Panel;

import java.util.ArrayList;
import java.util.Iterator;

public class SavePanelsTask extends AsyncTask<ArrayList, Void, Boolean> {

    /**
     * May be null; onPostExecute checks before calling it.
     */
    public ISavePanelsTask iSavePanelsTaskListener;
    public ArrayList<Panel> panels;

    private Context context;

    public interface ISavePanelsTask {
        void backgroundTaskComplete();
    }

    public SavePanelsTask(ISavePanelsTask iSavePanelsTaskListener, Context context) {
        this.iSavePanelsTaskListener = iSavePanelsTaskListener;
        this.context = context;
    }

    /**
     * Saves each panel of the first list, with its address, on a low priority
     * background thread.
     *
     * @param arrayLists the first list holds the panels to save
     * @return always true
     */
    @Override
    protected Boolean doInBackground(ArrayList... arrayLists) {
        // Lowest priority lets the bulk save yield to UI thread work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        int i = 0;
        // Only the first list passed to execute is used; a non-Panel element ends the task with a
        // ClassCastException.
        for (Iterator iterator = arrayLists[0].iterator(); iterator.hasNext();) {
            Panel panel = (Panel) iterator.next();
            // The address is saved before its panel, on every element.
            panel.addressObject.updateOrCreate();
            panel.updateOrCreateViaWS(context);
            i++;
            Log.d("SavePanelTask", "INSERT OR UPDATE " + i);
        }
        return true;
    }

    /**
     * Notifies the listener, if any, once all panels are saved.
     *
     * @param aBoolean the result of {@link #doInBackground}
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        Log.d("SavePOSTPanelTask", "INSERT OR UPDATE POST EXECUTE");
        if (iSavePanelsTaskListener != null) {
            Log.d("SavePOSTPanelTask IF", "INSERT OR UPDATE POST EXECUTE");
            iSavePanelsTaskListener.backgroundTaskComplete();
        }
    }
}
