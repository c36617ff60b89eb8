/*
 * Shows the stops of one train route as an alphabetical list fetched from the NextBus routeConfig
 * XML feed, and passes a tapped stop to the host activity. The route id comes from the fragment
 * arguments in onCreate. Each onResume installs a new adapter and queues a Volley request tagged
 * with this fragment, and onStop cancels requests carrying that tag. The response listener
 * rebuilds the shared stops list, which the adapter reads for rows and ids and onListItemClick
 * reads by position.
 */
package com.obmevo.android.gmu.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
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
import com.obmevo.android.gmu.R;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.model.Stop;
import com.obmevo.android.gmu.model.nextbus.NextBusRouteBody;
import com.obmevo.android.gmu.model.nextbus.NextBusStop;
import com.obmevo.android.gmu.networkutil.xml.SimpleXmlRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrainLineStopsListFragment extends ListFragment {

    /**
     * Argument key that onCreate reads to get the route id.
     */
    public static final String ROUTE_ID = "ROUTE_ID";
    public static final String RUN_ID  = "RUN_ID";
    private static final CharSequence LOADING_MESSAGE = "Loading...";
    private static final CharSequence NO_DATA_FOUND = "No data found";
    private static final CharSequence ERROR_MESSAGE = "There was an error retrieving data";

    private VolleyAdapter adapter;
    /**
     * Shared by the response listener, the adapter and onListItemClick. It is cleared and refilled
     * on each successful response, so adapter positions always match indexes here.
     */
    private List<Stop> stops = new ArrayList<>();

    /**
     * Appended to the feed URL as the r parameter and passed back unchanged in every
     * onStationSelected call.
     */
    public String routeId;

    /**
     * Set in onAttach. onListItemClick calls it without a null check.
     */
    OnStationSelectedListener mCallback;

    /**
     * Handles events occurring at the activity level
     */
    public interface OnStationSelectedListener {
        /**
         * Receives the tapped stop's id, name, coordinates and route list, plus this fragment's
         * route id.
         */
        public void onStationSelected(String stopId, String stopName, double latitude,
                                      double longitude, String routeId, String routeList);
    }

    /**
     * Orders stops by String.compareTo on their names, which is case-sensitive: "Union" sorts
     * before "alpha" because uppercase letters have lower char values. A stop with a null name
     * makes compare throw NullPointerException.
     */
    public class StationComparator implements Comparator<Stop> {
        @Override
        public int compare(Stop stop1, Stop stop2) {
            return stop1.getName().compareTo(stop2.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments() must be non-null, or this line throws NullPointerException. If the key is
        // absent, routeId is null and the URL ends in "r=null".
        routeId = args.getString(ROUTE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnStationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStationSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is refetched on every resume. The request from the previous visit was cancelled
        // in onStop.
        makeWebRequest();
    }

    private void makeWebRequest() {
        // Empty text only shows while stops is empty. It is later replaced by NO_DATA_FOUND or
        // ERROR_MESSAGE.
        setEmptyText(LOADING_MESSAGE);
        
        RequestQueue volley = MyVolley.getRequestQueue();

        String url = "http://webservices.nextbus.com/service/publicXMLFeed?command=routeConfig&a=lametro-rail&r=" + routeId;

        // The new adapter reads the same stops field, so stops from an earlier load stay visible
        // until a new response clears them.
        adapter = new VolleyAdapter();
        setListAdapter(adapter);

        SimpleXmlRequest<NextBusRouteBody> simpleRequest = new SimpleXmlRequest<NextBusRouteBody>(Request.Method.GET, url, NextBusRouteBody.class,
                                                                                                  new Response.Listener<NextBusRouteBody>() {
                                                                                                      @Override
                                                                                                      public void onResponse(NextBusRouteBody response) {
                                                                                                          // Clearing before the null check means a route that
                                                                                                          // now has no stops also empties any earlier list.
                                                                                                          stops.clear();
                                                                                                          // a route without stops parses with a null list
                                                                                                          if (response.getRoute().getStops() == null) {
                                                                                                              setEmptyText(NO_DATA_FOUND);
                                                                                                              adapter.notifyDataSetChanged();
                                                                                                              return;
                                                                                                          }

                                                                                                          // a set drops duplicate stops before sorting
                                                                                                          Set<Stop> stopsSet = new HashSet<>();
                                                                                                          for(NextBusStop nextBusStop: response.getRoute().getStops()){
                                                                                                              Stop stopNew = new Stop();
                                                                                                              stopNew.setName(nextBusStop.getTitle());
                                                                                                              stopNew.setId(nextBusStop.getStopId());
                                                                                                              // Double.valueOf throws NumberFormatException for a
                                                                                                              // non-numeric string and NullPointerException for
                                                                                                              // null. Nothing in this listener catches either.
                                                                                                              stopNew.setLatitude(Double.valueOf(nextBusStop.getLat()));
                                                                                                              stopNew.setLongitude(Double.valueOf(nextBusStop.getLon()));
                                                                                                              stopsSet.add(stopNew);
                                                                                                          }

                                                                                                          stops.addAll(stopsSet);
                                                                                                          // The sort runs after copying out of the set, so the
                                                                                                          // displayed order comes only from the comparator.
                                                                                                          Collections.sort(stops, new StationComparator());

                                                                                                          adapter.notifyDataSetChanged();
                                                                                                      }
                                                                                                  }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(getClass().getSimpleName(), error.toString());
                        // The error text shows only if stops is empty. A failed refresh leaves an
                        // earlier successful list on screen.
                        setEmptyText(ERROR_MESSAGE);
                    }
                }) {

                    @Override
                    protected Response<NextBusRouteBody> parseNetworkResponse(NetworkResponse response) {

                        Response<NextBusRouteBody> output = null;
                        try {
                            // HttpHeaderParser.parseCharset takes the charset from the
                            // Content-Type header and falls back to ISO-8859-1 when none is given.
                            String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            // Parses the XML into a new NextBusRouteBody. The cache entry for the
                            // response is built by parseIgnoreCacheHeaders with the two values
                            // shown.
                            output = Response.success(serializer.read(
                                            new NextBusRouteBody(), xml),
                                    HttpHeaderParser.parseIgnoreCacheHeaders(response, 10080L, 14 * 24 * 60 * 60L)
                            );
                        } catch (UnsupportedEncodingException e) {
                            // An unknown charset becomes a ParseError. Volley then delivers it to
                            // onErrorResponse.
                            output = Response.error(new ParseError(e));
                        } catch (Exception e) {
                            // Any other failure, including XML that will not deserialize, is
                            // wrapped as a plain VolleyError carrying only the message.
                            output = Response.error(new VolleyError(e.getMessage()));
                        }
                        return output;
                    }
                };

        simpleRequest.setTag(this); //we need to cancel this request when the fragment is stopped
        volley.add(simpleRequest);
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancelAll(this) matches the tag set in makeWebRequest, so only this fragment's requests
        // are cancelled. Volley does not deliver callbacks for cancelled requests.
        RequestQueue volley = MyVolley.getRequestQueue();
        volley.cancelAll(this); //cancel any pending request
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes stops directly. This works because the adapter draws its rows from
        // the same list in the same order.
        mCallback.onStationSelected(stops.get(position).getId(), stops.get(position).getName(),
                stops.get(position).getLatitude(), stops.get(position).getLongitude(), routeId,
                stops.get(position).getRouteList());
    }

    /**
     * A view over the outer stops list with no data of its own. notifyDataSetChanged must be
     * called after the list changes.
     */
    private class VolleyAdapter extends BaseAdapter{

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
            // The id is Stop.hashCode, so two stops with equal hashes share an item id.
            return stops.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Recycling: a row is inflated once, and its TextView is cached in a ViewHolder kept
            // as the view tag. Recycled rows reuse that tag instead of calling findViewById again.
            if ( convertView == null) {
                // getActivity() is null if the fragment is detached. Rows are only built while the
                // list is shown, when it is attached.
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.list_item_train_station, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.itemName);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textViewItem.setText( getItem(position).getName() );
            return convertView;
        }

    }

    /**
     * Holds a row's name TextView, so the lookup happens only when the row is first inflated.
     */
    static class ViewHolder {
        TextView textViewItem;
    }

}
