/*
 * Holds both per-variable analyses, the non-empty joint-bin cells, the peak cell count and the
 * Pearson coefficient.
 */
package com.daltetra.dip.shaker.analysis;

public class NumericalVariablesCorrelation {
	public NumericalVariableAnalysis a1;
	public NumericalVariableAnalysis a2;

	public double[][] matrix;
	public int biggestCount;

	public double pearsonCoefficient;
}
