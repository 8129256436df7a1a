/*
 * Base for filters on a single named column. filter looks up the column, returns without change if
 * it is absent, and otherwise ANDs the filterRow result of each row into the shared flags array.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public abstract class DisplayFilterColumn implements DisplayFilter {
	
	protected String column;

	@Override
	public void filter(MemTable table, boolean[] filters) {
		Column cd = table.getColumn(column);
		if (table.getColumn(column) == null) return;
		
		filter(table, cd, filters);
	}

	protected void filter(MemTable table, Column cd, boolean[] filters) {
		for (int i = 0;i < table.rows.size();i++) {
			MemRow row = table.rows.get(i);
			// AND-ing means a row rejected by an earlier filter stays rejected, and filters needs
			// at least one entry per row.
			filters[i] &= filterRow(row, cd);
		}
	}

	protected abstract boolean filterRow(MemRow row, Column cd);
}
