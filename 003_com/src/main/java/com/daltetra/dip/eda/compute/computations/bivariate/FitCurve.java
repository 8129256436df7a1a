/*
 * Describes fitting a curve to two columns. The result holds the parametrized curve, r2 and rmse
 * scores, and x/y plot arrays, and sizes itself from the plot.
 */
package com.daltetra.dip.eda.compute.computations.bivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.curves.Curve;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

public class FitCurve extends Computation.BivariateComputation {
	public static final String TYPE = "fit_curve";
	
	private FitCurve() {}

	public FitCurve(String xColumn, String yColumn, Curve curve) {
		this.xColumn = xColumn;
		this.yColumn = yColumn;
		this.curve = curve;
	}
	
	@UIModel
	public static class PlotData extends ImmutableValueObject {
		public double[] x;
		public double[] y;
		 
		/**
		 * Counts eight bytes per double across both arrays, so 100 x values and 100 y values give
		 * 1600.
		 */
		public int getEstimatedMemoryUsageBytes() {
			return (x.length + y.length)*8;
		}
	}

	@UIModel
	public static class ScoreData extends ImmutableValueObject {
		public double r2;
		public double rmse;
	}
	
	public static class FitCurveResult extends AvailableResult {
		public Curve.ParametrizedCurve parametrized;
		public ScoreData scores;
		public PlotData plot;
		
		@Override
		public int getEstimatedMemoryUsageBytes() {
			// Adds 32 to the plot estimate, so 1600 becomes 1632; scores and the curve are not
			// counted, and plot must be set.
			return 32 + plot.getEstimatedMemoryUsageBytes();			
		}
		
	}
	
	public Curve curve;
}
