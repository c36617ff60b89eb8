/*
 * Shows bus stops near the device's location as both a list and map markers, and reports the
 * chosen stop to the host activity. Each accepted location fix leads to makeWebRequest, which asks
 * the remote stop collection for stops inside a small latitude/longitude box around
 * currentLocation. The response rebuilds the shared stops list and allMarkersMap: the adapter
 * renders stops, and the markers map resolves info-window clicks back to stops. The host activity
 * must implement OnStopSelectedListener, because onAttach casts it and both click paths call it.
 * Lifecycle methods re-query on resume, cancel tagged requests on stop, and keep currentLocation
 * across recreation.
 */
package com.obmevo.android.gmu.fragments;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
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
import com.obmevo.android.gmu.util.GeneralUtil;
import com.obmevo.android.gmu.util.GeoUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyBusStopsListFragment extends BaseLocationAwareFragment {

    private static final CharSequence LOADING_MESSAGE = "Loading...";
    private static final CharSequence NO_DATA_FOUND = "No nearby stops found";
    private static final CharSequence ERROR_MESSAGE = "There was an error retrieving data";

    /**
     * Backing list for the adapter and for list-click lookup; each response clears it, refills it,
     * then sorts it by ascending distance.
     */
    private List<Stop> stops = new ArrayList<Stop>();
    /**
     * Maps each marker drawn on the map to its stop so info-window clicks can be resolved; cleared
     * together with stops on every response.
     */
    private Map<Marker, Stop> allMarkersMap = new HashMap<Marker, Stop>();

    /**
     * Last accepted location fix, null until the first one arrives; it is the centre of the search
     * box and the reference point for every distance.
     */
    protected Location currentLocation;

    /**
     * Created once and then reused, since the retained instance keeps this field when the view is
     * rebuilt.
     */
    private SupportMapFragment mapFragment;
    /**
     * Cached by setUpMapIfNeeded once the child map fragment can supply a map.
     */
    private GoogleMap googleMap;

    private ListView nearbyStopsListView;
    private VolleyAdapter adapter;

    /**
     * Assigned in onAttach from the host activity; both the list-click and info-window-click paths
     * call it.
     */
    OnStopSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface OnStopSelectedListener {
        /**
         * Both callers in this fragment pass null as map_desc.
         */
        public void onStopSelected(String stopId, String name, double lat, double lon, String map_desc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it stops, currentLocation and mapFragment, across
        // configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_nearby, container, false);

        nearbyStopsListView = (ListView) v.findViewById(R.id.nearby_list);
        adapter = new VolleyAdapter();
        nearbyStopsListView.setAdapter(adapter);

        nearbyStopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position indexes stops directly, which matches the row order because the
                // adapter reads the same list.
                mCallback.onStopSelected( stops.get(position).getId(),
                                                  stops.get(position).getName(),
                                                  stops.get(position).getLatitude(),
                                                  stops.get(position).getLongitude(), null);
            }
        });

        // build GoogleMapOptions
        GoogleMapOptions options = new GoogleMapOptions();
        // Rotation is allowed; the compass and tilt gestures are turned off.
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(false)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(false);

        // Reuses the map fragment of a retained instance rather than building a second one.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance(options);
        }

        // add the map fragment unless it is already attached
        SupportMapFragment existingMapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.nearby_map);

        // Adds the map fragment only if the child fragment manager does not already hold one in
        // R.id.nearby_map, so a rebuilt view does not stack two maps.
        if (existingMapFragment == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().
                    beginTransaction();
            fragmentTransaction.add(R.id.nearby_map, mapFragment);
            fragmentTransaction.commit();
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface fails right away here rather than
            // later, on the first click.
            mCallback = (OnStopSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStopSelectedListener");
        }

    }

    /**
     * Adapts the shared stops list; it holds no data of its own, so notifyDataSetChanged after
     * stops changes is enough to refresh the rows.
     */
    private class VolleyAdapter extends BaseAdapter {

        public VolleyAdapter() {}

        @Override
        public int getCount() {
            return stops.size();
        }

        @Override
        public Stop getItem(int position) {
            return stops.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from Stop.hashCode rather than from the position.
            return stops.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Inflates and looks up the three text views only for a new row; a recycled row gets
            // its holder back from the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_nearby_stop, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.itemName);
                viewHolder.textViewStopId = (TextView) convertView.findViewById(R.id.itemStopId);
                viewHolder.textViewDistance = (TextView) convertView.findViewById(R.id.itemDistance);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textViewItem.setText(getItem(position).getName());

            viewHolder.textViewStopId.setText("#" + getItem(position).getId());

            // Shows the distance rounded to one decimal in makeWebRequest; for example a distance
            // of 0.3 shows as "0.3 mi".
            viewHolder.textViewDistance.setText(getItem(position).getDistanceFromLocation().toString() + " mi");

            return convertView;
        }
    }

    static class ViewHolder {
        TextView textViewItem;
        TextView textViewStopId;
        TextView textViewDistance;
    }

    /**
     * Every accepted location replaces the old one and triggers a fresh query at once.
     */
    private void setCurrentLocation(Location location) {
        this.currentLocation = location;
        makeWebRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Caches googleMap if the map is ready; the listeners below use the map fetched straight
        // from mapFragment.
        this.setUpMapIfNeeded();
        GoogleMap map = this.mapFragment.getMap();
        if (map != null) {
            // Redraws markers from the current stops, so a retained instance shows its earlier
            // results before any new response arrives.
            this.addAllMapMarkers(map, stops);

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Stop stop = null;
                    // Finds the stop by comparing marker positions rather than by a map lookup,
                    // and takes the first entry that matches; if two stops share coordinates,
                    // HashMap iteration order decides which one is reported.
                    for (Map.Entry<Marker, Stop> entry : allMarkersMap.entrySet()) {
                        if (marker.getPosition().equals(entry.getKey().getPosition())) {
                            stop = entry.getValue();
                            break;
                        }
                    }

                    if (stop != null) {
                        mCallback.onStopSelected( stop.getId(),
                                                      stop.getName(),
                                                      stop.getLatitude(),
                                                      stop.getLongitude(),
                                                      null);
                    } else {
                        Log.i("Nearby","stop is null:" + allMarkersMap.size());
                    }
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true marks the click as handled, so only the info window is shown.
                    marker.showInfoWindow();
                    return true;
                }
            });

        } else {
            Log.i("Nearby", "map is null");
        }
        // With a location already known, for example retained or restored from the saved state,
        // results are refreshed on every resume.
        if (currentLocation != null) {
            Log.i("Nearby", "currentLocation is null");
            makeWebRequest();
        }
    }

    @Override
    public void onPause() {
        // Detaches both listeners set in onResume, which attaches them again the next time the
        // fragment resumes.
        GoogleMap map = this.mapFragment.getMap();
        if (map != null) {
            map.setOnInfoWindowClickListener(null);
            map.setOnMarkerClickListener(null);
        }
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        RequestQueue queue = MyVolley.getRequestQueue();
        // Cancels every request tagged with this fragment in makeWebRequest, so no response is
        // delivered to it after it has stopped.
        queue.cancelAll(this);
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restore the saved location, if any
        if (savedInstanceState != null) {
            // Reads the key written in onSaveInstanceState; the two keys must stay identical.
            currentLocation = savedInstanceState.getParcelable("current_location");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentLocation != null) {
         outState.putParcelable("current_location", currentLocation);
        }
    }

    private void makeWebRequest() {

        // Builds a box 0.010 degrees each side of the fix; for example a latitude of 34.05 gives
        // the range 34.04 to 34.06.
        double maxLat = currentLocation.getLatitude() + 0.010;
        double minLat = currentLocation.getLatitude() - 0.010;
        double maxLon = currentLocation.getLongitude() + 0.010;
        double minLon = currentLocation.getLongitude() - 0.010;

        // The filter keeps records whose lat lies in [minLat, maxLat] and whose lon lies in
        // [minLon, maxLon], both ends included.
        String queryString = "{\"lat\":{\"$gte\":" + minLat + ",\"$lte\":" + maxLat + "},\"lon\":{\"$gte\":" + minLon + ",\"$lte\":" + maxLon + "}}";

        RequestQueue queue = MyVolley.getRequestQueue();
        // The JSON filter is percent-encoded so it can be passed as the where query parameter.
        String url = "https://api.parse.com/1/classes/stop?where=" + Uri.encode(queryString);

        Log.i("Nearby", url);

        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest
                (Request.Method.GET, url, (JSONObject) null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Old results are dropped before parsing, so a response with no
                                // matching records empties the list.
                                stops.clear();
                                allMarkersMap.clear();

                                JSONArray items = response.getJSONArray("results");
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject jo = items.getJSONObject(i);

                                    // optString yields an empty string when stop_id is absent, and
                                    // optDouble yields NaN for a missing or non-numeric value,
                                    // which the check below relies on.
                                    String stopId = jo.optString("stop_id");

                                    // Only records whose stop_id passes GeneralUtil.isInteger and
                                    // whose lat and lon are numbers are kept; the rest are skipped.
                                    if (GeneralUtil.isInteger(stopId) && !Double.isNaN(jo.optDouble("lat"))
                                            && !Double.isNaN(jo.optDouble("lon"))) {
                                        Stop stop = new Stop();
                                        stop.setId(jo.optString("stop_id"));
                                        stop.setName(jo.optString("name"));
                                        stop.setLatitude(jo.getDouble("lat"));
                                        stop.setLongitude(jo.getDouble("lon"));

                                        // Location of the stop, used to calculate the distance from currentLocation.
                                        Location stopLocation = new Location("dummyprovider");
                                        stopLocation.setLatitude(stop.getLatitude());
                                        stopLocation.setLongitude(stop.getLongitude());

                                        // The stop and currentLocation are passed to
                                        // GeoUtil.calcDistance, and its result is rounded half up
                                        // to one decimal; for example 0.25 becomes 0.3 and 0.24
                                        // becomes 0.2.
                                        double dist = GeoUtil.calcDistance(stopLocation, currentLocation);
                                        BigDecimal distBD = new BigDecimal(String.valueOf(dist)).setScale(1, BigDecimal.ROUND_HALF_UP);
                                        stop.setDistanceFromLocation(distBD);

                                        stops.add( stop );
                                    }

                                }

                                // Sorts nearest first, so the first list row and the first marker
                                // added are the closest stop.
                                Collections.sort(stops, new StopComparator());

                                // addAllMapMarkers clears the earlier markers, so a response
                                // with no stops leaves none on the map.
                                addAllMapMarkers(mapFragment.getMap(), stops);
                                // Refreshes the list only after stops has been sorted and the
                                // markers redrawn.
                                adapter.notifyDataSetChanged();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or parse failure is only logged; stops keeps its earlier
                            // contents.
                            Log.i(this.getClass().getSimpleName(), error.toString());
                        }
                    }
                 ) {

                         @Override
                         public Map<String, String> getHeaders() throws AuthFailureError {
                             Map<String,String> mMap = new HashMap<String,String>();
                             mMap.put("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY");
                             mMap.put("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
                             return mMap;
                         }

                        @Override
                        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                            Response<JSONObject> parsedResponse = null;
                            try {
                                String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
                                return Response.success(new JSONObject(jsonString),
                                        HttpHeaderParser.parseIgnoreCacheHeaders(response, 0L, 0L));
                            } catch (UnsupportedEncodingException e) {
                                parsedResponse = Response.error(new ParseError(e));
                            } catch (JSONException je) {
                            	parsedResponse = Response.error(new ParseError(je));
                            }
                            return parsedResponse;
                        }
                 };
        // The tag lets onStop cancel this request through queue.cancelAll(this).
        jsonObjectRequest.setTag(this);
        queue.add(jsonObjectRequest);
    }

    @Override
    public void onLocationChanged(Location location) {

        String msg = "Updated Location: " +Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
        Log.i(this.getClass().getSimpleName(), msg);

        // only update when there is no current location or the new one is at least 25 meters away
        if (location != null) {
            // The first fix is always taken; after that, a fix closer than 25 metres to the
            // current one, as measured by Location.distanceTo, returns early with no query and no
            // camera move.
            if (currentLocation == null) {
                this.setCurrentLocation(location);
            } else if (currentLocation.distanceTo(location) < 25) {
                // do nothing
                return;
            } else {
                this.setCurrentLocation(location);
            }

            GoogleMap map = mapFragment.getMap();
            if (map != null) {
                map.setMyLocationEnabled(true);
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),
                        location.getLongitude()));
                // The camera is centred on the new fix first, then zoom level 15 is animated.
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

                map.moveCamera(center);
                map.animateCamera(zoom);
            }

            // change our request to set the interval to 30 seconds (30000 milliseconds)
            mLocationRequest.setInterval(30000);
        }
    }

    /**
     * Does nothing when the map is not ready; otherwise it adds a marker titled as name followed
     * by the id in parentheses, for example "Main St(1234)", and records it in allMarkersMap.
     */
    private void addMapMarker(GoogleMap googleMap, Stop stop) {
        if (googleMap != null) {
            Marker m = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                    .title(stop.getName() + "(" + stop.getId() + ")"));
            allMarkersMap.put(m, stop);
        }
    }

    private void addAllMapMarkers(GoogleMap googleMap, List<Stop> stops) {
        if (googleMap != null) {
            // Removes every marker already on the map before drawing the given stops, so the map
            // mirrors the list.
            googleMap.clear();
            for (Stop stop : stops) {
                this.addMapMarker(this.mapFragment.getMap(), stop);
            }
        }
    }


    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            googleMap = ((SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.nearby_map)).getMap();
            // Check if we were successful in obtaining the map.
            if (googleMap == null) {
                Log.i("Nearby", "Map is still null");
            }
        }
    }

    public class StopComparator implements Comparator<Stop> {
        @Override
        public int compare(Stop stop1, Stop stop2) {
            // Orders stops by ascending distance with BigDecimal.compareTo, which compares values
            // only; every distance set in makeWebRequest has scale 1.
            return (stop1.getDistanceFromLocation().compareTo(stop2.getDistanceFromLocation()));
        }
    }

}
