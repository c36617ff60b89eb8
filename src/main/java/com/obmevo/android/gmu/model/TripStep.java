/*
 * Holds one step of a trip plan: instructions, travel mode, distance, duration, start and end
 * points and, for transit rides, the line and stops. The three nested parts are created with the
 * step and have no setters, so code fills them through their getters, as in
 * getDistance().setText("0.4 mi").
 */
package com.obmevo.android.gmu.model;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;

/**
 * One step of a planned trip. Its distance, duration and transit details are never null; the
 * transit details stay empty on a step that is not a transit ride.
 */
public class TripStep {
	/**
	 * Null until set, unlike the nested parts.
	 */
	private String htmlInstructions;
	private String travelMode;
	/**
	 * Final and filled in place, so getDistance never returns null.
	 */
	private final TextValue distance = new TextValue();
	private final TextValue duration = new TextValue();
	private LatLng startLocation;
	private LatLng endLocation;
	private final TransitDetails transitDetails = new TransitDetails();

	/**
	 * A measure as the service gives it: text to show, such as "0.4 mi", and its value.
	 */
	public static class TextValue {
		/**
		 * Starts as "" so callers and toString can read the text without a null check.
		 */
		private String text = "";
		/**
		 * 0 until set; its unit is whatever the service sends.
		 */
		private int value;

		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
	}

	public static class TransitDetails {
		/**
		 * The strings start as "", but the stops and times start null, so only headsign and
		 * shortName are safe to read on every step.
		 */
		private String headsign = "";
		/**
		 * 0 until set.
		 */
		private int numStops;
		private Stop arrivalStop;
		private Stop departureStop;
		/**
		 * Joda times, null until set.
		 */
		private DateTime arrivalTime;
		private DateTime departureTime;
		private String shortName = "";

		public String getHeadsign() {
			return headsign;
		}
		public void setHeadsign(String headsign) {
			this.headsign = headsign;
		}
		public int getNumStops() {
			return numStops;
		}
		public void setNumStops(int numStops) {
			this.numStops = numStops;
		}
		public Stop getArrivalStop() {
			return arrivalStop;
		}
		public void setArrivalStop(Stop arrivalStop) {
			this.arrivalStop = arrivalStop;
		}
		public Stop getDepartureStop() {
			return departureStop;
		}
		public void setDepartureStop(Stop departureStop) {
			this.departureStop = departureStop;
		}
		public DateTime getArrivalTime() {
			return arrivalTime;
		}
		public void setArrivalTime(DateTime arrivalTime) {
			this.arrivalTime = arrivalTime;
		}
		public DateTime getDepartureTime() {
			return departureTime;
		}
		public void setDepartureTime(DateTime departureTime) {
			this.departureTime = departureTime;
		}
		public String getShortName() {
			return shortName;
		}
		public void setShortName(String shortName) {
			this.shortName = shortName;
		}
	}

	public String getHtmlInstructions() {
		return htmlInstructions;
	}
	public void setHtmlInstructions(String htmlInstructions) {
		this.htmlInstructions = htmlInstructions;
	}
	public String getTravelMode() {
		return travelMode;
	}
	public void setTravelMode(String travelMode) {
		this.travelMode = travelMode;
	}
	public TextValue getDistance() {
		return distance;
	}
	public TextValue getDuration() {
		return duration;
	}
	public LatLng getStartLocation() {
		return startLocation;
	}
	public void setStartLocation(LatLng startLocation) {
		this.startLocation = startLocation;
	}
	public LatLng getEndLocation() {
		return endLocation;
	}
	public void setEndLocation(LatLng endLocation) {
		this.endLocation = endLocation;
	}
	public TransitDetails getTransitDetails() {
		return transitDetails;
	}

	@Override
	public String toString() {
		// Reads only the text of distance and duration, which is never null.
		return "TripStep [travelMode=" + travelMode + ", htmlInstructions=" + htmlInstructions
				+ ", distance=" + distance.getText() + ", duration=" + duration.getText() + "]";
	}
}
