/*
 * Value-count facet for a text column, filled by AlphanumFacetBuilder with validity, uniqueness
 * and length data.
 */
package com.daltetra.dip.shaker.facet;

public class AlphanumFacet extends AlphanumLikeFacet {
	

	public boolean[] ok;
	
	public int unique;
	public double uniqueRatio;
	public String[] uniqueExamples;
	
	public String[] nokExamples;
	public int[] nokCounts;
	
	public StringLengthFacet stringLengthFacet;
}
