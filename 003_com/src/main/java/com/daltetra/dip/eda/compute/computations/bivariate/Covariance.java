/*
 * Describes a covariance between two named columns; the constructor fills the inherited xColumn
 * and yColumn fields, and the result carries one double.
 */
package com.daltetra.dip.eda.compute.computations.bivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Covariance extends Computation.BivariateComputation {
	public static final String TYPE = "covariance";
	
	private Covariance() { }

	public Covariance(String xColumn, String yColumn) {
		this.xColumn = xColumn;
		this.yColumn = yColumn;
	}
	
	public static class CovarianceResult extends AvailableResult {
		public double value;
	}
}
