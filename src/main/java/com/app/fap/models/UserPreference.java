/*
 * Keeps a copy of a User's fields as an Android Parcelable, so a user can be passed through a
 * Parcel and turned back into a User. It can be filled from a User, from separate values, or from
 * a Parcel. writeToParcel and the Parcel constructor must handle the same eleven fields in the
 * same order. getUserFromPreference rebuilds a User from whatever was stored.
 */
package com.app.fap.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPreference implements Parcelable {

    public long idUser;
    private String nom;
    private String prenom;
    private String login;
    private String password;
    private String telephone;
    private String codePostal;
    private long idFournisseur;
    private double longitude;
    private double latitude;
    public String api_key;

    public UserPreference() {}

    public UserPreference(User user){
        this.idUser = user.getIdUser();
        this.nom = user.getNom();
        this.prenom = user.getPrenom();
        this.login = user.getLogin();
        this.password = user.getPassword();
        this.telephone = user.getTelephone();
        this.codePostal = user.getCodePostal();
        // With no fournisseur, idFournisseur keeps its default of 0, and that 0 is what later goes
        // into the rebuilt User.
        if (user.getFournisseur() != null)
            this.idFournisseur = user.getFournisseur().getIdFournisseur();
        this.longitude = user.getLongitude();
        this.latitude = user.getLatitude();
        this.api_key = user.getApi_key();
    }


    /**
     * idUser is a boxed Long assigned to a long field, so passing null throws a
     * NullPointerException on unboxing.
     */
    public UserPreference(Long idUser, String nom, String prenom, String login, String password, String telephone, String codePostal, long idFournisseur, double longitude, double latitude, String api_key) {
        this.idUser = idUser;
        this.nom = nom;
        this.prenom = prenom;
        this.login = login;
        this.password = password;
        this.telephone = telephone;
        this.codePostal = codePostal;
        this.idFournisseur = idFournisseur;
        this.longitude = longitude;
        this.latitude = latitude;
        this.api_key = api_key;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving one read or write shifts
     * every later field, for example putting a String's bytes into idFournisseur.
     */
    protected UserPreference(Parcel in) {
        idUser = in.readLong();
        nom = in.readString();
        prenom = in.readString();
        login = in.readString();
        password = in.readString();
        telephone = in.readString();
        codePostal = in.readString();
        idFournisseur = in.readLong();
        longitude = in.readDouble();
        latitude = in.readDouble();
        api_key = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(idUser);
        dest.writeString(nom);
        dest.writeString(prenom);
        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(telephone);
        dest.writeString(codePostal);
        dest.writeLong(idFournisseur);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(api_key);
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework looks up this static CREATOR to rebuild instances and to allocate
     * typed arrays of them.
     */
    public static final Creator<UserPreference> CREATOR = new Creator<UserPreference>() {
        @Override
        public UserPreference createFromParcel(Parcel in) {
            return new UserPreference(in);
        }

        @Override
        public UserPreference[] newArray(int size) {
            return new UserPreference[size];
        }
    };

    public User getUserFromPreference() {
        // The User is built from the stored fields only, so a missing fournisseur comes back as
        // idFournisseur 0, not as null.
        return new User(idUser,nom,prenom,login,password,telephone,codePostal,idFournisseur,longitude,latitude,api_key);
    }
}
