/*
 * Describes fitting a 2D distribution to two columns at a chosen x and y resolution. The result
 * pairs the fitted model with a density grid bounded by x and y ranges. Its memory estimate builds
 * on the density's estimate.
 */
package com.daltetra.dip.eda.compute.computations.bivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.distributions.Distribution2D;
import com.daltetra.dip.eda.compute.utils.CompactedArray;
import com.daltetra.dip.utils.ImmutableValueObject;

public class Fit2DDistribution extends Computation.BivariateComputation {
	public static final String TYPE = "fit_2d_distribution";
	
	private Fit2DDistribution() {}

	public Fit2DDistribution(String xColumn, String yColumn, int xResolution, int yResolution, Distribution2D distribution) {
		this.xColumn = xColumn;
		this.yColumn = yColumn;
		this.xResolution = xResolution;
		this.yResolution = yResolution;
		this.distribution = distribution;
	}
	
	public static class Density extends ImmutableValueObject {
		public double xMin, xMax, yMin, yMax;
		public CompactedArray data;

		/**
		 * Counts two bytes per unit of data.data.length(), so a length of 1000 gives 2000; data
		 * must be non-null.
		 */
		public int getEstimatedMemoryUsageBytes() {
			return data.data.length()*2;
		}
	}
	
	public static class Fit2DDistributionResult extends AvailableResult {
		public Distribution2D.FittedDistribution2D model;
		public Density density;
		
		@Override
		public int getEstimatedMemoryUsageBytes() {
			// Adds 32 to the density estimate, so 2000 becomes 2032; the model is not counted, and
			// density must be set.
			return 32 + density.getEstimatedMemoryUsageBytes();
		}
	}
	
	int xResolution, yResolution;
	public Distribution2D distribution;
}
