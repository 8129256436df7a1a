/*
 * Tests the value a row holds in one column, fixed at construction, against the keep rule
 * inherited from NumAsAnumAxisFilter.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.pivot.backend.model.RowFilter;

public class AnumAxisFilter extends NumAsAnumAxisFilter {

	/**
	 * Set only by the two-argument constructor; the one-argument form leaves it null.
	 */
	private Column col;
	
	public AnumAxisFilter(RowFilter filter) {
		super(filter);
	}
	
	public AnumAxisFilter(RowFilter filter, Column col) {
		super(filter);
		this.col = col;
	}

    @Override
    public boolean filter(Row row) {
    	return keep(row.get(col));
    }
}
