/*
 * Keeps one account record in Realm, passes it between Android components as a Parcelable and
 * fills it from a server JSON reply. populateObject reads the "user" object and saves the nested
 * Fournisseur, then updateOrCreate writes the record, giving it max+1 as id when it has none. Most
 * other methods query Panel rows whose idUser matches this one, narrowing them by map bounds, by
 * state and by the filter choices that addFilterToQuery reads from preferences on every call.
 * Methods that open their own default Realm close it before returning, while the map methods use a
 * Realm the caller passes in and leave it open.
 */
package com.app.fap.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.androidmapsextensions.MarkerOptions;
import com.app.fap.R;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.UtilsFilter;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject implements Parcelable {

    /**
     * Primary key, so copyToRealmOrUpdate replaces the row that has the same idUser; 0 marks a
     * record that has not yet been given an id.
     */
    @PrimaryKey
    private long idUser;

    private String nom;
    private String prenom;
    private String telephone;
    private double longitude;
    private double latitude;
    private String codePostal;
    private String login;
    private String password;
    /**
     * Links to the Fournisseur row whose idFournisseur matches; set by populateObject and resolved
     * by getFournisseur.
     */
    private long idFournisseur;
    private String api_key;
    private String rgpd;
    private String rgpd_text;

    /**
     * No-argument constructor, kept so Realm can create instances and populateObject can fill an
     * empty one.
     */
    public User() {

    }

    /**
     * idUser is unboxed into the long field, so passing null throws a NullPointerException; rgpd
     * and rgpd_text are not set here and stay null.
     */
    public User(Long idUser, String nom, String prenom, String login, String password, String telephone, String codePostal, long idFournisseur, double longitude, double latitude, String api_key) {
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
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * alone would shift every later value into the wrong field.
     */
    protected User(Parcel in) {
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
        rgpd = in.readString();
        rgpd_text = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field of this object is a file descriptor.
        return 0;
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
        dest.writeString(rgpd);
        dest.writeString(rgpd_text);
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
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

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getCodePostal() {
        return codePostal;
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

    public String getRgpd() {
        return rgpd;
    }

    public void setRgpd(String rgpd) {
        this.rgpd = rgpd;
    }

    public String getRgpd_text() {
        return rgpd_text;
    }

    public void setRgpd_text(String rgpd_text) {
        this.rgpd_text = rgpd_text;
    }

    /***********************************
     *********** REALM METHODS *********
     ***********************************/

    public void setUniqueId() {
        // Picks the next id as the highest stored idUser plus one, so with stored ids 3 and 7 the
        // new id is 8; with no users stored the max is null and the id becomes 1.
        Realm realm = Realm.getDefaultInstance();
        try {
            Number currentIdNum = realm.where(User.class).max("idUser");
            if (currentIdNum == null)
                this.setIdUser(1);
            else
                this.setIdUser(currentIdNum.longValue() + 1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    /**
     * Inserts or replaces this user inside one transaction, and cancels the transaction if
     * anything throws so the Realm is not closed mid-write.
     */
    public void updateOrCreate() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            User user = realm.where(User.class).equalTo("idUser", getIdUser()).findFirst();
            // A new id is assigned only when no row has the current id and that id is 0; a
            // non-zero id that is not stored yet is kept as given.
            if (user == null && getIdUser() == 0)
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
     * Looks up a user by primary key; the result is null when no row matches or the query throws.
     */
    public static User getUserById(long id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            User user = realm.where(User.class).equalTo("idUser", id).findFirst();
            return user;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return null;
    }

    /**
     * Looks up a Panel by idPanelLocal rather than by its owner, and returns null when none
     * matches or the query throws.
     */
    public static Panel getPanelById(long id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Panel panel = realm.where(Panel.class).equalTo("idPanelLocal", id).findFirst();
            return panel;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return null;
    }


    /**
     * Returns every Panel whose idUser equals this user's id, with no filter from preferences
     * applied.
     */
    public RealmResults<Panel> getPanels() {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<Panel> panels = realm.where(Panel.class).equalTo("idUser", this.getIdUser()).findAll();
            return panels;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return null;
    }

    /**
     * Builds a box from the south-west and north-east corners of the bounds, so a panel at the
     * corner itself is included because both ends use or-equal comparisons.
     */
    public List<Panel> getPanelsWithMaxZoomAsync(LatLngBounds bounds, Realm realm, Context context) {
        double swLat = bounds.southwest.latitude;
        double swLng = bounds.southwest.longitude;
        double neLng = bounds.northeast.longitude;
        double neLat = bounds.northeast.latitude;

        RealmQuery<Panel> realmQuery = realm.where(Panel.class).equalTo("idUser", getIdUser());
        realmQuery.lessThanOrEqualTo("longitude", neLng);
        realmQuery.greaterThanOrEqualTo("longitude", swLng);
        realmQuery.lessThanOrEqualTo("latitude", neLat);
        realmQuery.greaterThanOrEqualTo("latitude", swLat);
        // Panels with idStatePanel 6 are left out here, as in every panel list and count that
        // follows except getPanels, the lookup by id, the state counts and
        // getArrayListPanelsWithFilters.
        realmQuery.notEqualTo("idStatePanel", 6);
        addFilterToQuery(realmQuery, context, true);

        // Sorts by idCampagne before cutting, so the panels kept are those with the lowest
        // campaign ids; with 250 matches and a cap of 200 the first 200 of that order are
        // returned.
        List<Panel> panels = realmQuery.findAll().sort("idCampagne");
        if (panels.size() <= Constant.PANEL_NUMBER_MAX_MAP) {
            return panels.subList(0, panels.size());
        } else {
            return panels.subList(0, Constant.PANEL_NUMBER_MAX_MAP);
        }
    }

    /**
     * Uses the id argument rather than this user's own id, and keeps only panels whose state is 1
     * or 2; returns null if the query throws.
     */
    public RealmResults<Panel> getPanelsWithMaxZoomAndPanelToValidate(long id, Realm realm) {
        RealmResults<Panel> panels = null;
        try {
            panels = realm.where(Panel.class).equalTo("idUser", id)
                    .notEqualTo("idStatePanel", 6)
                    .beginGroup().equalTo("idStatePanel", 2).or().equalTo("idStatePanel", 1).endGroup()
                    .findAll();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return panels;
    }

    /**
     * Same box and cap as getPanelsWithMaxZoomAsync, plus an equality on the given state; if the
     * state filter from preferences is also active, both equalities must hold, so a different
     * saved state yields an empty list.
     */
    public List<Panel> getPanelsWithFilterStateAndMaxZoomAsync(int state, LatLngBounds bounds, Realm realm, Context context) {
        double swLat = bounds.southwest.latitude;
        double swLng = bounds.southwest.longitude;
        double neLng = bounds.northeast.longitude;
        double neLat = bounds.northeast.latitude;

        RealmQuery<Panel> realmQuery = realm.where(Panel.class).equalTo("idUser", getIdUser());
        realmQuery.equalTo("idStatePanel", state);
        realmQuery.lessThanOrEqualTo("longitude", neLng);
        realmQuery.greaterThanOrEqualTo("longitude", swLng);
        realmQuery.lessThanOrEqualTo("latitude", neLat);
        realmQuery.greaterThanOrEqualTo("latitude", swLat);
        realmQuery.notEqualTo("idStatePanel", 6);
        addFilterToQuery(realmQuery, context, true);

        List<Panel> panels = realmQuery.findAll().sort("idCampagne");
        if (panels.size() <= Constant.PANEL_NUMBER_MAX_MAP) {
            return panels.subList(0, panels.size());
        } else {
            return panels.subList(0, Constant.PANEL_NUMBER_MAX_MAP);
        }
    }

    /**
     * Copies the matches out of Realm into plain objects before the Realm is closed, so the list
     * can be read after this method returns; unlike the map queries, state 6 is not excluded here.
     */
    public ArrayList<Panel> getArrayListPanelsWithFilters(Context context) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<Panel> query = realm.where(Panel.class).equalTo("idUser", getIdUser());
            addFilterToQuery(query, context, true);
            return new ArrayList<>(realm.copyFromRealm(query.findAll()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return null;
    }

    /**
     * Returns a growing prefix of the filtered panels for paged loading: with 50 matches, offset
     * 20 and a limit of 10, 50 - 20 > 10 so the first 30 are returned; with offset 45, 5 is not
     * above 10 so all 50 are returned.
     */
    public ArrayList<Panel> getArrayListPanelsWithFiltersSwipeRefresh(int offset, Context context) {
        List<Panel> panelList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            Log.e("USER", "idUser " + getIdUser());
            RealmQuery<Panel> query = realm.where(Panel.class).equalTo("idUser", getIdUser());
            addFilterToQuery(query, context, true);
            query.notEqualTo("idStatePanel", 6);
            RealmResults<Panel> panels = query.findAll();

            if (panels.size() - offset > Constant.NB_PANEL_LIMIT) {
                panelList.addAll(panels.subList(0, Constant.NB_PANEL_LIMIT + offset));
            } else {
                panelList.addAll(panels.subList(0, panels.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        // An empty list is returned when the query throws, never null.
        return new ArrayList<>(panelList);
    }

    /**
     * Same bounds and state 6 exclusion as the map methods, but without sorting or the size cap,
     * and on a Realm of its own.
     */
    public RealmResults<Panel> getPanelsWithFiltersAndZoom(LatLngBounds bounds, Context context) {
        double swLat = bounds.southwest.latitude;
        double swLng = bounds.southwest.longitude;
        double neLng = bounds.northeast.longitude;
        double neLat = bounds.northeast.latitude;

        Realm realm = Realm.getDefaultInstance();
        try {
            RealmQuery<Panel> realmQuery = realm.where(Panel.class).equalTo("idUser", getIdUser());
            addFilterToQuery(realmQuery, context, true);
            realmQuery.lessThanOrEqualTo("longitude", neLng);
            realmQuery.greaterThanOrEqualTo("longitude", swLng);
            realmQuery.lessThanOrEqualTo("latitude", neLat);
            realmQuery.greaterThanOrEqualTo("latitude", swLat);
            realmQuery.notEqualTo("idStatePanel", 6);
            return realmQuery.findAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return null;
    }

    /**
     * Counts panels of one state with the preference filters applied but the saved state filter
     * skipped, since isStateFilterEnable is false; returns -1 when the query throws.
     */
    public static long getCountPanelsByState(long idUser, int state, Context context) {
        Realm realm = Realm.getDefaultInstance();
        long count = -1;
        try {
            RealmQuery<Panel> query = realm.where(Panel.class).equalTo("idUser", idUser);
            query.beginGroup();
            // For state 4 the group becomes state 7 or state 4, so a count for 4 also includes
            // panels in state 7.
            if (state == 4) {
                query.equalTo("idStatePanel", 7).or();
            }
            query.equalTo("idStatePanel", state).endGroup();
            addFilterToQuery(query, context, false);
            return query.findAll().size();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return count;
    }

    /**
     * Counts panels in state 7 or 4, which matches getCountPanelsByState with state 4.
     */
    public static long getMissingPanelCount(long idUser, Context context) {
        Realm realm = Realm.getDefaultInstance();
        long count = -1;
        try {
            RealmQuery<Panel> query = realm.where(Panel.class).equalTo("idUser", idUser);
            query.beginGroup().equalTo("idStatePanel", 7).or().equalTo("idStatePanel", 4).endGroup();
            addFilterToQuery(query, context, false);
            return query.findAll().size();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return count;
    }

    /**
     * Counts every panel of the user except state 6, with the location and campaign filters
     * applied but not the saved state filter; -1 on failure.
     */
    public static long getCountAllPanels(long idUser, Context context) {
        Realm realm = Realm.getDefaultInstance();
        long count = -1;
        try {
            RealmQuery<Panel> query = realm.where(Panel.class).equalTo("idUser", idUser);
            query.notEqualTo("idStatePanel", 6);
            addFilterToQuery(query, context, false);
            return query.findAll().size();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return count;
    }

    /**
     * Same count as getCountAllPanels but with no preference filter at all, using count() instead
     * of loading the results.
     */
    public static long getCountAllPanelsWithoutFilter(long idUser, Context context) {
        Realm realm = Realm.getDefaultInstance();
        long count = -1;
        try {
            RealmQuery<Panel> query = realm.where(Panel.class).equalTo("idUser", idUser);
            query.notEqualTo("idStatePanel", 6);
            return query.count();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return count;
    }


    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    /**
     * Deletes the user with the given id inside a transaction; if no row matches, user is null,
     * the call throws and is only logged, so nothing is deleted.
     */
    public void remove(int id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            User user = realm.where(User.class).equalTo("idUser", id).findFirst();
            realm.beginTransaction();
            user.deleteFromRealm();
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
     * Resolves idFournisseur to its Fournisseur row, or null if none matches or the query throws.
     */
    public Fournisseur getFournisseur() {
        Realm realm = Realm.getDefaultInstance();
        try {
            Fournisseur fournisseur = realm.where(Fournisseur.class).equalTo("idFournisseur", idFournisseur).findFirst();
            return fournisseur;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return null;
    }

    /**
     * Finds the first user whose login and password both equal the given values, by running the
     * password match on the login results; null when none matches.
     */
    public static User getCurrentUser(String username, String password) {
        Realm realm = Realm.getDefaultInstance();
        User user = null;
        try {
            user = realm.where(User.class).equalTo("login", username).findAll().where()
                    .equalTo("password", password).findFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }

        return user;
    }

    /**
     * Places the marker at this user's latitude and longitude with the pin_user icon and attaches
     * this object as the marker's data so a tap handler can get the user back.
     */
    public MarkerOptions getMarkerOption() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.data(this)
                .position(new LatLng(getLatitude(), getLongitude()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user));
        return markerOptions;
    }

    /**
     * Expects a wrapper object whose "user" key holds the fields; a null json or a missing or null
     * "user" leaves the object untouched.
     */
    public void populateObject(JSONObject json) {
        if (json != null) {
            if (json.has("user") && !json.isNull("user")) {
                try {
                    json = json.getJSONObject("user");
                    // Each missing or null key resets its field to "" for text or 0 for numbers,
                    // so an idUser of 0 here makes updateOrCreate assign a fresh id later.
                    if (json.has("idUser") && !json.isNull("idUser"))
                        this.setIdUser(json.getLong("idUser"));
                    else
                        this.setIdUser(0);
                    if (json.has("nom") && !json.isNull("nom"))
                        this.setNom(json.getString("nom"));
                    else
                        this.setNom("");
                    if (json.has("prenom") && !json.isNull("prenom"))
                        this.setPrenom(json.getString("prenom"));
                    else
                        this.setPrenom("");
                    if (json.has("telephone") && !json.isNull("telephone"))
                        this.setTelephone(json.getString("telephone"));
                    else
                        this.setTelephone("");
                    if (json.has("longitude") && !json.isNull("longitude"))
                        this.setLongitude(json.getDouble("longitude"));
                    else
                        this.setLongitude(0);
                    if (json.has("latitude") && !json.isNull("latitude"))
                        this.setLatitude(json.getDouble("latitude"));
                    else
                        this.setLatitude(0);
                    // codePostal has no setter, so the field is written directly.
                    if (json.has("codePostal") && !json.isNull("codePostal"))
                        this.codePostal = json.getString("codePostal");
                    else
                        this.codePostal = "";
                    if (json.has("login") && !json.isNull("login"))
                        this.setLogin(json.getString("login"));
                    else
                        this.setLogin("");
                    if (json.has("password") && !json.isNull("password"))
                        this.setPassword(json.getString("password"));
                    else
                        this.setPassword("");
                    if (json.has("api_key") && !json.isNull("api_key"))
                        this.setApi_key(json.getString("api_key"));
                    else
                        this.setApi_key("");
                    if (json.has("rgpd") && !json.isNull("rgpd"))
                        this.setRgpd(json.getString("rgpd"));
                    else
                        this.setRgpd("");
                    if (json.has("rgpd_text") && !json.isNull("rgpd_text"))
                        this.setRgpd_text(json.getString("rgpd_text"));
                    else
                        this.setRgpd_text("");
                    // The nested supplier is parsed and saved to Realm on its own, and only its id
                    // is kept on the user; when the key is absent, idFournisseur keeps its
                    // previous value.
                    if (json.has("fournisseur") && !json.isNull("fournisseur")) {
                        Fournisseur fournisseur = new Fournisseur();
                        fournisseur.populateObject(json.getJSONObject("fournisseur"));
                        this.idFournisseur = fournisseur.getIdFournisseur();
                        fournisseur.updateOrCreate();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one equality per active filter read from preferences; each text filter is skipped when
     * empty or when it holds the label that selects all entries, compared without case.
     */
    private static void addFilterToQuery(RealmQuery<Panel> query, Context context, boolean isStateFilterEnable) {

        // The saved state filter is applied only when it is above UtilsFilter.NO_FILTER and the
        // caller enables it, which the count methods do not.
        if (UtilsFilter.getPanelStateFilterFromPreferences(context) > UtilsFilter.NO_FILTER && isStateFilterEnable)
            query.equalTo("idStatePanel", UtilsFilter.getPanelStateFilterFromPreferences(context));
        if (!TextUtils.isEmpty(UtilsFilter.getDepartementFilterFromPreferences(context)) && !UtilsFilter.getDepartementFilterFromPreferences(context).equalsIgnoreCase("Tous les départements"))
            query.equalTo("departement", UtilsFilter.getDepartementFilterFromPreferences(context));
        if (!TextUtils.isEmpty(UtilsFilter.getCantonFilterFromPreferences(context)) && !UtilsFilter.getCantonFilterFromPreferences(context).equalsIgnoreCase("Tous les cantons"))
            query.equalTo("canton", UtilsFilter.getCantonFilterFromPreferences(context));
        if (!TextUtils.isEmpty(UtilsFilter.getCommuneFilterFromPreferences(context)) && !UtilsFilter.getCommuneFilterFromPreferences(context).equalsIgnoreCase("Toutes les communes"))
            query.equalTo("commune", UtilsFilter.getCommuneFilterFromPreferences(context));
        if (!TextUtils.isEmpty(UtilsFilter.getArrondissementFilterFromPreferences(context)) && !UtilsFilter.getArrondissementFilterFromPreferences(context).equalsIgnoreCase("Tous les arrondissements"))
            query.equalTo("arrondissement", UtilsFilter.getArrondissementFilterFromPreferences(context));
        if (!TextUtils.isEmpty(UtilsFilter.getRegionFilterFromPreferences(context)) && !UtilsFilter.getRegionFilterFromPreferences(context).equalsIgnoreCase("Toutes les régions"))
            query.equalTo("region", UtilsFilter.getRegionFilterFromPreferences(context));
        // The campaign filter is active for any value of 0 or more; a negative value means no
        // campaign restriction.
        if (UtilsFilter.getCampagneFilterFromPreferences(context) >= 0)
            query.equalTo("idCampagne", UtilsFilter.getCampagneFilterFromPreferences(context));

    }

}
