package com.daltetra.dip.datalayer.semiimpl;

import java.io.Serializable;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

/**
 * Factory for the semi-known implementation; every call returns a new, empty SemiKnownRow.
 */
public class SemiKnownRowFactory implements RowFactory, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public Row row() {
		return new SemiKnownRow();
	}
}
