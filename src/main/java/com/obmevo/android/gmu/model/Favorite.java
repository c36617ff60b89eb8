/*
 * Describes a saved place as plain mutable properties: provider identity, a custom name,
 * coordinates, a type, a tap count, a creation time, a sort order and a route list string.
 * Instances are built either field by field through the setters or from a Stop through
 * createFavoriteFromBusStop, which fills only the location and provider fields. The creation time
 * uses Joda-Time's DateTime rather than java.util.Date.
 */
package com.obmevo.android.gmu.model;

import org.joda.time.DateTime;

public class Favorite {
	private String providerId;
	private String providerName;
	private String customName;
	/**
	 * Local identifier, separate from providerId; stays 0 until setId is called.
	 */
	private long id;
	private String type;
	private double longitude;
	private double latitude;
	private int taps;
	private DateTime createdOn;
	private int sortOrder;
	
	/**
	 * Held as a single String, not as a list.
	 */
	private String routeList;
	
	public String getProviderId() {
		return providerId;
	}
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}
	public int getTaps() {
		return taps;
	}
	public void setTaps(int taps) {
		this.taps = taps;
	}
	public DateTime getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(DateTime createdOn) {
		this.createdOn = createdOn;
	}
	public String getProviderName() {
		return providerName;
	}
	public void setProviderName(String name) {
		this.providerName = name;
	}
	public long getId() {
		return id;	 
	}
	public void setId(long id) {
		this.id = id;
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
	public String getCustomName() {
		return customName;
	}
	public void setCustomName(String customName) {
		this.customName = customName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public String getRouteList() {
		return routeList;
	}
	public void setRouteList(String routeList) {
		this.routeList = routeList;
	}
	@Override
	public String toString() {
		return "Favorite [providerName=" + providerName + ", customName="
				+ customName + ", id=" + id + ", providerId=" + providerId
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", taps=" + taps + ", createdOn=" + createdOn + ", type="
				+ type + ", sortOrder=" + sortOrder + ", routeList="
				+ routeList + "]";
	}
	
	/**
	 * Copies latitude and longitude, the stop's id as providerId and its name as providerName. id,
	 * taps and sortOrder stay 0, and customName, type, createdOn and routeList stay null. A null
	 * busStop throws NullPointerException at the first getter call.
	 */
	public static Favorite createFavoriteFromBusStop(Stop busStop){
		Favorite busFavorite = new Favorite();
		busFavorite.setLatitude(busStop.getLatitude());
		busFavorite.setLongitude(busStop.getLongitude());
		busFavorite.setProviderId(busStop.getId());
		busFavorite.setProviderName(busStop.getName());
		return busFavorite;
	}
}
