/*
 * Holds one arrival prediction for a bus stop, filled by Gson from JSON. The annotations map the
 * JSON's snake_case keys onto the fields. Beyond the parsed data, it carries a head sign and a
 * flag for highlighting the entry in the UI, both set through setters. The boxed Double and
 * Boolean fields stay null when their key is absent, so callers must check them before unboxing.
 */
package com.obmevo.android.gmu.model;

import com.google.gson.annotations.SerializedName;

public class BusStopPrediction {

	@SerializedName("block_id")
	private String blockId;
	@SerializedName("run_id")
	private String runId;
	@SerializedName("seconds")
	private Double seconds;
	@SerializedName("is_departing")
	private Boolean isDeparting;
	@SerializedName("route_id")
	private String routeId;

	/**
	 * Read from the JSON key minutes, not from a key named after the field.
	 */
	@SerializedName("minutes")
	private Double predictionMins;
	
	private String headSign;
	
	/**
	 * Starts false until setUIHighlighted changes it.
	 */
	private boolean isUIHighlighted = false;

	public String getBlockId() {
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public Double getSeconds() {
		return seconds;
	}

	public void setSeconds(Double seconds) {
		this.seconds = seconds;
	}

	public Boolean getIsDeparting() {
		return isDeparting;
	}

	public void setIsDeparting(Boolean isDeparting) {
		this.isDeparting = isDeparting;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public Double getPredictionMins() {
		return predictionMins;
	}

	public void setPredictionMins(Double predictionMins) {
		this.predictionMins = predictionMins;
	}

	@Override
	public String toString() {
		return "BusStopPrediction [blockId=" + blockId + ", runId=" + runId
				+ ", seconds=" + seconds + ", isDeparting=" + isDeparting
				+ ", routeId=" + routeId + ", predictionMins=" + predictionMins
				+ "]";
	}

	public boolean isUIHighlighted() {
		return isUIHighlighted;
	}

	public void setUIHighlighted(boolean isUIHighlighted) {
		this.isUIHighlighted = isUIHighlighted;
	}

	public String getHeadSign() {
		return headSign;
	}

	public void setHeadSign(String headSign) {
		this.headSign = headSign;
	}

}
