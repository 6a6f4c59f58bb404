/*
 * Parses a JSON response's "campagnes" array into Campagne objects, tags each with the user id
 * given at construction, saves each through its updateOrCreate and keeps them in a list read by
 * getCampagnes. A static helper clears every stored Campagne in a background Realm transaction.
 */
package com.app.fap.models;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campagnes {

    private ArrayList<Campagne> campagnes;
    private long idUser;

    public ArrayList<Campagne> getCampagnes() {
        return campagnes;
    }

    public Campagnes() {
    }

    /**
     * Only this constructor creates the list, so populateObject must be called on an instance
     * built here.
     */
    public Campagnes(long idUser) {
        this.idUser = idUser;
        campagnes = new ArrayList<>();
    }

    // Returns true when no campaign list could be read (missing, empty or malformed).
    public boolean populateObject(JSONObject object) {
        boolean result = false;
        if (object != null) {
            try {
                if (object.has("campagnes") && object.get("campagnes") instanceof JSONArray) {
                    JSONArray items = object.getJSONArray("campagnes");
                    if (items != null && items.length() > 0) {
                        // If a JSONException hits item i, items 0 to i-1 are already saved and
                        // stay in the list while the method returns true.
                        for (int i = 0; i < items.length(); i++) {
                            Campagne campagne = new Campagne();
                            campagne.populateObject(items.getJSONObject(i));
                            campagne.setIdUser(this.idUser);
                            campagne.updateOrCreate();
                            campagnes.add(campagne);
                        }
                    } else result = true;
                } else result = true;
            } catch (JSONException e) {
                e.printStackTrace();
                return true;
            }
        } else result = true;
        return result;
    }

    public static void deleteAllCampagnes(Realm realm){
        // Runs asynchronously, so the call returns before the rows are gone.
        realm.executeTransactionAsync(bgRealm -> {
            RealmResults<Campagne> result = bgRealm.where(Campagne.class).findAll();
            result.deleteAllFromRealm();
        });
    }
}
