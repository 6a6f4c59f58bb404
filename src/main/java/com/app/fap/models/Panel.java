/*
 * Stores a located panel as a Realm row and carries it between web-service JSON, the local
 * database, Android parcels and map markers. populateObject fills the fields from a JSON object
 * and flattens its nested address. updateOrCreateViaWS or updateOrCreateLocally then pick the
 * local primary key through setUniqueId and write the row with copyToRealmOrUpdate. idPanelLocal
 * is the key the database uses and idPanel holds the server id; an update from the server keeps
 * the local id, sending state and report reason already stored. Static helpers find rows by these
 * ids, by user and stateSending, or by campaign, and getMarkerOption turns coordinates and
 * idStatePanel into marker options.
 */
package com.app.fap.models;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.app.fap.FapApplication;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Panel extends RealmObject implements Parcelable {

    /**
     * Primary key of the row, so copyToRealmOrUpdate replaces any stored panel with the same
     * value; constructors other than the Parcel one leave it at 0 until setUniqueId or the setter
     * assigns it.
     */
    @PrimaryKey
    private long idPanelLocal;
    /**
     * Server id; populateObject sets it to 0 when the JSON lacks it, and setUniqueId chooses its
     * branch on whether it is 0.
     */
    private int idPanel;
    /**
     * Campaign id; populateObject uses Long.MIN_VALUE when the JSON lacks it, and the Realm
     * overload of updateOrCreateViaWS matches on it together with idPanel.
     */
    private long idCampagne;
    private String nomCampagne;
    private String address;
    private String numero;
    private String ville;
    private int rating;
    private String coments;
    private double longitude;
    private double latitude;
    private long idUser;
    /**
     * Chooses the marker cluster group and icon in getMarkerOption; populateObject stores
     * Integer.MIN_VALUE when the JSON lacks it.
     */
    private int idStatePanel;
    private int idRaisonSignalement;
    /**
     * Only the values 1 and 3 are queried here, by the two count methods; the non-Parcel
     * constructors start it at 0, and server updates keep the stored value.
     */
    private int stateSending;
    private String codePostal;
    private long idAdresse;
    private String departement;
    private String canton;
    private String commune;
    private String arrondissement;
    private String region;
    private String circonscription;
    /**
     * Read from turn_number, and lapNumber from passage_number, each Integer.MIN_VALUE when absent
     * from the JSON.
     */
    private int turnNumber;
    private int lapNumber;
    /**
     * Not stored by Realm or parcelled; getMarkerOption returns a new options object held in a
     * local variable and leaves this field as it is.
     */
    @Ignore
    public com.androidmapsextensions.MarkerOptions markerOptions;

    /**
     * Set by populateObject when the JSON holds an adresse object; not stored by Realm or
     * parcelled, though its values are copied into the flat address fields.
     */
    @Ignore
    public Address addressObject;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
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

    public String getVille() {
        return ville;
    }

    public void setVille(String ville) {
        this.ville = ville;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getAddress() {
        return address;
    }

    public String getCirconscription() {
        return circonscription;
    }

    public void setCirconscription(String circonscription) {
        this.circonscription = circonscription;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getIdPanelLocal() {
        return idPanelLocal;
    }

    public void setIdPanelLocal(long idPanelLocal) {
        this.idPanelLocal = idPanelLocal;
    }

    public int getIdPanel() {
        return idPanel;
    }

    public void setIdPanel(int idPanel) {
        this.idPanel = idPanel;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
    }

    public int getIdStatePanel() {
        return idStatePanel;
    }

    public void setIdStatePanel(int idStatePanel) {
        this.idStatePanel = idStatePanel;
    }

    public int getIdRaisonSignalement() {
        return idRaisonSignalement;
    }

    public void setIdRaisonSignalement(int idRaisonSignalement) {
        this.idRaisonSignalement = idRaisonSignalement;
    }

    public String getCodePostal() {
        return codePostal;
    }

    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    public String getComents() {
        return coments;
    }

    public void setComents(String coments) {
        this.coments = coments;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getStateSending() {
        return stateSending;
    }

    public void setStateSending(int stateSending) {
        this.stateSending = stateSending;
    }

    public long getIdAdresse() {
        return idAdresse;
    }

    public void setIdAdresse(long idAdresse) {
        this.idAdresse = idAdresse;
    }

    public String getDepartement() {
        return departement;
    }

    public void setDepartement(String departement) {
        this.departement = departement;
    }

    public String getCanton() {
        return canton;
    }

    public void setCanton(String canton) {
        this.canton = canton;
    }

    public String getCommune() {
        return commune;
    }

    public void setCommune(String commune) {
        this.commune = commune;
    }

    public String getArrondissement() {
        return arrondissement;
    }

    public void setArrondissement(String arrondissement) {
        this.arrondissement = arrondissement;
    }

    public int getTurnNumber() {
        return turnNumber;
    }

    public void setTurnNumber(int turnNumber) {
        this.turnNumber = turnNumber;
    }

    public int getLapNumber() {
        return lapNumber;
    }

    public void setLapNumber(int lapNumber) {
        this.lapNumber = lapNumber;
    }

    /**
     * Realm needs this no-argument constructor; it gives the location strings an empty value,
     * while address, numero, coments and nomCampagne stay null.
     */
    public Panel() {
        stateSending = 0;
        idStatePanel = 0;
        idRaisonSignalement = 0;
        canton = "";
        region = "";
        departement = "";
        commune = "";
        arrondissement = "";
        circonscription = "";
        ville = "";
        codePostal = "";
        turnNumber = 0;
        lapNumber = 0;
    }

    /**
     * Reads the 25 values in exactly the order writeToParcel writes them; a field added to one
     * must go at the same place in the other, or every later value is read from the wrong slot.
     */
    protected Panel(Parcel in) {
        stateSending = 0;
        idPanelLocal = in.readLong();
        idPanel = in.readInt();
        idCampagne = in.readLong();
        nomCampagne = in.readString();
        numero = in.readString();
        rating = in.readInt();
        coments = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        idUser = in.readLong();
        idStatePanel = in.readInt();
        idRaisonSignalement = in.readInt();
        stateSending = in.readInt();
        address = in.readString();
        ville = in.readString();
        idAdresse = in.readLong();
        departement = in.readString();
        canton = in.readString();
        commune = in.readString();
        arrondissement = in.readString();
        circonscription = in.readString();
        codePostal = in.readString();
        turnNumber = in.readInt();
        lapNumber = in.readInt();
        region = in.readString();
    }

    /**
     * Leaves idPanelLocal and idCampagne at 0 and location strings such as ville at null, unlike
     * the no-argument constructor.
     */
    public Panel(int idPanel, String address, String coments, int rating, double longitude, double latitude, long idUser, int idStatePanel, int idRaisonSignalement) {
        stateSending = 0;
        this.idPanel = idPanel;
        this.address = address;
        this.coments = coments;
        this.rating = rating;
        this.longitude = longitude;
        this.latitude = latitude;
        this.idUser = idUser;
        this.idStatePanel = idStatePanel;
        this.idRaisonSignalement = idRaisonSignalement;
    }

    /**
     * Like the constructor above, but address and comments stay null and rating stays 0.
     */
    public Panel(int idPanel, double longitude, double latitude, long idUser, int idStatePanel, int idRaisonSignalement) {
        stateSending = 0;
        this.idPanel = idPanel;
        this.longitude = longitude;
        this.latitude = latitude;
        this.idUser = idUser;
        this.idStatePanel = idStatePanel;
        this.idRaisonSignalement = idRaisonSignalement;
    }

    /**
     * set unique id before persist obect to realm
     */
    public void setUniqueId() {
        // Opens its own default instance and closes it in finally, whatever the caller holds; it
        // only runs queries, never writes.
        Realm realm = Realm.getDefaultInstance();
        try {
            // With no server id, the local id is panels_count + 1, so 41 gives 42, unless a stored
            // panel already holds it: then it is the highest local id plus one.
            if (getIdPanel() == 0) {
                idPanelLocal = (long) (FapApplication.panels_count + 1.0);
                Panel panel = realm.where(Panel.class).equalTo("idPanelLocal", getIdPanelLocal()).findFirst();
                if (panel != null)
                    idPanelLocal = realm.where(Panel.class).max("idPanelLocal").longValue() + 1;

                // The logged flag is true when no stored panel already held panels_count + 1.
                Log.e("test", "setUniqueId: " + getIdPanelLocal() + " is exits = " + (panel == null));
            } else {
                // With a server id, this takes the highest local id and adds one. For example,
                // ids 3, 7 and 12 give 13. If no row is stored, the id starts at 1.
                Number n = realm.where(Panel.class).max("idPanelLocal");
                if (n == null) {
                    idPanelLocal = 1;
                } else {
                    idPanelLocal = (Long) n + 1;
                }
            }
        } catch (Exception e) {
            // A failed query leaves idPanelLocal at whatever value was set before the failure, or
            // unchanged if none was.
            e.printStackTrace();
        } finally {
            realm.close();
        }

    }

    /**
     * persist or update object locally
     */
    public void updateOrCreateLocally() {

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // A panel whose local id is 0 or not yet stored gets a fresh id from setUniqueId
            // before it is written, while a stored id is updated in place.
            Panel panel = realm.where(Panel.class).equalTo("idPanelLocal", getIdPanelLocal()).findFirst();
            if (panel == null) {
                setUniqueId();
            }
            // Inserts the row, or overwrites every persisted field of the row with the same
            // idPanelLocal with the values this object holds.
            realm.copyToRealmOrUpdate(this);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            // Cancelling before the close in finally keeps the instance from being closed with its
            // write transaction still open.
            if (realm.isInTransaction())
                realm.cancelTransaction();
        } finally {
            realm.close();
        }

    }

    /**
     * Same steps as the no-argument version on a Realm the caller owns and closes; it begins and
     * commits its own transaction, so the caller must not already be in one, and an exception
     * leaves the transaction open for the caller to cancel.
     */
    public void updateOrCreateLocally(Realm realm) {
        realm.beginTransaction();
        Panel panel = realm.where(Panel.class).equalTo("idPanelLocal", getIdPanelLocal()).findFirst();
        if (panel == null) {
            setUniqueId();
        }
        realm.copyToRealmOrUpdate(this);
        realm.commitTransaction();

    }

    /**
     * update or create panels comming from WS if panel with the same id not persist yet
     */
    public void updateOrCreateViaWS(Context context) {

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // Matches on server id only, so a panel already stored keeps its local key and is
            // overwritten instead of duplicated.
            Panel panel = realm.where(Panel.class).equalTo("idPanel", getIdPanel()).findFirst();
            if (panel == null) {
                setUniqueId();
            } else {
                // The stored local id, sending state and report reason win over what was parsed,
                // so these three values survive a refresh from the server while every other field
                // takes the parsed value.
                idPanelLocal = panel.getIdPanelLocal();
                stateSending = panel.getStateSending();
                idRaisonSignalement = panel.idRaisonSignalement;
            }
            // Every panel written here is assigned to the user UtilsUser returns for this context.
            idUser = UtilsUser.getUser(context).getIdUser();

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
     * Begins no transaction, so the caller must hold a write transaction on realm, since
     * copyToRealmOrUpdate needs one; the match uses server id and campaign id, so the same server
     * id in two campaigns gives two rows.
     */
    public void updateOrCreateViaWS(Context context, Realm realm) {
        Panel panel = realm.where(Panel.class).equalTo("idPanel", getIdPanel()).equalTo("idCampagne", getIdCampagne()).findFirst();
        if (panel == null) {
            setUniqueId();
        } else {
            idPanelLocal = panel.getIdPanelLocal();
            stateSending = panel.getStateSending();
            idRaisonSignalement = panel.idRaisonSignalement;
            Log.e("test", "updateOrCreateViaWS: " + getIdPanel());
        }
        idUser = UtilsUser.getUser(context).getIdUser();

        realm.copyToRealmOrUpdate(this);


    }

    /**
     * assigns the current user to this panel and persists it
     */
    public void updateUserIdPane(Context context, Realm realm) {
        // Needs an open write transaction from the caller; only idUser changes before the whole
        // object is written back.
        idUser = UtilsUser.getUser(context).getIdUser();

        realm.copyToRealmOrUpdate(this);
    }

    /**
     * Returns null when no row has this local id or when the query throws.
     */
    public static Panel getPanelByLocalId(long idPanelLocal, Realm realm) {
        Panel panel = null;
        try {
            panel = realm.where(Panel.class).equalTo("idPanelLocal", idPanelLocal).findFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return panel;
    }

    /**
     * Counts this user's rows with stateSending 1; -1 marks a failed query, apart from 0 for none.
     */
    public static long getCountPanelsToSync(long idUser) {
        long count = -1;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<Panel> result;
            result = realm.where(Panel.class).equalTo("idUser", idUser).equalTo("stateSending", 1);
            count = result.count();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }

        return count;
    }


    /**
     * Same as getCountPanelsToSync but for stateSending 3, also -1 on failure.
     */
    public static long getCountPanelsSynchronized(long idUser) {
        long count = -1;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<Panel> result;
            result = realm.where(Panel.class).equalTo("idUser", idUser).equalTo("stateSending", 3);
            count = result.count();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }

        return count;
    }

    /**
     * @return local id of the first panel of the user waiting to be sent, 0 if none
     */
    public static long getIdPanelLocalIdToSync(long userId, Realm realm) {
        long id = 0;
        try {
            // 0 also comes back when the query throws; with several waiting rows, the first in
            // query order is taken.
            Panel panel = realm.where(Panel.class).equalTo("idUser", userId).equalTo("stateSending", 1).findFirst();
            if (panel != null) {
                id = panel.getIdPanelLocal();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Not wrapped in a try; returns null when no row matches, and only the first match when
     * several campaigns share this server id.
     */
    public static Panel getPanelByServerId(int idPanel, Realm realm) {
        return realm.where(Panel.class).equalTo("idPanel", idPanel).findFirst();
    }

    public void removeWithoutTransacation(Realm realm) {
        // Needs an open write transaction and a stored row with this local id: findFirst returns
        // null otherwise, and the chained deleteFromRealm then throws a NullPointerException.
        realm.where(Panel.class)
                .equalTo("idPanelLocal", getIdPanelLocal())
                .findFirst()
                .deleteFromRealm();
    }

    /**
     * removes the panel whose server id is -1
     */
    public void removeLocalPanel(Realm realm) {
        // Deletes only the first row whose idPanel is -1, whatever this object holds; it needs the
        // same open transaction and existing row as removeWithoutTransacation.
        realm.where(Panel.class)
                .equalTo("idPanel", -1)
                .findFirst()
                .deleteFromRealm();
    }

    /**
     * Returns null when the query throws.
     */
    public static RealmResults<Panel> getPanelsNotInCampagneId(ArrayList<Campagne> campagnes, Realm realm) {
        RealmResults<Panel> panelRealmResults = null;
        try {
            RealmQuery<Panel> panelRealmQuery = realm.where(Panel.class);
            // Each notEqualTo is joined with AND, so campaigns 5 and 8 keep panels whose
            // idCampagne is neither 5 nor 8; an empty list adds no condition and every panel is
            // returned.
            for (Campagne campagne : campagnes) {
                panelRealmQuery = panelRealmQuery.notEqualTo("idCampagne", campagne.getIdCampagne());
            }

            panelRealmResults = panelRealmQuery.findAll();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return panelRealmResults;
    }

    public Location getPosition() {
        // The provider name is empty and only latitude and longitude are set on the result.
        Location tempLoc = new Location("");
        tempLoc.setLatitude(getLatitude());
        tempLoc.setLongitude(getLongitude());
        return tempLoc;
    }

    public com.androidmapsextensions.MarkerOptions getMarkerOption(BitmapDescriptor panelDefaultMarker) {
        // Invalid coordinates give null, so no marker is built for such a panel.
        if (GenericTools.isValidCoordinate(getLatitude(), getLongitude())) {
            com.androidmapsextensions.MarkerOptions markerOptions = new com.androidmapsextensions.MarkerOptions();
            // Every state gets the same icon and only the cluster group differs: states 1, 2 and 3
            // keep their number, 4 and 7 share group 4, and any other value, Integer.MIN_VALUE
            // included, goes to group 5. The title is the local id as text, and the marker carries
            // this panel as its data.
            if (getIdStatePanel() == 2) {
                markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(2).position(new LatLng(getLatitude(), getLongitude())).icon(panelDefaultMarker);
            } else if (getIdStatePanel() == 1) {
                markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(1).position(new LatLng(getLatitude(), getLongitude())).icon(panelDefaultMarker);
            } else if (getIdStatePanel() == 3) {
                markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(3).position(new LatLng(getLatitude(), getLongitude())).icon(panelDefaultMarker);
            } else if (getIdStatePanel() == 4 || getIdStatePanel() == 7) {
                markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(4).position(new LatLng(getLatitude(), getLongitude())).icon(panelDefaultMarker);
            } else {
                markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(5).position(new LatLng(getLatitude(), getLongitude())).icon(panelDefaultMarker);
            }
            return markerOptions;
        } else {
            Log.e(Panel.class.getName(), "lat && long not valid");
            return null;
        }
    }

    /**
     * Picks the icon and cluster group from idStatePanel with the same grouping as the one-icon
     * version, but only states 1 to 5 and 7 get a marker.
     */
    public com.androidmapsextensions.MarkerOptions getMarkerOption(BitmapDescriptor panelWithIdentifierMarker, BitmapDescriptor panelImproBienPlacesMarker, BitmapDescriptor panelImproBientotMarker, BitmapDescriptor panelSupprimeMarker, BitmapDescriptor panelDefaultMarker) {
        if (GenericTools.isValidCoordinate(getLatitude(), getLongitude())) {
            com.androidmapsextensions.MarkerOptions markerOptions = new com.androidmapsextensions.MarkerOptions();
            switch (getIdStatePanel()) {
                case 1:
                    markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(1).position(new LatLng(getLatitude(), getLongitude())).icon(panelImproBienPlacesMarker);
                    break;
                case 2:
                    markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(2).position(new LatLng(getLatitude(), getLongitude())).icon(panelWithIdentifierMarker);
                    break;
                case 3:
                    markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(3).position(new LatLng(getLatitude(), getLongitude())).icon(panelImproBientotMarker);
                    break;
                case 4:
                case 7:
                    markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(4).position(new LatLng(getLatitude(), getLongitude())).icon(panelSupprimeMarker);
                    break;
                case 5:
                    markerOptions.title(String.valueOf(getIdPanelLocal())).data(this).clusterGroup(5).position(new LatLng(getLatitude(), getLongitude())).icon(panelDefaultMarker);
                    break;
                // States such as 0, 6 or the Integer.MIN_VALUE set by populateObject return null
                // here, while the one-icon version puts them in group 5.
                default:
                    return null;
            }
            return markerOptions;
        } else {
            Log.e(Panel.class.getName(), "lat && long not valid");
            return null;
        }
    }

    /**
     * Fills this object in place and returns it for chaining; a null argument leaves it unchanged.
     * Each key that is missing or JSON null gets a default: 0 for idPanel, latitude, longitude and
     * rating, an empty string for the comment and numero, and the type's minimum for campaign,
     * state, report reason, turn and passage.
     */
    public Panel populateObject(JSONObject jsonObject) {
        try {
            // A JSONException, for example from a non-numeric idPanel, is caught below and stops
            // the parsing, so later fields keep their earlier values while this object is still
            // returned.
            if (jsonObject != null) {
                if (jsonObject.has("idPanel") && !jsonObject.isNull("idPanel")) {
                    idPanel = jsonObject.getInt("idPanel");
                } else {
                    idPanel = 0;
                }
                if (jsonObject.has("latitude") && !jsonObject.isNull("latitude")) {
                    latitude = jsonObject.getDouble("latitude");
                } else {
                    latitude = 0;
                }
                if (jsonObject.has("longitude") && !jsonObject.isNull("longitude")) {
                    longitude = jsonObject.getDouble("longitude");
                } else {
                    longitude = 0;
                }
                if (jsonObject.has("rating") && !jsonObject.isNull("rating")) {
                    rating = jsonObject.getInt("rating");
                } else {
                    rating = 0;
                }
                // The server key commentaire fills coments.
                if (jsonObject.has("commentaire") && !jsonObject.isNull("commentaire")) {
                    coments = jsonObject.getString("commentaire");
                } else {
                    coments = "";
                }
                if (jsonObject.has("idCampagne") && !jsonObject.isNull("idCampagne")) {
                    idCampagne = jsonObject.getLong("idCampagne");
                } else {
                    idCampagne = Long.MIN_VALUE;
                }
                if (jsonObject.has("idStatePanel") && !jsonObject.isNull("idStatePanel")) {
                    idStatePanel = jsonObject.getInt("idStatePanel");
                } else {
                    idStatePanel = Integer.MIN_VALUE;
                }
                if (jsonObject.has("idRaisonSignalement") && !jsonObject.isNull("idRaisonSignalement")) {
                    idRaisonSignalement = jsonObject.getInt("idRaisonSignalement");
                } else {
                    idRaisonSignalement = Integer.MIN_VALUE;
                }
                if (jsonObject.has("numero") && !jsonObject.isNull("numero")) {
                    // numero is read as text, so a number with a suffix such as 12bis is kept.
                    numero = jsonObject.getString("numero");
                } else {
                    numero = "";
                }
                if (jsonObject.has("turn_number") && !jsonObject.isNull("turn_number")) {
                    turnNumber = jsonObject.getInt("turn_number");
                } else {
                    turnNumber = Integer.MIN_VALUE;
                }
                if (jsonObject.has("passage_number") && !jsonObject.isNull("passage_number")) {
                    lapNumber = jsonObject.getInt("passage_number");
                } else {
                    lapNumber = Integer.MIN_VALUE;
                }
                if (jsonObject.has("adresse") && !jsonObject.isNull("adresse")) {
                    // An adresse that is not a JSON object, such as a plain string, is skipped,
                    // and the flat address fields keep their old values.
                    if (jsonObject.get("adresse") instanceof JSONObject) {
                        JSONObject jsonObjectAddress = jsonObject.getJSONObject("adresse");
                        Address address = new Address();
                        address.populateObject(jsonObjectAddress);
                        addressObject = address;

                        // copy object information

                        idAdresse = address.getIdAdresse();
                        departement = address.getDepartement();
                        // ville and commune both take the address commune.
                        ville = address.getCommune();
                        codePostal = address.getCode_postal();
                        commune = address.getCommune();
                        this.address = address.getAdresse_reel();
                        canton = address.getCanton();
                        region = address.getRegion();
                        circonscription = address.getCirconscription();
                        arrondissement = address.getArrondissement();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        // Debug summary holding only the ids, turn, passage and state.
        return "id : " + idPanel + " campagne id : " + idCampagne + " local id : " + idPanelLocal + " turn number : " + turnNumber + " passage number : " + lapNumber
                + " state : " + idStatePanel;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order shared with the Parcel constructor; the two @Ignore fields are not written, so a
        // panel read back has null marker options and address object.
        dest.writeLong(idPanelLocal);
        dest.writeInt(idPanel);
        dest.writeLong(idCampagne);
        dest.writeString(nomCampagne);
        dest.writeString(numero);
        dest.writeInt(rating);
        dest.writeString(coments);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeLong(idUser);
        dest.writeInt(idStatePanel);
        dest.writeInt(idRaisonSignalement);
        dest.writeInt(stateSending);
        dest.writeString(address);
        dest.writeString(ville);
        dest.writeLong(idAdresse);
        dest.writeString(departement);
        dest.writeString(canton);
        dest.writeString(commune);
        dest.writeString(arrondissement);
        dest.writeString(circonscription);
        dest.writeString(codePostal);
        dest.writeInt(turnNumber);
        dest.writeInt(lapNumber);
        dest.writeString(region);
    }

    /**
     * Android uses this creator to rebuild panels and arrays of panels from parcels, through the
     * Parcel constructor.
     */
    public static final Creator<Panel> CREATOR = new Creator<Panel>() {
        @Override
        public Panel createFromParcel(Parcel in) {
            return new Panel(in);
        }

        @Override
        public Panel[] newArray(int size) {
            return new Panel[size];
        }
    };
}
