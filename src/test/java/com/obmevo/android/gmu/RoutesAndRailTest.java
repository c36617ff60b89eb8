/*
 * Follows a bus route from the routes list through one of its directions and a stop to that stop's
 * predictions. It also checks how predictions are ordered, timed, highlighted and spoken, how
 * favorites are made and removed from the predictions menu, what an unknown stop shows, and how
 * rail lines lead to station predictions and rail favorites. Screens that load asynchronously are
 * read through listOf, which polls until enough rows exist. Each next screen is opened from the
 * intent the previous one started, using follow. The predictions helper builds the stop screen
 * directly with fixed extras.
 */
package com.obmevo.android.gmu;

import static com.obmevo.android.gmu.AppHarness.color;
import static com.obmevo.android.gmu.AppHarness.rows;
import static com.obmevo.android.gmu.AppHarness.startServices;
import static com.obmevo.android.gmu.AppHarness.text;
import static com.obmevo.android.gmu.AppHarness.texts;
import static com.obmevo.android.gmu.AppHarness.waitFor;
import static com.obmevo.android.gmu.MainActivityTest.shown;
import static com.obmevo.android.gmu.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.obmevo.android.gmu.data.DatabaseHelper;
import com.obmevo.android.gmu.fragments.TrainLineStopsListFragment;
import com.obmevo.android.gmu.fragments.TrainStationPredictionsListFragment;
import com.obmevo.android.gmu.model.Favorite;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RoutesAndRailTest {

    @Before
    public void setUp() {
        startServices();
        // Registers Locale.US as available in the text-to-speech shadow, so that a language check
        // for it succeeds in the speech tests.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    /** The list of the fragment in the activity's container, once it holds at least min rows. */
    private static ListView listOf(ActionBarActivity activity, int container, int min) {
        // The fragment is looked up inside the condition on every poll, and again for the return
        // value. A fragment committed after the call, such as one following a navigation change,
        // is therefore the one that is read.
        waitFor(() -> {
            ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(container);
            return fragment.getListAdapter() != null && fragment.getListAdapter().getCount() >= min;
        });
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(container)).getListView();
    }

    /**
     * Consumes the next started intent, so consecutive calls walk forward through the screens. It
     * checks the target class and then runs the new activity's full lifecycle.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(to, intent).setup().get();
    }

    private static RouteStopPredictionsActivity predictions(String stopId, String routeId) {
        // The stop name and coordinates are fixed whatever the stop id is, so even stop 4242 gets
        // the header "Johnson Center\n#4242". A null route id means no route was chosen.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RouteStopPredictionsActivity.class)
                .putExtra("STOP_ID", stopId).putExtra("STOP_NAME", "Johnson Center")
                .putExtra("ROUTE_ID", routeId).putExtra("LATITUDE", 38.8304).putExtra("LONGITUDE", -77.3075);
        return Robolectric.buildActivity(RouteStopPredictionsActivity.class, intent).setup().get();
    }

    @Test
    public void aRouteLeadsThroughItsDirectionAndStopToPredictions() {
        MainActivity main = start();
        // Index 2 is the bus routes section.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        ListView routes = listOf(main, R.id.container, 3);
        assertEquals("Campus Shuttle", text(rows(routes).get(0), R.id.itemName));
        shadowOf(routes).performItemClick(0);

        RouteDetailsActivity details = follow(main, RouteDetailsActivity.class);
        // The title is the route id followed by ": Directions".
        assertEquals("cs: Directions", details.getSupportActionBar().getTitle());
        ListView directions = listOf(details, R.id.bus_route_detail_fragment, 2);
        assertEquals("Clockwise", text(rows(directions).get(0), R.id.itemName));
        shadowOf(directions).performItemClick(0);

        RouteDirectionsStopsActivity stops = follow(details, RouteDirectionsStopsActivity.class);
        ListView stopList = listOf(stops, R.id.bus_route_direction_stops_fragment, 6);
        List<View> stopRows = rows(stopList);
        assertEquals("Sandy Creek Transit Center", text(stopRows.get(0), R.id.itemName));
        assertEquals("Field House", text(stopRows.get(1), R.id.itemName));
        assertEquals("#1002", text(stopRows.get(5), R.id.itemSub));
        shadowOf(stopList).performItemClick(5);

        RouteStopPredictionsActivity predictions = follow(stops, RouteStopPredictionsActivity.class);
        assertEquals("Johnson Center", predictions.getSupportActionBar().getTitle());
        ListView list = listOf(predictions, R.id.bus_stop_predictions_fragment, 13);
        // The first row is a header that joins the stop name and the '#'-prefixed id with a
        // newline.
        assertEquals("Johnson Center\n#1002", text(rows(list).get(0), R.id.stop_name));
        // the chosen route came along: its first bus is highlighted
        assertEquals("cs", text(highlighted(list), R.id.itemRouteId));
    }

    /** The one prediction row drawn highlighted. */
    private static View highlighted(ListView list) {
        View highlighted = null;
        // Row 0, the header, is skipped. A row counts as highlighted when its prediction layout is
        // drawn gray, and the assertions require exactly one such row.
        for (View row : rows(list).subList(1, list.getAdapter().getCount())) {
            if (color(row, R.id.layoutPrediction) == list.getResources().getColor(R.color.gray)) {
                assertNull("one row only", highlighted);
                highlighted = row;
            }
        }
        assertNotNull("one row", highlighted);
        return highlighted;
    }

    @Test
    public void predictionsAreSortedTimedAndTheRouteHighlightedAndAnnounced() {
        RouteStopPredictionsActivity activity = predictions("1002", "cs");
        ListView list = listOf(activity, R.id.bus_stop_predictions_fragment, 13);
        List<View> rows = rows(list);
        // Starting at -1 allows a first prediction of 0 minutes. Each later value must be at least
        // the one before it.
        int previous = -1;
        for (View row : rows.subList(1, rows.size())) {
            int minutes = Integer.parseInt(text(row, R.id.itemPrediction).replace(" min", ""));
            assertTrue(minutes >= previous);
            previous = minutes;
            // The expected clock time is now plus the predicted minutes, formatted "h:mm a". For
            // example, 7 minutes after 2:58 PM gives "3:03 PM".
            String clock = DateTimeFormat.forPattern("h:mm a").print(new LocalDateTime().plusMinutes(minutes));
            assertEquals(clock, text(row, R.id.itemPredictionLocalTime));
        }
        View highlighted = highlighted(list);
        assertEquals("cs", text(highlighted, R.id.itemRouteId));
        assertEquals("Clockwise", text(highlighted, R.id.itemHeadSign));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech speech = Shadow.extract(tts);
        // Calling the init listener with SUCCESS by hand is what triggers the announcement for the
        // highlighted route.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        int minutes = Integer.parseInt(text(highlighted, R.id.itemPrediction).replace(" min", ""));
        // Zero minutes is announced with the route's name and "less than a minute". One minute
        // uses the singular. Any other value uses the route id and the plural, so 7 gives "The
        // next route cs bus should arrive in 7 minutes".
        String expected = minutes == 0 ? "The next route Campus Shuttle bus should arrive in less than a minute"
                : "The next route cs bus should arrive in " + minutes + (minutes == 1 ? " minute" : " minutes");
        assertEquals(expected, speech.getLastSpokenText());
    }

    @Test
    public void withAudioCuesOffNothingIsSpoken() {
        // The preference is turned off before the activity is built, so the setting is already in
        // effect at startup.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("audio_cues", false).commit();
        RouteStopPredictionsActivity activity = predictions("1002", "cs");
        listOf(activity, R.id.bus_stop_predictions_fragment, 13);
        // Even after predictions have loaded, no TextToSpeech instance was ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void aStopIsMadeAndRemovedAsFavoriteAndRefreshed() {
        RouteStopPredictionsActivity activity = predictions("1002", "cs");
        ListView list = listOf(activity, R.id.bus_stop_predictions_fragment, 13);
        DatabaseHelper db = new DatabaseHelper(activity);
        // The menu is read from the Toolbar that serves as the action bar, so the visibility of
        // each item can be checked.
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_make_favorite).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_favorite).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_make_favorite);
        // Idling lets the menu be rebuilt, after which the make and remove items swap visibility.
        shadowOf(activity.getMainLooper()).idle();
        menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertFalse(menu.findItem(R.id.action_make_favorite).isVisible());
        assertTrue(menu.findItem(R.id.action_remove_favorite).isVisible());
        Favorite favorite = db.getFavoriteByStopId("1002");
        // The stored favorite takes its type, name and coordinates from the intent that opened the
        // screen, for example longitude -77.3075.
        assertEquals("BUS", favorite.getType());
        assertEquals("Johnson Center", favorite.getProviderName());
        assertEquals(-77.3075, favorite.getLongitude(), 1e-9);

        shadowOf(activity).clickMenuItem(R.id.action_remove_favorite);
        assertNull(db.getFavoriteByStopId("1002"));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh drops the adapter immediately. The following listOf then waits for the reload to
        // fill it again.
        assertNull(list.getAdapter());
        listOf(activity, R.id.bus_stop_predictions_fragment, 13);
    }

    @Test
    public void anUnknownStopShowsOnlyTheHeader() {
        RouteStopPredictionsActivity activity = predictions("4242", null);
        // An unknown stop yields only the header row, so waiting for a single row is enough.
        ListView list = listOf(activity, R.id.bus_stop_predictions_fragment, 1);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(rows(list).get(0)).contains("Johnson Center\n#4242"));
    }

    @Test
    public void aRailLineListsItsStationsAndAStationItsPredictions() {
        MainActivity main = start();
        // Index 3 is the rail lines section. It holds a RoutesListFragment in the same container.
        main.getSupportActionBar().setSelectedNavigationItem(3);
        ListView lines = listOf(main, R.id.container, 6);
        assertEquals("Metro Blue Line", text(rows(lines).get(0), R.id.itemName));
        // while the feed is down, the line's screen says so
        System.setProperty("stubs.outage", "true");
        try {
            shadowOf(lines).performItemClick(0);
            waitFor(() -> texts(shown(main).getView()).contains("There was an error retrieving data"));
        } finally {
            // Clearing the property in finally keeps the rest of this test, and later tests, from
            // seeing the outage.
            System.clearProperty("stubs.outage");
        }
        main.onBackPressed();
        // After going back, the lines list is read again from the fragment now in the container.
        lines = listOf(main, R.id.container, 6);
        shadowOf(lines).performItemClick(0);
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof TrainLineStopsListFragment);

        ListView stations = listOf(main, R.id.container, 4);
        List<String> names = new ArrayList<String>();
        for (View row : rows(stations)) {
            names.add(text(row, R.id.itemName));
        }
        List<String> sorted = new ArrayList<String>(names);
        java.util.Collections.sort(sorted);
        // Station names must come in alphabetical order, appear only once each, and number exactly
        // four.
        assertEquals(sorted, names);
        assertEquals(new HashSet<String>(names).size(), names.size());
        assertEquals(4, names.size());

        shadowOf(stations).performItemClick(names.indexOf("7th Street / Metro Center"));
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof TrainStationPredictionsListFragment);
        ListView predictions = listOf(main, R.id.container, 2);
        HashSet<Integer> colours = new HashSet<Integer>();
        // Header row 0 is skipped. Each prediction's color button shows its line's color: blue and
        // expo must both appear, and white must not.
        for (View row : rows(predictions).subList(1, predictions.getAdapter().getCount())) {
            colours.add(color(row, R.id.itemColorButton));
        }
        assertTrue(colours.contains(main.getResources().getColor(R.color.blue)));
        assertTrue(colours.contains(main.getResources().getColor(R.color.expo)));
        assertFalse(colours.contains(main.getResources().getColor(R.color.white)));

        // The menu item is sent straight to the fragment, which handles the favorite for the
        // station it shows.
        shown(main).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_make_favorite));
        Favorite favorite = new DatabaseHelper(main).getFavoriteByStopId("80211");
        assertEquals("RAIL", favorite.getType());
        // The rail favorite stores its route list as ids joined by commas without spaces.
        assertEquals("801,802,805,806", favorite.getRouteList());
        assertNotNull(favorite.getProviderName());
    }
}
