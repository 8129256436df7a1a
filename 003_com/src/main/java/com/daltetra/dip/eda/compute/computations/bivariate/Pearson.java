/*
 * Describes a Pearson correlation between two named columns, with a result that holds the
 * correlation and its p-value; the constructor sets the inherited column fields.
 */
package com.daltetra.dip.eda.compute.computations.bivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Pearson extends Computation.BivariateComputation {
	public static final String TYPE = "pearson";
	
	private Pearson() { }

	public Pearson(String xColumn, String yColumn) {
		this.xColumn = xColumn;
		this.yColumn = yColumn;
	}
	
	public static class PearsonResult extends AvailableResult {
		public double correlation;
		public double pvalue;
	}
}
