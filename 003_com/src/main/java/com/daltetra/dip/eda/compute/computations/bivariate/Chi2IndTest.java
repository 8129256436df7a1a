/*
 * Describes a chi-squared independence test between two groupings, with a result that holds the
 * test statistic, the p-value and the degrees of freedom.
 */
package com.daltetra.dip.eda.compute.computations.bivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.grouping.Grouping;

public class Chi2IndTest extends Computation {
	public static final String TYPE = "chi2_ind_test";
	
	private Chi2IndTest() { }

	/**
	 * Extends Computation directly and takes two groupings rather than two column names.
	 */
	public Chi2IndTest(Grouping xGrouping, Grouping yGrouping) {
		this.xGrouping = xGrouping;
		this.yGrouping = yGrouping;
	}
	
	public static class Chi2IndTestResult extends AvailableResult {
		public double statistic;
		public double pvalue;
		public int dof;
	}

	public Grouping xGrouping;
	public Grouping yGrouping;
	
}
