/*
 * Formats the current device time, in the default time zone, as sortable text; each call makes its
 * own formatter.
 */
package com.app.fap.librairies;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTools {

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss" (e.g. "2024-05-17 14:03:09"), with ASCII digits on any locale.
     */
    public static String getDateTodayToString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
