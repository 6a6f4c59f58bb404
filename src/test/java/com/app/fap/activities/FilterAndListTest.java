/*
 * Drives the panel filter screen and the panel list together. The filter spinners cascade: picking
 * a region, department or canton reloads the next spinner. Each choice is written to preferences
 * through UtilsFilter, and the list screen started by the filter reads those preferences. The
 * tests also cover list paging by a pull gesture, the item popup's actions and broadcast answers,
 * campaigns with empty names, and a user who has no campaigns.
 */
package com.app.fap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.fragments.ListPanelsFragment;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.UtilsFilter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class FilterAndListTest extends FapTestCase {

    /**
     * Collects every entry of the spinner's adapter in order. The null check sits in the loop
     * condition, so a spinner with no adapter yet gives an empty list instead of throwing.
     */
    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            items.add(spinner.getAdapter().getItem(i));
        return items;
    }

    /**
     * Selects an entry, then blocks until the dependent spinner holds exactly nextItems in that
     * order, because the dependent spinner is reloaded asynchronously after the selection.
     */
    private static void choose(Spinner spinner, int position, Spinner next, String... nextItems) {
        spinner.setSelection(position);
        // The cast makes List.of spread the strings as separate elements, so equals compares them
        // one by one against the adapter items.
        idleUntil(() -> items(next).equals(List.of((Object[]) nextItems)));
    }

    /**
     * The list view lives inside the pull-to-refresh wrapper, so its count includes the header row
     * that the assertions below add as 1.
     */
    private static ListView list(ListPanelActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.list_panel)).getRefreshableView();
    }

    @Test
    public void filtersNarrowDownToTheCommunesAndTheListShowsTheirPanels() {
        startMain(connectJean());
        FilterPanelActivity filter = Robolectric.buildActivity(FilterPanelActivity.class).setup().get();
        Spinner state = filter.findViewById(R.id.spinnerStatePanel), campaign = filter.findViewById(R.id.spinnerCampaign),
                region = filter.findViewById(R.id.spinnerRegion), departement = filter.findViewById(R.id.spinnerDepartement),
                canton = filter.findViewById(R.id.spinnerCaton), commune = filter.findViewById(R.id.spinnerCommune);
        // Only the number of panel states is checked here, not their labels.
        assertEquals(5, items(state).size());
        assertEquals(List.of("Toutes les campagnes", "Municipales Paris Centre", "Régionales Ouest et Oise"), items(campaign));
        assertEquals(List.of("Toutes les régions", "Île-de-France", "Hauts-de-France"), items(region));
        // Position 2 is Hauts-de-France, which leaves Oise as its only department; positions 1
        // below then pick Oise and then Chantilly.
        choose(region, 2, departement, "Tous les départements", "Oise");
        choose(departement, 1, canton, "Tous les cantons", "Chantilly", "Senlis");
        choose(canton, 1, commune, "Toutes les communes", "Chantilly");
        // The commune spinner has no dependent spinner, so it is set directly instead of going
        // through choose.
        commune.setSelection(1);
        state.setSelection(1);
        campaign.setSelection(2);
        // Lets the selection listeners run so the three choices reach preferences before they are
        // read.
        idle();
        assertEquals("Chantilly", UtilsFilter.getCommuneFilterFromPreferences(filter));
        // State position 1 is stored as 2, and campaign position 2 (Régionales Ouest et Oise) is
        // stored as 2 too.
        assertEquals(2, UtilsFilter.getPanelStateFilterFromPreferences(filter));
        assertEquals(2, UtilsFilter.getCampagneFilterFromPreferences(filter));

        filter.findViewById(R.id.buttonFiltrer).performClick();
        // The filter button starts the list for a result; that same intent is reused below to
        // build the list again after the reset.
        Intent intent = shadowOf(filter).getNextStartedActivityForResult().intent;
        ListPanelActivity list = Robolectric.buildActivity(ListPanelActivity.class, intent).setup().get();
        assertEquals(3, list(list).getCount()); // the header row and panels 23 and 28

        filter.findViewById(R.id.buttonReset).performClick();
        idle();
        // After the reset, the state filter is NO_FILTER and the campaign is stored as -1.
        assertEquals(UtilsFilter.NO_FILTER, UtilsFilter.getPanelStateFilterFromPreferences(filter));
        assertEquals(-1, UtilsFilter.getCampagneFilterFromPreferences(filter));
        list = Robolectric.buildActivity(ListPanelActivity.class, intent).setup().get();
        // With no filter, the list shows the header plus exactly one page of NB_PANEL_LIMIT
        // panels.
        assertEquals(1 + Constant.NB_PANEL_LIMIT, list(list).getCount());

        // Its map button closes the list and the filter screen.
        list.findViewById(R.id.fabMapHome).performClick();
        // Hands the list's result back to the filter screen manually, so the filter can react to
        // it and finish as well.
        shadowOf(filter).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(list.isFinishing() && filter.isFinishing());
    }

    /** "Toutes les régions" and "Tous les départements" filter nothing: every canton and commune is listed. */
    @Test
    public void theAllChoicesListEveryCantonAndCommune() {
        startMain(connectJean());
        FilterPanelActivity filter = Robolectric.buildActivity(FilterPanelActivity.class).setup().get();
        Spinner canton = filter.findViewById(R.id.spinnerCaton), commune = filter.findViewById(R.id.spinnerCommune);
        // The communes arrive last in the cascade, so waiting for them means every spinner has
        // loaded.
        idleUntil(() -> items(commune).size() > 0);
        assertEquals(List.of("Tous les cantons", "Paris-15", "Paris-16", "Paris-7", "Boulogne-Billancourt-1",
                "Issy-les-Moulineaux", "Montrouge", "Chantilly", "Senlis"), items(canton));
        assertEquals(List.of("Toutes les communes", "Paris 4e Arrondissement", "Paris 5e Arrondissement", "Paris 3e Arrondissement",
                "Paris 11e Arrondissement", "Boulogne-Billancourt", "Issy-les-Moulineaux", "Montrouge", "Chantilly", "Senlis"), items(commune));
    }

    @Test
    public void theListPagesOnAPullAndItsPopupOpensTheActions() {
        MainActivity main = startMain(connectJean());
        ListPanelActivity activity = Robolectric.buildActivity(ListPanelActivity.class).setup().get();
        ListView list = list(activity);
        // Scrolls to the last row of the first page so the upward drag below counts as a pull for
        // the next page.
        list.setSelection(Constant.NB_PANEL_LIMIT);
        idle();
        // A finger goes down at y 300, moves up to y 200 and lifts: a pull-up gesture on the list.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
        idle();
        // After the pull the list has the header plus 30 panels.
        assertEquals(1 + 30, list.getCount());

        // Button ids are looked up by their resource names, so each name must match an id in the
        // popup layout.
        String[] starts = {"buttonNo", "buttonYes", "buttonSignalerAbsent"};
        for (String button : starts) {
            // Position 1 is the first panel, just after the header row.
            shadowOf(list).performItemClick(1);
            Dialog popup = ShadowDialog.getLatestDialog();
            assertEquals("Municipales Paris Centre", ((TextView) popup.findViewById(R.id.textViewTitle)).getText().toString());
            popup.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName())).performClick();
            // Yes and Signaler absent open a confirmation dialog that must be accepted before
            // anything starts; No starts the itinerary directly.
            if (!button.equals("buttonNo"))
                ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(button.equals("buttonNo") ? ItinaryActivity.class.getName() : AddPanelActivity.class.getName(), next.getComponent().getClassName());
            // No passes no validation extra (read as 0), Yes passes IS_VALIDATION_PANEL and the
            // absent report passes IS_REPORTING_PANEL.
            assertEquals(button.equals("buttonNo") ? 0 : button.equals("buttonYes") ? Constant.IS_VALIDATION_PANEL : Constant.IS_REPORTING_PANEL,
                    next.getIntExtra(Constant.KEY_VALIDATION_PANEL, 0));
        }

        activity.findViewById(R.id.fabNewPanel).performClick();
        assertEquals(Constant.IS_NEW_PANEL, shadowOf(activity).getNextStartedActivity().getIntExtra(Constant.KEY_VALIDATION_PANEL, 0));
        // AddPanelActivity's answer once the panel is saved.
        activity.sendBroadcast(new Intent("from_create_panel").putExtra("KEY_FROM_ADDPANEL", Constant.IS_VALIDATION_PANEL));
        idle();
        assertEquals(activity.getString(R.string.validation_panneau_success1) + activity.getString(R.string.validation_panneau_success2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewResult)).getText().toString());

        main.pushFragment(ListPanelsFragment.newInstance());
        idle();
        // The view is read through another newInstance() call, so this line depends on that call
        // returning the fragment pushed above.
        assertEquals(30, ((ListView) ListPanelsFragment.newInstance().getView().findViewById(R.id.listViewPannel)).getCount());
    }

    @Test
    public void aCampaignWithoutNameLeavesTheOthersTheirIds() {
        // With campaign 1's name empty, that campaign is left out of the spinner.
        server.getCampagne(1).nom = "";
        startMain(connectJean());
        FilterPanelActivity filter = Robolectric.buildActivity(FilterPanelActivity.class).setup().get();
        Spinner campaign = filter.findViewById(R.id.spinnerCampaign);
        assertEquals(List.of("Toutes les campagnes", "Régionales Ouest et Oise"), items(campaign));
        campaign.setSelection(1);
        idle();
        // Position 1 now holds the campaign whose id is 2, and its id is what gets stored, not its
        // position.
        assertEquals(2, UtilsFilter.getCampagneFilterFromPreferences(filter));
    }

    @Test
    public void aUserWithoutCampaignsStillGetsTheStateAndRegionFilters() {
        InscriptionActivity signUp = Robolectric.buildActivity(InscriptionActivity.class).setup().get();
        // Signs up a new local user who has no campaigns; errorIndex 5 only selects which field's
        // error is returned, and that value is ignored here.
        InscriptionActivityTest.submit(signUp, 5, "Paul", "Durand", "0601020304", "paul.durand@example.com", "Secret1", "Secret1");
        FilterPanelActivity filter = Robolectric.buildActivity(FilterPanelActivity.class).setup().get();
        assertEquals(5, items(filter.findViewById(R.id.spinnerStatePanel)).size());
        assertEquals("Toutes les régions", items(filter.findViewById(R.id.spinnerRegion)).get(0));
    }
}
