/*
 * Stores a row's cell values as strings keyed by column name, so any Column with a matching name
 * reads the same value, whether declared or not. The map and the row context are created lazily on
 * first use, and get and empty treat a missing map as all cells empty. The numeric and boolean
 * puts and the fluent with methods convert through String.valueOf. They share put's rule that a
 * null or empty value removes the cell. delete() with no argument only flags the row and leaves
 * its values in place.
 */
package com.daltetra.dip.datalayer.semiimpl;

import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A row that knows about columns given to it but accepts undeclared
 * columns read back from files/external.
 */
public class SemiKnownRow implements Row, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until a put, a delete or getUndeclared. It is keyed by Column.getName(), so two
	 * column objects with the same name share one cell.
	 */
	private Map<String,  String> unknownMap;

	/**
	 * Returns the live map rather than a copy, so changes made through it show up in get.
	 */
	public Map<String,  String> getUndeclared() {
		if (unknownMap == null) {
			unknownMap = new HashMap<>();
		}
		return unknownMap;
	}
	
	private boolean deleted;
	private RowContext recordContext;
	
	public RowContext getRowContext() {
		if (recordContext == null) {
			recordContext = new RowContext();
		}
		return recordContext;
	}

	@Override
	public void put(Column col, String value) {
		if (unknownMap == null) {
			unknownMap = new HashMap<>();
		}
		// An empty string is never stored: put(col,"") acts as delete(col), so get then returns
		// null rather than "".
		if (value == null || value.length() == 0) {
			delete(col);
		} else {
			unknownMap.put(col.getName(), value);
		}
	}
	
	public void put(Column col, int value) {
		put(col, String.valueOf(value));
	}
	
	public void put(Column col, long value) {
		put(col, String.valueOf(value));
	}
	
	public void put(Column col, double value) {
		// String.valueOf(1.5) gives "1.5", which getAsDoubleOrNaN parses back to 1.5.
		put(col, String.valueOf(value));
	}
	
	public void put(Column col, boolean value) {
		put(col, String.valueOf(value));
	}

	public Row with(Column col, String value) {
		put(col, value);
		return this;
	}
	
	public Row with(Column col, int value) {
		put(col, String.valueOf(value));
		return this;
	}
	
	public Row with(Column col, long value) {
		put(col, String.valueOf(value));
		return this;
	}
	
	public Row with(Column col, double value) {
		put(col, String.valueOf(value));
		return this;
	}
	
	public Row with(Column col, boolean value) {
		put(col, String.valueOf(value));
		return this;
	}
	
	public void delete(Column col) {
		if (unknownMap == null) {
			unknownMap = new HashMap<>();
		}
		unknownMap.remove(col.getName()); 
	}
	
	public void delete() {
		this.deleted = true;
	}

	public boolean isDeleted() {
		return this.deleted;
	}
	
	/**
	 * Resolves the name through the factory first; SemiKnownColumnFactory creates the column if
	 * the name is unseen.
	 */
	public Row with(ColumnFactory cf, String name, String value) {
		put(cf.column(name), value);
		return this;
	}
	
	@Override
	public String get(Column col) {
		if (unknownMap == null) {
			return null;
		} else {
			return unknownMap.get(col.getName());
		}
	}

	/**
	 * Uses containsKey so that def is returned only for an absent cell. Because put never stores
	 * empty strings, any cell that is present is non-empty.
	 */
	public String get(Column col, String def) {
		if (unknownMap == null) {
			return def;
		}  else if (!unknownMap.containsKey(col.getName())) {
			return def;
		} else {
			return unknownMap.get(col.getName());
		}
	}
	
	public boolean empty(Column col) {
		if (unknownMap == null) {
			return true;
		} else {
			String field = unknownMap.get(col.getName());
			return (field == null || field.length() == 0);
		}
	}

	public void get(Column col, CellData out) {
		final String field = get(col);
		// Both null and empty reset out. Otherwise the characters are copied, so "ab" sets a
		// two-character range from offset 0.
		if (field == null || field.length() == 0) {
			out.reset();
		} else {
			out.set(field.toCharArray(), 0, field.length());
		}
	}
	
	public double getAsDoubleOrNaN(Column col) {
		final String field = get(col);
		// Blank or whitespace-only values, and unparsable text such as "abc", yield NaN instead of
		// throwing.
		if (StringUtils.isBlank(field)) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(field);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	
	@Override
	public String toString() {
		return "<SKR: unknown=" + String.valueOf(unknownMap) + " del=" + deleted + ">";
	}
}
