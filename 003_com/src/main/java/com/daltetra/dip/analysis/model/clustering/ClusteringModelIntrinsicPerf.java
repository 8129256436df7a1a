/*
 * Records the row and column counts, sparsity and memory footprint of the clustering model's
 * input.
 */
package com.daltetra.dip.analysis.model.clustering;

public class ClusteringModelIntrinsicPerf {
	public int modelInputNRows;
	public int modelInputNCols;
	public boolean modelInputIsSparse;
	public long modelInputMemory;
}
