/*
 * Maps a <stop> element of the transit feed's XML through Simple XML annotations. strict=false
 * lets the parser skip attributes and elements that are not mapped here.
 */
package com.obmevo.android.gmu.model.nextbus;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A route's <stop> carries all five attributes. A direction's <stop> carries only its tag, which
 * names one of the route's stops.
 */
@Root(name="stop", strict=false)
public class NextBusStop {
	/**
	 * Required, so a stop element without a tag fails the whole parse.
	 */
	@Attribute(name="tag")
	private String tag;
	@Attribute(name="title", required=false)
	private String title;
	/**
	 * Coordinates stay as text; callers parse them, as BusRouteDirectionStopsListFragment does
	 * with Double.parseDouble.
	 */
	@Attribute(name="lat", required=false)
	private String lat;
	@Attribute(name="lon", required=false)
	private String lon;
	@Attribute(name="stopId", required=false)
	private String stopId;

	public String getTag() {
		return tag;
	}
	public String getTitle() {
		return title;
	}
	public String getLat() {
		return lat;
	}
	public String getLon() {
		return lon;
	}
	public String getStopId() {
		return stopId;
	}

	@Override
	public String toString() {
		return "NextBusStop [tag=" + tag + ", title=" + title + ", lat=" + lat
				+ ", lon=" + lon + ", stopId=" + stopId + "]";
	}
}
