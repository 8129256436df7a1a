/*
 * Step parameters holding one column name, created through withCol or through the no-argument
 * constructor with the field set afterwards.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.shaker.model.StepParams;

public class ColumnOnly implements StepParams {
	private static final long serialVersionUID = -1L;
	
	public String column;
	
	public ColumnOnly() {}
	
	private ColumnOnly(String column) {
		this.column = column;
	}
	
	public static ColumnOnly withCol(String column) {
		return new ColumnOnly(column);
	}

	/**
	 * Accepts any value, including a null or empty column, without throwing.
	 */
	@Override
	public void validate()
			throws IllegalArgumentException {
	}
}
