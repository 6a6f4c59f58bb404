/*
 * Loads one level of an address list from Realm off the main thread and hands it to a listener on
 * the main thread. The level comes from the first non-null input, tried in the order region,
 * departement, canton, commune. Any higher levels it needs are read from the saved filters through
 * UtilsFilter. Along with the list, the listener gets flags that say which branch ran.
 */
package com.app.fap.service;

import android.os.AsyncTask;

import com.app.fap.base.BaseActivity;
import com.app.fap.librairies.UtilsFilter;
import com.app.fap.models.Addresses;

import io.realm.Realm;

import java.util.ArrayList;

public class LoadAdressesAsyncTask extends AsyncTask<Void,Integer,ArrayList<String>> {

    private BaseActivity activity;
    private String departement, region, canton, commune;
    public ILoadAdressesAsyncTask listener;
    /**
     * At most one flag becomes true. If all four inputs are null, every flag stays false and the
     * listener gets a null list.
     */
    boolean isDep = false, isRegion = false, isCanton = false,isCommune = false;
    Realm realm;
    public LoadAdressesAsyncTask(String region, String dep, String canton, String commune, ILoadAdressesAsyncTask listener, BaseActivity activity) {
        this.departement = dep;
        this.region = region;
        this.canton = canton;
        this.commune=commune;
        this.listener = listener;
        this.activity = activity;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {

        // The Realm instance is opened on the background thread that runs the query, and it is
        // closed on that same thread before returning.
        realm = Realm.getDefaultInstance();
        ArrayList<String> result = null;
        Addresses addresses;

        //Departements
        if (region != null) {
            // Region is checked first, so if a region and a departement are both given, the
            // departments of that region are loaded and the departement is ignored.
            isRegion = true;
            addresses = new Addresses(realm);
            result = addresses.initialiseDepartments(region);
        } else if (departement != null) { //Cantons
            isDep = true;
            addresses = new Addresses(realm);
            // The region comes from the saved filter, not from this task, because region is null
            // in this branch.
            result = addresses.initialiseCantons( UtilsFilter.getRegionFilterFromPreferences(activity),departement);
        } else if (canton != null) {  //communes

            isCanton = true;
            addresses = new Addresses(realm);
            result = addresses.initialiseCommunesWith(UtilsFilter.getRegionFilterFromPreferences(activity), UtilsFilter.getDepartementFilterFromPreferences(activity),canton);
        } else if (commune != null) {

            isCommune = true;
            addresses = new Addresses(realm);
            result = addresses.initialiseArrondissementWith(UtilsFilter.getRegionFilterFromPreferences(activity), UtilsFilter.getDepartementFilterFromPreferences(activity), UtilsFilter.getCantonFilterFromPreferences(activity), commune);

        }
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }

        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<String> strings) {
        super.onPostExecute(strings);
        // Runs on the main thread, so the listener can update views. The listener must be
        // non-null, or this line throws.
        listener.onFinishLoading(isRegion, isDep, isCanton, isCommune, strings);
    }


    public interface ILoadAdressesAsyncTask{
        void onFinishLoading(boolean isRegion, boolean isDepart, boolean isCanton, boolean isCommune, ArrayList<String> strings);
    }
}
