/*
 * Parses the "campagnes" array of a JSON response into OpenCampagne objects held in a list read by
 * getCampagnes. Items are only parsed and collected: nothing is stored and the user id is not
 * applied to them.
 */
package com.app.fap.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenCampagnes {

    private ArrayList<OpenCampagne> campagnes;
    private long idUser;

    public ArrayList<OpenCampagne> getCampagnes() {
        return campagnes;
    }

    public OpenCampagnes() {
    }

    /**
     * Only this constructor creates the list that populateObject appends to.
     */
    public OpenCampagnes(long idUser) {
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
                        // A JSONException at item i returns true with items 0 to i-1 already in
                        // the list; calling twice appends rather than replaces.
                        for (int i = 0; i < items.length(); i++) {
                            OpenCampagne campagne = new OpenCampagne();
                            campagne.populateObject(items.getJSONObject(i));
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
}
