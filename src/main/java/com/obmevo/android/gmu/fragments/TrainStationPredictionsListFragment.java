/*
 * Shows upcoming rail arrival predictions for one stop as a list whose first row is a header with
 * the stop name and a street-level image. Each onResume reads the audio-cue preference and calls
 * makeWebRequest, which queues a Volley GET against the NextBus predictions feed tagged with this
 * fragment, and onStop cancels every request with that tag. The response listener flattens the
 * route, direction and prediction nesting into railPredictions, sorts it by minutes and attaches
 * VolleyAdapter, which reads that shared list with a one-row offset. The same response rebuilds
 * the comma-joined route list and writes it back when the stop is a saved favorite, while the
 * options menu adds or deletes that favorite through DatabaseHelper.
 */
package com.obmevo.android.gmu.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obmevo.android.gmu.R;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.data.DatabaseHelper;
import com.obmevo.android.gmu.model.Favorite;
import com.obmevo.android.gmu.model.RailPrediction;
import com.obmevo.android.gmu.model.nextbus.NextBusDirection;
import com.obmevo.android.gmu.model.nextbus.NextBusPrediction;
import com.obmevo.android.gmu.model.nextbus.NextBusPredictions;
import com.obmevo.android.gmu.model.nextbus.NextBusPredictionsBody;
import com.obmevo.android.gmu.networkutil.xml.SimpleXmlRequest;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * TrainStationPredictionsListFragment
 * A list fragment of rail predictions for one station, loaded from the NextBus feed
 */

public class TrainStationPredictionsListFragment extends ListFragment implements OnInitListener {
    
    /**
     * Keys of the argument bundle read in onCreate; whoever creates the fragment must supply a
     * bundle, since getArguments() is dereferenced directly.
     */
    public final static String STOP_ID = "STOP_ID";
    public final static String STOP_NAME = "STOP_NAME";
    public final static String LATITUDE = "LATITUDE";
    public final static String LONGITUDE = "LONGITUDE";
    public final static String ROUTE_LIST = "ROUTE_LIST";
    public final static String ROUTE_ID = "ROUTE_ID";
    
    private VolleyAdapter adapter;
    public String stopId;
    public String stopName;
    /**
     * Comma-separated route tags: taken from the arguments, replaced after each successful
     * response by the sorted union of saved and received tags, and copied into any favorite
     * created from the menu.
     */
    public String routeList;
    public double latitude;
    public double longitude;
    /**
     * Shared between the two Volley listeners and the adapter, which reads it directly; it must be
     * refilled before notifyDataSetChanged is called.
     */
    private List<RailPrediction> railPredictions = new ArrayList<RailPrediction>();
    private MenuItem menuItemMakeFavorite;
    private MenuItem menuItemRemoveFavorite;
    private Favorite favorite;
    private DatabaseHelper db;
    private TextToSpeech tts;
    /**
     * Text handed to the speech engine; it survives recreation through onSaveInstanceState and
     * onActivityCreated under the same key, and a manual refresh clears it.
     */
    private String queuedSpeech;
    private boolean prefTTSEnabled = false;
    /**
     * Display width in pixels from onCreateView, used both as the requested width of the header
     * image and as Picasso's resize target.
     */
    private int screenWidth;
    private static final CharSequence FAVORITE_MADE_MESSAGE = "Stop saved to favorites";
    private static final CharSequence FAVORITE_REMOVED_MESSAGE = "Stop removed from favorites";
    private static final CharSequence LOADING_MESSAGE = "Loading...";
    private static final CharSequence NO_DATA_FOUND = "No data found";
    private static final CharSequence ERROR_MESSAGE ="There was an error retrieving data";
    private Tracker mGaTracker;
    private GoogleAnalytics mGaInstance;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        stopId = bundle.getString(STOP_ID);
        stopName = bundle.getString(STOP_NAME);
        latitude = bundle.getDouble(LATITUDE);
        longitude = bundle.getDouble(LONGITUDE);
        routeList = bundle.getString(ROUTE_LIST);
        // Used by the options menu and by every successful response to look up the favorite saved
        // for stopId.
        db = new DatabaseHelper(this.getActivity());
        mGaInstance = GoogleAnalytics.getInstance(this.getActivity());
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        this.setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Defaults to true when the preference has never been written, so audio cues are on unless
        // turned off.
        prefTTSEnabled = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("audio_cues", true);
        
        // Shown as the list's empty text until the response or error listener attaches an adapter.
        setEmptyText(LOADING_MESSAGE);
        makeWebRequest();
    }

    @Override
    public void onDestroy () {
        // The speech engine is only shut down when one exists, so a fragment that never created it
        // skips this.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("queuedSpeech", queuedSpeech);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            queuedSpeech = savedInstanceState.getString("queuedSpeech");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("Predictions", "onCreateOptionsMenu");
        inflater.inflate(R.menu.stop_menu, menu);
        // Relies on the order of items in stop_menu: index 0 must be the make-favorite item and
        // index 1 the remove item.
        menuItemMakeFavorite = menu.getItem(0);
        menuItemRemoveFavorite = menu.getItem(1);
        // determine if this fragment represents a favorite
        favorite = db.getFavoriteByStopId(stopId);
        if(favorite != null) {
            Log.i("Predictions", "onCreateOptionsMenu:is favorite");
            menuItemMakeFavorite.setVisible(false);
            menuItemRemoveFavorite.setVisible(true);
        } else {
            Log.i("Predictions", "onCreateOptionsMenu:is not favorite");
            menuItemMakeFavorite.setVisible(true);
            menuItemRemoveFavorite.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_make_favorite: {
            Favorite newFavorite = new Favorite();
            newFavorite.setLatitude(latitude);
            newFavorite.setLongitude(longitude);
            newFavorite.setProviderId(stopId);
            newFavorite.setProviderName(stopName);
            newFavorite.setRouteList(routeList);
            // rail stations are stored with the fixed type "RAIL"
            newFavorite.setType("RAIL");

            // The menu is rebuilt at the end of onOptionsItemSelected, which hides make-favorite
            // and shows remove once this row exists.
            db.createFavorite(newFavorite);
            // Analytics and the toast are each wrapped so a failure there is only printed and
            // cannot undo or abort the database change.
            try {
                mGaTracker.sendEvent("ui_action", "add_favorite", stopId, null);
            } catch (Exception e) {e.printStackTrace();}
            try {
                Toast.makeText(getActivity(), FAVORITE_MADE_MESSAGE , Toast.LENGTH_SHORT).show();
            } catch(Exception e) { e.printStackTrace(); }

            break;
        }
        case R.id.action_remove_favorite:
            // Re-read from the database rather than trusting the field, since the favorite may
            // have been added or removed since the menu was built.
            favorite = db.getFavoriteByStopId(stopId);
            if(favorite != null ) {
                db.deleteFavorite(favorite.getId());

                try {
                    mGaTracker.sendEvent("ui_action", "remove_favorite", stopId, null);
                } catch (Exception e) {e.printStackTrace();}

                try {
                    Toast.makeText(getActivity(), FAVORITE_REMOVED_MESSAGE, Toast.LENGTH_SHORT).show();
                } catch(Exception e) { e.printStackTrace(); }
            }
            break;
        case R.id.action_refresh:
            // A manual refresh drops any pending speech text before issuing a new request.
            queuedSpeech = null;
            makeWebRequest();
            break;
        }
        // Runs for every item, including refresh, so the favorite buttons are always re-evaluated.
        this.getActivity().supportInvalidateOptionsMenu();
        return super.onOptionsItemSelected(item);

    }

    private void makeWebRequest() {
        setEmptyText(LOADING_MESSAGE);
        RequestQueue queue = MyVolley.getRequestQueue();
        // stopId is appended as-is to the predictions query, whose agency parameter is fixed.
        String url = "http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a=lametro-rail&stopId=" + stopId;
        Log.i(getClass().getSimpleName(), url);

        // A fresh adapter per request; clearing the list adapter makes the list show the loading
        // text until a listener attaches the new one.
        adapter = new VolleyAdapter();
        setListAdapter(null);

        SimpleXmlRequest<NextBusPredictionsBody> simpleRequest = new SimpleXmlRequest<NextBusPredictionsBody>(Request.Method.GET,
                url, NextBusPredictionsBody.class, new Response.Listener<NextBusPredictionsBody>() { 

                    @Override
                    public void onResponse(NextBusPredictionsBody response) {

                        // Cleared first so repeated requests replace rather than append
                        // predictions.
                        railPredictions.clear();

                        Set<String> routesSet = new HashSet<String>();
                        favorite = db.getFavoriteByStopId(stopId);
                        if (favorite != null) { 
                            // Starting from the saved favorite's routes keeps tags that have no
                            // prediction in this response; the split tolerates spaces around
                            // commas, so "801, 804" yields {"801","804"}.
                            routesSet = new HashSet<String>(Arrays.asList(
                                    favorite.getRouteList().split("\\s*,\\s*")));
                        }
                        Log.i("TrainStationPredictionsListFragment", response.toString());
                        for (NextBusPredictions predictionsParent : response.getPredictions()) {
                            // get the directions on a route
                            for (NextBusDirection direction : predictionsParent.getDirections()) {
                                for (NextBusPrediction prediction : direction.getPredictions()) {
                                    RailPrediction railPrediction = new RailPrediction();
                                    railPrediction.setRouteId(predictionsParent.getRouteTag());
                                    railPrediction.setPredictionMins((double) prediction.getMinutes());
                                    railPrediction.setSeconds((double) prediction.getSeconds());
                                    railPrediction.setHeadSign(direction.getTitle());
                                    // Only routes with at least one prediction are added, and the
                                    // set collapses repeats across directions and predictions.
                                    routesSet.add(predictionsParent.getRouteTag());
                                    railPredictions.add(railPrediction);
                                }
                            }
                        }

                        // Ascending minutes, so the soonest arrival is the first row under the
                        // header.
                        Collections.sort(railPredictions, new RailPredictionComparator());
                        // Even with no predictions the adapter reports one row, so the header
                        // still replaces the loading text.
                        setListAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        
                        List<String> routesList = new LinkedList<String>();
                        routesList.addAll(routesSet);
                        // Sorting makes the stored string stable, e.g. the set {"804","801"}
                        // becomes "801,804" regardless of hash order.
                        Collections.sort(routesList);
                        
                        routeList = Joiner.on(",").join(routesList);
                        // Only an already saved favorite is updated; otherwise the new list just
                        // waits in routeList for a later make-favorite.
                        if(favorite != null) {
                            favorite.setRouteList(routeList);
                            db.updateFavorite(favorite);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("TrainStationPredictionsListFragment", String.valueOf(error.getMessage()));
                        // On any failure the previous predictions are discarded, leaving only the
                        // header row.
                        railPredictions.clear();
                        setListAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }) {
            @Override
            protected Response<NextBusPredictionsBody> parseNetworkResponse(NetworkResponse response) {

                Response<NextBusPredictionsBody> resp;
                String xmlString;

                try {

                    xmlString = new String( response.data, HttpHeaderParser.parseCharset(response.headers) );
                    resp = Response.success(serializer.read(new NextBusPredictionsBody(), xmlString), 
                            HttpHeaderParser.parseIgnoreCacheHeaders(response,0,0));

                } catch(UnsupportedEncodingException e) {
                    resp = Response.error(new ParseError(e));
                } catch(Exception e) {
                    resp = Response.error(new VolleyError(e.getMessage()));
                }

                return resp;
            }
        };

        // The fragment itself is the tag so onStop can cancel exactly the requests issued here.
        simpleRequest.setTag(this);
        queue.add(simpleRequest);
    }
    @Override
    public void onStop() {
        super.onStop();
        RequestQueue queue = MyVolley.getRequestQueue();
        // Cancelling stops the listeners from touching the list or the database after the fragment
        // is stopped; onResume issues a new request.
        queue.cancelAll(this);
    }

    @Override
    public void onInit(int status) {
        Log.i("TTS", "onInit");
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                speakPrediction();
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    private void speakPrediction() { 
        Log.i("TTS", "speakPrediction()");
        // Speaks only when the audio_cues preference read in onResume is enabled; QUEUE_FLUSH
        // replaces anything still being spoken.
        if(prefTTSEnabled) {
            tts.speak(queuedSpeech, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Caches a prediction row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        LinearLayout layoutPrediction;
        TextView textViewPrediction;
        TextView textViewPredictionLocalTime;
        TextView textHeadSign;
        View itemColorButton;
    }


    static class HeaderViewHolder {
        TextView textViewStopName;
        ImageView imageStreetView;
    }

    /**
     * Position 0 is the header and position n maps to railPredictions[n-1], so three predictions
     * give a count of four.
     */
    private class VolleyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return railPredictions.size() + 1;
        }

        @Override
        public RailPrediction getItem(int position) {
            if(position == 0) {
                return null;
            } else {
                return railPredictions.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            if(position == 0) {
                return 0;
            } else {
                // Prediction rows use the prediction's hash code as their id, and the header
                // always has id 0.
                return railPredictions.get(position - 1).hashCode();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // hack to handle the first row as a header
            if(position == 0) {
                // The header is inflated fresh every time, never recycled, and tagged with a
                // HeaderViewHolder so the prediction branch can recognize it.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_image_header, parent, false);
                HeaderViewHolder holder = new HeaderViewHolder();
                holder.imageStreetView = (ImageView) convertView.findViewById(R.id.street_view_image);
                holder.textViewStopName = (TextView) convertView.findViewById(R.id.stop_name);
                convertView.setTag(holder);
                holder.textViewStopName.setText(stopName);

                // Requests an image screenWidth by 192 pixels at the stop's coordinates; Picasso
                // then resizes and center-crops to the same size.
                String streetViewUrl = "http://maps.googleapis.com/maps/api/streetview?size="
                        + screenWidth+ "x192&location=" + latitude + "," +
                        longitude + "&fov=110&pitch=0&sensor=false";
                Picasso.with(getActivity()).load(streetViewUrl).resize(screenWidth, 192).centerCrop().into(holder.imageStreetView);
            } else {
                ViewHolder holder;
                // A recycled header view carries a HeaderViewHolder tag, and casting it to
                // ViewHolder would fail, so such a view is replaced by a newly inflated row.
                if (convertView == null || (convertView.getTag() instanceof HeaderViewHolder)) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_rail_prediction, parent, false);
                    holder = new ViewHolder();
                    holder.layoutPrediction = (LinearLayout) convertView.findViewById(R.id.layoutPrediction);
                    holder.textViewPrediction = (TextView) convertView.findViewById(R.id.itemPrediction);
                    holder.textViewPredictionLocalTime = (TextView) convertView.findViewById(R.id.itemPredictionLocalTime);
                    holder.itemColorButton = convertView.findViewById(R.id.itemColorButton);
                    holder.textHeadSign = (TextView) convertView.findViewById(R.id.itemHeadSign);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Minutes are truncated to an int, so 4.0 is shown as "4 min"; seconds are not
                // displayed.
                holder.textViewPrediction.setText(
                        String.valueOf(getItem(position).getPredictionMins().intValue()) + " min"
                        );

                LocalDateTime predictionLocalTime = new LocalDateTime();
                // Clock time is now plus whole minutes, e.g. 2:58 PM plus 5 minutes prints "3:03
                // PM" with the "h:mm a" pattern.
                predictionLocalTime = predictionLocalTime.plusMinutes(getItem(position).getPredictionMins().intValue());
                DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
                holder.textViewPredictionLocalTime.setText(fmt.print(predictionLocalTime));

                // set headsign text
                holder.textHeadSign.setText(getItem(position).getHeadSign());

                // set color button
                Integer colorInt;
                String line = getItem(position).getRouteId();
                // Each listed route tag maps to its own color resource; any other tag falls
                // through to white.
                if (line.equalsIgnoreCase("806")) {
                    colorInt = R.color.expo;
                } else if (line.equalsIgnoreCase("805")) {
                    colorInt = R.color.purple;
                } else if (line.equalsIgnoreCase("804")) {
                    colorInt = R.color.gold;
                } else if (line.equalsIgnoreCase("803")) {
                    colorInt = R.color.green;
                } else if (line.equalsIgnoreCase("802")) {
                    colorInt = R.color.red;
                } else if (line.equalsIgnoreCase("801")) {
                    colorInt = R.color.blue;
                } else {
                    colorInt = R.color.white;
                }
                holder.itemColorButton.setBackgroundColor(getResources().getColor(colorInt));
            }
            return convertView;
        }
    }

    public class RailPredictionComparator implements Comparator<RailPrediction> {

        @Override
        public int compare(RailPrediction prediction1, RailPrediction prediction2) {
            // Compares the Double minute values, giving the ascending order used by the sort in
            // the response listener.
            return prediction1.getPredictionMins().compareTo(prediction2.getPredictionMins());   
        }
    }
}
