/*
 * Maps one predictions element, which carries a single route tag and a single stop tag, through
 * Simple XML. All five attributes are required, so a missing one fails parsing. Direction children
 * are optional and inline, which leaves directions null when none appear.
 */
package com.obmevo.android.gmu.model.nextbus;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="predictions", strict=false)
public class NextBusPredictions {

	@Attribute
	private String agencyTitle;
	@Attribute
	private String routeTitle;
	@Attribute
	private String routeTag;
	@Attribute
	private String stopTitle;
	@Attribute
	private String stopTag;
	
	@ElementList(name="direction", required=false, inline=true)
	private List<NextBusDirection> directions;
	
	public String getAgencyTitle() {
		return agencyTitle;
	}
	public String getRouteTitle() {
		return routeTitle;
	}
	public String getRouteTag() {
		return routeTag;
	}
	public String getStopTitle() {
		return stopTitle;
	}
	public String getStopTag() {
		return stopTag;
	}
	public List<NextBusDirection> getDirections() {
		return directions;
	}
	
	@Override
	public String toString() {
		return "NextBusPredictions [agencyTitle=" + agencyTitle
				+ ", routeTitle=" + routeTitle + ", routeTag=" + routeTag
				+ ", stopTitle=" + stopTitle + ", stopTag=" + stopTag
				+ ", directions=" + directions + "]";
	}
}
