/*
 * A Realm model filled from JSON by populateObject and written with updateOrCreate, either in a
 * transaction of its own or in one the caller holds. The static queries read from a Realm instance
 * the caller owns and closes. Removal looks up the stored copy by id before deleting it, so it
 * works from an unmanaged object too.
 */
package com.app.fap.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

/**
 * A panel's address as the server sends it in "adresse", keyed by idAdresse. Its levels (region,
 * departement, canton, commune, arrondissement) feed the filters; text fields start empty rather
 * than null.
 */
public class Address extends RealmObject {

    /**
     * Primary key: storing an address whose idAdresse already exists overwrites that row instead
     * of adding one.
     */
    @PrimaryKey
    private long idAdresse;
    /**
     * Empty defaults keep the getters from returning null for an object built by the no-argument
     * constructor and not yet filled.
     */
    private String adresse_reel = "";
    private String code_postal = "";
    private String commune = "";
    private String canton = "";
    private String departement = "";
    private String region = "";
    private String circonscription = "";
    private String arrondissement = "";

    /**
     * Realm needs a public no-argument constructor to create its managed copies.
     */
    public Address() {
        super();
    }

    public long getIdAdresse() {
        return idAdresse;
    }

    public String getAdresse_reel() {
        return adresse_reel;
    }

    public String getCode_postal() {
        return code_postal;
    }

    public String getCommune() {
        return commune;
    }

    public String getCanton() {
        return canton;
    }

    public String getDepartement() {
        return departement;
    }

    public String getRegion() {
        return region;
    }

    public String getCirconscription() {
        return circonscription;
    }

    public String getArrondissement() {
        return arrondissement;
    }

    /**
     * Missing or JSON-null keys leave the field empty.
     */
    public void populateObject(JSONObject json) {
        // A missing idAdresse gives 0, so all such addresses share the row keyed 0.
        idAdresse = json.optLong("idAdresse", 0);
        adresse_reel = text(json, "adresse_reel");
        code_postal = text(json, "code_postal");
        commune = text(json, "commune");
        canton = text(json, "canton");
        departement = text(json, "departement");
        region = text(json, "region");
        circonscription = text(json, "circonscription");
        arrondissement = text(json, "arrondissement");
    }

    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null; without it optString would turn
        // JSON null into the text "null". Numbers come back as their text, so 75001 becomes
        // "75001".
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /**
     * Stores this address in its own transaction.
     */
    public void updateOrCreate() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Delegates to the overload so both entry points store an address the same way.
            realm.beginTransaction();
            updateOrCreate(realm);
            realm.commitTransaction();
        } catch (Exception e) {
            // Any failure is logged and the open transaction rolled back, so the caller never sees
            // an exception and nothing partial is stored.
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
        } finally {
            // The instance from getDefaultInstance is closed on every path, since each call holds
            // a reference of its own.
            realm.close();
        }
    }

    /**
     * Stores this address; the caller holds the write transaction.
     */
    public void updateOrCreate(Realm realm) {
        // Realm throws IllegalStateException if no write transaction is open on this instance.
        realm.copyToRealmOrUpdate(this);
    }

    public static Address getAddress(long idAdresse, Realm realm) {
        // Null when no stored address has this id.
        return realm.where(Address.class).equalTo("idAdresse", idAdresse).findFirst();
    }

    /**
     * One address per distinct value of the attribute (a field name such as "region").
     */
    public static RealmResults<Address> getDistinctAddressesByAttributes(String attribute, Realm realm) {
        // Rows sharing a value of the attribute collapse to one, so a list of regions has each
        // region once; the name must match a stored field.
        return realm.where(Address.class).distinct(attribute).findAll();
    }

    /**
     * The caller holds the write transaction.
     */
    public void removeWithoutTransacation(Realm realm) {
        // This object may be an unmanaged copy, so the stored one is looked up by id before
        // deletion; nothing happens when none is stored.
        Address address = getAddress(getIdAdresse(), realm);
        if (address != null)
            address.deleteFromRealm();
    }
}
