/*
 * Shows live arrival predictions for one bus stop as a list and lets the user save or remove the
 * stop as a favorite. Each resume and each refresh sends one XML request for the stop. The
 * response is flattened into the shared busStopPredictions list, sorted by minutes and shown
 * through VolleyAdapter, whose first row is a street-view header. When a route was passed in and
 * audio cues are on, the first prediction for that route is turned into a sentence in
 * queuedSpeech. A new text-to-speech engine is then built, and its onInit callback speaks that
 * sentence.
 */
package com.obmevo.android.gmu.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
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
import com.obmevo.android.gmu.model.BusStopPrediction;
import com.obmevo.android.gmu.model.Favorite;
import com.obmevo.android.gmu.model.nextbus.NextBusDirection;
import com.obmevo.android.gmu.model.nextbus.NextBusPrediction;
import com.obmevo.android.gmu.model.nextbus.NextBusPredictions;
import com.obmevo.android.gmu.model.nextbus.NextBusPredictionsBody;
import com.obmevo.android.gmu.networkutil.xml.SimpleXmlRequest;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Also acts as the text-to-speech init listener, so each engine created in onResponse reports back
 * to onInit here.
 */
public class BusStopPredictionsListFragment extends ListFragment implements
		TextToSpeech.OnInitListener {

	/**
	 * Argument keys read in onCreate; callers supply them in the fragment's arguments bundle.
	 */
	public static final String STOP_NAME = "STOP_NAME";
	public static final String STOP_ID = "STOP_ID";
	public static final String ROUTE_ID = "ROUTE_ID";
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";

	private static final CharSequence FAVORITE_MADE_MESSAGE = "Stop saved to favorites";
	private static final CharSequence FAVORITE_REMOVED_MESSAGE = "Stop removed from favorites";
	private static final CharSequence LOADING_MESSAGE = "Loading...";
	private static final CharSequence NO_DATA_FOUND = "No data found";
	private static final CharSequence ERROR_MESSAGE = "There was an error retrieving data";

	/**
	 * Backs the favorite lookups that decide menu visibility and the add and remove actions.
	 */
	private DatabaseHelper db;
	public String stopId;
	public String stopName;
	public double latitude;
	public double longitude;
	private Favorite favorite;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private MenuItem menuItemRemoveFavorite;
	private MenuItem menuItemMakeFavorite;
	/**
	 * Shared between the response and error callbacks, which rewrite it, and the adapter, which
	 * reads it on every row.
	 */
	private List<BusStopPrediction> busStopPredictions = new ArrayList<BusStopPrediction>();
	private VolleyAdapter adapter;
	private String routeId;
	private TextToSpeech tts;
	/**
	 * Holds the sentence already announced, or about to be; onResponse only queues speech while
	 * this is null, so one sentence is spoken per stop visit until a refresh clears it.
	 */
	private String queuedSpeech;
	/**
	 * Pixel width used for both the requested street-view image size and its resize.
	 */
	private int screenWidth;
	private boolean prefTTSEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are required; a fragment created without a bundle fails on the next line.
		Bundle bundle = this.getArguments();
		stopId = bundle.getString(STOP_ID);
		stopName = bundle.getString(STOP_NAME);
		latitude = bundle.getDouble(LATITUDE);
		longitude = bundle.getDouble(LONGITUDE);
		try {
			// The route is optional; when it is absent routeId stays null, and no row is
			// highlighted and nothing is spoken.
			routeId = bundle.getString(ROUTE_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		db = new DatabaseHelper(getActivity());

		mGaInstance = GoogleAnalytics.getInstance(getActivity());
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		// Read here so it is set before the adapter draws the header.
		screenWidth = displaymetrics.widthPixels;

		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Audio cues default to on when the user never set the preference.
		prefTTSEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("audio_cues", true);
		setEmptyText(LOADING_MESSAGE);
		// Predictions are reloaded every time the fragment returns to the foreground, not only on
		// first creation.
		makeWebRequest();
	}

	@Override
	public void onDestroy() {
		// The engine exists only if a response queued speech, so it may still be null here.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the sentence keeps a rotation from announcing the same arrival again, since
		// onResponse skips speech while queuedSpeech is non-null.
		outState.putString("queuedSpeech", queuedSpeech);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			queuedSpeech = savedInstanceState.getString("queuedSpeech");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i("Predictions", "onCreateOptionsMenu");
		inflater.inflate(R.menu.stop_menu, menu);

		// Relies on the menu resource listing make-favorite first and remove-favorite second.
		menuItemMakeFavorite = menu.getItem(0);
		menuItemRemoveFavorite = menu.getItem(1);

		// Visibility follows the database rather than the cached field, so it stays right after
		// the invalidate call in onOptionsItemSelected.
		favorite = db.getFavoriteByStopId(stopId);
		if (favorite != null) {
			// station already favorite
			Log.i("Predictions", "onCreateOptionsMenu:is favorite");
			menuItemMakeFavorite.setVisible(false);
			menuItemRemoveFavorite.setVisible(true);
		} else {
			// not favorite yet
			Log.i("Predictions", "onCreateOptionsMenu:is not favorite");
			menuItemMakeFavorite.setVisible(true);
			menuItemRemoveFavorite.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_make_favorite:
			Favorite newFavorite = new Favorite();
			newFavorite.setLatitude(latitude);
			newFavorite.setLongitude(longitude);
			newFavorite.setProviderId(stopId);
			newFavorite.setProviderName(stopName);
			newFavorite.setType("BUS");
			db.createFavorite(newFavorite);

			try {
				mGaTracker.sendEvent("ui_action", "add_favorite", stopId, null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				Toast.makeText(getActivity(), FAVORITE_MADE_MESSAGE,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.action_remove_favorite:
			// Reloaded from the database so the delete uses the stored row's id even if the cached
			// favorite is stale.
			favorite = db.getFavoriteByStopId(stopId);
			if (favorite != null) {
				db.deleteFavorite(favorite.getId());

				try {
					mGaTracker.sendEvent("ui_action", "remove_favorite",
							stopId, null);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				try {
					Toast.makeText(getActivity(), FAVORITE_REMOVED_MESSAGE,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		case R.id.action_refresh:
			// Clearing the saved sentence lets the fresh response announce the next arrival again.
			queuedSpeech = null;
			makeWebRequest();
			break;
		}

		// Rebuilds the menu through onCreateOptionsMenu after any item, which swaps the add and
		// remove entries after a favorite change.
		getActivity().supportInvalidateOptionsMenu();

		return super.onOptionsItemSelected(item);
	}

	private void makeWebRequest() {
		setEmptyText(LOADING_MESSAGE);
		RequestQueue queue = MyVolley.getRequestQueue();
		String url = "http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a=gmu&stopId="
				+ stopId;
		// A new adapter per request; it holds no data of its own and reads busStopPredictions.
		adapter = new VolleyAdapter();
		// Detaching the adapter lets the list show the loading empty text until a callback
		// reattaches it.
		setListAdapter(null);

		SimpleXmlRequest<NextBusPredictionsBody> simpleRequest = new SimpleXmlRequest<NextBusPredictionsBody>(
				Request.Method.GET, url, NextBusPredictionsBody.class,
				new Response.Listener<NextBusPredictionsBody>() {
					@Override
					public void onResponse(NextBusPredictionsBody response) {
						// Previous results are dropped so a refresh replaces rather than appends.
						busStopPredictions.clear();
						final String currentPrediction = "The next route "
								+ routeId + " bus should arrive in ";
						String queuedPrediction = null;

						Log.i(BusStopPredictionsListFragment.class
								.getSimpleName(), response.toString());

						// Ensures only one row, the earliest in feed order for the selected route,
						// gets the highlight.
						boolean firstRouteBusFound = false;

						for (NextBusPredictions predictionsParent : response
								.getPredictions()) {
							// Routes with no upcoming buses come back without directions and are
							// skipped.
							if (predictionsParent.getDirections() != null) {
								for (NextBusDirection direction : predictionsParent
										.getDirections()) {
									for (NextBusPrediction prediction : direction
											.getPredictions()) {
										BusStopPrediction busStopPrediction = new BusStopPrediction();
										busStopPrediction.setBlockId(prediction
												.getBlock());
										busStopPrediction
												.setIsDeparting(prediction
														.isDeparture());
										busStopPrediction
												.setPredictionMins((double) prediction
														.getMinutes());
										busStopPrediction.setRunId(null);
										busStopPrediction
												.setRouteId(predictionsParent
														.getRouteTag());
										busStopPrediction
												.setSeconds((double) prediction
														.getSeconds());
										busStopPrediction.setHeadSign(direction
												.getTitle());

										// highlight the first bus of the selected route
										if (routeId != null
												&& routeId
														.contentEquals(predictionsParent
																.getRouteTag())
												&& !firstRouteBusFound) {
											firstRouteBusFound = true;
											busStopPrediction
													.setUIHighlighted(true);
										}
										// Every prediction of every route and direction is added,
										// not only the selected route.
										busStopPredictions.add(busStopPrediction);

										// announce only the first prediction of the selected route
										if (routeId != null
												&& queuedSpeech == null
												&& prefTTSEnabled
												&& routeId
														.contentEquals(predictionsParent
																.getRouteTag())
												&& queuedPrediction == null) {
											// Example: 1 gives "...arrive in 1 minute", 5 gives
											// "...arrive in 5 minutes", and 0 is replaced below by
											// the less-than-a-minute sentence.
											String minutes = " minutes";
											if (busStopPrediction
													.getPredictionMins()
													.intValue() == 1) {
												minutes = " minute";
											}

											queuedPrediction = currentPrediction
													+ busStopPrediction
															.getPredictionMins()
															.intValue()
													+ minutes;
											if (busStopPrediction
													.getPredictionMins()
													.intValue() == 0) {
												queuedPrediction = "The next route "
														+ predictionsParent
																.getRouteTitle()
														+ " bus should arrive in less than a minute";
											}

											queuedSpeech = queuedPrediction;
											// Each announcement shuts down the engine before it
											// and creates a new one; onInit speaks whatever
											// queuedSpeech holds once it is ready.
											if (tts != null) {
												tts.shutdown();
											}
											tts = new TextToSpeech(
													getActivity(),
													BusStopPredictionsListFragment.this);
										}
									}
								}
							}
						}

						// Sorted after building so the highlighted row is the one picked in feed
						// order, then placed among all routes by minutes.
						Collections.sort(busStopPredictions,
								new BusPredictionComparator());

						// Attached only now, so the loading text shows until data arrives.
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("TrainStationPredictionsListFragment",
								String.valueOf(error.getMessage()));
						// On failure the list is emptied and the adapter shown, leaving only the
						// header row.
						busStopPredictions.clear();
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}) {

			@Override
			protected Response<NextBusPredictionsBody> parseNetworkResponse(
					NetworkResponse response) {
				try {
					// Decodes the body with the charset named in the response headers.
					String data = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers));
					// Parses the XML into a fresh body object with the request's serializer.
					return Response
							.success(serializer.read(
									new NextBusPredictionsBody(), data),
									HttpHeaderParser.parseIgnoreCacheHeaders(
											response, 0, 0));
				} catch (UnsupportedEncodingException e) {
					// A charset the platform cannot decode becomes a ParseError; any other parse
					// failure becomes a plain VolleyError with its message.
					return Response.error(new ParseError(e));
				} catch (Exception e) {
					return Response.error(new VolleyError(e.getMessage()));
				}
			}
		};

		// Tagged with the fragment so onStop can cancel exactly these requests.
		simpleRequest.setTag(this);
		queue.add(simpleRequest);
	}

	@Override
	public void onStop() {
		super.onStop();
		RequestQueue queue = MyVolley.getRequestQueue();
		// Cancels pending predictions requests so their callbacks do not update a stopped
		// fragment.
		queue.cancelAll(this);
	}

	public class BusPredictionComparator implements
			Comparator<BusStopPrediction> {
		@Override
		public int compare(BusStopPrediction prediction1, BusStopPrediction prediction2) {
			// Orders rows by predicted minutes, ascending; rows with equal minutes keep their feed
			// order because Collections.sort is stable.
			return prediction1.getPredictionMins().compareTo(prediction2.getPredictionMins());
		}
	}

	/**
	 * Caches a prediction row's views so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		LinearLayout layoutPrediction;
		TextView textViewPrediction;
		TextView textViewPredictionLocalTime;
		TextView textViewRouteId;
		TextView textHeadSign;
	}

	static class HeaderViewHolder {
		ImageView imageStreetView;
		TextView textViewStopName;
	}

	// position 0 is the street view header, predictions follow
	private class VolleyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra slot for the header, so even an empty result shows one row.
			return busStopPredictions.size() + 1;
		}

		@Override
		public BusStopPrediction getItem(int position) {
			// Shifts by one to skip the header; position 3 maps to list index 2.
			return position == 0 ? null : busStopPredictions.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// The header always reports id 0; prediction rows use their object's hash.
			return position == 0 ? 0 : busStopPredictions.get(position - 1)
					.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				// The header is inflated anew every time instead of reusing convertView.
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_image_header, parent, false);
				HeaderViewHolder headerViewHolder = new HeaderViewHolder();
				headerViewHolder.imageStreetView = (ImageView) convertView
						.findViewById(R.id.street_view_image);
				headerViewHolder.textViewStopName = (TextView) convertView
						.findViewById(R.id.stop_name);
				convertView.setTag(headerViewHolder);

				headerViewHolder.textViewStopName.setText(stopName + "\n#"
						+ stopId);

				// Example: a 1080-pixel-wide screen requests a 1080x192 image of the stop's
				// coordinates and crops it to that size.
				String streetViewUrl = "http://maps.googleapis.com/maps/api/streetview?size="
						+ screenWidth
						+ "x192&location=" + latitude + "," + longitude + "&fov=110&pitch=0&sensor=false";
				Picasso.with(getActivity()).load(streetViewUrl)
						.resize(screenWidth, 192).centerCrop()
						.into(headerViewHolder.imageStreetView);
			} else {
				ViewHolder viewHolder;
				// A recycled header view cannot hold prediction views, so it is replaced by a
				// newly inflated row.
				if (convertView == null || (convertView.getTag() instanceof HeaderViewHolder)) {
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.list_item_prediction, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.layoutPrediction = (LinearLayout) convertView.findViewById(R.id.layoutPrediction);
					viewHolder.textViewPrediction = (TextView) convertView
							.findViewById(R.id.itemPrediction);
					viewHolder.textViewPredictionLocalTime = (TextView) convertView
							.findViewById(R.id.itemPredictionLocalTime);
					viewHolder.textViewRouteId = (TextView) convertView
							.findViewById(R.id.itemRouteId);
					viewHolder.textHeadSign = (TextView) convertView
							.findViewById(R.id.itemHeadSign);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.textViewPrediction.setText(getItem(position)
						.getPredictionMins().intValue()
						+ " min");
				viewHolder.textHeadSign.setText(getItem(position).getHeadSign());

				// Arrival clock time is now plus whole minutes; at 2:55 PM a 7-minute prediction
				// shows 3:02 PM.
				LocalDateTime predictionLocalTime = new LocalDateTime();
				predictionLocalTime = predictionLocalTime.plusMinutes(getItem(
						position).getPredictionMins().intValue());

				DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
				viewHolder.textViewPredictionLocalTime.setText(fmt
						.print(predictionLocalTime));
				viewHolder.textViewRouteId
						.setText(getItem(position).getRouteId());

				// Both colors are set explicitly because a recycled row would otherwise keep the
				// previous row's background.
				if (getItem(position).isUIHighlighted()) {
					viewHolder.layoutPrediction
							.setBackgroundColor(getResources().getColor(
									R.color.gray));
				} else {
					viewHolder.layoutPrediction
							.setBackgroundColor(getResources().getColor(
									R.color.white));
				}
			}

			return convertView;
		}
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
		if (prefTTSEnabled) {
			// QUEUE_FLUSH drops anything still being spoken, and the preference is checked again
			// in case it changed after the request.
			tts.speak(queuedSpeech, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
}
