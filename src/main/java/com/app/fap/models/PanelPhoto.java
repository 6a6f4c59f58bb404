/*
 * Stores one panel photo as a Realm object keyed by a locally generated long id, alongside the
 * server id, the owning panel's local and server ids, the campaign, the file path and name, the
 * capture date and two counters. A new local id is the current maximum stored id plus one, read
 * through a separately opened default Realm instance. Saving comes in two forms: one that opens
 * and commits (or cancels) its own transaction, and one that relies on a transaction the caller
 * has already begun on the Realm passed in. Removal deletes the photo file first and then the
 * Realm record, and also needs the caller's transaction.
 */
package com.app.fap.models;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.io.File;

/**
 * Objet Photo Panel
 */

public class PanelPhoto extends RealmObject {

    /**
     * Primary key that copyToRealmOrUpdate matches on; it stays 0 until setUniqueId or the setter
     * assigns it.
     */
    @PrimaryKey
    private long idPanelPhotoLocal;
    private int idPanelPhoto;
    private long idPanelLocal;
    private int idPanel;
    private long idCampagne;
    private String fileUrl,filename, datePrisePhoto;

    private int turnNumber;
    private int lapNumber;



    public PanelPhoto() {
    }

    /**
     * Leaves idPanelPhoto, idCampagne and both counters at 0 and the local id unset, so the first
     * save assigns a new local id.
     */
    public PanelPhoto(int idPanel, long idPanelLocal, String fileUrl, String filename, String datePrisePhoto) {
        this.idPanel = idPanel;
        this.idPanelLocal = idPanelLocal;
        this.fileUrl = fileUrl;
        this.filename = filename;
        this.datePrisePhoto = datePrisePhoto;
    }

    public PanelPhoto(int idPanelPhoto, long idPanelLocal, int idPanel, String fileUrl, String filename, String datePrisePhoto) {
        this.idPanelPhoto = idPanelPhoto;
        this.idPanel = idPanel;
        this.idPanelLocal = idPanelLocal;
        this.fileUrl = fileUrl;
        this.filename = filename;
        this.datePrisePhoto = datePrisePhoto;
    }

    public long getIdPanelPhotoLocal() {
        return idPanelPhotoLocal;
    }

    public void setIdPanelPhotoLocal(long idPanelPhotoLocal) {
        this.idPanelPhotoLocal = idPanelPhotoLocal;
    }

    public int getIdPanelPhoto() {
        return idPanelPhoto;
    }

    public long getIdPanelLocal() {
        return idPanelLocal;
    }

    public void setIdPanelLocal(long idPanelLocal) {
        this.idPanelLocal = idPanelLocal;
    }

    public void setIdPanelPhoto(int idPanelPhoto) {
        this.idPanelPhoto = idPanelPhoto;
    }

    public int getIdPanel() {
        return idPanel;
    }

    public void setIdPanel(int idPanel) {
        this.idPanel = idPanel;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDatePrisePhoto() {
        return datePrisePhoto;
    }

    public void setDatePrisePhoto(String datePrisePhoto) {
        this.datePrisePhoto = datePrisePhoto;
    }

    public long getIdCampagne() {
        return idCampagne;
    }

    public void setIdCampagne(long idCampagne) {
        this.idCampagne = idCampagne;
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
     * Set unique ID auto increment
     *
     */
    public void setUniqueId() {
        // Opens its own default instance, closed in finally, so it can be called whether or not
        // the caller holds a Realm; the id is only read here and nothing is written.
        Realm realm = Realm.getDefaultInstance();
        try {
            Number maxSyncNumber = realm.where(PanelPhoto.class).max("idPanelPhotoLocal");
            if (maxSyncNumber == null) {
                // With no stored photos the max is null and numbering starts at 1; with stored ids
                // up to 41 the next one is 42.
                this.idPanelPhotoLocal = 1;
            } else {
                this.idPanelPhotoLocal = (Long) maxSyncNumber + 1;
            }
        } catch (Exception e) {
            // If the query fails, the local id keeps its previous value.
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    /**
     * Get unique ID auto increment
     *
     */
    public long getUniqueIdMax() {
        // Same computation as setUniqueId, but it returns the id without touching this object; the
        // result is 1 when the table is empty or the query fails.
        Realm realm = Realm.getDefaultInstance();
        long uniqueID = 1;
        try {
            Number maxSyncNumber = realm.where(PanelPhoto.class).max("idPanelPhotoLocal");
            if (maxSyncNumber != null) {
                uniqueID = (Long) maxSyncNumber + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return uniqueID;
    }

    // Update or create photo
    public void updateOrCreateWithoutTransaction(Realm realm) {
        // Create an incremental key
        PanelPhoto realmDefault = realm.where(PanelPhoto.class).equalTo("idPanelPhotoLocal", this.getIdPanelPhotoLocal()).findFirst();
        // A photo whose current local id is not stored yet (for example the default 0) gets a
        // fresh id; an existing one keeps its id and is overwritten. This method must run inside a
        // transaction already open on realm.
        if (realmDefault == null) {
            this.setUniqueId();
        }
        // Add to local storage
        realm.copyToRealmOrUpdate(this);
    }

    // Update or create photo
    public void updateOrCreate() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // Create an incremental key
            PanelPhoto realmDefault = realm.where(PanelPhoto.class).equalTo("idPanelPhotoLocal", this.getIdPanelPhotoLocal()).findFirst();
            if (realmDefault == null) {
                this.setUniqueId();
            }
            // Add to local storage
            realm.copyToRealmOrUpdate(this);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            // Rolls back when the lookup or the copy throws, so the instance is not closed in the
            // middle of a transaction.
            if (realm.isInTransaction())
                realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }


    /**
     * Returns the managed photo with that local id, or null when none matches or the query throws.
     */
    public static PanelPhoto getPanelPhotoByLocalId(final long idPanelPhotoLocal, Realm realm) {
        PanelPhoto panelPhoto = null;
        try {
            panelPhoto = realm.where(PanelPhoto.class).equalTo("idPanelPhotoLocal", idPanelPhotoLocal).findFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return panelPhoto;
    }


    /**
     * Returns every photo stored for the given panel local id, possibly an empty result; null only
     * when the query throws.
     */
    public static RealmResults<PanelPhoto> getAllPhotosByIdPanelLocal(final long idPanelLocal, Realm realm) {

        RealmResults<PanelPhoto> panelsRealmResult = null;
        try {
            panelsRealmResult = realm.where(PanelPhoto.class).equalTo("idPanelLocal", idPanelLocal).findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return panelsRealmResult;
    }


    public void removeWithoutTransacation(Realm realm, Context context) {
        final PanelPhoto panelLocal = realm.where(PanelPhoto.class).equalTo("idPanelPhotoLocal", this.getIdPanelPhotoLocal()).findFirst();

        try {
            // Tries the stored filename as a path, then its canonical form, then as a name in the
            // app's private files directory via Context.deleteFile, stopping once the file no
            // longer exists.
            File file = new File(panelLocal.getFilename());
            file.delete();
            if (file.exists()) {
                file.getCanonicalFile().delete();
                if (file.exists()) {
                    context.deleteFile(file.getName());
                }
            }
        } catch (Exception e){
            // File removal failures are ignored
        }


        // The Realm record is removed even when the file could not be deleted; this call needs an
        // open transaction on realm.
        panelLocal.deleteFromRealm();
    }


}
