/*
 * Shows the user's saved favorite stops and stations as a list, passes a tapped entry to the host
 * activity, and lets a long press remove an entry. On each resume the favorites are read from the
 * database into the shared stops list. The inner adapter draws rows from that list, and the click
 * and delete handlers index it by list position, so the list and the screen must stay in the same
 * order. A long press records the position and starts a contextual action mode; its discard item
 * deletes that favorite from the database and from the list, then refreshes the adapter. Rows and
 * taps branch on the stop type: no type or BUS gives a bus-stop row, RAIL gives a station row with
 * colored route bars.
 */
package com.obmevo.android.gmu.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmevo.android.gmu.MainActivity;
import com.obmevo.android.gmu.R;
import com.obmevo.android.gmu.data.DatabaseHelper;
import com.obmevo.android.gmu.model.Favorite;
import com.obmevo.android.gmu.model.Stop;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoritesListFragment extends ListFragment {
    /**
     * Rebuilt on every resume over the current stops list; deleteFavorite calls
     * notifyDataSetChanged on it after removing a row.
     */
    private FavoritesAdapter adapter;

    private static final CharSequence NO_DATA_FOUND = "No favorites found";

    private DatabaseHelper db;

    /**
     * Holds the rows in display order, so a list position indexes straight into it; filled only in
     * onResume and shrunk only by deleteFavorite.
     */
    private List<Stop> stops = new ArrayList<Stop>();

    /**
     * Non-null while the contextual bar is open; the long-press handler checks it so a second long
     * press cannot start another mode, and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;

    /**
     * Position saved by the long-press handler and read later by deleteFavorite, after the user
     * picks the discard item.
     */
    private int itemLongClicked;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

    /**
     * Set in onAttach from the host activity, which must implement OnStopSelectedListener;
     * onListItemClick reports taps through it.
     */
    OnStopSelectedListener mCallback;

    // The callback for when an item is selected
    public interface OnStopSelectedListener {
        public void onStopSelected(String stopId, String name, double lat, double lng, String groupId);
        public void onStationSelected(String stationId, String name, double lat, double lng, String groupId, String routeList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mGaInstance = GoogleAnalytics.getInstance(getActivity());
        // Get default tracking object
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new helper is made on each resume; deleteFavorite uses this field, so a delete can
        // only run after onResume has set it.
        db = new DatabaseHelper(getActivity());
        List<Favorite> favorites = db.getAllFavorites();

        // The list is reloaded on every resume, so a favorite made or removed on another screen
        // shows on return. Clearing stops first keeps a reload from holding duplicate rows.
        stops.clear();
        for(Favorite f : favorites) {
            Stop stop = new Stop();
            stop.setId(f.getProviderId());
            stop.setName(f.getProviderName());
            stop.setLatitude(f.getLatitude());
            stop.setLongitude(f.getLongitude());
            stop.setType(f.getType());
            stop.setRouteList(f.getRouteList());

            stops.add(stop);
        }

        adapter = new FavoritesAdapter();
        setListAdapter(adapter);
        setEmptyText(NO_DATA_FOUND);
        // Returning true consumes the long press, so no ordinary item click follows it; returning
        // false when a mode is already open leaves the event unhandled.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(mActionMode != null) {
                    return false;
                }

                itemLongClicked = position;

                // The cast requires the host to be MainActivity, because startSupportActionMode
                // comes from that activity's support base class.
                MainActivity activity = (MainActivity) getActivity();
                // Start the CAB using the ActionMode.Callback defined above
                mActionMode = activity.startSupportActionMode(mActionModeCallback);
                view.setSelected(true);
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // Failing here, at attach time, gives a clear message if the host does not implement
            // the listener, rather than a later failure on the first tap.
            mCallback = (OnStopSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStopSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.favorites_context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so the items inflated
            // in onCreateActionMode stay as they are.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_discard:
                    deleteFavorite();
                    // Finishing the mode runs onDestroyActionMode, which clears mActionMode so a
                    // later long press can start the bar again.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
        }
    };

    /**
     * Removes the long-pressed entry using the position saved in itemLongClicked. The row is
     * deleted from the database by stop id, an analytics event is sent with any tracker error only
     * printed so the delete still goes on, and then the entry is dropped from stops. Removing from
     * the list last keeps the same index valid for all three steps.
     */
    private void deleteFavorite() {
        Log.i("Favorites", stops.get(itemLongClicked).getId());
        db.deleteFavoriteByStopId(stops.get(itemLongClicked).getId());
        try {
            mGaTracker.sendEvent("ui_action", "remove_favorite", stops.get(itemLongClicked).getId(), null);
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        stops.remove(itemLongClicked);
        // Redraws the list from the shortened stops list without reading the database again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Stops without a type are treated as bus stops
        if(stops.get(position).getType() == null || stops.get(position).getType().equalsIgnoreCase("BUS")) {
            // Bus stops are reported with a null group id and no route list.
            mCallback.onStopSelected(stops.get(position).getId(), stops.get(position).getName(), stops.get(position).getLatitude(), stops.get(position).getLongitude(), null);
        } else {
            // Any type other than null, BUS or RAIL matches neither branch, so the tap does
            // nothing.
            if(stops.get(position).getType().equalsIgnoreCase("RAIL")) {
                mCallback.onStationSelected(stops.get(position).getId(), stops.get(position).getName(), stops.get(position).getLatitude(), stops.get(position).getLongitude(), null, stops.get(position).getRouteList());
            }
        }
    }

    /**
     * Adapts the shared stops list to list rows, with a separate layout for bus stops and for rail
     * stations.
     */
    private class FavoritesAdapter extends BaseAdapter{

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
            // The id comes from the Stop object's hashCode, not from the row position.
            return stops.get(position).hashCode();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A new row is inflated on every call and the passed-in view is not reused, so the
            // holder set as the tag is only filled, never read back. A type other than null, BUS
            // or RAIL inflates nothing, so the passed-in view is returned unchanged.
            if(getItem(position).getType() == null || getItem(position).getType().equalsIgnoreCase("BUS")) {
                v = getActivity().getLayoutInflater().inflate(R.layout.list_item_stop, parent, false);
                BusStopViewHolder busStopViewHolder = new BusStopViewHolder();
                busStopViewHolder.textViewItem = (TextView) v.findViewById(R.id.itemName);
                busStopViewHolder.textViewStopId = (TextView) v.findViewById(R.id.itemSub);
                v.setTag(busStopViewHolder);
                busStopViewHolder.textViewItem.setText(getItem(position).getName());
                // The stop id is shown with a leading "#", for example id 1234 shows as "#1234".
                busStopViewHolder.textViewStopId.setText("#"+getItem(position).getId());
            } else {
                if(getItem(position).getType().equalsIgnoreCase("RAIL")) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.list_item_train_station, parent, false);
                    TrainStationViewHolder trainStationViewHolder = new TrainStationViewHolder();
                    trainStationViewHolder.textViewItem = (TextView) v.findViewById(R.id.itemName);
                    trainStationViewHolder.line_color_0 = v.findViewById(R.id.line_color_0);
                    trainStationViewHolder.line_color_1 = v.findViewById(R.id.line_color_1);
                    trainStationViewHolder.line_color_2 = v.findViewById(R.id.line_color_2);
                    trainStationViewHolder.line_color_3 = v.findViewById(R.id.line_color_3);
                    trainStationViewHolder.line_color_4 = v.findViewById(R.id.line_color_4);
                    trainStationViewHolder.line_color_5 = v.findViewById(R.id.line_color_5);
                    v.setTag(trainStationViewHolder);

                    // Stays empty when the stop has no route list, so every color bar stays
                    // hidden.
                    List<String> routeLines = new ArrayList();
                    if(getItem(position).getRouteList() != null)
                        routeLines = Arrays.asList(getItem(position).getRouteList().split("\\s*,\\s*"));

                    trainStationViewHolder.textViewItem.setText(getItem(position).getName());
                    // All six bars are hidden first, then the loop below shows only the ones that
                    // get a color.
                    trainStationViewHolder.line_color_0.setVisibility(View.GONE);
                    trainStationViewHolder.line_color_1.setVisibility(View.GONE);
                    trainStationViewHolder.line_color_2.setVisibility(View.GONE);
                    trainStationViewHolder.line_color_3.setVisibility(View.GONE);
                    trainStationViewHolder.line_color_4.setVisibility(View.GONE);
                    trainStationViewHolder.line_color_5.setVisibility(View.GONE);

                    // Bar slot for the current route entry; it grows by one per entry, whether or
                    // not the entry matched a color.
                    int c = 0;
                    // Each listed route code is compared, ignoring case, against six fixed codes,
                    // each tied to a color resource; any other code leaves lineColor null.
                    for(String line : routeLines) {
                        Integer lineColor = null;
                        if(line.equalsIgnoreCase("806")) {
                            lineColor = R.color.expo;
                        } else if(line.equalsIgnoreCase("805")) {
                            lineColor = R.color.purple;
                        } else if(line.equalsIgnoreCase("804")) {
                            lineColor = R.color.gold;
                        } else if(line.equalsIgnoreCase("803")) {
                            lineColor = R.color.green;
                        } else if(line.equalsIgnoreCase("802")) {
                            lineColor = R.color.red;
                        } else if(line.equalsIgnoreCase("801")) {
                            lineColor = R.color.blue;
                        }
                        // Only a matched code shows a bar. For "801,999,802" slot 0 shows the
                        // color for 801, slot 1 stays hidden, and slot 2 shows the color for 802.
                        if(lineColor != null) {
                            if(c == 0) {
                                trainStationViewHolder.line_color_0.setVisibility(View.VISIBLE);
                                trainStationViewHolder.line_color_0.setBackgroundColor(getResources().getColor(lineColor));
                            } else if (c == 1) {
                                trainStationViewHolder.line_color_1.setVisibility(View.VISIBLE);
                                trainStationViewHolder.line_color_1.setBackgroundColor(getResources().getColor(lineColor));
                            } else if (c == 2) {
                                trainStationViewHolder.line_color_2.setVisibility(View.VISIBLE);
                                trainStationViewHolder.line_color_2.setBackgroundColor(getResources().getColor(lineColor));
                            } else if (c == 3) {
                                trainStationViewHolder.line_color_3.setVisibility(View.VISIBLE);
                                trainStationViewHolder.line_color_3.setBackgroundColor(getResources().getColor(lineColor));
                            } else if (c == 4) {
                                trainStationViewHolder.line_color_4.setVisibility(View.VISIBLE);
                                trainStationViewHolder.line_color_4.setBackgroundColor(getResources().getColor(lineColor));
                            } else if (c == 5) {
                                trainStationViewHolder.line_color_5.setVisibility(View.VISIBLE);
                                trainStationViewHolder.line_color_5.setBackgroundColor(getResources().getColor(lineColor));
                            }
                        }
                        c++;
                    }
                }
            }
            return v;
        }
    }

    /**
     * Holds the two text views of a bus-stop row: the stop name and its "#"-prefixed id.
     */
    static class BusStopViewHolder {
        TextView textViewItem;
        TextView textViewStopId;
    }

    /**
     * Holds the name view of a station row and its six route color bars, which are filled from
     * slot 0 upward in the order of the route list.
     */
    static class TrainStationViewHolder {
        TextView textViewItem;
        View line_color_0;
        View line_color_1;
        View line_color_2;
        View line_color_3;
        View line_color_4;
        View line_color_5;
    }
}
