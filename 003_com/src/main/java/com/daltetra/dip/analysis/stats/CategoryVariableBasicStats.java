/*
 * Plain holder of two public int statistics, cardinality and nbMissing, without logic.
 */
package com.daltetra.dip.analysis.stats;

public class CategoryVariableBasicStats {
	public int cardinality;
	public int nbMissing;
}
