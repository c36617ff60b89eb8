package com.obmevo.android.gmu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.obmevo.android.gmu.fragments.BusStopPredictionsListFragment;

/**
 * Shows predictions for one stop, given by the "STOP_ID" and "STOP_NAME" extras.
 */
public class RouteStopPredictionsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_predictions);

		ActionBar actionBar = getSupportActionBar();
		// set up for UP (navigation)
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// retreive data passed to this Activity via Intent
		Intent intent = getIntent();
		String stopId = intent.getStringExtra("STOP_ID");
		// The stop name is used both as the action bar title and as data for the fragment.
		String stopName = intent.getStringExtra("STOP_NAME");
		// set action bar title
		actionBar.setTitle(stopName);
		addDynamicFragment(stopId, stopName);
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
		// Up finishes this screen and returns to its caller. true marks the tap handled.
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
	 * @param stopId
	 * @param stopName
	 */
	private void addDynamicFragment(String stopId, String stopName) {
		// Stop id and name are set as fields before commit. replace leaves only this fragment in
		// the container.
		BusStopPredictionsListFragment fragment = new BusStopPredictionsListFragment();
		// pass stop data to Fragment
		fragment.stopId = stopId;
		fragment.stopName = stopName;
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.bus_stop_predictions_fragment, fragment).commit();
	}
}
