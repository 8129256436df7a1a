package com.daltetra.dip.shaker.analysis;

/**
 * Plain holder. values and nClusters are set independently, and neither is derived from the other
 * here.
 */
public class CategoryClusters {
	public String[][] values;
	public int nClusters;
}
