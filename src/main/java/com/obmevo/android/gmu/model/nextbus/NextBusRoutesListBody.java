/*
 * Root of a NextBus route list response, holding route elements inline. The list is required, so a
 * body with no route element fails parsing.
 */
package com.obmevo.android.gmu.model.nextbus;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="body", strict=false)
public class NextBusRoutesListBody {
	@ElementList(name="route", inline=true)
	private List<NextBusRoute> routes;
	
	/**
	 * @return the routes
	 */
	public List<NextBusRoute> getRoutes() {
		return routes;
	}
	@Override
	public String toString() {
		return "NextBusRoutesListBody [routes=" + routes + "]";
	}
}
