/*
 * Root of a single-route NextBus response; the route element is required, so a body without one
 * fails to parse.
 */
package com.obmevo.android.gmu.model.nextbus;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="body", strict=false)
public class NextBusRouteBody {
	@Element
	private NextBusRoute route;
	
	public NextBusRoute getRoute() {
		return route;
	}
	
	@Override
	public String toString() {
		return "NextBusRouteBody [route=" + route + "]";
	}
}
