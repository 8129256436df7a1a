/*
 * Holds a two-dimensional density result: step counts per axis, axis bounds, the density values
 * with their minimum and maximum, and x density values.
 */
package com.daltetra.dip.pivot.backend.model.density;

import com.daltetra.dip.pivot.backend.model.PivotTableResponse;

public class PT2DDensityResponse extends PivotTableResponse {

	public int xSteps;
	public int ySteps;
	
	public double xMin;
	public double xMax;
	public double yMin;
	public double yMax;

	public double[] density;
	public double minDensity;
	public double maxDensity;
	public double[] xDensity;

}
