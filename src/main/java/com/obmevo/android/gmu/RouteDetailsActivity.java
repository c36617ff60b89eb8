package com.obmevo.android.gmu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.obmevo.android.gmu.fragments.BusRouteDetailListFragment;

/**
 * Shows the directions of one route. The caller must pass the route id as the "ROUTE_ID" extra.
 */
public class RouteDetailsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_details);
		ActionBar actionBar = getSupportActionBar();
		// set up for UP (navigation)
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// retreive data passed to this Activity via Intent
		Intent intent = getIntent();
		// A missing extra gives null, and the title then reads "null: Directions".
		String routeId = intent.getStringExtra("ROUTE_ID");
		// set action bar title
		actionBar.setTitle(routeId + ": Directions");
		// add our fragment dynamically with route data
		addDynamicFragment(routeId);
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
		// Up only finishes this screen, so the user goes back to whichever activity started it.
		// Returning true marks the tap as handled.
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
	 */
	private void addDynamicFragment(String routeId) {
		BusRouteDetailListFragment fragment = new BusRouteDetailListFragment();
		// pass route id to Fragment
		fragment.routeId = routeId;
		// replace rather than add leaves a single detail list in the container each time onCreate
		// runs.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.bus_route_detail_fragment, fragment).commit();
	}
}
