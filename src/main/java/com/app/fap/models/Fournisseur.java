/*
 * Represents a supplier stored in Realm under a numeric primary key, which can be filled from a
 * JSON object, passed between Android components as a Parcelable, and written to the default
 * Realm. populateObject fills the fields, then updateOrCreate saves them; when the id is still 0
 * and no row has it, updateOrCreate first asks setUniqueId for the next free id. The Parcel
 * constructor reads fields in the same order writeToParcel writes them.
 */
package com.app.fap.models;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class Fournisseur extends RealmObject implements Parcelable {
    /**
     * Zero acts as the "not yet assigned" value that updateOrCreate replaces with a generated id.
     */
    @PrimaryKey
    private long idFournisseur;
    private String nom;
    private String prenom;
    private String email;
    private String telephone;
    private String siret;

    public Fournisseur() {
    }

    public Fournisseur(String nom, String prenom, String email, String telephone, String siret) {
        this.nom = nom;
        this.prenom = prenom;
        this.email = email;
        this.telephone = telephone;
        this.siret = siret;
    }

    public long getIdFournisseur() {
        return idFournisseur;
    }

    public void setIdFournisseur(int idFournisseur) {
        this.idFournisseur = idFournisseur;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getSiret() {
        return siret;
    }

    public void setSiret(String siret) {
        this.siret = siret;
    }

    /**
     * Picks one more than the highest stored id, or 1 when the table is empty; with ids 3 and 7
     * stored it sets 8. Errors are printed and leave the id unchanged.
     */
    public void setUniqueId() {
        Realm realm = Realm.getDefaultInstance();
        try {
            Number maxId = realm.where(Fournisseur.class).max("idFournisseur");
            if (maxId == null) {
                this.idFournisseur = 1;
            } else {
                this.idFournisseur = ((Long) maxId) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    /**
     * Everything runs in one transaction; on any exception it is cancelled so nothing is written,
     * and the Realm instance is closed in every case.
     */
    public void updateOrCreate() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            Fournisseur object = realm.where(Fournisseur.class).equalTo("idFournisseur", this.getIdFournisseur()).findFirst();
            // A new supplier with id 0 gets a generated id, while an existing row whose id is 0 is
            // updated in place instead.
            if (object == null && this.getIdFournisseur() == 0)
                this.setUniqueId();
            realm.copyToRealmOrUpdate(this);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, nom, prenom, email, telephone,
     * siret.
     */
    protected Fournisseur(Parcel in) {
        idFournisseur = in.readLong();
        nom = in.readString();
        prenom = in.readString();
        email = in.readString();
        telephone = in.readString();
        siret = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(idFournisseur);
        dest.writeString(nom);
        dest.writeString(prenom);
        dest.writeString(email);
        dest.writeString(telephone);
        dest.writeString(siret);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Missing or JSON-null fields become 0 or an empty string; prenom is not read here and keeps
     * its current value. A JSONException, such as a non-numeric id, stops at that field and leaves
     * the earlier ones set. A null object changes nothing.
     */
    public void populateObject(JSONObject object) {

        if (object != null) {
            try {
                if (object.has("idFournisseur") && !object.isNull("idFournisseur")) {
                    idFournisseur = object.getLong("idFournisseur");
                } else{
                    idFournisseur = 0;
                }
                if (object.has("nom") && !object.isNull("nom")) {
                    nom = object.getString("nom");
                } else{
                    nom = "";
                }
                if (object.has("email") && !object.isNull("email")) {
                    email = object.getString("email");
                } else{
                    email = "";
                }
                if (object.has("telephone") && !object.isNull("telephone")) {
                    telephone = object.getString("telephone");
                } else{
                    telephone = "";
                }
                if (object.has("siret") && !object.isNull("siret")) {
                    siret = object.getString("siret");
                } else{
                    siret = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static final Creator<Fournisseur> CREATOR = new Creator<Fournisseur>() {
        @Override
        public Fournisseur createFromParcel(Parcel in) {
            return new Fournisseur(in);
        }

        @Override
        public Fournisseur[] newArray(int size) {
            return new Fournisseur[size];
        }
    };
}
