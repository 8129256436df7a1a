/*
 * Keeps or drops rows by matching a numeric column's cells, reformatted as text, against a set of
 * selected or excluded strings.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;

import java.util.HashSet;
import java.util.Set;

public class NumericAsAlphanumericValueFilter extends DisplayFilterColumn {
	
	private boolean exclude;

	private Set<String> facetValues = new HashSet<String>();

	private boolean dkuNoValue;

	public NumericAsAlphanumericValueFilter(String column, String [] facetValues, boolean exclude) {
		this.column = column;
		for (String v : facetValues) {
			this.facetValues.add(v);
			// An empty string or the no-value marker among the values makes null or empty cells
			// count as a match.
			if (v.equals("") || v.equals("___dku_no_value___")) {
				this.dkuNoValue = true;
			}
		}
		this.exclude = exclude;
	}	
	
	@Override
	protected boolean filterRow(MemRow row, Column cd) {
		String value = row.get(cd);
		if (value == null || value.isEmpty()) {
			return updateFilteredRegister(dkuNoValue);
		}
		// Non-numeric text throws NumberFormatException. Integral values lose the fraction: "3.0"
		// becomes "3", while "2.5" stays "2.5"; values beyond the long range, such as 1e20, give
		// "1.0E20".
		double numValue = Double.parseDouble(value);
		String formattedValue = (long)numValue == numValue ?
				//The value is an integer
				String.format("%d", (long)numValue)
				//TODO : format the value to the same precision as the facet value
				: Double.toString(numValue);
				
		boolean matches = facetValues
				.contains(formattedValue);
		return updateFilteredRegister(matches);
	}
	
	/**
	 * Keeps the row when matching differs from exclude: a match is kept in include mode and
	 * dropped in exclude mode.
	 */
	private boolean updateFilteredRegister(boolean matches) {
		if(exclude && matches) {
			return false;
		} else if(!exclude && !matches) {
			return false;
		} else {
			return true;
		}
	}
}
