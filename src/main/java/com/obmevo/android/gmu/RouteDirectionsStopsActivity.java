package com.obmevo.android.gmu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.obmevo.android.gmu.fragments.BusRouteDirectionStopsListFragment;

/**
 * Lists the stops of one run of a route. The route comes from the "ROUTE_ID" extra and the run
 * from "RUN_ID".
 */
public class RouteDirectionsStopsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_direction_stops);

		ActionBar actionBar = getSupportActionBar();
		// set up for UP (navigation)
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// retreive data passed to this Activity via Intent
		Intent intent = getIntent();
		String routeId = intent.getStringExtra("ROUTE_ID");
		// set action bar title
		actionBar.setTitle(routeId + ": Stops");
		// RUN_ID only reaches the fragment. The title uses just the route id, so route "38B" gives
		// "38B: Stops".
		String runId = intent.getStringExtra("RUN_ID");
		addDynamicFragment(routeId, runId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// Up finishes this screen and returns to its caller instead of building a parent screen.
		// true marks the tap handled.
		case android.R.id.home:
			// this is what happens when a user taps the app icon at the top.
			this.finish();
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Dynamically create our Fragment instance and ensure that it's added to
	 * the FragmentManager
	 * 
	 * @param routeId
	 * @param runId
	 */
	private void addDynamicFragment(String routeId, String runId) {
		// Both ids are set as plain fields before commit, so they are in place when the fragment
		// starts. replace keeps one fragment in the container.
		BusRouteDirectionStopsListFragment fragment = new BusRouteDirectionStopsListFragment();
		// pass route and run ids to Fragment
		fragment.routeId = routeId;
		fragment.runId = runId;
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.bus_route_direction_stops_fragment, fragment)
				.commit();
	}
}
