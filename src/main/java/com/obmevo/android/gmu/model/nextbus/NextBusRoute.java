/*
 * Maps a route element through Simple XML; it is used alone in NextBusRouteBody and repeated in
 * NextBusRoutesListBody. Only title is required; tag, colors and bounding box stay null when
 * absent. Stop and direction children sit inline under the route, and their lists are null when
 * none occur.
 */
package com.obmevo.android.gmu.model.nextbus;

import java.math.BigDecimal;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="route", strict=false)
public class NextBusRoute {
	@Attribute(name="tag", required=false)
	private String tag;
	@Attribute
	private String title;
	@Attribute(required=false)
	private String color;
	@Attribute(name="oppositeColor", required=false)
	private String oppositeColor;
	/**
	 * BigDecimal keeps the decimal text from the XML without binary rounding; all four edges are
	 * null if omitted.
	 */
	@Attribute(required=false)
	private BigDecimal latMin;
	@Attribute(required=false)
	private BigDecimal latMax;
	@Attribute(required=false)
	private BigDecimal lonMin;
	@Attribute(required=false)
	private BigDecimal lonMax;
	
	/**
	 * entry names the repeated child element; inline means no wrapping element surrounds the
	 * entries.
	 */
	@ElementList(entry="stop", required=false, inline=true)
	private List<NextBusStop> stops;
	@ElementList(entry="direction", required=false, inline=true)
	private List<NextBusDirection> directions;
	
	public String getTag() {
		return tag;
	}
	public String getTitle() {
		return title;
	}
	public String getColor() {
		return color;
	}
	/**
	 * @return the oppositeColor
	 */
	public String getOppositeColor() {
		return oppositeColor;
	}
	public BigDecimal getLatMin() {
		return latMin;
	}
	public BigDecimal getLatMax() {
		return latMax;
	}
	public BigDecimal getLonMin() {
		return lonMin;
	}
	public BigDecimal getLonMax() {
		return lonMax;
	}
	public List<NextBusStop> getStops() {
		return stops;
	}
	public List<NextBusDirection> getDirections() {
		return directions;
	}
	@Override
	public String toString() {
		return "NextBusRoute [tag=" + tag + ", title=" + title + ", color="
				+ color + ", oppositeColor=" + oppositeColor + ", latMin="
				+ latMin + ", latMax=" + latMax + ", lonMin=" + lonMin
				+ ", lonMax=" + lonMax + ", stops=" + stops + ", directions="
				+ directions + "]";
	}
}
