/*
 * Narrows the route response to the stops of one direction and keeps stops and rows in step, so a
 * tapped position indexes both. A tap opens RouteStopPredictionsActivity with that stop's id,
 * name, route and coordinates.
 */
package com.obmevo.android.gmu.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obmevo.android.gmu.RouteStopPredictionsActivity;
import com.obmevo.android.gmu.model.nextbus.NextBusDirection;
import com.obmevo.android.gmu.model.nextbus.NextBusStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the stops of the direction runId of the route routeId, in the direction's order, each
 * named from the route's stop list. A stop opens its predictions.
 */
public class BusRouteDirectionStopsListFragment extends BusRouteDetailListFragment {

    /**
     * The direction tag to show; it must be set before the route loads.
     */
    public String runId;
    private List<NextBusStop> stops = new ArrayList<>();

    @Override
    protected void onRouteLoaded() {
        // The base clears only rows, so stops is cleared here to keep both lists the same length.
        stops.clear();
        // a direction's stops carry only their tag
        Map<String, NextBusStop> routeStops = new HashMap<>();
        // Maps each tag to its full stop, so each direction entry is found in one lookup.
        for (NextBusStop stop : route.getStops()) {
            routeStops.put(stop.getTag(), stop);
        }
        for (NextBusDirection direction : route.getDirections()) {
            if (direction.getTag().equals(runId)) {
                for (NextBusStop directionStop : direction.getStops()) {
                    NextBusStop stop = routeStops.get(directionStop.getTag());
                    stops.add(stop);
                    // The second line is the stop id with a leading "#"; stop id 1234 shows as
                    // "#1234".
                    rows.add(new String[] { stop.getTitle(), "#" + stop.getStopId() });
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // super is not called, so the base class's direction lookup never runs; lat and lon arrive
        // as text and are parsed here.
        NextBusStop stop = stops.get(position);
        Intent intent = new Intent(getActivity(), RouteStopPredictionsActivity.class);
        intent.putExtra(BusStopPredictionsListFragment.STOP_ID, stop.getStopId());
        intent.putExtra(BusStopPredictionsListFragment.STOP_NAME, stop.getTitle());
        intent.putExtra(BusStopPredictionsListFragment.ROUTE_ID, routeId);
        intent.putExtra(BusStopPredictionsListFragment.LATITUDE, Double.parseDouble(stop.getLat()));
        intent.putExtra(BusStopPredictionsListFragment.LONGITUDE, Double.parseDouble(stop.getLon()));
        startActivity(intent);
    }
}
