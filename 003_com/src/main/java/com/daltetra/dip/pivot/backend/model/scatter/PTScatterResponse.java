/*
 * Single-pair scatter response; the x axis, the y axis and the values map start empty, while both
 * point-count forms start null.
 */
package com.daltetra.dip.pivot.backend.model.scatter;

import java.util.HashMap;
import java.util.Map;

public class PTScatterResponse extends PTCommonScatterResponse {

	public ScatterAxis xAxis = new ScatterAxis();
	public ScatterAxis yAxis = new ScatterAxis();
	public Map<String, ScatterAxis> values = new HashMap<>();
	public int[] pointCounts;
	public PackedAxisData pointCountsPacked;

}
