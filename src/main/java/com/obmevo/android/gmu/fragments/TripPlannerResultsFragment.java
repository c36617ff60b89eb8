/*
 * Plans a transit trip between two coordinates and shows it as a list. Creating the view reads
 * origin, destination, a leave-after flag and a millisecond time from the arguments, and sends a
 * GET to the directions service through the shared Volley queue, tagged with the fragment. The
 * response listener fills the tripSteps list and the header and footer fields from the first
 * route's first leg, then notifies the adapter. The adapter draws a header row, one row per step,
 * and a footer of warnings plus a disclaimer. onStop cancels requests by that tag, and onResume
 * requests again only when no dialog is recorded.
 */
package com.obmevo.android.gmu.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obmevo.android.gmu.R;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.model.Stop;
import com.obmevo.android.gmu.model.TripStep;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripPlannerResultsFragment extends Fragment {
	/**
	 * Replaced on every resume; the response listener attaches it to the list only when the list
	 * has no adapter yet, then notifies it.
	 */
	private VolleyAdapter adapter;
	private ListView directionsListView;
	/**
	 * Parsed steps plus the inserted get-off steps, in route order; written by the response
	 * listener and read directly by the adapter.
	 */
	private List<TripStep> tripSteps;
	
	/**
	 * Header values from the first leg; they stay null until a response is read, and until then
	 * the header shows them empty.
	 */
	private String googleStartAddress;
	private String googleEndAddress;
	
	private String tripDuration;
	
	/**
	 * Trip bounds converted from the leg's epoch seconds; the header shows a time range only when
	 * these and tripDuration are all set.
	 */
	private LocalDateTime tripStart;
	private LocalDateTime tripEnd;
	
	/**
	 * Route warnings from the last response, shown in the footer above the disclaimer.
	 */
	private List<String> googleWarnings;

	// the dialog of the last request; onStop dismisses it if still loading, and onResume asks again
	private ProgressDialog loadingDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Starts with a new empty tripSteps and sends the request before the view is returned, so the
	 * list shows the no-results view until a response arrives. The arguments must be set; a
	 * missing coordinate reads as 0.0 and a missing time as 0.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tripSteps = new ArrayList<TripStep>();
		
		View view = inflater.inflate(R.layout.fragment_trip_planner, container, false);
		
		directionsListView = (ListView) view.findViewById(R.id.planner_directions_list);
		directionsListView.setDivider(null);
		directionsListView.setEmptyView(view.findViewById(R.id.planner_no_results));
		
		Bundle bundle = this.getArguments();
		
		Double originAddressLat = bundle.getDouble("origin_address_lat");
		Double originAddressLon = bundle.getDouble("origin_address_lon");
		
		Double destAddressLat = bundle.getDouble("dest_address_lat");
		Double destAddressLon = bundle.getDouble("dest_address_lon");
		
		boolean leaveAfter = bundle.getBoolean("leave_after");
		Long time = bundle.getLong("time");
		
		makeWebRequest(originAddressLat, originAddressLon, destAddressLat, destAddressLon, leaveAfter, time);
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * makeWebRequest records its dialog, and only onStop clears it after dismissing a dialog that
	 * is still showing. So the first resume after onCreateView sends nothing, and a request is
	 * repeated only after a stop interrupted one.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		adapter = new VolleyAdapter();
		if (loadingDialog == null) {
			Bundle bundle = getArguments();
			makeWebRequest(bundle.getDouble("origin_address_lat"), bundle.getDouble("origin_address_lon"),
					bundle.getDouble("dest_address_lat"), bundle.getDouble("dest_address_lon"),
					bundle.getBoolean("leave_after"), bundle.getLong("time"));
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		RequestQueue queue = MyVolley.getRequestQueue();
		// Cancelling on stop keeps callbacks from touching the list and dialog once the fragment
		// is no longer visible. A cancelled request calls no listener, so its dialog is dismissed
		// here and onResume makes the request again.
		queue.cancelAll(this);
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * Builds a transit-mode URL asking for one route with a US region bias. The dialog is also
	 * kept in a final local, so each listener dismisses the dialog of its own request even after
	 * loadingDialog points to a newer one.
	 */
	private void makeWebRequest(Double originAddressLat, Double originAddressLon, Double destAddressLat, Double destAddressLon, boolean leaveAfter, Long time) {
		RequestQueue queue = MyVolley.getRequestQueue();
		final ProgressDialog progressDialog = ProgressDialog.show(this.getActivity(), "Loading", "Getting your data");
		loadingDialog = progressDialog;
        
        // Double.toString gives pairs such as 38.83,-77.31.
        String originCoordString = originAddressLat.toString() + "," + originAddressLon.toString();
        String destCoordString = destAddressLat.toString() + "," + destAddressLon.toString();
        
        // Example: time 1700000000000 with leaveAfter true gives departure_time=1700000000; with
        // leaveAfter false it gives arrival_time=1700000000.
        String departTimeString;
        
        // The directions service expects the time in seconds
        if (leaveAfter)
        	departTimeString = "departure_time=" + Long.toString(time / 1000);
        else
        	departTimeString = "arrival_time=" + Long.toString(time / 1000);
		
		String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + originCoordString + "&destination=" + destCoordString + "&sensor=true&mode=transit&" + departTimeString+ "&alternatives=false&region=us";
		Log.i("TripPlanner", url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
	        (Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response) {
	            	// Any exception from dismissing is printed and ignored, so the parse below
	            	// still runs.
	            	try {
	            		progressDialog.dismiss();
	            	} catch (Exception e) {
						e.printStackTrace();
					}
	            	try {
	            		if (directionsListView.getAdapter() == null)
	            			directionsListView.setAdapter(adapter);
	            		
	            		// Cleared before parsing so that a repeated response replaces the earlier
	            		// steps instead of adding to them.
	            		TripPlannerResultsFragment.this.tripSteps.clear();
	            		
	            		JSONObject item;
						// Only the first route and its first leg are read. getJSONArray and
						// getJSONObject throw on a missing key or an empty array, for example a
						// reply with no routes, and that lands in the catch below.
						JSONArray routes = response.getJSONArray("routes");
						JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
						JSONArray warnings = routes.getJSONObject(0).getJSONArray("warnings");
						
						TripPlannerResultsFragment.this.googleWarnings = new ArrayList<String>();
						
						for (int w = 0; w < warnings.length(); w++) {
							TripPlannerResultsFragment.this.googleWarnings.add(warnings.getString(w));
						}
						
						JSONObject legArrivalTime = legs.getJSONObject(0).getJSONObject("arrival_time");
						JSONObject legDepartureTime = legs.getJSONObject(0).getJSONObject("departure_time");
						JSONObject legDuration = legs.getJSONObject(0).getJSONObject("duration");
						
						TripPlannerResultsFragment.this.googleStartAddress = legs.getJSONObject(0).getString("start_address");
						TripPlannerResultsFragment.this.googleEndAddress = legs.getJSONObject(0).getString("end_address");
						
						// The service's value fields are epoch seconds; multiplying by 1000 gives
						// milliseconds, so 1700000000 becomes 1700000000000, read in the device's
						// default zone. A missing value gives 0 from optLong.
						TripPlannerResultsFragment.this.tripStart = new LocalDateTime(legDepartureTime.optLong("value") * 1000);
						TripPlannerResultsFragment.this.tripEnd = new LocalDateTime(legArrivalTime.optLong("value") * 1000);
						TripPlannerResultsFragment.this.tripDuration = legDuration.optString("text");
						
						JSONArray steps = legs.getJSONObject(0).getJSONArray("steps");
						
						// An empty step list is only logged; the loop then adds nothing, the
						// adapter count stays 0 and the empty view shows.
						if (steps == null || steps.length() == 0)
							Log.i("TripPlanner", "No steps");
						
						for (int i = 0; i < steps.length(); i++) {
							TripStep tripStep = new TripStep();
							
							item = steps.getJSONObject(i);
							
							// optString and optInt give an empty string or 0 for a missing key.
							// The getJSONObject calls below throw instead, which abandons the
							// whole parse.
							tripStep.setHtmlInstructions(item.optString("html_instructions"));
							tripStep.setTravelMode(item.optString("travel_mode"));
							
							JSONObject distance = item.getJSONObject("distance");
							tripStep.getDistance().setText(distance.optString("text"));
							tripStep.getDistance().setValue(distance.optInt("value"));
							
							JSONObject duration = item.getJSONObject("duration");
							tripStep.getDuration().setText(duration.optString("text"));
							tripStep.getDuration().setValue(duration.optInt("value"));
							
							JSONObject startLocation = item.getJSONObject("start_location");
							tripStep.setStartLocation(new LatLng(startLocation.optDouble("lat"), startLocation.optDouble("lng")));
							
							JSONObject endLocation = item.getJSONObject("end_location");
							tripStep.setEndLocation(new LatLng(endLocation.optDouble("lat"), endLocation.optDouble("lng")));
							
							// Transit details are read only for transit steps. The adapter calls
							// getTransitDetails on every step that is not manual, so it relies on
							// TripStep returning a details object for walking steps too.
							if (tripStep.getTravelMode().equalsIgnoreCase("transit")) {
								JSONObject transitDetails = item.getJSONObject("transit_details");
								
								tripStep.getTransitDetails().setHeadsign(transitDetails.optString("headsign"));
								tripStep.getTransitDetails().setNumStops(transitDetails.optInt("num_stops"));
								
								JSONObject arrivalStop = transitDetails.getJSONObject("arrival_stop");
								JSONObject arrivalStopLocation = arrivalStop.getJSONObject("location");
								
								JSONObject departureStop = transitDetails.getJSONObject("departure_stop");
								JSONObject departureStopLocation = departureStop.getJSONObject("location");
								
								tripStep.getTransitDetails().setArrivalStop(new Stop(arrivalStop.optString("name"), arrivalStopLocation.optDouble("lat"), arrivalStopLocation.optDouble("lng")));
								tripStep.getTransitDetails().setDepartureStop(new Stop(departureStop.optString("name"), departureStopLocation.optDouble("lat"), departureStopLocation.optDouble("lng")));
								
								JSONObject arrivalTime = transitDetails.getJSONObject("arrival_time");
								JSONObject departureTime = transitDetails.getJSONObject("departure_time");
								
								// Same seconds-to-milliseconds conversion as for the leg times.
								tripStep.getTransitDetails().setArrivalTime(new DateTime(arrivalTime.optLong("value") * 1000));
								tripStep.getTransitDetails().setDepartureTime(new DateTime(departureTime.optLong("value") * 1000));
								
								JSONObject line = transitDetails.getJSONObject("line");
								tripStep.getTransitDetails().setShortName(line.optString("short_name"));
							}
							
							Log.i("TripPlanner", tripStep.toString());
							
							TripPlannerResultsFragment.this.tripSteps.add(tripStep);
							
							// Each transit step is followed by an extra step telling where to get off
							if (tripStep.getTravelMode().equalsIgnoreCase("transit")) {
								Log.i("TripPlanner", "Need to enter a manual one");
								TripStep manualTripStep = new TripStep();
								
								// The transit_manual mode makes the adapter show only this
								// instruction, with no detail line.
								manualTripStep.setTravelMode("transit_manual");
								
								manualTripStep.setHtmlInstructions("Get off at " + tripStep.getTransitDetails().getArrivalStop().getName());
								
								tripSteps.add(manualTripStep);
							}
						}
						
						adapter.notifyDataSetChanged();
						
	            	} catch (Exception e) {
						e.printStackTrace();
						// A response that can't be read shows no steps rather than some of them.
						tripSteps.clear();
						adapter.notifyDataSetChanged();
					}
	           }
	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	try {
	            		progressDialog.dismiss();
	            	} catch (Exception e) {
						e.printStackTrace();
					}
	            	
	            	Log.i(this.getClass().getSimpleName(), error.toString());
	            }
	        }) {
	            // Decodes the body with the charset from the response headers. A bad charset or
	            // malformed JSON becomes a ParseError, which reaches the error listener instead of
	            // onResponse.
	            @Override
	            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
	                try {
	                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
	               
	                    return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseIgnoreCacheHeaders(response, 0, 0));
	                } catch (UnsupportedEncodingException e) {
	                    return Response.error(new ParseError(e));
	                } catch (JSONException je) {
	                    return Response.error(new ParseError(je));
	                }
	            }
	        };
	        
	        // onStop's cancelAll matches requests by this tag.
	        jsonObjectRequest.setTag(this);
	        queue.add(jsonObjectRequest);
	}
	
	/**
	 * Reads the fragment's fields directly rather than a copy, so it must be notified after
	 * tripSteps changes.
	 */
	private class VolleyAdapter extends BaseAdapter {
		/**
		 * Every row is disabled, so taps do nothing.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		// The steps are framed by a header row and a footer row
		@Override
		public int getCount() {
			 // Example: 3 stored steps give 5 rows, with the header at 0, steps at 1 to 3 and the
			 // footer at 4. An empty list gives 0 rows, so the empty view shows.
			 return tripSteps.isEmpty() ? 0 : tripSteps.size() + 2;
		}

		@Override
		public TripStep getItem(int position) {
			// Header and footer map to no step; any other position p maps to step p - 1.
			if (position == 0 || position == getCount() - 1)
				return null;
			
			return tripSteps.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			if (position == 0 || position == getCount() - 1)
				return 0;
			
			return tripSteps.get(position - 1).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Header and footer are inflated on every call and ignore convertView, since their
			// content comes only from the fragment's fields.
			if (position == 0) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_header_trip_header, parent, false);
				
				ViewHolderHeader viewHolderHeader = new ViewHolderHeader();
				viewHolderHeader.originName = (TextView) convertView.findViewById(R.id.trip_planner_origin);
				viewHolderHeader.destinationName = (TextView) convertView.findViewById(R.id.trip_planner_destination);
				viewHolderHeader.tripDuration = (TextView) convertView.findViewById(R.id.trip_duration);
				
				
				convertView.setTag(viewHolderHeader);
				
				viewHolderHeader.originName.setText(googleStartAddress);
				viewHolderHeader.destinationName.setText(googleEndAddress);
				
				// Gives text such as 3:05 PM - 3:47 PM (42 mins).
				DateTimeFormatter f = DateTimeFormat.forPattern("h:mm aa");
				
				if (tripStart != null && tripEnd != null && tripDuration != null)
					viewHolderHeader.tripDuration.setText(tripStart.toString(f) + " - " + tripEnd.toString(f) + " (" + tripDuration + ")");
				else
					viewHolderHeader.tripDuration.setText("");
			} else if (position == getCount() - 1) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_footer_lighttext, parent, false);
				
				ViewHolderFooter viewHolderFooter = new ViewHolderFooter();
				viewHolderFooter.textViewItem = (TextView) convertView.findViewById(R.id.itemName);
				
				convertView.setTag(viewHolderFooter);
				
				String footerString = "";
				
				// Each non-empty warning goes in front of the text built so far. Warnings A then B
				// therefore give B, then A, each on its own line, then the disclaimer.
				if (googleWarnings != null) {
					for (String warning : googleWarnings) {
						if (!warning.isEmpty())
							footerString = warning + "\n" + footerString;
					}
				}
				
				footerString = footerString + getResources().getString(R.string.trip_planner_disclaimer);

				viewHolderFooter.textViewItem.setText(footerString);
			} else {
				ViewHolder viewHolder;
				
				// A recycled header or footer view has the wrong layout and no ViewHolder tag, so
				// it is inflated again instead of reused.
				if ((convertView == null) || (convertView.getTag() instanceof ViewHolderHeader) || (convertView.getTag() instanceof ViewHolderFooter)) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					convertView = inflater.inflate(R.layout.list_item_trip_step, parent, false);
					
					viewHolder = new ViewHolder();
					viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.itemName);
					viewHolder.textViewItemSub = (TextView) convertView.findViewById(R.id.itemSub);
					
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				
				String instructionText;
				
				// The last step row, at getCount() - 2, gets a fixed text when it is walking. A
				// transit step with both a short name and a headsign gets a board line. Any other
				// step shows the service's html_instructions string unchanged.
				if ((position == getCount() - 2) && (getItem(position).getTravelMode().equalsIgnoreCase("walking"))) {
					instructionText = "Walk to destination";
				} else if ((getItem(position).getTravelMode().equalsIgnoreCase("transit")) && (!getItem(position).getTransitDetails().getShortName().isEmpty()) && (!getItem(position).getTransitDetails().getHeadsign().isEmpty())) {
					instructionText = "Board " + getItem(position).getTransitDetails().getShortName() + " towards " + getItem(position).getTransitDetails().getHeadsign();
				} else
					instructionText = getItem(position).getHtmlInstructions();
				
				// Transit rows add the departure time, for example Board 5 towards Downtown (3:05
				// PM).
				if (getItem(position).getTravelMode().equalsIgnoreCase("transit") && (getItem(position).getTransitDetails() != null) && (getItem(position).getTransitDetails().getDepartureTime() != null))
					instructionText = instructionText + " (" + getItem(position).getTransitDetails().getDepartureTime().toString("h:mm aa") + ")";
				
				viewHolder.textViewItem.setText(instructionText);
				
				if (!getItem(position).getTravelMode().equalsIgnoreCase("transit_manual")) {
					String stepDetails;
					
					// Steps with stops show the stop count and the others the distance, each
					// followed by the duration text, for example 4 stops  (12 mins) or 0.3 mi  (6
					// mins).
					if (getItem(position).getTransitDetails().getNumStops() > 0)
						stepDetails = getItem(position).getTransitDetails().getNumStops() + " stops  (" + getItem(position).getDuration().getText() + ")";
					else
						stepDetails = getItem(position).getDistance().getText() + "  (" + getItem(position).getDuration().getText() + ")";
					
					viewHolder.textViewItemSub.setVisibility(View.VISIBLE);
					viewHolder.textViewItemSub.setText(stepDetails);
				} else {
					// Visibility is set in both branches because a recycled row keeps its last
					// state.
					viewHolder.textViewItemSub.setVisibility(View.GONE);
					viewHolder.textViewItemSub.setText("");
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Views of a step row, stored as the row's tag so getView can tell step rows from header and
	 * footer rows when recycling.
	 */
	static class ViewHolder {
		TextView textViewItem;
		TextView textViewItemSub;
	}
	
	static class ViewHolderHeader {
		TextView originName;
		TextView destinationName;
		
		TextView tripDuration;
	}

	static class ViewHolderFooter {
		TextView textViewItem;
	}
}
