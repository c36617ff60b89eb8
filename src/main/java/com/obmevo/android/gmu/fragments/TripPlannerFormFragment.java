package com.obmevo.android.gmu.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obmevo.android.gmu.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * TripPlannerFormFragment
 * A fragment containing the trip planner form fields
 */

public class TripPlannerFormFragment extends BaseLocationAwareFragment {

	/**
	 * Set in onAttach; the host activity must implement OnFormSubmittedListener.
	 */
	OnFormSubmittedListener mCallback;
	private EditText fromLocation;
	private EditText toLocation;
	private TimePicker time;
	private RadioButton leaveAfter;
	private Button submitButton;
	private Location currentLocation;

	// Container Activity must implement this interface
	public interface OnFormSubmittedListener {
		public void onFormSubmitted(LatLng originLatLng, List<Address> destAddresses,
				boolean leaveAfter, DateTime selected);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_trip_planner_form,
				container, false);
		fromLocation = (EditText) view
				.findViewById(R.id.trip_planner_form_from);
		toLocation = (EditText) view.findViewById(R.id.trip_planner_form_to);
		time = (TimePicker) view.findViewById(R.id.trip_planner_form_time);
		leaveAfter = (RadioButton) view
				.findViewById(R.id.trip_planner_form_leaving_after);
		submitButton = (Button) view
				.findViewById(R.id.trip_planner_form_submit);
		
		toLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                InputMethodManager m_imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                m_imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                submitForm();
	                handled = true;
	            }
	            return handled;
	        }
	    });

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitForm();
			}

		});

		return view;
	}

	protected void submitForm() {

		// bail if 'to' fields is missing
		if (toLocation.getText().toString().isEmpty() || (time == null)) {
			Toast.makeText(getActivity(), "Enter a destination." , Toast.LENGTH_SHORT).show();
			return;
		}
		// without a location fix the user has to enter a starting location
		if(currentLocation == null && fromLocation.getText().toString().isEmpty()) {
			Toast.makeText(getActivity(), "We don't have a lock on your location. Enter a starting location.", Toast.LENGTH_SHORT).show();
			return;
		}
		// determine if date is for tomorrow
		DateTime now = new DateTime();
		// If the picked time has already passed today, the trip is for tomorrow: at 22:30 a pick
		// of 07:15 means tomorrow at 07:15, while a pick equal to the current minute stays today.
		if (now.getHourOfDay() > time.getCurrentHour().intValue()) {
			now = now.plusDays(1);
		} else if (now.getHourOfDay() == time.getCurrentHour().intValue()) {
			if (now.getMinuteOfHour() > time.getCurrentMinute().intValue()) {
				now = now.plusDays(1);
			}
		}
		// parameterDate represents the date and time the user requested
		DateTime parameterDate = new DateTime(now.getYear(),
				now.getMonthOfYear(), now.getDayOfMonth(),
				time.getCurrentHour().intValue(),
				time.getCurrentMinute().intValue(), 0);

		List<Address> destAddresses = new ArrayList<Address>();

		// Get values from form
		String originAddress = fromLocation.getText().toString();
		String destAddress = toLocation.getText().toString();
		LatLng originLatLng = null;
		// Make sure Geocoder exists
		if (!Geocoder.isPresent()) {
			Log.i("TripPlanner", "!Geocoder.isPresent()");
			Toast.makeText(getActivity(), "Your device does not support this feature",
					Toast.LENGTH_SHORT).show();
		} else {
			Geocoder geocoder = new Geocoder(getActivity());
			
			// if a from location is entered, geocode it 
			// otherwise set the current location
			if(currentLocation != null && originAddress.isEmpty()) {
				try {
					originLatLng = new LatLng(
							currentLocation.getLatitude(),
							currentLocation.getLongitude());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
			
				List<Address> originAddresses = new ArrayList<Address>();

				try {
					// Convert an address string (geographic location description)
					// into a LatLng set of coordinates
					originAddresses = geocoder.getFromLocationName(originAddress,
							1);
					// An empty or null geocoder result makes get(0) throw; the catch leaves originLatLng
					// null, which is reported below.
					originLatLng = new LatLng(
							originAddresses.get(0).getLatitude(),
							originAddresses.get(0).getLongitude());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Convert an address string (geographic location description)
			// into a LatLng set of coordinates
			
			try {
				// On IOException destAddresses stays the empty list, and the geocoder may answer
				// null; either way the user sees the 'To' error.
				destAddresses = geocoder.getFromLocationName(destAddress, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The origin is checked first, so only one error toast shows per submit.
			if (originLatLng == null) {
				Toast.makeText(getActivity(), "Unable to find 'From' location",
						Toast.LENGTH_SHORT).show();
			} else if (destAddresses == null || destAddresses.isEmpty()) {
				Toast.makeText(getActivity(), "Unable to find 'To' location",
						Toast.LENGTH_SHORT).show();
			} else {
				// The destination list holds at most one address because of the maxResults of 1.
				mCallback.onFormSubmitted(originLatLng, destAddresses,
						leaveAfter.isChecked(), parameterDate);
			}
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast on attach rather than later on submit.
			mCallback = (OnFormSubmittedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFormSubmittedListener");
		}
	}

	public void onDestroyView() {
		// View references are released so the destroyed view hierarchy is not retained.
		fromLocation = null;
		toLocation = null;
		time = null;
		leaveAfter = null;
		submitButton = null;

		super.onDestroyView();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLocationChanged(Location location) {

		super.onLocationChanged(location);
		if (location != null) {
			// The first non-null fix is kept and updates stop, so later submits use that fix
			// rather than a fresher one.
			currentLocation = location;
			stopLocationRequests();
		}
	}
}
