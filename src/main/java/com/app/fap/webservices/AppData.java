/*
 * Every public call fills an insertion-ordered parameter map and goes through post, which counts
 * the request as pending, runs the HTTP exchange on a shared daemon thread pool and sorts its
 * outcome. A usable answer is passed on the main looper to the call's Handling lambda, which may
 * store data in Realm and returns a Delivery. That Delivery, or a failure's, is run against
 * whatever listener is set at that moment, and only then is the pending count lowered. The
 * application context, the pending count and the panel sync timestamp are static, so every
 * instance shares them.
 */
package com.app.fap.webservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.app.fap.FapApplication;
import com.app.fap.R;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagnes;
import com.app.fap.models.IPBXInfo;
import com.app.fap.models.OpenCampagnes;
import com.app.fap.models.Panel;
import com.app.fap.models.PanelPhoto;
import com.app.fap.models.Panels;
import com.app.fap.models.Result;
import com.app.fap.models.RgpdTextResponse;
import com.app.fap.models.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's web services. Each request is a form-encoded POST to the server_url setting plus the
 * service's name; the server answers a JSON object with "state" and "message" (read by Result)
 * and the service's data. Requests run on a background thread; their answers are parsed, stored
 * where the service says so, and handed to the IAppData on the main thread. A timeout calls
 * timeOutServer, an empty body emptyResponseServer, a body that is not JSON jsonKitException and
 * any other failure requestError (getRgpdText answers its own callback instead).
 */
public class AppData {

    private static final String TAG = "AppData";

    /** Connect and read timeout of each request, in milliseconds. */
    public static int TIMEOUT_MS = 20000;

    /** Application context kept from the last construction with a context, for AppData(null). */
    private static Context appContext;

    /** Server time of the first page of the panel download in progress, saved after the last page. */
    private static long panelsSyncTimestamp = 0L;

    /**
     * Raised once per request before anything can fail and lowered only in the main-thread
     * runnable after the listener ran, so zero means every callback has been made.
     */
    private static final AtomicInteger pendingRequests = new AtomicInteger();

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones; daemon
     * threads do not keep the process from ending.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AppData");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Null when the instance was built with a null context; context() then falls back on
     * appContext.
     */
    private Context context;
    /**
     * Read when an answer is delivered, not when the request is sent.
     */
    private IAppData interfaceData;

    public AppData(Context context) {
        setContext(context);
    }

    /** A null context keeps the current one (or the application context kept statically). */
    public void setContext(Context context) {
        if (context != null) {
            this.context = context;
            // The application context goes into the static field rather than the given one, so an
            // activity is not held after it ends; the given context is used when
            // getApplicationContext returns null.
            Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
        }
    }

    /**
     * Replacing the listener while requests are in flight sends their answers to the new one; null
     * drops them, though the pending count still falls.
     */
    public void setInterfaceData(IAppData interfaceData) {
        this.interfaceData = interfaceData;
    }

    /** Requests sent and not yet answered on the main thread, in the whole app. */
    public static int getPendingRequests() {
        return pendingRequests.get();
    }

    // ------------------------------------------------------------------ account

    public void login(String login, String password) {
        // LinkedHashMap keeps put order, which becomes the order of the fields in the request
        // body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("login", login);
        params.put("password", password);
        // The typed password goes along so userAnswer can store it when the answer carries none.
        post("login", params, (json, result) -> userAnswer(json, result, password));
    }

    /** Logs in the user already known on this device (after the biometric prompt). */
    public void biometricLogin(long idUser) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("idUser", String.valueOf(idUser));
        post("login_biometric", params, (json, result) -> {
            // The server does not send passwords: the stored one is kept for the offline login.
            User stored = User.getUserById(idUser);
            // With no stored user the password passed is null, and userAnswer then stores an empty
            // one.
            return userAnswer(json, result, stored != null ? stored.getPassword() : null);
        });
    }

    /** Stores the answer's user (and its supplier) and gives loginResponse its id and RGPD. */
    private Delivery userAnswer(JSONObject json, Result result, String password) throws JSONException {
        // A refused state, or a success without a non-null user object, ends in loginResponse with
        // a failed Result.
        if (!result.isStateSuccess() || !json.has("user") || json.isNull("user")) {
            // A success without a user keeps the server's message but becomes a failure, so
            // callers checking only isStateSuccess do not go on with no user.
            Result failure = result.isStateSuccess() ? new Result(false, result.getMessage()) : result;
            // On failure the callback gets id 0 and empty RGPD strings.
            return listener -> listener.loginResponse(failure, 0, "", "");
        }
        User user = new User();
        // populateObject also stores the user's supplier (Fournisseur.updateOrCreate).
        user.populateObject(json);
        JSONObject userJson = json.getJSONObject("user");
        // The password is replaced only when the answer has no non-empty one: "password": null and
        // "password": "" both take the given password.
        if (!userJson.has("password") || userJson.isNull("password") || userJson.getString("password").isEmpty())
            user.setPassword(password != null ? password : "");
        user.updateOrCreate();
        // Values are copied into finals before the Delivery is built, so the callback gets them as
        // they were stored.
        final long idUser = user.getIdUser();
        final String rgpd = user.getRgpd();
        final String rgpdText = user.getRgpd_text();
        return listener -> listener.loginResponse(result, idUser, rgpd, rgpdText);
    }

    public void forgotPassword(String email) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("email", email);
        // The answer's data is ignored here: only the Result reaches the callback.
        post("forgot_password", params, (json, result) -> listener -> listener.forgotPasswordResponse(result));
    }

    public void updatePassword(String apiKey, long idUser, String oldPassword, String newPassword) {
        Map<String, String> params = authParams(apiKey);
        params.put("idUser", String.valueOf(idUser));
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        post("update_password", params, (json, result) -> listener -> listener.updatePasswordResponse(result));
    }

    /** The caller stores the edited user once the answer is a success. */
    public void updateUser(String apiKey, long idUser, String nom, String prenom, String telephone,
                           String codePostal, String login) {
        Map<String, String> params = authParams(apiKey);
        params.put("idUser", String.valueOf(idUser));
        params.put("nom", nom);
        params.put("prenom", prenom);
        params.put("telephone", telephone);
        params.put("codePostal", codePostal);
        params.put("login", login);
        post("update_user", params, (json, result) -> listener -> listener.updateUserResponse(result));
    }

    public void updateUserPosition(String apiKey, long idUser, String latitude, String longitude) {
        Map<String, String> params = authParams(apiKey);
        params.put("idUser", String.valueOf(idUser));
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        post("user_position", params, (json, result) -> listener -> listener.updateUserPosition(result));
    }

    /** Sends the user's RGPD acceptance; on success the stored user is marked as having accepted. */
    public void updateRgpd(String apiKey, long idUser) {
        Map<String, String> params = authParams(apiKey);
        params.put("idUser", String.valueOf(idUser));
        // Handling runs on the main thread, so this Realm write happens there, once the answer has
        // arrived.
        post("rgpd_accept", params, (json, result) -> {
            if (result.isStateSuccess()) {
                Realm realm = Realm.getDefaultInstance();
                try {
                    // executeTransaction commits, or cancels if the block throws; a user not
                    // stored on the device is left alone.
                    realm.executeTransaction(transactionRealm -> {
                        User user = transactionRealm.where(User.class).equalTo("idUser", idUser).findFirst();
                        if (user != null)
                            user.setRgpd("1");
                    });
                } finally {
                    realm.close();
                }
            }
            // The callback is made for refusals too, with the failed Result.
            return listener -> listener.updateRgpdResponse(result);
        });
    }

    /**
     * A request that fails (no connection, no answer...) answers OnRgpdTextResponse with a failed
     * Result, so that the screen falls back on the text it cached.
     */
    public void getRgpdText(String apiKey) {
        Map<String, String> params = authParams(apiKey);
        // Parameters are built now and handed back by the Params lambda; the last argument
        // replaces every transport failure (no context, timeout, HTTP error, unreadable body) with
        // a failed Result and empty text.
        post("rgpd_text", () -> params, (json, result) -> {
            RgpdTextResponse rgpdTextResponse = new RgpdTextResponse();
            // An answer whose state is false still goes through here; an exception thrown while
            // reading it goes to jsonKitException or requestError, not to the fallback below.
            rgpdTextResponse.populateObject(json);
            // A null text becomes empty.
            final String text = rgpdTextResponse.getRgpdText() != null ? rgpdTextResponse.getRgpdText() : "";
            return listener -> listener.OnRgpdTextResponse(result, text);
        }, listener -> listener.OnRgpdTextResponse(new Result(false, ""), ""));
    }

    public void getLastAppVersion(String apiKey) {
        post("last_version", authParams(apiKey), (json, result) -> {
            // Missing keys give an empty version and URL and force_update false.
            final String version = json.optString("version", "");
            final String url = json.optString("url", "");
            final boolean force = json.optBoolean("force_update", false);
            return listener -> listener.getLastAppVersionResponse(result, version, url, force);
        });
    }

    public void getProximityPanel(String apiKey, String latitude, String longitude) {
        Map<String, String> params = authParams(apiKey);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        post("proximity", params, (json, result) -> listener -> listener.getProximityPanelResponse(result));
    }

    /** Registers this device for the user; the answer carries the IPBX details. */
    public void registerDevice(String apiKey, long idUser) {
        Map<String, String> params = authParams(apiKey);
        params.put("idUser", String.valueOf(idUser));
        post("register_device", params, (json, result) -> {
            IPBXInfo ipbxInfo = new IPBXInfo();
            // Filled whether the state is true or false.
            ipbxInfo.populateObject(json);
            return listener -> listener.registerDeviceForUserResponse(result, ipbxInfo);
        });
    }

    // ------------------------------------------------------------------ campaigns and panels

    /**
     * The user's campaigns (Campagnes.populateObject reads them); the flag given to
     * getCampagnesResponse is true when the server answers no campaign at all.
     */
    public void getCampagnes(String apiKey, long idUser) {
        Map<String, String> params = authParams(apiKey);
        params.put("idUser", String.valueOf(idUser));
        post("campagnes", params, (json, result) -> {
            Campagnes campagnes = new Campagnes(idUser);
            // On refusal the campaigns object is given unfilled and the no-campaign flag false, so
            // a refusal is not taken for an empty list.
            if (!result.isStateSuccess())
                return listener -> listener.getCampagnesResponse(result, campagnes, false);
            // The flag is what populateObject returns.
            final boolean noCampagne = campagnes.populateObject(json);
            return listener -> listener.getCampagnesResponse(result, campagnes, noCampagne);
        });
    }

    public void getOpenCampagnes(String apiKey) {
        post("open_campagnes", authParams(apiKey), (json, result) -> {
            User user = currentUser();
            // Without a stored user the open campaigns are keyed to user 0.
            OpenCampagnes openCampagnes = new OpenCampagnes(user != null ? user.getIdUser() : 0);
            if (result.isStateSuccess())
                openCampagnes.populateObject(json);
            // The third argument is always true here.
            return listener -> listener.getOpenCampagnesResponse(result, openCampagnes, true);
        });
    }

    /**
     * Asks page index (from 1) of the user's panels changed since timestamp (0: all of them).
     * FapApplication.panels_count takes the server's count of the user's panels, the page is
     * stored (Panels.saveLocally) and FapApplication.panels_index moves to the next page before
     * getPanelsResponse is called; past the last page the list is empty. Once the last page of a
     * download begun at page 1 is in, the server time of that first page is saved as the panel
     * timestamp for the next download. A refusal by the server calls requestError.
     */
    public void getPanelsWithIndex(String apiKey, long idUser, int index, double latitude, double longitude,
                                   long timestamp) {
        // Sent as limit, and used as the page size when the answer has no limit.
        final int pageSize = Constant.NB_PANEL_LIMIT_DATA_SYNC;
        Map<String, String> params = authParams(apiKey);
        params.put("idUser", String.valueOf(idUser));
        params.put("index", String.valueOf(index));
        params.put("limit", String.valueOf(pageSize));
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        params.put("timestamp", String.valueOf(timestamp));
        post("panels", params, (json, result) -> {
            // A refusal leaves panels_index and the stored panels unchanged, so the same page can
            // be asked again.
            if (!result.isStateSuccess()) {
                final String message = result.getMessage();
                return listener -> listener.requestError(message);
            }
            Panels panels = new Panels();
            JSONArray array = json.optJSONArray("panels");
            // No panels array gives an empty page, which counts as the last one below.
            if (array != null)
                panels.populateObject(array);
            // page is the list stored below and handed to the listener; a missing count leaves
            // panels_count at its previous value.
            final ArrayList<Panel> page = panels.array;
            // The count is set first: Panel.setUniqueId numbers the stored panels below it.
            if (json.has("count"))
                FapApplication.panels_count = json.getDouble("count");
            Context context = context();
            // An empty page stores nothing.
            if (!page.isEmpty())
                Panels.saveLocally(page, index, null, context);
            // Advanced for empty pages too, so panels_index then points past the end.
            FapApplication.panels_index = index + 1;

            long serverTime = json.optLong("timestamp", 0L);
            // Only page 1 records the server time, so the value kept is the one from the start of
            // the whole download.
            if (index == 1)
                panelsSyncTimestamp = serverTime;
            // count_changed is used when present, otherwise count, and 0 when both are missing.
            int changed = json.has("count_changed") ? json.optInt("count_changed") : json.optInt("count", 0);
            int limit = json.optInt("limit", pageSize);
            // Example: limit 100 and 250 changed panels; page 2 gives 200 < 250, not last; page 3
            // gives 300 ≥ 250, last. Math.max counts a zero or negative limit as 1 per page, and
            // the long cast keeps index × limit from overflowing an int.
            boolean lastPage = page.isEmpty() || (long) index * Math.max(1, limit) >= changed;
            // The timestamp is saved only when a non-zero value was recorded, and is reset so it
            // is saved once.
            if (lastPage && panelsSyncTimestamp > 0) {
                UtilsUser.savePanelTimeStamp(context, panelsSyncTimestamp);
                panelsSyncTimestamp = 0L;
            }
            return listener -> listener.getPanelsResponse(result, page);
        });
    }

    /**
     * Sends a panel created on the device (new panel, state 5, or new absent-panel report, state
     * 7). The server's id for it is written to the stored panel and its photos.
     */
    public void addPanel(String apiKey, Panel panel) {
        // Ids are read before sending, since the Handling lambda runs later on another thread and
        // does not read the panel object.
        final long idPanelLocal = panel.getIdPanelLocal();
        Map<String, String> params = panelParams(apiKey, panel);
        params.put("adresse", panel.getAddress());
        params.put("numero", panel.getNumero());
        params.put("code_postal", panel.getCodePostal());
        // An empty commune falls back on the panel's ville.
        params.put("commune", isEmpty(panel.getCommune()) ? panel.getVille() : panel.getCommune());
        params.put("departement", panel.getDepartement());
        params.put("region", panel.getRegion());
        params.put("canton", panel.getCanton());
        params.put("arrondissement", panel.getArrondissement());
        params.put("circonscription", panel.getCirconscription());
        post("add_panel", params, (json, result) -> {
            // Only a success with a non-null idPanel changes storage; the callback below is made
            // either way.
            if (result.isStateSuccess() && json.has("idPanel") && !json.isNull("idPanel")) {
                final int idPanel = json.getInt("idPanel");
                final String numero = json.has("numero") && !json.isNull("numero") ? json.getString("numero") : null;
                Realm realm = Realm.getDefaultInstance();
                try {
                    // The panel and all its photos get the server id in one transaction, so either
                    // all are updated or none.
                    realm.executeTransaction(transactionRealm -> {
                        Panel stored = Panel.getPanelByLocalId(idPanelLocal, transactionRealm);
                        if (stored != null) {
                            stored.setIdPanel(idPanel);
                            if (numero != null)
                                stored.setNumero(numero);
                        }
                        RealmResults<PanelPhoto> photos = PanelPhoto.getAllPhotosByIdPanelLocal(idPanelLocal, transactionRealm);
                        if (photos != null) {
                            for (PanelPhoto photo : photos)
                                photo.setIdPanel(idPanel);
                        }
                    });
                } finally {
                    realm.close();
                }
            }
            // The local id, cast to int, tells the listener which panel this answer is for.
            return listener -> listener.addPanelResponse(result, (int) idPanelLocal);
        });
    }

    public void validatePanel(String apiKey, Panel panel) {
        final long idPanelLocal = panel.getIdPanelLocal();
        post("validate_panel", panelParams(apiKey, panel),
                (json, result) -> listener -> listener.validatePanelResponse(result, (int) idPanelLocal));
    }

    /** Sends a report (absent, damaged, removed...): the cause and the state are in the panel. */
    public void reportPanel(String apiKey, Panel panel) {
        final long idPanelLocal = panel.getIdPanelLocal();
        post("report_panel", panelParams(apiKey, panel),
                (json, result) -> listener -> listener.reportPanelResponse(result, (int) idPanelLocal));
    }

    /**
     * Sends the photo file (base64) for its panel. A photo whose panel id is not known yet takes it
     * from its stored panel; a missing file answers a failed Result for that photo.
     */
    public void uploadPhoto(String apiKey, PanelPhoto photo) {
        final long idPanelPhotoLocal = photo.getIdPanelPhotoLocal();
        int idPanel = photo.getIdPanel();
        // 0 or below means the panel has no server id yet; it is then read from the stored panel,
        // and stays as is if none is stored.
        if (idPanel <= 0) {
            // A Realm instance of its own, closed before the request is built.
            Realm realm = Realm.getDefaultInstance();
            try {
                Panel panel = Panel.getPanelByLocalId(photo.getIdPanelLocal(), realm);
                if (panel != null)
                    idPanel = panel.getIdPanel();
            } finally {
                realm.close();
            }
        }
        String path = photo.getFileUrl() != null ? photo.getFileUrl() : "";
        if (path.startsWith("file://"))
            path = path.substring("file://".length());
        final File file = new File(path);
        // A missing file is answered without contacting the server.
        if (!file.isFile()) {
            final Result missing = new Result(false, "Photo introuvable : " + path);
            // Counted here because deliver lowers the count; without it the pending count would
            // drop below zero.
            pendingRequests.incrementAndGet();
            deliver(listener -> listener.uploadPhotoResponse(missing, (int) idPanelPhotoLocal));
            return;
        }
        // The map is final because the Params lambda adds the photo to it on the background
        // thread.
        final Map<String, String> params = authParams(apiKey);
        params.put("idPanel", String.valueOf(idPanel));
        params.put("idPanelLocal", String.valueOf(photo.getIdPanelLocal()));
        params.put("idCampagne", String.valueOf(photo.getIdCampagne()));
        // The stored filename is sent when present, otherwise the file's own name.
        params.put("filename", !isEmpty(photo.getFilename()) ? photo.getFilename() : file.getName());
        params.put("datePrisePhoto", photo.getDatePrisePhoto());
        putPositive(params, "turn_number", photo.getTurnNumber());
        putPositive(params, "passage_number", photo.getLapNumber());
        post("upload_photo", () -> {
            // Reading and base64 encoding happen on the background thread when post calls build;
            // an IOException here becomes requestError. NO_WRAP keeps line breaks out of the
            // encoded value.
            params.put("photo", Base64.encodeToString(readFile(file), Base64.NO_WRAP));
            return params;
        }, (json, result) -> listener -> listener.uploadPhotoResponse(result, (int) idPanelPhotoLocal));
    }

    // ------------------------------------------------------------------ parameters

    private static Map<String, String> authParams(String apiKey) {
        Map<String, String> params = new LinkedHashMap<>();
        // Every authenticated service starts from this map, so api_key is the first field of the
        // body.
        params.put("api_key", apiKey);
        return params;
    }

    /** What the server needs of a panel for add, validate and report; read on the caller's thread. */
    private static Map<String, String> panelParams(String apiKey, Panel panel) {
        Map<String, String> params = authParams(apiKey);
        params.put("idPanel", String.valueOf(panel.getIdPanel()));
        params.put("idPanelLocal", String.valueOf(panel.getIdPanelLocal()));
        params.put("idCampagne", String.valueOf(panel.getIdCampagne()));
        params.put("idStatePanel", String.valueOf(panel.getIdStatePanel()));
        // A negative reason id is sent as 0.
        params.put("idRaisonSignalement", String.valueOf(Math.max(0, panel.getIdRaisonSignalement())));
        params.put("rating", String.valueOf(panel.getRating()));
        // A null comment is left out of the body by formEncode.
        params.put("commentaire", panel.getComents());
        params.put("latitude", String.valueOf(panel.getLatitude()));
        params.put("longitude", String.valueOf(panel.getLongitude()));
        putPositive(params, "turn_number", panel.getTurnNumber());
        putPositive(params, "passage_number", panel.getLapNumber());
        return params;
    }

    /** Turn and lap numbers are left out when unknown (Integer.MIN_VALUE or 0). */
    private static void putPositive(Map<String, String> params, String key, int value) {
        // Examples: Integer.MIN_VALUE and 0 are both ≤ 0 and omitted; 3 is sent as "3".
        if (value > 0)
            params.put(key, String.valueOf(value));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private Context context() {
        // Null only if no AppData has been built with a non-null context in this process.
        return context != null ? context : appContext;
    }

    private User currentUser() {
        Context context = context();
        return context != null ? UtilsUser.getUser(context) : null;
    }

    private static byte[] readFile(File file) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads to end of stream in 8 KB chunks; read returns -1 there.
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static String formEncode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null value are dropped, key included. Example: a = "x y", b = null, c
            // = "é" gives "a=x+y&c=%C3%A9".
            if (entry.getValue() == null)
                continue;
            // The separator goes before every field but the first.
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    // ------------------------------------------------------------------ transport

    /** Builds the request's parameters on the background thread. */
    private interface Params {
        /**
         * An IOException from build is reported through requestError like a transport failure.
         */
        Map<String, String> build() throws IOException;
    }

    /** Reads (and stores) an answer on the main thread; gives the callback to make. */
    private interface Handling {
        Delivery handle(JSONObject json, Result result) throws JSONException;
    }

    private interface Delivery {
        void to(IAppData listener);
    }

    private void post(String service, Map<String, String> params, Handling handling) {
        // The map is built by the caller; the lambda just hands it back.
        post(service, () -> params, handling);
    }

    private void post(String service, Params params, Handling handling) {
        post(service, params, handling, null);
    }

    /** onFailure, when given, is what a failed request answers instead of the failure's callback. */
    private void post(String service, Params params, Handling handling, Delivery onFailure) {
        // Counted first, so each path below ends with exactly one main-thread decrement.
        pendingRequests.incrementAndGet();
        Context context = context();
        if (context == null) {
            // Without a context the server address cannot be read; the failure still goes through
            // deliver so it reaches the listener on the main thread.
            deliver(onFailure != null ? onFailure : listener -> listener.requestError("No context to read the server address"));
            return;
        }
        // The service name is appended as is, e.g. server_url followed by "login".
        final String url = context.getString(R.string.server_url) + service;
        EXECUTOR.execute(() -> {
            Delivery failure = null;
            JSONObject json = null;
            try {
                // Parameters are built here, off the caller's thread, so file reads in build do
                // not block it.
                String body = formEncode(params.build());
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");
                    byte[] bytes = body.getBytes("UTF-8");
                    // The body length is known, so it is sent with a fixed Content-Length instead
                    // of being buffered or chunked.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                    int status = connection.getResponseCode();
                    // Error statuses carry their body on the error stream, which can be null; the
                    // body is then empty.
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    String answer = "";
                    if (in != null) {
                        try {
                            answer = new String(readAll(in), "UTF-8");
                        } finally {
                            in.close();
                        }
                    }
                    // A blank body gives "HTTP <status>" to requestError on an error status, and
                    // emptyResponseServer on a success.
                    if (answer.trim().isEmpty()) {
                        if (status >= 400) {
                            final String message = "HTTP " + status;
                            failure = listener -> listener.requestError(message);
                        } else {
                            failure = IAppData::emptyResponseServer;
                        }
                    } else {
                        try {
                            json = new JSONObject(answer);
                            // An error status whose JSON has "state" is handled as a normal
                            // answer, so the server's own message reaches the service's callback;
                            // without "state" it is reported as an HTTP error.
                            if (status >= 400 && !json.has("state")) {
                                final String message = "HTTP " + status;
                                failure = listener -> listener.requestError(message);
                            }
                        } catch (JSONException e) {
                            // A non-JSON body is reported as the status on an error, and as
                            // jsonKitException on a success.
                            if (status >= 400) {
                                final String message = "HTTP " + status;
                                failure = listener -> listener.requestError(message);
                            } else {
                                failure = listener -> listener.jsonKitException(e);
                            }
                        }
                    }
                } finally {
                    // The connection is released whether the exchange succeeded or threw.
                    connection.disconnect();
                }
            } catch (SocketTimeoutException e) {
                failure = IAppData::timeOutServer;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, service + ": " + e);
                // Exceptions without a message report their toString, so the message is never
                // null.
                final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                failure = listener -> listener.requestError(message);
            }

            if (failure != null) {
                // onFailure, when given, replaces the classified failure.
                deliver(onFailure != null ? onFailure : failure);
                return;
            }
            // Copied into a final for the main-thread lambda.
            final JSONObject answerJson = json;
            new Handler(Looper.getMainLooper()).post(() -> {
                Delivery delivery;
                try {
                    // Handling runs on the main thread, so its Realm reads and writes happen
                    // there; the Result is read from the same JSON.
                    delivery = handling.handle(answerJson, new Result(answerJson));
                } catch (JSONException e) {
                    // A JSONException from handling goes to jsonKitException and any other runtime
                    // exception to requestError, never to onFailure.
                    delivery = listener -> listener.jsonKitException(e);
                } catch (RuntimeException e) {
                    Log.e(TAG, service + ": " + e);
                    final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    delivery = listener -> listener.requestError(message);
                }
                try {
                    // The listener is read now, so it is whichever was set last before the answer
                    // arrived.
                    IAppData listener = interfaceData;
                    // A Handling may return null to make no callback.
                    if (listener != null && delivery != null)
                        delivery.to(listener);
                } finally {
                    // Decremented in finally so a listener that throws still ends the request.
                    pendingRequests.decrementAndGet();
                }
            });
        });
    }

    /** Calls the listener on the main thread; the request counted as pending ends there. */
    private void deliver(Delivery delivery) {
        // The Delivery is always posted to the main looper, even when deliver is called on it, so
        // the callback runs after the caller has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                IAppData listener = interfaceData;
                // With no listener nothing is called, but the count still falls.
                if (listener != null)
                    delivery.to(listener);
            } finally {
                pendingRequests.decrementAndGet();
            }
        });
    }
}
