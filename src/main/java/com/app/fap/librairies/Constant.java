/*
 * Only constants, with no logic. The extra keys must match on both the sending and the reading
 * screen. The preference keys name ints kept through FapTools, so renaming one loses the value
 * already stored under the old name. The limits set paging and map sizes for the screens.
 */
package com.app.fap.librairies;

/**
 * Values shared by the screens: intent-extra and preference keys, the AddPanelActivity modes and
 * the paging and map limits.
 */
public class Constant {

    /*------------------------- Intent extras -------------------------*/

    /**
     * Mode of AddPanelActivity (an int, one of the IS_* values below).
     */
    public static final String KEY_VALIDATION_PANEL = "KEY_VALIDATION_PANEL";
    /**
     * Local id of a panel (a long).
     */
    public static final String KEY_ID_LOCAL_PANEL = "KEY_ID_LOCAL_PANEL";
    /**
     * Server id of a panel (an int).
     */
    public static final String KEY_ID_PANEL = "KEY_ID_PANEL";
    /**
     * Local id (a long) of the panel offered after a validation.
     */
    public static final String ID_NEXT_PANEL = "ID_NEXT_PANEL";
    /**
     * The visible map bounds (a LatLngBounds) inside the bundle held under CURSCREEN_USER_BUNDLE.
     */
    public static final String CURSCREEN_USER = "CURSCREEN_USER";
    /**
     * The key of the Bundle that holds CURSCREEN_USER, not of the bounds themselves.
     */
    public static final String CURSCREEN_USER_BUNDLE = "CURSCREEN_USER_BUNDLE";

    /*------------------------- AddPanelActivity modes -------------------------*/

    /**
     * Distinct ints, none of them -1, which the receivers read when the extra is missing.
     */
    public static final int IS_VALIDATION_PANEL = 1;
    /**
     * Any new mode also needs a value distinct from the others and from -1.
     */
    public static final int IS_REPORTING_PANEL = 2;
    public static final int IS_NEW_PANEL = 3;
    public static final int IS_NEW_REPORTING_PANEL = 4;

    /**
     * Report-cause id meaning "no cause": the title entry of the cause spinner.
     */
    public static final int NO_REASON = 0;

    /*------------------------- Preference keys -------------------------*/

    /**
     * Panels saved locally and waiting for the upload, and panels uploaded since, both ints.
     */
    public static final String COUNT_PANEL_TO_SYNC = "COUNT_PANEL_TO_SYNC";
    /**
     * Raised by one in BaseActivity.sendNextPhoto each time a panel and all its photos are
     * accepted.
     */
    public static final String COUNT_PANEL_SYNCRONYSED = "COUNT_PANEL_SYNCRONYSED";

    /*------------------------- Limits -------------------------*/

    /**
     * Pause, in minutes, between two panel creations.
     */
    public static final int PANEL_INTERVAL_TIMER = 30;
    /**
     * Most panels shown on a map at once.
     */
    public static final int PANEL_NUMBER_MAX_MAP = 300;
    /**
     * Panels added to the list per page.
     */
    public static final int NB_PANEL_LIMIT = 20;
    /**
     * Panels per page of the server's panel download.
     */
    public static final int NB_PANEL_LIMIT_DATA_SYNC = 10;
    /**
     * Zoom of the map when it is centred on the user.
     */
    public static final float DEFAULT_ZOOM = 14f;
}
