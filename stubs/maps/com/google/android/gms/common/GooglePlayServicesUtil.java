// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in map service is always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Always {@link ConnectionResult#SUCCESS}: the stand-in renderer needs no Play services app. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No dialog: the stand-in never reports an error to resolve. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // The real method returns a dialog for an error the user can resolve, such as a missing or
        // outdated services app. This stub ignores all three arguments.
        return null;
    }
}
