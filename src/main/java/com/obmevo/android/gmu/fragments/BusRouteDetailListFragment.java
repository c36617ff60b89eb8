/*
 * Loads one route's configuration from the transit feed each time the fragment resumes and shows
 * it as two-line rows through RowsAdapter. The response handler clears rows, lets onRouteLoaded
 * fill them from route, then refreshes the adapter. Subclasses change only that fill step and the
 * tap handling, while the request, cancellation and adapter stay here. routeId must be set before
 * resume, because it goes into the request. Requests are tagged with the fragment and cancelled in
 * onStop, so no response is handled after the fragment stops.
 */
package com.obmevo.android.gmu.fragments;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obmevo.android.gmu.R;
import com.obmevo.android.gmu.RouteDirectionsStopsActivity;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.model.nextbus.NextBusDirection;
import com.obmevo.android.gmu.model.nextbus.NextBusRoute;
import com.obmevo.android.gmu.model.nextbus.NextBusRouteBody;
import com.obmevo.android.gmu.networkutil.xml.SimpleXmlRequest;
import com.obmevo.android.gmu.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the directions of the route routeId, from the feed's routeConfig. A direction opens its
 * stops. Subclasses list other parts of the same route through onRouteLoaded.
 */
public class BusRouteDetailListFragment extends ListFragment {

    public static final String ROUTE_ID = "ROUTE_ID";
    /**
     * Intent extra naming the tapped direction's tag.
     */
    public static final String RUN_ID = "RUN_ID";
    private static final CharSequence LOADING_MESSAGE = "Loading...";

    /**
     * Not kept in the arguments or saved state; it is read only when the request URL is built.
     */
    public String routeId;
    /**
     * The last loaded route, null until the first response arrives; row taps read it.
     */
    protected NextBusRoute route;
    // each row's title and second line
    protected List<String[]> rows = new ArrayList<>();
    private RowsAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the screen refreshes the route.
        makeWebRequest();
    }

    private void makeWebRequest() {
        // Shown while the list is empty; it stays after a failed request, because the error path
        // only logs.
        setEmptyText(LOADING_MESSAGE);
        RequestQueue volley = MyVolley.getRequestQueue();
        String url = "http://webservices.nextbus.com/service/publicXMLFeed?command=routeConfig&a="
                + Constants.NEXTBUS_AGENCY + "&r=" + routeId;

        // A new adapter over the same rows list each time, so rows from the last load stay visible
        // until the new response replaces them.
        adapter = new RowsAdapter(rows);
        setListAdapter(adapter);

        SimpleXmlRequest<NextBusRouteBody> simpleRequest = new SimpleXmlRequest<NextBusRouteBody>(
                Request.Method.GET, url, NextBusRouteBody.class,
                new Response.Listener<NextBusRouteBody>() {
                    @Override
                    public void onResponse(NextBusRouteBody response) {
                        // Volley delivers on the main thread, so the adapter can be changed here
                        // directly.
                        route = response.getRoute();
                        // Cleared before onRouteLoaded so a reload does not append to the last
                        // rows; notifying after the fill redraws the list once with complete rows.
                        rows.clear();
                        onRouteLoaded();
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf prints "null" for an error without a message instead of
                        // throwing.
                        Log.e(getClass().getSimpleName(), String.valueOf(error.getMessage()));
                    }
                });

        // The tag that cancelAll in onStop matches.
        simpleRequest.setTag(this);
        volley.add(simpleRequest);
    }

    /**
     * Fills rows from route.
     */
    protected void onRouteLoaded() {
        // Row i is direction i in the feed's order, which onListItemClick relies on.
        for (NextBusDirection direction : route.getDirections()) {
            rows.add(new String[] { direction.getTitle(), direction.getTag() });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops pending requests so their listeners never run against a stopped fragment.
        MyVolley.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(getActivity(), RouteDirectionsStopsActivity.class);
        intent.putExtra(ROUTE_ID, routeId);
        // The position maps straight to the direction list, matching the rows the base
        // onRouteLoaded builds; a subclass with other rows overrides this method.
        intent.putExtra(RUN_ID, route.getDirections().get(position).getTag());
        startActivity(intent);
    }

    /**
     * Shows each row's title and second line. The routes list uses it too.
     */
    static class RowsAdapter extends BaseAdapter {
        /**
         * The caller's list itself, not a copy, so the fragment's changes show after
         * notifyDataSetChanged.
         */
        private final List<String[]> rows;

        RowsAdapter(List<String[]> rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public String[] getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A view is inflated only when none is recycled; a reused view brings its ViewHolder
            // in the tag, which saves looking up the TextViews again.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_stop, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.itemName);
                viewHolder.textViewSub = (TextView) convertView.findViewById(R.id.itemSub);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Index 0 is the title line, index 1 the second line.
            viewHolder.textViewItem.setText(getItem(position)[0]);
            viewHolder.textViewSub.setText(getItem(position)[1]);
            return convertView;
        }
    }

    static class ViewHolder {
        TextView textViewItem;
        TextView textViewSub;
    }
}
