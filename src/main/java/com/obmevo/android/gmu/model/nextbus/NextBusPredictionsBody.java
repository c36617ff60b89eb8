/*
 * Root of a NextBus predictions response: a body element holding predictions elements inline.
 * Unlike the nested lists, its list is declared required.
 */
package com.obmevo.android.gmu.model.nextbus;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="body", strict=false)
public class NextBusPredictionsBody {

	@ElementList(name="predictions", inline=true)
	private List<NextBusPredictions> predictions;
	
	public List<NextBusPredictions> getPredictions() {
		return predictions;
	}
	
	
	@Override
	public String toString() {
		return "NextBusPredictionsBody [predictions=" + predictions + "]";
	}

	
}
