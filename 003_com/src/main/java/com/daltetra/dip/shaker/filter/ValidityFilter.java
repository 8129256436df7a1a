/*
 * Keeps or drops rows by sorting each cell into empty, ok or nok and returning the keep flag set
 * for that category.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.shaker.types.MeaningDetector;

public class ValidityFilter extends DisplayFilterColumn {

	private boolean ok;
	private boolean nok;
	private boolean empty;
	private MeaningDetector type;


	public ValidityFilter(String column, MeaningDetector type, boolean ok, boolean nok, boolean empty) {
		this.column = column;
		this.ok = ok;
		this.nok = nok;
		this.empty = empty;
		this.type = type;
	}

	@Override
	protected boolean filterRow(MemRow row, Column cd) {
		String v = row.get(cd);
		if(isEmpty(v)) {
			return this.empty;
		}
		if(isOk(v)) {
			return this.ok;
		}
		return this.nok;
	}
	

	/**
	 * Public so ValidityFaceter classifies with the same rules; null and "" are both empty.
	 */
	public boolean isEmpty(String v) {
		return v == null || v.length() == 0;
	}

	/**
	 * Validity is decided by the meaning detector given at construction.
	 */
	public boolean isOk(String v) {
		return type.validates(v);
	}
}
