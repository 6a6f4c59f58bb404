package com.app.fap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.activities.FilterPanelActivity;
import com.app.fap.activities.ItinaryActivity;
import com.app.fap.activities.MainActivity;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagne;
import com.app.fap.models.Panel;
import com.app.fap.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

public class HomeMapTest extends FapTestCase {

    /**
     * Set in each test after the main activity has started, by way of HomeFragment.getInstance.
     * The helpers below read it.
     */
    private HomeFragment home;

    private GoogleMap map() {
        // This is the extensions library's map, which exposes the displayed markers and the
        // clusters the tests inspect.
        return ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.container_map)).getExtendedMap();
    }

    private void tap(Marker marker) {
        // A tap is a down event and then an up event 10 ms later, both at the marker's projected
        // pixel and dispatched to the map's view. Idling afterwards lets the click handlers and
        // camera moves run.
        Point p = map().getProjection().toScreenLocation(marker.getPosition());
        View view = home.getChildFragmentManager().findFragmentById(R.id.container_map).getView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** The displayed marker of the panel, or the cluster holding it. */
    private Marker shown(int idPanel) {
        // A cluster is returned instead of the panel's own marker, so two panels at one point give
        // the very same marker object.
        for (Marker m : map().getDisplayedMarkers())
            for (Marker one : m.isCluster() ? m.getMarkers() : List.of(m))
                if (one.getData() instanceof Panel && ((Panel) one.getData()).getIdPanel() == idPanel)
                    return m;
        return null;
    }

    private List<Integer> shownStates() {
        List<Integer> states = new ArrayList<>();
        // Markers whose data is not a Panel, such as the user's pin, are skipped.
        for (Marker m : map().getDisplayedMarkers())
            if (m.getData() instanceof Panel)
                states.add(((Panel) m.getData()).getIdStatePanel());
        return states;
    }

    @Test
    public void pinsClustersFilterAndPopup() {
        // Both calls take the same arguments, so the two new panels sit at one point and are drawn
        // as one cluster until it is spread.
        int a = server.createPanel(1, 48.862, 2.344, 2), b = server.createPanel(2, 48.862, 2.344, 2);
        MainActivity main = startMain(connectJean());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // the map's refresh after the download
        home = HomeFragment.getInstance();
        Realm realm = Realm.getDefaultInstance();
        // Five pins (one per state) marked with each campaign's colour.
        for (Campagne campagne : realm.where(Campagne.class).findAll())
            assertEquals(5, home.campagnePins.get(campagne.getIdCampagne()).size());
        boolean userPin = false;
        for (Marker m : map().getMarkers())
            userPin |= m.getData() instanceof User;
        assertTrue(userPin);
        // Both new panels must resolve to one and the same cluster marker.
        Marker cluster = shown(a);
        assertTrue(cluster.isCluster() && cluster == shown(b));

        // A panel's popup; validate and report only for the states that allow them.
        tap(shown(4));
        // Panel 4's state hides the validate and report buttons. Panel 13's state shows them, and
        // its popup is filled with its campaign, status and address fields.
        assertEquals(View.GONE, home.popupView.findViewById(R.id.containerActionButton).getVisibility());
        tap(shown(13));
        assertTrue(home.popupView.isAttachedToWindow());
        assertEquals(View.VISIBLE, home.popupView.findViewById(R.id.containerActionButton).getVisibility());
        String[] fields = {"Municipales Paris Centre", "À afficher", "25 rue de Rivoli 75004 Paris", "75004", "Paris", "7e circonscription de Paris"};
        int[] ids = {R.id.textViewTitle, R.id.textViewStatut, R.id.textViewAdresse, R.id.textViewCodePostal, R.id.textViewNumArrond, R.id.textViewCirconscription};
        for (int i = 0; i < ids.length; i++)
            assertEquals(fields[i], ((TextView) home.popupView.findViewById(ids[i])).getText().toString());
        // The comment block stays hidden for this panel.
        assertEquals(View.GONE, home.popupView.findViewById(R.id.containerCommentaire).getVisibility());

        // The state filter list counts the panels; a state shows only its panels.
        home.fabFilterMap.performClick();
        idle();
        ListView list = home.listViewFilterMap;
        assertEquals(View.VISIBLE, list.getVisibility());
        // There is one count per state row, in list order.
        String[] counts = {"14", "6", "3", "3", "32"};
        for (int i = 0; i < counts.length; i++)
            assertEquals(counts[i], ((TextView) list.getChildAt(i).findViewById(R.id.textViewFilterCount)).getText().toString());
        // Choosing the second row leaves only state 3 among the drawn panels; the TreeSet removes
        // repeats before the comparison. The fifth row is chosen next so that panels a and b are
        // drawn again for the cluster steps.
        shadowOf(list).performItemClick(1);
        assertEquals(List.of(3), new ArrayList<>(new java.util.TreeSet<>(shownStates())));
        shadowOf(list).performItemClick(4);

        // Taps on the cluster zoom in; from zoom 18 they spread it.
        while (map().getCameraPosition().zoom < 18)
            tap(shown(a));
        // Each tap on the cluster below zoom 18 zooms the camera in. At 18 the markers are still
        // clustered, and one more tap spreads them to separate positions.
        assertTrue(shown(a).isCluster());
        tap(shown(a));
        assertTrue(!shown(a).isCluster() && !shown(a).getPosition().equals(shown(b).getPosition()));
        // Tapping b's own marker once it is spread opens b's popup.
        tap(shown(b));
        assertEquals("Régionales Ouest et Oise", ((TextView) home.popupView.findViewById(R.id.textViewTitle)).getText().toString());
        assertTrue(home.popupView.isAttachedToWindow());
    }

    /** The missing panels' count (states 4 and 7) keeps to the campaign chosen in the filters. */
    @Test
    public void theMissingCountKeepsToTheChosenCampaign() {
        // One panel is added in state 7, one of the two states counted as missing.
        server.createPanel(1, 48.862, 2.344, 7);
        startMain(connectJean());
        // The filter screen is built separately here. Choosing its third campaign must change the
        // count in the third row of the home fragment's filter list to just this panel.
        FilterPanelActivity filter = Robolectric.buildActivity(FilterPanelActivity.class).setup().get();
        ((Spinner) filter.findViewById(R.id.spinnerCampaign)).setSelection(2);
        idle();
        home = HomeFragment.getInstance();
        home.fabFilterMap.performClick();
        idle();
        assertEquals("1", ((TextView) home.listViewFilterMap.getChildAt(2).findViewById(R.id.textViewFilterCount)).getText().toString());
    }

    @Test
    public void floatingMenuOpensTheScreensAndAsksToWaitAfterACreation() {
        MainActivity main = startMain(connectJean());
        home = HomeFragment.getInstance();
        // Opening the menu without animation shows the itinerary button, because the next-panel
        // option is on by default here.
        home.fabMenu.open(false);
        idle();
        assertEquals(View.VISIBLE, home.fabItineraire.getVisibility());
        home.fabItineraire.performClick();
        assertEquals(ItinaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        home.fabNouveauPanneau.performClick();
        // Both creation buttons open the validation screen, and the KEY_VALIDATION_PANEL extra
        // tells a new panel apart from a report.
        assertEquals(Constant.IS_NEW_PANEL, shadowOf(main).getNextStartedActivity().getIntExtra(Constant.KEY_VALIDATION_PANEL, 0));
        home.fabSignalerAbsent.performClick();
        assertEquals(Constant.IS_NEW_REPORTING_PANEL, shadowOf(main).getNextStartedActivity().getIntExtra(Constant.KEY_VALIDATION_PANEL, 0));
        home.fabListePanneaux.performClick();
        // The list button's screen is started after a delay, so two seconds of looper time pass
        // before it is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(FilterPanelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A panel creation is recorded ten minutes ago. A new report is then refused with a
        // message asking to wait 20 minutes, and no screen is started.
        UtilsUser.savePanelLastTime(main, System.currentTimeMillis() - 10 * 60000);
        home.fabSignalerAbsent.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("patienter 20 min"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the option turned off, a restarted main screen keeps the itinerary button hidden
        // from the start.
        FapTools.setIsProchainPanneau(main, false);
        startMain(main.getIntent());
        assertEquals(View.GONE, HomeFragment.getInstance().fabItineraire.getVisibility());
    }

    @Test
    public void theMapDrawsAtMostItsMaximumOfPanels() {
        // Exactly the maximum number of extra panels is placed at one point. Together with the
        // seeded ones, this gives more panels than may be drawn.
        for (int i = 0; i < Constant.PANEL_NUMBER_MAX_MAP; i++)
            server.createPanel(1, 48.857, 2.353, 2);
        startMain(connectJean());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        home = HomeFragment.getInstance();
        // The user's pin and PANEL_NUMBER_MAX_MAP of the panels in view.
        assertEquals(Constant.PANEL_NUMBER_MAX_MAP + 1, map().getMarkers().size());
    }
}
