/*
 * Builds cascading filter choices (region, departement, canton, commune, arrondissement) from the
 * Address rows stored in a Realm. getInstance or the Realm constructor creates the five lists and
 * runs initialize, which fills each list with the non-empty values of its attribute behind a fixed
 * "all" label. When the user picks a value at one level, the matching initialise method clears
 * that level's list and the lists below it. It then refills them from fresh queries that use the
 * chosen values as filters and puts the "all" label back at index 0. The lists are mutable state
 * shared by all these calls, and each initialise method returns a new ArrayList copy of the list
 * it rebuilt.
 */
package com.app.fap.models;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class Addresses {

    /**
     * Display values for each level; each list that a method refills gets its "all" label at index
     * 0, and the label checks use equalsIgnoreCase, so a different letter case still counts as the
     * label.
     */
    List<String> departements;
    List<String> cantons;
    List<String> communes;
    List<String> arrondissements;
    List<String> regions;

    public List<String> getRegions() {
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
    }

    public List<String> getDepartements() {
        return departements;
    }

    public void setDepartements(List<String> departements) {
        this.departements = departements;
    }

    public List<String> getCantons() {
        return cantons;
    }

    public void setCantons(List<String> cantons) {
        this.cantons = cantons;
    }

    public List<String> getCommunes() {
        return communes;
    }

    public void setCommunes(List<String> communes) {
        this.communes = communes;
    }

    public List<String> getArrondissements() {
        return arrondissements;
    }

    public void setArrondissements(List<String> arrondissements) {
        this.arrondissements = arrondissements;
    }

    /**
     * Reassigned on every getInstance call, so it holds the most recently built object, not a
     * cached one.
     */
    private static Addresses instance;

    /**
     * Every query in initialize and in the initialise methods reads this realm, so it must stay
     * open while they run.
     */
    Realm realm;

    // Always builds a fresh instance loaded from the given realm
    public static Addresses getInstance(Realm realm) {
        // The lists are created before initialize runs, because initialize appends to them and
        // cannot work on null lists.
        instance = new Addresses();
        instance.departements = new ArrayList<String>();
        instance.cantons = new ArrayList<String>();
        instance.communes = new ArrayList<String>();
        instance.arrondissements = new ArrayList<String>();
        instance.regions = new ArrayList<String>();

        // The realm has to be set before initialize, whose queries read it.
        instance.realm = realm;
        instance.initialize();
        return instance;
    }

    /**
     * Lists and realm stay null here, so only the getters and setters work until they are
     * assigned.
     */
    public Addresses() {
        super();
    }

    /**
     * Same setup as getInstance, but it returns a separate object and leaves the static instance
     * untouched.
     */
    public Addresses(Realm realm) {
        departements = new ArrayList<String>();
        cantons = new ArrayList<String>();
        communes = new ArrayList<String>();
        arrondissements = new ArrayList<String>();
        regions = new ArrayList<String>();

        this.realm = realm;
        initialize();
    }

    /**
     * Appends without clearing, so it is meant to run once on empty lists; a second call would add
     * a second label and repeat every value.
     */
    public void initialize() {

        // Labels go in first so they sit at index 0, ahead of the queried values.
        departements.add("Tous les départements");
        cantons.add("Tous les cantons");
        communes.add("Toutes les communes");
        arrondissements.add("Tous les arrondissements");
        regions.add("Toutes les régions");

        // Each block queries by one attribute name and keeps only values that TextUtils.isEmpty
        // reports as neither null nor ""; a null result or zero rows leaves the list holding only
        // its label.
        RealmResults<Address> addressesDepartement = Address.getDistinctAddressesByAttributes("departement", realm);
        if (addressesDepartement != null && addressesDepartement.size() > 0){
            for (Address address : addressesDepartement) {
                if(!TextUtils.isEmpty(address.getDepartement())){
                    departements.add(address.getDepartement());
                }
            }
        }

        RealmResults<Address> addressesCanton = Address.getDistinctAddressesByAttributes("canton", realm);
        if (addressesCanton != null && addressesCanton.size() > 0){
            for (Address address : addressesCanton) {
                if(!TextUtils.isEmpty(address.getCanton())){
                    cantons.add(address.getCanton());
                }
            }
        }

        RealmResults<Address> addressesCommune = Address.getDistinctAddressesByAttributes("commune", realm);
        if (addressesCommune != null && addressesCommune.size() > 0){
            for (Address address : addressesCommune) {
                if(!TextUtils.isEmpty(address.getCommune())){
                    communes.add(address.getCommune());
                }
            }
        }

        RealmResults<Address> addressesArrondissement = Address.getDistinctAddressesByAttributes("arrondissement", realm);
        if (addressesArrondissement != null && addressesArrondissement.size() > 0){
            for (Address address : addressesArrondissement) {
                if(!TextUtils.isEmpty(address.getArrondissement())){
                    arrondissements.add(address.getArrondissement());
                }
            }
        }

        RealmResults<Address> addressesRegion= Address.getDistinctAddressesByAttributes("region", realm);
        if (addressesRegion != null && addressesRegion.size() > 0){
            for (Address address : addressesRegion) {
                if(!TextUtils.isEmpty(address.getRegion())){
                    regions.add(address.getRegion());
                }
            }
        }
    }

    /**
     * Rebuilds cantons for the chosen region and departement. The departement label means no
     * departement filter and also refills communes and arrondissements unfiltered. A specific
     * departement leaves communes and arrondissements empty, without labels. Example: region
     * "Toutes les régions", departement "D1", rows (C1 in D1) and (C2 in D2) give ["Tous les
     * cantons", "C1"].
     */
    public ArrayList<String> initialiseCantons(String region,String departementName) {

        if (!departementName.equalsIgnoreCase("Tous les départements")) {
            cantons.clear();
            communes.clear();
            arrondissements.clear();

            RealmResults<Address> addressesCanton = Address.getDistinctAddressesByAttributes("canton", realm);
            if (addressesCanton != null && addressesCanton.size() > 0) {
                for (Address address : addressesCanton) {
                    // getDepartement is called on every row that has a canton, and getRegion is
                    // called whenever a specific region is given, so those values must be non-null
                    // on such rows.
                    if (!TextUtils.isEmpty(address.getCanton()) && address.getDepartement().equalsIgnoreCase(departementName) && (region.equalsIgnoreCase("Toutes les régions") || address.getRegion().equalsIgnoreCase(region))) {
                        cantons.add(address.getCanton());
                    }
                }
            }
            // The label is inserted after filling so it lands before the values, even though the
            // list was cleared first.
            cantons.add(0, "Tous les cantons");
        } else {
            // Cantons are still filtered by region here, but the communes and arrondissements
            // refilled below ignore both region and departement.
            cantons.clear();
            communes.clear();
            arrondissements.clear();

            RealmResults<Address> addressesCanton = Address.getDistinctAddressesByAttributes("canton", realm);
            if (addressesCanton != null && addressesCanton.size() > 0) {
                for (Address address : addressesCanton) {
                    if (!TextUtils.isEmpty(address.getCanton()) && (region.equalsIgnoreCase("Toutes les régions") || address.getRegion().equalsIgnoreCase(region)) ) {
                        cantons.add(address.getCanton());
                    }
                }
            }

            RealmResults<Address> addressesCommune = Address.getDistinctAddressesByAttributes("commune", realm);
            if (addressesCommune != null && addressesCommune.size() > 0) {
                for (Address address : addressesCommune) {
                    if (!TextUtils.isEmpty(address.getCommune())) {
                        communes.add(address.getCommune());
                    }
                }
            }

            RealmResults<Address> addressesArrondissement = Address.getDistinctAddressesByAttributes("arrondissement", realm);
            if (addressesArrondissement != null && addressesArrondissement.size() > 0) {
                for (Address address : addressesArrondissement) {
                    if (!TextUtils.isEmpty(address.getArrondissement())) {
                        arrondissements.add(address.getArrondissement());
                    }
                }
            }
            // Labels are prepended last; add(0, ...) shifts the queried values one place to the
            // right.
            cantons.add(0, "Tous les cantons");
            communes.add(0, "Toutes les communes");
            arrondissements.add(0, "Tous les arrondissements");
        }
        // Returns a copy, so the caller's edits do not reach the cantons field, and later rebuilds
        // do not change the returned list.
        return new ArrayList<>(cantons);
    }


    /**
     * Rebuilds departements for the region and clears every lower level. With a specific region
     * only departements is refilled, leaving cantons, communes and arrondissements empty. The
     * region label refills all four lists unfiltered.
     */
    public ArrayList<String> initialiseDepartments(String region) {

        if (!region.equalsIgnoreCase("Toutes les régions")) {
            departements.clear();
            cantons.clear();
            communes.clear();
            arrondissements.clear();

            RealmResults<Address> addressesDepartement = Address.getDistinctAddressesByAttributes("departement", realm);
    	    if (addressesDepartement != null && addressesDepartement.size() > 0){
                for (Address address : addressesDepartement) {
                    // The region match ignores case; getRegion must be non-null on every row that
                    // has a departement.
                    if(!TextUtils.isEmpty(address.getDepartement()) && address.getRegion().equalsIgnoreCase(region)){
                        departements.add(address.getDepartement());
                    }
                }
            }
            departements.add(0, "Tous les départements");
        } else {
            // The "all regions" path rebuilds the same unfiltered lists that initialize produces
            // for these four levels, each with its label.
            departements.clear();
            cantons.clear();
            communes.clear();
            arrondissements.clear();

            RealmResults<Address> addressesDepartement = Address.getDistinctAddressesByAttributes("departement", realm);
            if (addressesDepartement != null && addressesDepartement.size() > 0){
                for (Address address : addressesDepartement) {
                    if(!TextUtils.isEmpty(address.getDepartement())){
                        departements.add(address.getDepartement());
                    }
                }
            }

            RealmResults<Address> addressesCanton = Address.getDistinctAddressesByAttributes("canton", realm);
            if (addressesCanton != null && addressesCanton.size() > 0) {
                for (Address address : addressesCanton) {
                    if (!TextUtils.isEmpty(address.getCanton())) {
                        cantons.add(address.getCanton());
                    }
                }
            }

            RealmResults<Address> addressesCommune = Address.getDistinctAddressesByAttributes("commune", realm);
            if (addressesCommune != null && addressesCommune.size() > 0){
                for (Address address : addressesCommune) {
                    if(!TextUtils.isEmpty(address.getCommune())){
                        communes.add(address.getCommune());
                    }
                }
            }

            RealmResults<Address> addressesArrondissement = Address.getDistinctAddressesByAttributes("arrondissement", realm);
            if (addressesArrondissement != null && addressesArrondissement.size() > 0) {
                for (Address address : addressesArrondissement) {
                    if (!TextUtils.isEmpty(address.getArrondissement())) {
                        arrondissements.add(address.getArrondissement());
                    }
                }
            }
            departements.add(0, "Tous les départements");
            cantons.add(0, "Tous les cantons");
            communes.add(0, "Toutes les communes");
            arrondissements.add(0, "Tous les arrondissements");

        }
        // Returns a copy of the rebuilt list; none of the initialise methods touch regions.
        return new ArrayList<>(departements);
    }

    /**
     * A specific canton with a specific departement filters communes by both. A specific canton
     * alone filters by canton. The canton label falls through to the last branch. Region is
     * checked only in the first two branches. Example: canton "C1", departement label, region
     * label, rows (M1 in C1) and (M2 in C2) give ["Toutes les communes", "M1"].
     */
    public ArrayList<String> initialiseCommunesWith(String region,String departementName, String canton) {

        if (!canton.equalsIgnoreCase("Tous les cantons") && !departementName.equalsIgnoreCase("Tous les départements")) {
            communes.clear();
            arrondissements.clear();

            RealmResults<Address> addressesCommune = Address.getDistinctAddressesByAttributes("commune", realm);
            if (addressesCommune != null && addressesCommune.size() > 0){
                for (Address address : addressesCommune) {
                    if(!TextUtils.isEmpty(address.getCommune()) && address.getDepartement().equalsIgnoreCase(departementName) && address.getCanton().equalsIgnoreCase(canton) && (region.equalsIgnoreCase("Toutes les régions") || address.getRegion().equalsIgnoreCase(region))){
                        communes.add(address.getCommune());
                    }
                }
            }
            // After the first two branches, arrondissements stays empty with no label until
            // initialiseArrondissementWith or another rebuild fills it.
            communes.add(0, "Toutes les communes");


        } else if(!canton.equalsIgnoreCase("Tous les cantons") && departementName.equalsIgnoreCase("Tous les départements")) {
            communes.clear();
            arrondissements.clear();

            RealmResults<Address> addressesCommune = Address.getDistinctAddressesByAttributes("commune", realm);
            if (addressesCommune != null && addressesCommune.size() > 0){
                for (Address address : addressesCommune) {
                    if(!TextUtils.isEmpty(address.getCommune()) && address.getCanton().equalsIgnoreCase(canton) && (region.equalsIgnoreCase("Toutes les régions") || address.getRegion().equalsIgnoreCase(region))){
                        communes.add(address.getCommune());
                    }
                }
            }
            communes.add(0, "Toutes les communes");
        }else {
            communes.clear();
            arrondissements.clear();

            RealmResults<Address> addressesCommune = Address.getDistinctAddressesByAttributes("commune", realm);
            if (addressesCommune != null && addressesCommune.size() > 0){
                for (Address address : addressesCommune) {
                    // The departement label disables the departement test, and region is not
                    // checked in this branch.
                    if(!TextUtils.isEmpty(address.getCommune()) && (departementName.equalsIgnoreCase("Tous les départements") || address.getDepartement().equalsIgnoreCase(departementName))){
                        communes.add(address.getCommune());
                    }
                }
            }

            RealmResults<Address> addressesArrondissement = Address.getDistinctAddressesByAttributes("arrondissement", realm);
            if (addressesArrondissement != null && addressesArrondissement.size() > 0){
                for (Address address : addressesArrondissement) {
                    if(!TextUtils.isEmpty(address.getArrondissement())){
                        arrondissements.add(address.getArrondissement());
                    }
                }
            }
            communes.add(0, "Toutes les communes");
            arrondissements.add(0, "Tous les arrondissements");
        }

        return new ArrayList<>(communes);
    }

    /**
     * Keeps only addresses that match all four arguments, an "all" label matching any value.
     * commune must be non-null.
     */
    public ArrayList<String> initialiseArrondissementWith(String region,String departementName,String canton,String commune) {

        // With the commune label the else branch lists every non-empty arrondissement and ignores
        // the other three arguments. Example: commune "M1", other arguments their labels, rows (A1
        // in M1) and (A2 in M2) give ["Tous les arrondissements", "A1"].
        if (!commune.equalsIgnoreCase("Toutes les communes")) {
            arrondissements.clear();

            RealmResults<Address> addressesArrondissement = Address.getDistinctAddressesByAttributes("arrondissement", realm);
            if (addressesArrondissement != null && addressesArrondissement.size() > 0){
                for (Address address : addressesArrondissement) {
                    // getCommune is called on every row that has an arrondissement, so it must be
                    // non-null there.
                    if(!TextUtils.isEmpty(address.getArrondissement()) && (departementName.equalsIgnoreCase("Tous les départements") || address.getDepartement().equalsIgnoreCase(departementName)) && (canton.equalsIgnoreCase("Tous les cantons") || address.getCanton().equalsIgnoreCase(canton)) && address.getCommune().equalsIgnoreCase(commune) && (region.equalsIgnoreCase("Toutes les régions") || address.getRegion().equalsIgnoreCase(region))){
                        arrondissements.add(address.getArrondissement());
                    }
                }
            }
            arrondissements.add(0, "Tous les arrondissements");
        } else {
            arrondissements.clear();

            RealmResults<Address> addressesArrondissement = Address.getDistinctAddressesByAttributes("arrondissement", realm);
            if (addressesArrondissement != null && addressesArrondissement.size() > 0){
                for (Address address : addressesArrondissement) {
                    if(!TextUtils.isEmpty(address.getArrondissement())){
                        arrondissements.add(address.getArrondissement());
                    }
                }
            }
            arrondissements.add(0, "Tous les arrondissements");
        }
        // Returns a copy, detached from later rebuilds of the field.
        return new ArrayList<>(arrondissements);
    }

    /**
     * Deletes every Address row in a background transaction and returns before the delete
     * finishes; inside execute the parameter shadows the outer realm and is the instance Realm
     * supplies for that transaction.
     */
    public static void deleteAllAddresses(final Realm realm){
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Address> addressRealmResults = realm.where(Address.class).findAll();
                addressRealmResults.deleteAllFromRealm();
            }
        });
    }
}
