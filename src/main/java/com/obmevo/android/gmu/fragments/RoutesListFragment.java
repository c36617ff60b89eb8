/*
 * Fetches the agency's route list from the transit feed on each resume and shows each route's
 * title and tag with the shared RowsAdapter. The agency comes from the arguments in onCreate, and
 * the host activity is taken as the listener in onAttach. A tap reports the agency and the route's
 * tag, leaving the next screen to the host. Pending requests are tagged with the fragment and
 * cancelled in onStop.
 */
package com.obmevo.android.gmu.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.model.nextbus.NextBusRoute;
import com.obmevo.android.gmu.model.nextbus.NextBusRoutesListBody;
import com.obmevo.android.gmu.networkutil.xml.SimpleXmlRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the routes of the agency given in the AGENCY argument, in the feed's order. A tap hands
 * the agency and the route's tag to the host activity.
 */
public class RoutesListFragment extends ListFragment {

    /**
     * Argument key that MainActivity fills for both the bus and the rail tab.
     */
    public static final String AGENCY = "AGENCY";
    private static final CharSequence LOADING_MESSAGE = "Loading...";

    private BusRouteDetailListFragment.RowsAdapter adapter;
    // each route's title and tag
    private List<String[]> rows = new ArrayList<>();
    private String agency;

    /**
     * The hosting activity, set in onAttach.
     */
    OnRouteSelectedListener mCallback;

    public interface OnRouteSelectedListener {
        public void onRouteSelected(String agency, String routeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created; otherwise getArguments returns
        // null and this line throws.
        agency = getArguments().getString(AGENCY);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, with a message naming the activity, rather than at
            // the first tap.
            mCallback = (OnRouteSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRouteSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads, so the list refreshes when the user comes back.
        makeWebRequest();
    }

    private void makeWebRequest() {
        setEmptyText(LOADING_MESSAGE);
        RequestQueue volley = MyVolley.getRequestQueue();
        String url = "http://webservices.nextbus.com/service/publicXMLFeed?command=routeList&a=" + agency;

        // rows is kept until the response arrives, so a reload keeps showing the last list.
        adapter = new BusRouteDetailListFragment.RowsAdapter(rows);
        setListAdapter(adapter);

        SimpleXmlRequest<NextBusRoutesListBody> simpleRequest = new SimpleXmlRequest<NextBusRoutesListBody>(
                Request.Method.GET, url, NextBusRoutesListBody.class,
                new Response.Listener<NextBusRoutesListBody>() {
                    @Override
                    public void onResponse(NextBusRoutesListBody response) {
                        // Runs on the main thread; clearing first keeps a reload from doubling the
                        // list.
                        rows.clear();
                        for (NextBusRoute route : response.getRoutes()) {
                            // Index 1 holds the tag, which onListItemClick reads back as the route
                            // id.
                            rows.add(new String[] { route.getTitle(), route.getTag() });
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(getClass().getSimpleName(), String.valueOf(error.getMessage()));
                    }
                });

        simpleRequest.setTag(this);
        volley.add(simpleRequest);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels by the tag set above, so no listener runs after the fragment stops.
        MyVolley.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row at position is the route at the same position in the feed.
        mCallback.onRouteSelected(agency, rows.get(position)[1]);
    }
}
