/*
 * Maps one prediction element of a NextBus predictions feed through Simple XML. The seconds and
 * minutes attributes are required, so a prediction lacking either fails to parse; every other
 * attribute is optional and defaults to 0, false or null. Fields are set by the deserializer and
 * exposed only through getters.
 */
package com.obmevo.android.gmu.model.nextbus;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="prediction", strict=false)
public class NextBusPrediction {
	/**
	 * Left at 0 when the attribute is missing, so check for 0 before treating it as a timestamp.
	 */
	@Attribute(name="epochTime", required=false)
	private long epochTime;
	@Attribute(name="seconds")
	private long seconds;
	@Attribute(name="minutes")
	private long minutes;
	@Attribute(name="isDeparture", required=false)
	private boolean isDeparture;
	@Attribute(name="affectedByLayover", required=false)
	private boolean affectedByLayover;
	/**
	 * Optional; null when the feed omits dirTag.
	 */
	@Attribute(name="dirTag", required=false)
	private String dirTag;
	@Attribute(name="vehicle", required=false)
	private String vehicle;
	@Attribute(name="block", required=false)
	private String block;
	@Attribute(name="tripTag", required=false)
	private String tripTag;
	
	public long getEpochTime() {
		return epochTime;
	}
	public long getSeconds() {
		return seconds;
	}
	public long getMinutes() {
		return minutes;
	}
	public boolean isDeparture() {
		return isDeparture;
	}
	public boolean isAffectedByLayover() {
		return affectedByLayover;
	}
	public String getDirTag() {
		return dirTag;
	}
	public String getVehicle() {
		return vehicle;
	}
	public String getBlock() {
		return block;
	}
	public String getTripTag() {
		return tripTag;
	}
	
	@Override
	public String toString() {
		return "NextBusPrediction [epochTime=" + epochTime + ", seconds="
				+ seconds + ", minutes=" + minutes + ", isDeparture="
				+ isDeparture + ", affectedByLayover=" + affectedByLayover
				+ ", dirTag=" + dirTag + ", vehicle=" + vehicle + ", block="
				+ block + ", tripTag=" + tripTag + "]";
	}
}
