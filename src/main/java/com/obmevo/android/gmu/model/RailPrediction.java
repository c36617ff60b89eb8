/*
 * Holds one rail arrival prediction: run, route, head sign, seconds and minutes to arrival, and a
 * departing flag. It has the same properties as BusStopPrediction apart from block id and the UI
 * highlight flag, and it carries no serialization annotations.
 */
package com.obmevo.android.gmu.model;

public class RailPrediction {
	
	private String runId;
	/**
	 * Boxed, so these stay null until set; unboxing an unset value throws NullPointerException.
	 */
	private Double seconds;	
	private Boolean isDeparting;
	private String routeId;
	private Double predictionMins;
	private String headSign;
	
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
	public String getHeadSign() {
		return headSign;
	}
	public void setHeadSign(String headSign) {
		this.headSign = headSign;
	}
	@Override
	public String toString() {
		return "RailPrediction [runId=" + runId + ", seconds=" + seconds
				+ ", isDeparting=" + isDeparting + ", routeId=" + routeId
				+ ", predictionMins=" + predictionMins + "]";
	}
}
