/*
 * Maps one direction element through the Simple XML framework; it appears inside both
 * NextBusPredictions and NextBusRoute. Only title is required; other attributes default to null or
 * false when absent, and strict=false lets unknown attributes and elements pass. Prediction and
 * stop children sit directly under the element with no wrapper.
 */
package com.obmevo.android.gmu.model.nextbus;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="direction", strict=false)
public class NextBusDirection {

	@Attribute(name="title")
	private String title;
	@Attribute(name="tag", required=false)
	private String tag;
	@Attribute(name="name", required=false)
	private String name;
	/**
	 * A primitive, so a missing useForUI attribute reads as false.
	 */
	@Attribute(name="useForUI", required=false)
	private boolean useForUI;
	@Attribute(name="branch", required=false)
	private String branch;
	
	@ElementList(name="prediction", required=false, inline=true)
	private List<NextBusPrediction> predictions;
	@ElementList(name="stop", required=false, inline=true)
	private List<NextBusStop> stops;
	
	public String getTitle() {
		return title;
	}
	public String getTag() {
		return tag;
	}
	public String getName() {
		return name;
	}
	public boolean isUseForUI() {
		return useForUI;
	}
	public String getBranch() {
		return branch;
	}
	public List<NextBusPrediction> getPredictions() {
		return predictions;
	}
	public List<NextBusStop> getStops() {
		return stops;
	}
	
	@Override
	public String toString() {
		return "NextBusDirection [title=" + title + ", tag=" + tag + ", name="
				+ name + ", useForUI=" + useForUI + ", branch=" + branch
				+ ", predictions=" + predictions + ", stops=" + stops + "]";
	}
}
