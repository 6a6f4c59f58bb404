/*
 * Adds an agent's phone to FapTestCase's device. It registers a camera activity that answers
 * image-capture intents and clears FileProvider's per-process cache. It also provides helpers that
 * log in, drive the map, popups, dialogs and drawer, and play the camera and the network. login
 * stores the main screen in main, which openPanel and drawer read, so a test must log in before
 * calling them. Each helper runs the main looper with idle() before it reads the next popup,
 * dialog or started activity.
 */
package com.app.fap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.app.fap.activities.AddPanelActivity;
import com.app.fap.activities.MainActivity;
import com.app.fap.models.Panel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import io.realm.Realm;

/** An agent's phone (validated Wi-Fi, a camera app), logged in on the main screen with its panels. */
public abstract class AgentTestCase extends FapTestCase {

    /**
     * Set by login; openPanel and drawer throw a NullPointerException if no login has run yet.
     */
    protected MainActivity main;
    /**
     * The active network as it stands at set-up, kept so that setOnline(true) can restore it after
     * setOnline(false) has cleared it.
     */
    private static NetworkInfo network;

    @Before
    public void setUpPhone() throws Exception {
        network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Intents sent through startActivity carry the default category, and a filter without it
        // would not match them.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        // FileProvider keeps its folders per authority for the process; each test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence the reflection and the null receiver on the next
        // line.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Logs in from the launcher (accepting the RGPD text if asked) and waits for the panels. */
    protected MainActivity login(String login, String password) {
        // connect logs in and returns the started intent; startMain opens the screen and waits for
        // its requests before main is returned.
        return main = startMain(connect(login, password));
    }

    protected MainActivity login() {
        return login(JEAN, "Azerty123");
    }

    protected static AddPanelActivity startedAddPanel() {
        return Robolectric.buildActivity(AddPanelActivity.class, started(AddPanelActivity.class.getName())).setup().get();
    }

    protected static Panel panel(int idPanel) {
        // Queries the default Realm on the calling thread. The result is null when no panel has
        // that idPanel, and callers such as openPanel then fail on getLatitude.
        return Realm.getDefaultInstance().where(Panel.class).equalTo("idPanel", idPanel).findFirst();
    }

    /** Zooms on the panel and taps its pin, its popup's validate (or report) button, then yes. */
    protected AddPanelActivity openPanel(int idPanel, boolean validate) {
        MapView view = (MapView) ((ViewGroup) main.findViewById(R.id.container_map)).getChildAt(0);
        GoogleMap[] map = new GoogleMap[1];
        // map[0] is read right away, so this relies on getMapAsync calling back before it returns;
        // otherwise map[0] stays null.
        view.getMapAsync(googleMap -> map[0] = googleMap);
        LatLng position = new LatLng(panel(idPanel).getLatitude(), panel(idPanel).getLongitude());
        // Centres the camera on the panel so that its pin is on screen before the position is
        // projected to pixels.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
        idle();
        Point point = map[0].getProjection().toScreenLocation(position);
        // A press and release at the same pixel, both with event time 0, make a tap on the pin.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle();
        // After the pin tap, the latest popup window is the panel's popup: validate picks
        // buttonYes and report picks buttonNo.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(validate ? R.id.buttonYes : R.id.buttonNo).performClick();
        // Answers yes to the confirmation dialog, which leads the app to start AddPanelActivity.
        press(R.id.buttonYes);
        return startedAddPanel();
    }

    /** The camera app writes a real JPEG where the app asked, and answers OK. */
    protected static void takePhoto(AddPanelActivity activity) throws Exception {
        // Tapping the first picture slot makes the app send the capture intent that started()
        // picks up next.
        activity.findViewById(R.id.imageViewPicture1).performClick();
        Intent capture = started(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Rebuilds the target file from the URI's last segment, assuming the provider maps it to
        // the app's external Pictures folder.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // An RGB image without alpha, because ImageIO's JPEG writer does not handle an alpha
        // channel.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // No data intent, as with a camera that saved to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        idle();
    }

    /** Taps the drawer's entry: the screen it shows. */
    protected View drawer(int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return main.getActiveFragment().getView();
    }

    protected static void press(int buttonId) {
        // Throws a NullPointerException when no dialog has been shown yet or when the dialog lacks
        // that button.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /** The message (or question) of the app's dialog on screen, null when none shows. */
    protected static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, hence the isShowing check.
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView text = dialog.findViewById(R.id.textViewResult);
        // Result dialogs show textViewResult and question dialogs show textViewQuestion; a dialog
        // with neither throws a NullPointerException.
        return (text != null ? text : (TextView) dialog.findViewById(R.id.textViewQuestion)).getText().toString();
    }

    /** A finger's tap (pressed, then released). */
    protected static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The release comes 10 ms after the press, at the same view-local point (1, 1).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    protected static void setOnline(boolean online) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(online ? network : null);
    }
}
