/*
 * Realm model for a campaign owned by a user and keyed by idCampagne. Most static lookups open the
 * default Realm, run one query and close it. populateObject fills an object from JSON, using
 * defaults for absent keys, and updateOrCreate then writes it. A new row gets the next free id
 * when its id is 0, plus a random opaque colour, while an existing row keeps its stored colour.
 * The list queries instead take a realm from the caller and leave it open.
 */
package com.app.fap.models;

import android.graphics.Color;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Campagne extends RealmObject {

    /**
     * Primary key, so copyToRealmOrUpdate replaces the row with the same id instead of adding one;
     * 0 means no id assigned yet.
     */
    @PrimaryKey
    private long   idCampagne;
    private String nomCampagne;
    private String description;
    private long   idUser;

    /**
     * Colour as a packed ARGB int from Color.argb; turnNumber and lapNumber hold Integer.MIN_VALUE
     * when populateObject found no value.
     */
    private Integer campagneColor;
    private Integer turnNumber;
    private Integer lapNumber;

    public Campagne(){
        super();
    }

    public Campagne(String nomCampagne) {
        super();
        this.nomCampagne = nomCampagne;
    }

    public long getIdCampagne() {
        return idCampagne;
    }

    public void setIdCampagne(long idCampagne) {
        this.idCampagne = idCampagne;
    }

    public String getNomCampagne() {
        return nomCampagne;
    }

    public void setNomCampagne(String nomCampagne) {
        this.nomCampagne = nomCampagne;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
    }

    public Integer getCampagneColor() {
        return campagneColor;
    }

    public void setCampagneColor(Integer campagneColor) {
        this.campagneColor = campagneColor;
    }

    public Integer getTurnNumber() {
        return turnNumber;
    }

    public void setTurnNumber(Integer turnNumber) {
        this.turnNumber = turnNumber;
    }

    public Integer getLapNumber() {
        return lapNumber;
    }

    public void setLapNumber(Integer lapNumber) {
        this.lapNumber = lapNumber;
    }

    /**
     * Takes the largest stored id plus one, or 1 on an empty table; for example, a max of 7 gives
     * 8. updateOrCreate calls it after beginning its write transaction.
     */
    public void setUniqueId(Realm realm){
        Number maxId = realm.where(Campagne.class).max("idCampagne");
        if (maxId == null) {
            this.idCampagne = 1;
        } else {
            this.idCampagne = maxId.longValue() + 1;
        }
    }

    public void updateOrCreate(){
        Realm realm = Realm.getDefaultInstance();
        try {
            Random rnd = new Random();
            // The lookup and the write share one transaction, so the existence check and the write
            // see the same data.
            realm.beginTransaction(); // begin a realm transaction
            Campagne campagne = realm.where(Campagne.class).equalTo("idCampagne", this.getIdCampagne()).findFirst();
            if (campagne == null) {
                // Only an id of 0 gets a generated one; a non-zero id with no stored row keeps its
                // value and creates a row under it.
                if (this.getIdCampagne() ==0){
                    setUniqueId(realm);
                }
                // nextInt(256) yields 0 to 255 for each channel, and an alpha of 255 makes the
                // colour fully opaque.
                int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                this.campagneColor = color;
            }else {
                // Keeps the stored colour, since populateObject never sets one.
                this.campagneColor = campagne.getCampagneColor();
            }
            // Copies every field of this object over the stored row, so fields left null here
            // replace stored values.
            realm.copyToRealmOrUpdate(this);
            realm.commitTransaction(); // commit the changes and close the transaction
        }catch (Exception e){
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
        }finally {
            realm.close();
        }
    }

    /**
     * Returns null when no row matches or the query throws.
     */
    public static Campagne getCampagneById(long campagneId) {
        Realm realm = Realm.getDefaultInstance();
        Campagne campagne = null;
        try {
            campagne = realm.where(Campagne.class).equalTo("idCampagne", campagneId).findFirst();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            realm.close();
        }
        return campagne;
    }

    /**
     * Returns -1 when no campaign has this exact name; if several share the name, the first one
     * found wins.
     */
    public static long getCampagneIdByName(String name) {
        Realm realm = Realm.getDefaultInstance();
        long campagneId= -1;
        try {
            Campagne campagne = realm.where(Campagne.class).equalTo("nomCampagne", name).findFirst();
            if (campagne != null){
                campagneId=campagne.getIdCampagne();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            realm.close();
        }
        return campagneId;
    }

    /**
     * copyFromRealm gives a detached copy whose fields stay readable after the realm closes in
     * finally; returns null when nothing matches.
     */
    public static Campagne getCampagneByName(String name) {
        Realm realm = Realm.getDefaultInstance();
        Campagne campagne = null;
        try {
            Campagne storedCampagne = realm.where(Campagne.class).equalTo("nomCampagne", name).findFirst();
            if (storedCampagne != null){
                campagne = realm.copyFromRealm(storedCampagne);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            realm.close();
        }
        return campagne;
    }

    /**
     * Returns "" when no row matches or the query throws.
     */
    public static String getCampagneNameById(long campagneId) {
        Realm realm = Realm.getDefaultInstance();
        String campagneName= "";
        try {
            Campagne campagne = realm.where(Campagne.class).equalTo("idCampagne", campagneId).findFirst();
            if (campagne != null){
                campagneName=campagne.getNomCampagne();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            realm.close();
        }
        return campagneName;
    }

    /**
     * findAllAsync returns at once and fills the results later; the caller owns the realm and must
     * keep it open, then close it.
     */
    public static RealmResults<Campagne> getAsyncCampagnes(long idUser,Realm realm){
        RealmResults<Campagne> campagnes = null;
        try {
            campagnes = realm.where(Campagne.class).equalTo("idUser", idUser).findAllAsync();
        }catch (Exception e){
            e.printStackTrace();
        }
        return campagnes;
    }

    /**
     * Synchronous form; returns null only if the query throws.
     */
    public static RealmResults<Campagne> getCampagnes(long idUser,Realm realm){
        RealmResults<Campagne> campagnes = null;
        try {
            campagnes = realm.where(Campagne.class).equalTo("idUser", idUser).findAll();
        }catch (Exception e){
            e.printStackTrace();
        }
        return campagnes;
    }

    /**
     * Each absent or null key gets a default: id 0, so updateOrCreate later assigns one; empty
     * name and description; and Integer.MIN_VALUE for turn and lap. A JSONException skips the
     * remaining keys and keeps the values already set.
     */
    public void populateObject(JSONObject campagneObj){
        try {
            if (campagneObj.has("idCampagne") && !campagneObj.isNull("idCampagne")) {
                // getInt reads an int, which the setter widens to long.
                setIdCampagne(campagneObj.getInt("idCampagne"));
            } else {
                setIdCampagne(0);
            }

            if (campagneObj.has("nom") && !campagneObj.isNull("nom")) {
                setNomCampagne(campagneObj.getString("nom"));
            }else {
                setNomCampagne("");
            }

            if (campagneObj.has("description") && !campagneObj.isNull("description")) {
                setDescription(campagneObj.getString("description"));
            }else {
                setDescription("");
            }

            if (campagneObj.has("tour_actuel") && !campagneObj.isNull("tour_actuel")) {
                setTurnNumber(campagneObj.getInt("tour_actuel"));
            }else {
                setTurnNumber(Integer.MIN_VALUE);
            }

            if (campagneObj.has("passage_actuel") && !campagneObj.isNull("passage_actuel")) {
                // passage_actuel is read as text and then parsed, so "3" gives 3 and "" gives
                // Integer.MIN_VALUE.
                if (!campagneObj.getString("passage_actuel").isEmpty()){
                    setLapNumber(Integer.valueOf(campagneObj.getString("passage_actuel")));
                }else {
                    setLapNumber(Integer.MIN_VALUE);
                }
            }else {
                setLapNumber(Integer.MIN_VALUE);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes inside a transaction the caller has already opened; the row with this id must exist,
     * because findFirst returns null otherwise.
     */
    public void removeWithoutTransacation(Realm realm){
        Campagne campagne = realm.where(Campagne.class).equalTo("idCampagne", this.getIdCampagne()).findFirst();
        campagne.deleteFromRealm();
    }

    public void removeWithTransacation(){
        Realm realm = Realm.getDefaultInstance();
        try {
            // The lookup runs before the transaction opens; a missing row or a failed delete lands
            // in the catch, which rolls back and prints the error.
            Campagne campagne = realm.where(Campagne.class).equalTo("idCampagne", this.getIdCampagne()).findFirst();

            realm.beginTransaction(); // begin a realm transaction
            campagne.deleteFromRealm();
            realm.commitTransaction();
        }catch (Exception e){
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
        }finally {
            realm.close();
        }
    }

    /**
     * Lists only the id, name and colour.
     */
    public String toString() {
        String campagne = "idCampagne "+ this.getIdCampagne() + " nomCampagne " + this.nomCampagne + " campagneColor "+campagneColor;
        return campagne;
    }
}
