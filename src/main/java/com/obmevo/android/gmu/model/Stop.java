/*
 * Holds a bus stop or rail station, with coordinates, type, route list and a distance from the
 * user's location. Identity is the id alone, so equals and hashCode ignore every other field.
 */
package com.obmevo.android.gmu.model;

import java.math.BigDecimal;

/**
 * A bus stop or rail station. Two stops are equal when their ids are equal.
 */
public class Stop {
	private String id;
	private String name;
	private double latitude;
	private double longitude;
	private String type;
	private String routeList;
	/**
	 * Stays null until a caller sets it.
	 */
	private BigDecimal distanceFromLocation;

	public Stop() {
	}

	/**
	 * Leaves id null; stops without an id all equal one another.
	 */
	public Stop(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getRouteList() {
		return routeList;
	}
	public void setRouteList(String routeList) {
		this.routeList = routeList;
	}
	public BigDecimal getDistanceFromLocation() {
		return distanceFromLocation;
	}
	public void setDistanceFromLocation(BigDecimal distanceFromLocation) {
		this.distanceFromLocation = distanceFromLocation;
	}

	@Override
	public boolean equals(Object o) {
		// Two stops with null ids are equal, and a null id never equals a non-null one.
		return o instanceof Stop && (id == null ? ((Stop) o).id == null : id.equals(((Stop) o).id));
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "Stop [id=" + id + ", name=" + name + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", type=" + type + ", routeList="
				+ routeList + ", distanceFromLocation=" + distanceFromLocation + "]";
	}
}
