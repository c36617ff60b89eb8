/*
 * Hosts every top-level section in one container: the action bar's tabs pick which fragment fills
 * it, and the fragments call back into the listener methods here when the user picks a stop,
 * station, route or trip. Bus stops open RouteStopPredictionsActivity and bus routes open
 * RouteDetailsActivity. Rail stations, rail lines and trip results replace the container and go on
 * the back stack, which a tab change empties. The selected tab index is saved and restored across
 * recreation. A one-time import copies older favorites into the database before any tab is shown.
 */
package com.obmevo.android.gmu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

import com.obmevo.android.gmu.data.DatabaseHelper;
import com.obmevo.android.gmu.data.MigrationDatabaseHelper;
import com.obmevo.android.gmu.fragments.BusStopPredictionsListFragment;
import com.obmevo.android.gmu.fragments.FavoritesListFragment;
import com.obmevo.android.gmu.fragments.NearbyBusStopsListFragment;
import com.obmevo.android.gmu.fragments.RailMapFragment;
import com.obmevo.android.gmu.fragments.RoutesListFragment;
import com.obmevo.android.gmu.fragments.SearchProcessingFragment;
import com.obmevo.android.gmu.fragments.TrainLineStopsListFragment;
import com.obmevo.android.gmu.fragments.TrainStationPredictionsListFragment;
import com.obmevo.android.gmu.fragments.TripPlannerFormFragment;
import com.obmevo.android.gmu.fragments.TripPlannerResultsFragment;
import com.obmevo.android.gmu.model.Favorite;
import com.obmevo.android.gmu.util.Constants;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The start: one container whose section is picked from the action bar's tabs (favorites first),
 * and the stop search in the action bar. Every selection a section makes comes back here.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener,
		FavoritesListFragment.OnStopSelectedListener,
		NearbyBusStopsListFragment.OnStopSelectedListener,
		SearchProcessingFragment.OnStopSelectedListener,
		TrainLineStopsListFragment.OnStationSelectedListener,
		TripPlannerFormFragment.OnFormSubmittedListener,
		RoutesListFragment.OnRouteSelectedListener, SearchView.OnQueryTextListener {

	/**
	 * Preference flag written once the import has run, so importLegacyFavorites copies at most
	 * once while the preference is kept.
	 */
	private static final String PREF_LEGACY_IMPORTED = "legacy_imported";
	/**
	 * Bundle key holding the selected tab index across recreation.
	 */
	private static final String SELECTED_SECTION = "selected_section";

	/**
	 * One search fragment per activity instance, handed each query that onQueryTextSubmit
	 * receives.
	 */
	private SearchProcessingFragment searchProcessingFragment = new SearchProcessingFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the tabs are added, because selecting the first tab
		// replaces the R.id.container view with a fragment.
		setContentView(R.layout.activity_main);
		// Runs before the tabs are built, so the favorites list shown by the first tab already
		// sees the imported rows.
		importLegacyFavorites();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// adding the first tab selects it, which shows favorites
		for (String section : getResources().getStringArray(R.array.sections)) {
			actionBar.addTab(actionBar.newTab().setText(section).setTabListener(this));
		}
		// Restoring only after all tabs exist; on a fresh start the first tab stays selected.
		if (savedInstanceState != null) {
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt(SELECTED_SECTION));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_SECTION, getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Saves the favorites of the older app once, on the first start.
	 */
	private void importLegacyFavorites() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean(PREF_LEGACY_IMPORTED, false)) {
			List<Favorite> legacyFavorites = new MigrationDatabaseHelper(this).getLegacyData();
			// A null result means nothing to copy; the flag is still set below, so a missing or
			// empty old database is not read again.
			if (legacyFavorites != null) {
				DatabaseHelper db = new DatabaseHelper(this);
				for (Favorite favorite : legacyFavorites) {
					db.createFavorite(favorite);
				}
			}
			// apply writes the flag in the background, while the in-memory preferences see it at
			// once.
			prefs.edit().putBoolean(PREF_LEGACY_IMPORTED, true).apply();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment;
		// Positions follow the order of R.array.sections; position 5 and any later one get the
		// trip planner form.
		switch (tab.getPosition()) {
		case 0:
			fragment = new FavoritesListFragment();
			break;
		case 1:
			fragment = new NearbyBusStopsListFragment();
			break;
		case 2:
			// Bus routes and rail lines share RoutesListFragment and differ only in the agency
			// argument, which onRouteSelected later branches on.
			fragment = routesListFragment(Constants.NEXTBUS_AGENCY);
			break;
		case 3:
			fragment = routesListFragment(Constants.NEXTBUS_RAIL_AGENCY);
			break;
		case 4:
			fragment = new RailMapFragment();
			break;
		default:
			fragment = new TripPlannerFormFragment();
		}
		// screens opened inside the previous section close with it
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// The action bar commits ft itself after this callback, so there is no commit here.
		ft.replace(R.id.container, fragment);
	}

	/**
	 * Nothing to remove, since the next tab's replace swaps the fragment out.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Reselecting keeps the current screen, including any back-stack entry.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Packs the agency into the arguments that RoutesListFragment reads in its onCreate.
	 */
	private Fragment routesListFragment(String agency) {
		Bundle args = new Bundle();
		args.putString(RoutesListFragment.AGENCY, agency);
		Fragment fragment = new RoutesListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Replaces the section's fragment and records the change, so Back returns to the section list;
	 * onTabSelected pops these entries when the tab changes.
	 */
	private void showOnBackStack(Fragment fragment, Bundle args) {
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).addToBackStack(null).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		getMenuInflater().inflate(R.menu.main, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_search));
		// The search keyboard offers digits only.
		searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
		searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchProcessingFragment.setQuery(query, this);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// False leaves text changes to the SearchView's default handling.
		return false;
	}

	@Override
	public void onStopSelected(String stopId, String name, double lat, double lon, String mapDesc) {
		Intent intent = new Intent(this, RouteStopPredictionsActivity.class);
		intent.putExtra(BusStopPredictionsListFragment.STOP_ID, stopId);
		intent.putExtra(BusStopPredictionsListFragment.STOP_NAME, name);
		intent.putExtra(BusStopPredictionsListFragment.LATITUDE, lat);
		intent.putExtra(BusStopPredictionsListFragment.LONGITUDE, lon);
		startActivity(intent);
	}

	@Override
	public void onStationSelected(String stationId, String name, double lat, double lng,
			String routeId, String routeList) {
		Bundle args = new Bundle();
		args.putString(TrainStationPredictionsListFragment.STOP_ID, stationId);
		args.putString(TrainStationPredictionsListFragment.STOP_NAME, name);
		args.putDouble(TrainStationPredictionsListFragment.LATITUDE, lat);
		args.putDouble(TrainStationPredictionsListFragment.LONGITUDE, lng);
		args.putString(TrainStationPredictionsListFragment.ROUTE_ID, routeId);
		args.putString(TrainStationPredictionsListFragment.ROUTE_LIST, routeList);
		showOnBackStack(new TrainStationPredictionsListFragment(), args);
	}

	@Override
	public void onRouteSelected(String agency, String routeId) {
		// Only the bus agency opens a separate activity; every other agency, here the rail one,
		// shows its line's stops in the container. The literal "ROUTE_ID" extra has the same text
		// as BusRouteDetailListFragment.ROUTE_ID.
		if (agency.equals(Constants.NEXTBUS_AGENCY)) {
			Intent intent = new Intent(this, RouteDetailsActivity.class);
			intent.putExtra("ROUTE_ID", routeId);
			startActivity(intent);
		} else {
			Bundle args = new Bundle();
			args.putString(TrainLineStopsListFragment.ROUTE_ID, routeId);
			showOnBackStack(new TrainLineStopsListFragment(), args);
		}
	}

	@Override
	public void onFormSubmitted(LatLng originLatLng, List<Address> destAddresses, boolean leaveAfter,
			DateTime selected) {
		// Coordinates and time are flattened into primitive Bundle values, with the time as
		// DateTime epoch milliseconds. Only the first destination address is sent, so the list
		// must hold at least one.
		Bundle args = new Bundle();
		args.putDouble("origin_address_lat", originLatLng.latitude);
		args.putDouble("origin_address_lon", originLatLng.longitude);
		args.putDouble("dest_address_lat", destAddresses.get(0).getLatitude());
		args.putDouble("dest_address_lon", destAddresses.get(0).getLongitude());
		args.putBoolean("leave_after", leaveAfter);
		args.putLong("time", selected.getMillis());
		showOnBackStack(new TripPlannerResultsFragment(), args);
	}
}
