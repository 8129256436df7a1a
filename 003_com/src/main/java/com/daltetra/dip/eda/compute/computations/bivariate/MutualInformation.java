/*
 * Describes a mutual information computation between two named columns; the constructor fills the
 * inherited xColumn and yColumn fields, and the result carries one double value.
 */
package com.daltetra.dip.eda.compute.computations.bivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class MutualInformation extends Computation.BivariateComputation {
	public static final String TYPE = "mutual_information";
	
	private MutualInformation() { }

	public MutualInformation(String xColumn, String yColumn) {
		this.xColumn = xColumn;
		this.yColumn = yColumn;
	}
	
	public static class MutualInformationResult extends AvailableResult {
		public double value;
	}
	
}
