/*
 * Holds one open campaign read from JSON: its id, name, the tour_actuel and passage_actuel
 * counters and the tour_passage_finale text. populateObject fills every field with a default for
 * missing or JSON-null keys, and toString prints only the id and name.
 */
package com.app.fap.models;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCampagne {

    private long idCampagne;
    private long tour_actuel ;
    private long passage_actuel  ;
    private String nomCampagne  ;
    /**
     * Kept as text, so whatever JSON value the key holds is stored in its string form.
     */
    private String tour_passage_finale  ;

    public OpenCampagne() {
    }

    public long getIdCampagne() {
        return idCampagne;
    }

    public void setIdCampagne(long idCampagne) {
        this.idCampagne = idCampagne;
    }

    public long getTour_actuel() {
        return tour_actuel;
    }

    public void setTour_actuel(long tour_actuel) {
        this.tour_actuel = tour_actuel;
    }

    public long getPassage_actuel() {
        return passage_actuel;
    }

    public void setPassage_actuel(long passage_actuel) {
        this.passage_actuel = passage_actuel;
    }

    public String getNomCampagne() {
        return nomCampagne;
    }

    public void setNomCampagne(String nomCampagne) {
        this.nomCampagne = nomCampagne;
    }

    public String getTour_passage_finale() {
        return tour_passage_finale;
    }

    public void setTour_passage_finale(String tour_passage_finale) {
        this.tour_passage_finale = tour_passage_finale;
    }

    /**
     * The object must not be null: there is no check, and the NullPointerException from has is not
     * caught. A JSONException, such as a non-numeric value, stops filling at that key and leaves
     * earlier fields set.
     */
    public void populateObject(JSONObject object) {
        try {
            if (object.has("id") && !object.isNull("id")) {
                idCampagne = object.getInt("id");
            } else{
                idCampagne = 0;
            }
            if (object.has("nom_campagne") && !object.isNull("nom_campagne")) {
                nomCampagne = object.getString("nom_campagne");
            } else{
                nomCampagne = "";
            }
           if (object.has("tour_passage_finale") && !object.isNull("tour_passage_finale")) {
                tour_passage_finale = object.getString("tour_passage_finale");
            } else{
               tour_passage_finale = "";
            }
           // Missing counters become -1 rather than 0, so an absent value stays distinguishable
           // from a real 0; {"tour_actuel": 2} with no passage_actuel gives 2 and -1.
           if (object.has("tour_actuel") && !object.isNull("tour_actuel")) {
                tour_actuel = object.getInt("tour_actuel");
            } else{
               tour_actuel = -1;
            }

           if (object.has("passage_actuel") && !object.isNull("passage_actuel")) {
                passage_actuel = object.getInt("passage_actuel");
            } else{
               passage_actuel = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "idCampagne " + this.idCampagne
                + " nomCampagne " + this.nomCampagne;
    }
}
