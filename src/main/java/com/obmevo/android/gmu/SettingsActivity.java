/*
 * Shows the preference screen from R.xml.preferences in this activity's content view and closes on
 * the Up arrow. The clear_cache entry empties the request cache and confirms with a short toast.
 */
package com.obmevo.android.gmu;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.obmevo.android.gmu.util.VolleyUtil;

/**
 * The settings: the audio_cues switch that the prediction screens read, and clearing the request
 * cache.
 */
public class SettingsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy. This is the platform fragment manager, because
		// PreferenceFragment is not a support fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up just finishes, returning to whichever activity started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// The key must match an entry in R.xml.preferences, or findPreference returns null.
			findPreference("clear_cache").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							VolleyUtil.clearVolleyCache();
							Toast.makeText(getActivity(), R.string.cache_cleared,
									Toast.LENGTH_SHORT).show();
							// True marks the click as handled.
							return true;
						}
					});
		}
	}
}
