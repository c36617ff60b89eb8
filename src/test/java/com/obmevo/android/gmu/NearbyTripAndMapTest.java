/*
 * Covers the location-driven nearby stops section with its map, the trip planner form and its
 * results, and the rail map image. Location fixes are injected through the shadow LocationManager.
 * Results that arrive later are awaited with AppHarness.waitFor. Sections are chosen by the
 * navigation indexes used in MainActivityTest: 1 for nearby, 4 for the rail map and 5 for the trip
 * planner.
 */
package com.obmevo.android.gmu;

import static com.obmevo.android.gmu.AppHarness.rows;
import static com.obmevo.android.gmu.AppHarness.startServices;
import static com.obmevo.android.gmu.AppHarness.text;
import static com.obmevo.android.gmu.AppHarness.texts;
import static com.obmevo.android.gmu.AppHarness.waitFor;
import static com.obmevo.android.gmu.MainActivityTest.shown;
import static com.obmevo.android.gmu.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.fragments.NearbyBusStopsListFragment;
import com.obmevo.android.gmu.fragments.TripPlannerResultsFragment;
import com.obmevo.android.gmu.model.TripStep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearbyTripAndMapTest {

    @Before
    public void setUp() {
        startServices();
    }

    /**
     * Builds a GPS fix stamped with the current time and hands it to the shadow LocationManager,
     * which delivers it to the listeners registered with it.
     */
    private static void fix(MainActivity activity, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void aFixListsAndMapsTheNearestStopsWhichOpenTheirPredictions() {
        MainActivity activity = start();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(activity.getMainLooper()).idle();
        NearbyBusStopsListFragment nearby = (NearbyBusStopsListFragment) shown(activity);
        fix(activity, 38.8330, -77.3100);
        ListView list = (ListView) nearby.getView().findViewById(R.id.nearby_list);
        // The stops arrive after the fix, so the test polls until the adapter holds at least one
        // row.
        waitFor(() -> list.getAdapter().getCount() > 0);

        List<String> ids = new ArrayList<String>();
        // Starting at 0 lets the first row pass the ordering check. Every later distance must be
        // at least the one before it, which proves the list runs nearest first.
        double previous = 0;
        for (View row : rows(list)) {
            ids.add(text(row, R.id.itemStopId));
            String distance = text(row, R.id.itemDistance);
            // A distance is shown with exactly one decimal place and a " mi" suffix, for example
            // "0.1 mi".
            assertTrue(distance, distance.matches("\\d+\\.\\d mi"));
            double miles = Double.parseDouble(distance.replace(" mi", ""));
            assertTrue(miles >= previous);
            previous = miles;
        }
        // the box holds 1001 to 1006 and the kiosk, whose id is no number
        assertEquals(6, ids.size());
        // The kiosk must not be listed.
        assertFalse(ids.contains("#VK1"));
        // From the fix at 38.8330, -77.3100, stop 1005 is nearest, at 0.1 mi.
        assertEquals("#1005", ids.get(0));
        assertEquals("0.1 mi", text(rows(list).get(0), R.id.itemDistance));

        GoogleMap map = ((SupportMapFragment) nearby.getChildFragmentManager()
                .findFragmentById(R.id.nearby_map)).getMap();
        // The map gets one marker for each listed stop, six in all.
        assertEquals(6, map.getMarkers().size());

        shadowOf(list).performItemClick(0);
        assertEquals("1005", shadowOf(activity).getNextStartedActivity().getStringExtra("STOP_ID"));

        Marker fenwick = null;
        for (Marker marker : map.getMarkers()) {
            // A marker's title is the stop name followed by its id in parentheses, with no space
            // between them.
            if (marker.getTitle().equals("Fenwick Library(1003)")) {
                fenwick = marker;
            }
        }
        map.tapMarker(fenwick);
        assertTrue(fenwick.isInfoWindowShown());
        // Tapping the info window opens the predictions screen with the stop's id and its bare
        // name as extras.
        map.tapInfoWindow(fenwick);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("1003", intent.getStringExtra("STOP_ID"));
        assertEquals("Fenwick Library", intent.getStringExtra("STOP_NAME"));
    }

    /**
     * Fills both fields, presses submit and idles, so the resulting toast or fragment change has
     * happened before the caller checks.
     */
    private static void submit(MainActivity activity, String from, String to) {
        ((EditText) activity.findViewById(R.id.trip_planner_form_from)).setText(from);
        ((EditText) activity.findViewById(R.id.trip_planner_form_to)).setText(to);
        activity.findViewById(R.id.trip_planner_form_submit).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void theTripPlannerRefusesMissingPlacesAndPlansATrip() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.getSupportActionBar().setSelectedNavigationItem(5);
        shadowOf(activity.getMainLooper()).idle();

        // With both fields empty, the missing destination is reported.
        submit(activity, "", "");
        assertEquals("Enter a destination.", ShadowToast.getTextOfLatestToast());
        // This test never injects a fix, so an empty origin leads to the message about having no
        // location lock.
        submit(activity, "", "Vienna");
        assertEquals("We don't have a lock on your location. Enter a starting location.",
                ShadowToast.getTextOfLatestToast());
        submit(activity, "Atlantis", "Vienna");
        assertEquals("Unable to find 'From' location", ShadowToast.getTextOfLatestToast());
        submit(activity, "George Mason University", "Atlantis");
        assertEquals("Unable to find 'To' location", ShadowToast.getTextOfLatestToast());

        // Choosing "arriving by" is what makes the results fragment receive leave_after as false.
        activity.findViewById(R.id.trip_planner_form_arriving_by).performClick();
        submit(activity, "George Mason University", "Vienna");
        assertTrue(shown(activity) instanceof TripPlannerResultsFragment);
        assertFalse(shown(activity).getArguments().getBoolean("leave_after"));
        ListView list = (ListView) shown(activity).getView().findViewById(R.id.planner_directions_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Row 0 is a header holding origin, destination and a time range with its length in
        // minutes. Steps follow, and the last row ends with the disclaimer.
        List<View> rows = rows(list);
        List<String> header = texts(rows.get(0));
        assertEquals("George Mason University", header.get(0));
        assertEquals("Vienna", header.get(1));
        assertTrue(header.get(2), header.get(2).matches("\\d+:\\d\\d [AP]M - \\d+:\\d\\d [AP]M \\(\\d+ mins\\)"));
        assertEquals("Walk to Johnson Center", text(rows.get(1), R.id.itemName));
        assertTrue(text(rows.get(2), R.id.itemName).matches(
                "Board Mason to Metro towards Vienna Metro \\(\\d+:\\d\\d [AP]M\\)"));
        // The subtitle joins the stop count and the ride time with two spaces.
        assertEquals("2 stops  (12 mins)", text(rows.get(2), R.id.itemSub));
        assertEquals("Get off at Vienna Metro", text(rows.get(3), R.id.itemName));
        // The adapter item behind the boarding row is a TripStep, and its arrival stop is the stop
        // named in the "Get off" row.
        assertEquals(-77.2717, ((TripStep) list.getAdapter().getItem(2)).getTransitDetails()
                .getArrivalStop().getLongitude(), 1e-9);
        assertEquals(View.GONE, rows.get(3).findViewById(R.id.itemSub).getVisibility());
        assertEquals("Walk to destination", text(rows.get(4), R.id.itemName));
        assertTrue(text(rows.get(5), R.id.itemName).endsWith(
                activity.getString(R.string.trip_planner_disclaimer)));

        // back on the form, "Leave after" can be chosen again
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        activity.findViewById(R.id.trip_planner_form_leaving_after).performClick();
        // left while the trip loads: on return it is asked again, and no loading dialog stays
        RequestQueue queue = MyVolley.getRequestQueue();
        // Stopping the request queue keeps the trip request pending while the activity is paused
        // and stopped.
        queue.stop();
        submit(activity, "Johnson Center", "Fairfax City Hall");
        assertTrue(shown(activity).getArguments().getBoolean("leave_after"));
        controller.pause().stop();
        // The queue is restarted before the activity comes back, so the request made on return can
        // be served.
        queue.start();
        controller.restart().start().resume();
        // The list is looked up again from the fragment shown now, instead of reusing the earlier
        // reference.
        ListView again = (ListView) shown(activity).getView().findViewById(R.id.planner_directions_list);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() > 0);
        // Every dialog ever shown must be closed by now, including any loading dialog opened
        // before the pause.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void theRailMapLoadsAndZooms() {
        MainActivity activity = start();
        activity.getSupportActionBar().setSelectedNavigationItem(4);
        shadowOf(activity.getMainLooper()).idle();
        ImageView image = (ImageView) activity.findViewById(R.id.vendor_map_image);
        // The image is set asynchronously, so the scale type is checked only once a drawable is
        // present.
        waitFor(() -> image.getDrawable() != null);
        // the zoom attacher takes over the image's matrix
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
    }
}
