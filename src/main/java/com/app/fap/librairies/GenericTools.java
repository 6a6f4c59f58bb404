/*
 * Stateless static helpers for screens: form-field checks that put an error on the field, a
 * network check, version-part parsing, in-place JPEG rotation and file deletion, coordinate
 * checks, reverse geocoding, a free-space check, and handing a route to a navigation app or a
 * browser. The field checks build on one another: the e-mail check runs the filled check, which
 * runs the EditText blank test, which runs the String one. Rotation and deletion both pass their
 * argument through toFilePath, so they take a plain path or a file URI alike.
 */
package com.app.fap.librairies;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ImageView;

import com.app.fap.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GenericTools {

    private static final String TAG = "GenericTools";

    /**
     * True for null, "" and blanks only.
     */
    public static boolean isNullOrEmpty(String value) {
        // trim drops leading and trailing characters up to the space character, so "  \t" counts
        // as empty and " a " does not.
        return value == null || value.trim().isEmpty();
    }

    /**
     * True when the field is null or holds only blanks.
     */
    public static boolean isNullOrEmpty(EditText editText) {
        // Each link is checked before the next one is used, so a field with no text returns true
        // instead of throwing.
        return editText == null || editText.getText() == null || isNullOrEmpty(editText.getText().toString());
    }

    /**
     * Sets the "veuillez remplir ce champ" error on an empty field and returns false.
     */
    public static boolean isEditTextFilled(Context context, EditText editText) {
        if (isNullOrEmpty(editText)) {
            // A null field fails without any error shown, since there is no view to mark.
            if (editText != null)
                editText.setError(context.getString(R.string.veuillez_remplir_ce_champ));
            return false;
        }
        return true;
    }

    /**
     * An empty field gets the "veuillez remplir ce champ" error and a malformed address the
     * invalid e-mail error; both return false.
     */
    public static boolean isNotEmptyAndValidEmail(Context context, EditText editText) {
        if (!isEditTextFilled(context, editText))
            return false;
        String email = editText.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editText.setError(context.getString(R.string.tools_email_invalide));
            return false;
        }
        return true;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isDeviceOnline(Context context) {
        if (context == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network is read as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The number at the given index of a split version, e.g. ["2", "1", "4"] and 1 give 1. A
     * missing index gives 0, and a part with trailing letters gives its leading digits ("4b" gives
     * 4, "b" gives 0).
     */
    public static int convertStringToIntIfExist(String[] values, int index) {
        // A null array, an index out of range on either side and a null part all give 0.
        if (values == null || index < 0 || index >= values.length || values[index] == null)
            return 0;
        String value = values[index].trim();
        int end = 0;
        // Only leading digits count, and a sign is not one: "-3" gives 0, and " 12rc" gives 12
        // after the trim.
        while (end < value.length() && Character.isDigit(value.charAt(end)))
            end++;
        if (end == 0)
            return 0;
        try {
            // A run of digits too long for an int, such as "99999999999", makes parseInt throw,
            // and that gives 0 too.
            return Integer.parseInt(value.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rotates the JPEG at the path (a plain path or a file:// URI) by the given degrees and writes
     * it back in place. The EXIF orientation is not copied, so the picture is not turned twice.
     */
    public static boolean rotateImageWithDegrees(String imagePath, int degrees) {
        String path = toFilePath(imagePath);
        if (isNullOrEmpty(path))
            return false;
        // decodeFile gives null for a missing or undecodable file, so nothing is written in that
        // case.
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null)
            return false;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the rotated copy; at 90 degrees a 4000x3000 picture becomes
        // 3000x4000.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "rotateImageWithDegrees: " + e.getMessage());
            return false;
        } finally {
            // createBitmap can hand back the source itself when the matrix changes nothing, as for
            // 0 degrees, so the copy is recycled only when it is a separate bitmap and one bitmap
            // is never recycled twice.
            if (rotated != source)
                rotated.recycle();
            source.recycle();
        }
    }

    /**
     * Latitude in [-90, 90], longitude in [-180, 180], and not the 0,0 of a missing position.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        // NaN needs its own test: every comparison with NaN is false, so the range checks below
        // would let it through.
        if (Double.isNaN(latitude) || Double.isNaN(longitude))
            return false;
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
            return false;
        // For example, 48.85, 2.35 passes, 0, 2.35 passes, and 0, 0 fails, because only both zeros
        // together are rejected.
        return !(latitude == 0 && longitude == 0);
    }

    /**
     * The addresses the Geocoder finds at the location (at most one), or null without a location,
     * without a result or on a Geocoder failure. It blocks, so call it off the main thread.
     */
    public static List<Address> locationToLocalityAddress(Location location, Context context) {
        if (location == null || context == null)
            return null;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // At most one result is asked for; the Geocoder throws IOException when its service
            // cannot be reached and IllegalArgumentException for a latitude or longitude out of
            // range, and both are caught below.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty())
                return null;
            return addresses;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "locationToLocalityAddress: " + e.getMessage());
            return null;
        }
    }

    /**
     * True when at least the given number of bytes is free on the external storage (isExternal)
     * or on the internal data storage.
     */
    public static boolean isMemorySizeAvailableAndroid(long sizeInBytes, boolean isExternal) {
        File directory = isExternal ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        // A storage root that is not there yet is measured on its nearest existing parent.
        while (directory != null && !directory.exists())
            directory = directory.getParentFile();
        if (directory == null)
            return false;
        // getUsableSpace gives 0 for a path that names no partition, which is why an existing
        // directory is measured; a requested size of 0 or less is always met.
        return directory.getUsableSpace() >= sizeInBytes;
    }

    /**
     * True when the view shows a picture: a bitmap drawable holding a bitmap. A view emptied with
     * setImageBitmap(null) keeps a bitmap drawable without bitmap, which does not count.
     */
    public static boolean hasImage(ImageView imageView) {
        if (imageView == null)
            return false;
        Drawable drawable = imageView.getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    /**
     * Hands the route from -> to over to a navigation app (a google.navigation intent to the
     * destination), or else to a directions web page with both points, driving.
     */
    public static void displayItinary(LatLng from, LatLng to, Context context) {
        // Without a destination or a context nothing starts; a null origin is allowed and only the
        // web fallback would use it.
        if (to == null || context == null)
            return;
        String destination = to.latitude + "," + to.longitude;
        // The navigation intent carries only the destination, with mode d for driving.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destination + "&mode=d"));
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the application context or a service gets the flag.
        if (!(context instanceof Activity))
            navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(navigation);
        } catch (ActivityNotFoundException e) {
            // Reached only when no app handles the navigation URI; for example, 48.85,2.35 to
            // 48.86,2.29 ends in &origin=48.85,2.35&destination=48.86,2.29&travelmode=driving.
            String url = "https://www.google.com/maps/dir/?api=1"
                    + (from != null ? "&origin=" + from.latitude + "," + from.longitude : "")
                    + "&destination=" + destination
                    + "&travelmode=driving";
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity))
                browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(browser);
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "displayItinary: no app to show the route");
            }
        }
    }

    /**
     * Deletes the file at the path (a plain path or a file:// URI); true when it is gone.
     */
    public static boolean deletePhysicalFile(String filePath) {
        String path = toFilePath(filePath);
        if (isNullOrEmpty(path))
            return false;
        File file = new File(path);
        // A file that is already gone counts as deleted, so a second call also returns true.
        return !file.exists() || file.delete();
    }

    private static String toFilePath(String pathOrUri) {
        if (pathOrUri != null && pathOrUri.startsWith("file:"))
            return Uri.parse(pathOrUri).getPath();
        return pathOrUri;
    }
}
