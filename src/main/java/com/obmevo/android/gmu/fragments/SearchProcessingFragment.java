/*
 * Looks up a single stop by its id and passes it to the host through OnStopSelectedListener.
 * setQuery must be called first: it stores the context, which is cast both to the listener and to
 * ActionBarActivity, and it starts the request. While the request runs, the activity's
 * indeterminate progress indicator is shown, and both the response path and the error path hide
 * it. An empty result opens a "No stop was found" dialog; otherwise only the first returned stop
 * is reported.
 */
package com.obmevo.android.gmu.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obmevo.android.gmu.app.MyVolley;
import com.obmevo.android.gmu.model.Stop;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProcessingFragment extends Fragment {
    /**
     * Set by setQuery and used by the response and error listeners for the progress indicator and
     * the dialog.
     */
    private Context context;

    /**
     * Taken from the context given to setQuery, so that context must implement this interface.
     */
    OnStopSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface OnStopSelectedListener {
        /**
         * The only call in this file passes null as map_desc.
         */
        public void onStopSelected(String stopId, String name, double lat, double lon, String map_desc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The context must be an ActionBarActivity that implements OnStopSelectedListener, since both
     * casts are made on it; a null stopId stores the context but sends no request.
     */
    public void setQuery(String stopId, Context context) {
        this.context = context;
        this.mCallback =  (OnStopSelectedListener) context;
        if (stopId != null) {
            // Upper-cases the id before the query, so "a12" is searched as "A12".
            makeWebRequest(stopId.toUpperCase());
        }
    }

    private void makeWebRequest(String stopId) {

        // quote the user input so it cannot alter the query structure
        String queryString = "{\"stop_id\":" + JSONObject.quote(stopId) + "}";

        RequestQueue queue = MyVolley.getRequestQueue();
        String url = "https://api.parse.com/1/classes/stop?where=" + Uri.encode(queryString);

        ((ActionBarActivity)context).setProgressBarIndeterminateVisibility(true);

        Log.i(this.getClass().getSimpleName(), url);

        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest
                (Request.Method.GET, url, (JSONObject) null,
                        new Response.Listener<JSONObject>() {


                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i(this.getClass().getSimpleName(), "onResponse");

                                ((ActionBarActivity)context).setProgressBarIndeterminateVisibility(false);
                                try {
                                    // The results array holds every matching record; an empty
                                    // array leads to the dialog, and the loop below then does not
                                    // run.
                                    JSONArray items = response.getJSONArray("results");
                                    if (items == null || items.length() == 0) {
                                        Log.i(this.getClass().getSimpleName(), "no results found");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage( "No stop was found" )
                                                .setTitle("Search");
                                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User cancelled the dialog
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }

                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject jo = items.getJSONObject(i);

                                        Stop stop = new Stop();
                                        stop.setId(jo.optString("stop_id"));
                                        stop.setName(jo.optString("name"));
                                        stop.setLatitude(jo.getDouble("lat"));
                                        stop.setLongitude(jo.getDouble("lon"));

                                        Log.i(this.getClass().getSimpleName(), stop.toString());

                                        // Reports the first result to the host, and the break
                                        // below ignores any further matches.
                                        mCallback.onStopSelected(stop.getId(), stop.getName(), stop.getLatitude(), stop.getLongitude(), null);
                                        break;

                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((ActionBarActivity)context).setProgressBarIndeterminateVisibility(false);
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
        // Tags the request with this fragment so callers can cancel it through the shared queue.
        jsonObjectRequest.setTag(this);
        queue.add(jsonObjectRequest);
    }
}
