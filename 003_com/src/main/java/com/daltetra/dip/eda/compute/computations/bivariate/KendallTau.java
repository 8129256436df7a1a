/*
 * Describes a Kendall tau rank correlation between two named columns, whose result holds the
 * correlation and its p-value; the constructor fills the inherited column fields.
 */
package com.daltetra.dip.eda.compute.computations.bivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class KendallTau extends Computation.BivariateComputation {
	public static final String TYPE = "kendall_tau";
	
	private KendallTau() {}

	public KendallTau(String xColumn, String yColumn) {
		this.xColumn = xColumn;
		this.yColumn = yColumn;
	}
	
	public static class KendallTauResult extends AvailableResult {
		public double correlation;
		public double pvalue;
	}
	
}
