/*
 * Counts, among rows still passing the given filters, how many cells in a column are empty, valid
 * or invalid, using the shared ValidityFilter's classification, and returns them as a facet of
 * three values in that fixed order.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.backend.model.FilterFacet;

import java.util.ArrayList;
import java.util.List;

public class ValidityFaceter extends Faceter {

	private ValidityFilter validityFilter;
	/**
	 * One facet object is reused; observe replaces its values and compute fills column and type.
	 */
	FilterFacet ret = new FilterFacet();


	public ValidityFaceter(String column, ValidityFilter validiyFilterExecutor) {
		this.column = column;
		this.validityFilter = validiyFilterExecutor;
	}

	@Override
	protected void observe(MemTable table, Column cd, boolean [] filters) {
		int nbOk = 0, nbNok = 0, nbEmpty = 0;
		for (int i = 0; i < table.rows.size(); i++) {
			if (filters[i]) {
				MemRow row = table.rows.get(i);
				String v = row.get(cd);
				// Emptiness is tested first so an empty cell is never counted as ok or nok,
				// matching ValidityFilter.filterRow.
				if (this.validityFilter.isEmpty(v)) {
					nbEmpty++;
				} else if (this.validityFilter.isOk(v)) {
					nbOk++;
				} else{ 
					nbNok++;
				}
			}
		}

		List<FilterFacet.Val> values = new ArrayList<FilterFacet.Val>();
		values.add(new FilterFacet.Val("ok", "ok", nbOk));
		values.add(new FilterFacet.Val("nok", "nok", nbNok));
		values.add(new FilterFacet.Val("empty", "empty", nbEmpty));
		ret.values = values;
	}
	
	@Override
	public FilterFacet compute() {
		ret.column = column;
		ret.type = FilterRequest.FilterType.VALIDITY;
		return ret;
	}
}
