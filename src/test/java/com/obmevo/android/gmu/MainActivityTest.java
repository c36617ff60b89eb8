/*
 * Exercises the main screen under Robolectric: the action-bar sections, the favorites list stored
 * through DatabaseHelper, stop search, the settings screen and the one-time import of favorites
 * from an older database. Every test begins with AppHarness.startServices in setUp. UI actions go
 * through shadows, and the main looper is then idled so that posted fragment transactions and
 * callbacks have run before anything is asserted. The static helpers start, shown and favorite are
 * also imported by the other test classes, so a change to them affects those tests as well.
 */
package com.obmevo.android.gmu;

import static com.obmevo.android.gmu.AppHarness.color;
import static com.obmevo.android.gmu.AppHarness.rows;
import static com.obmevo.android.gmu.AppHarness.startServices;
import static com.obmevo.android.gmu.AppHarness.text;
import static com.obmevo.android.gmu.AppHarness.texts;
import static com.obmevo.android.gmu.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Cache;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.data.DatabaseHelper;
import com.obmevo.android.gmu.fragments.FavoritesListFragment;
import com.obmevo.android.gmu.fragments.NearbyBusStopsListFragment;
import com.obmevo.android.gmu.fragments.RailMapFragment;
import com.obmevo.android.gmu.fragments.RoutesListFragment;
import com.obmevo.android.gmu.fragments.TrainStationPredictionsListFragment;
import com.obmevo.android.gmu.fragments.TripPlannerFormFragment;
import com.obmevo.android.gmu.model.Favorite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        startServices();
    }

    /**
     * Runs the full lifecycle through setup() and then idles the main looper. Anything posted
     * during startup, such as the first fragment commit, has therefore run before the caller looks
     * at the screen.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns whatever fragment sits in R.id.container right now. A transaction that is still
     * pending is not visible here, which is why callers idle the looper first.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Builds an unsaved Favorite in which only the id, name, type and route list are set. A bus
     * favorite passes null as the route list.
     */
    static Favorite favorite(String id, String name, String type, String routeList) {
        Favorite favorite = new Favorite();
        favorite.setProviderId(id);
        favorite.setProviderName(name);
        favorite.setType(type);
        favorite.setRouteList(routeList);
        return favorite;
    }

    @Test
    public void eachSectionOpensFromTheActionBar() {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof FavoritesListFragment);
        // Entries are indexed by navigation position: 0 favorites, 1 nearby, 2 and 3 both
        // RoutesListFragment, 4 rail map and 5 trip planner. The other test classes select
        // sections by these same indexes.
        Class<?>[] sections = { FavoritesListFragment.class, NearbyBusStopsListFragment.class,
                RoutesListFragment.class, RoutesListFragment.class, RailMapFragment.class,
                TripPlannerFormFragment.class };
        // The loop walks down from 5 to 0, so no step re-selects the item that is already
        // selected, including the first step away from the favorites section shown at start.
        for (int i = sections.length - 1; i >= 0; i--) {
            activity.getSupportActionBar().setSelectedNavigationItem(i);
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(sections[i], shown(activity).getClass());
        }
    }

    @Test
    public void favoritesAreListedTappedAndDeleted() {
        // The favorites are written before the activity is built, so the first load of the list
        // already sees both of them.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createFavorite(favorite("1002", "Johnson Center", "BUS", null));
        // A rail favorite carries its route list. With "801, 806" the row shows two strips, blue
        // then expo, and hides the third strip, as checked below.
        db.createFavorite(favorite("80211", "7th Street / Metro Center", "RAIL", "801, 806"));
        // The controller is kept so that the test can later stop and restart this activity around
        // the work done on the stop's screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = ((FavoritesListFragment) shown(activity)).getListView();

        List<View> rows = rows(list);
        // A bus row's subtitle is the stop id prefixed with '#', so "1002" is shown as "#1002".
        assertEquals("#1002", text(rows.get(0), R.id.itemSub));
        View station = rows.get(1);
        assertEquals("7th Street / Metro Center", text(station, R.id.itemName));
        assertEquals(activity.getResources().getColor(R.color.blue),
                color(station, R.id.line_color_0));
        assertEquals(activity.getResources().getColor(R.color.expo),
                color(station, R.id.line_color_1));
        assertEquals(View.GONE, station.findViewById(R.id.line_color_2).getVisibility());

        // Tapping a bus favorite starts RouteStopPredictionsActivity with the stop id as an extra.
        // A rail favorite, tapped further down, swaps the container fragment instead.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteStopPredictionsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1002", intent.getStringExtra("STOP_ID"));

        // removed, then made again on the stop's own screen: the list shows each on return
        RouteStopPredictionsActivity stop = Robolectric.buildActivity(RouteStopPredictionsActivity.class, intent).setup().get();
        // Stopping the main activity while the stop screen changes the database, then restarting
        // it, is what forces the list to reload. After the removal only the rail row is left,
        // giving a count of 1.
        controller.pause().stop();
        shadowOf(stop).clickMenuItem(R.id.action_remove_favorite);
        controller.restart().start().resume();
        assertEquals(1, list.getAdapter().getCount());
        controller.pause().stop();
        shadowOf(stop).clickMenuItem(R.id.action_make_favorite);
        controller.restart().start().resume();
        // rows(list) is called again, because the row views read earlier predate the reload.
        assertEquals("#1002", text(rows(list).get(0), R.id.itemSub));

        // long press, then the contextual bar's discard
        list.getOnItemLongClickListener().onItemLongClick(list, rows.get(0), 0, 0);
        // The long press opens the contextual action bar. Idling lets it inflate, so the discard
        // view can be found in the decor view.
        shadowOf(activity.getMainLooper()).idle();
        View discard = activity.getWindow().getDecorView().findViewById(R.id.action_discard);
        assertTrue(discard.performClick());
        // The discard removes the favorite from both the database and the adapter. The rail
        // favorite is then the only row and sits at position 0 for the tap below.
        assertNull(db.getFavoriteByStopId("1002"));
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        shadowOf(activity.getMainLooper()).idle();
        Fragment stationFragment = shown(activity);
        assertTrue(stationFragment instanceof TrainStationPredictionsListFragment);
        // The fragment's arguments carry the stop id and the route list exactly as they were
        // stored, space included.
        assertEquals("80211", stationFragment.getArguments().getString("STOP_ID"));
        assertEquals("801, 806", stationFragment.getArguments().getString("ROUTE_LIST"));
    }

    @Test
    public void searchOpensTheStopOrSaysNoneWasFound() {
        MainActivity activity = start();
        // Clicking the search action expands it. After idling, the SearchView is found by walking
        // the view tree rather than by id.
        View searchItem = activity.getWindow().getDecorView().findViewById(R.id.action_search);
        searchItem.performClick();
        shadowOf(activity.getMainLooper()).idle();
        SearchView searchView = findSearchView(activity.getWindow().getDecorView());

        // Submitting the query starts a lookup that finishes asynchronously, so the test polls
        // until an activity has been started.
        searchView.setQuery("1002", true);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Johnson Center", intent.getStringExtra("STOP_NAME"));
        assertEquals(38.8304, intent.getDoubleExtra("LATITUDE", 0), 1e-9);

        // An id with no matching stop produces an alert dialog instead of a new screen.
        searchView.setQuery("4242", true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No stop was found", shadowOf(dialog).getMessage().toString());
        // The earlier intent was already consumed by getNextStartedActivity, so null here shows
        // that the second query started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A depth-first, pre-order search that returns the first SearchView it meets, or null when the
     * subtree holds none.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsTurnAudioCuesOffAndClearTheCache() {
        MainActivity activity = start();
        // The settings menu item starts SettingsActivity. The test builds that activity itself
        // from the recorded intent.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(settings.getMainLooper()).idle();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The fallback value of true means an unset preference also reads as on, so this line
        // checks the starting state.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("audio_cues", true));

        // The first preference row toggles audio cues, so a single tap turns the stored value to
        // false.
        shadowOf(list).performItemClick(0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("audio_cues", true));

        // A minimal one-byte entry is placed straight into the shared Volley cache, so the clear
        // action has something to remove.
        Cache cache = MyVolley.getRequestQueue().getCache();
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[] { 1 };
        entry.responseHeaders = new java.util.HashMap<String, String>();
        cache.put("http://webservices.nextbus.com/x", entry);
        // The second preference row empties the cache and confirms it with a toast.
        shadowOf(list).performItemClick(1);
        assertNull(cache.get("http://webservices.nextbus.com/x"));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacyFavoritesAreImportedOnce() {
        // A relative directory under the working directory stands in for another app's data
        // folder. The finally block below removes it again.
        File dir = new File("data/data/com.obmevo.android.lametro");
        dir.mkdirs();
        try {
            SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(
                    new File(dir, "app_database:dcmetrobus.db"), null);
            // The legacy table has just an id, a name and coordinates, and holds one row for stop
            // 1003.
            legacy.execSQL("CREATE TABLE favorites (id TEXT, name TEXT, lat REAL, lon REAL)");
            legacy.execSQL("INSERT INTO favorites VALUES ('1003', 'Fenwick Library', 38.8318, -77.3074)");
            legacy.close();

            // Starting the activity imports the legacy row, so the list shows exactly one
            // favorite, "#1003".
            MainActivity activity = start();
            List<View> rows = rows(((FavoritesListFragment) shown(activity)).getListView());
            assertEquals(1, rows.size());
            assertEquals("#1003", text(rows.get(0), R.id.itemSub));

            // Once the imported favorite is deleted, a second start must not bring it back. The
            // list stays empty and shows the empty-state text.
            new DatabaseHelper(activity).deleteFavoriteByStopId("1003");
            MainActivity second = start();
            assertEquals(0, ((FavoritesListFragment) shown(second)).getListAdapter().getCount());
            assertTrue(texts(second.getWindow().getDecorView()).contains("No favorites found"));
        } finally {
            // Files are deleted first and then the directories from the innermost outward, because
            // File.delete removes only empty directories. Running this in finally clears the data
            // even when an assertion fails.
            for (File file : dir.listFiles()) {
                file.delete();
            }
            dir.delete();
            new File("data/data").delete();
            new File("data").delete();
        }
    }
}
