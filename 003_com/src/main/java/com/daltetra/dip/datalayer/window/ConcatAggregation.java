/*
 * Window aggregation that joins the column's string values now in the window into one STRING. It
 * keeps a buffer of the values in arrival order instead of a running result, and rebuilds the
 * joined string each time a value is produced.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ConcatAggregation extends WindowAggregation {

	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		return new SchemaColumn(name, Type.STRING);
	}

	/**
	 * Holds one entry per row in the window, oldest first. Null values are stored as empty strings
	 * so that each row still has an entry.
	 */
	private final List<String> bufferContents = Lists.newArrayList();
	private final String separator;
	private boolean needsReset = false;
	private final boolean distinct;

	public ConcatAggregation(Column column, Column result, SchemaColumn schemaColumn, String separator, boolean distinct) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
		this.distinct = distinct;
		// A null separator becomes empty, so the values are then joined with nothing between them.
		this.separator = separator == null ? "" : separator;
	}

	@Override
	public boolean needsReset() {
		return needsReset;
	}

	@Override
	public void reset() {
		bufferContents.clear();
		needsReset = false;
	}

	@Override
	public void expand(Row row) {
		String value = row.get(column);
		bufferContents.add(value == null ? "" : value);
	}

	@Override
	public void shrink(Row row) {
		// Removes the oldest entry without looking at the row, so rows must leave the window in
		// the order they entered.
		bufferContents.remove(0);
	}

	@Override
	public Object produceValueInternal() {
		Collection<String> toJoin;
		if (distinct) {
			// A HashSet drops repeated values but loses arrival order, so distinct output follows
			// hash iteration order.
			toJoin = new HashSet<>();
		} else {
			toJoin = new ArrayList<>();
		}
		for (String s : bufferContents) {
			// Empty and null entries are skipped. For example, buffer [a, "", b, a] with separator
			// "," gives "a,b,a", or a and b once each when distinct.
			if (s != null && !s.isEmpty()) {
				toJoin.add(s);
			}
		}
		return Joiner.on(separator).join(toJoin);
	}

	@Override
	public void expandInternal(Object value) {
		// expand and shrink are overridden in this class and do not call this method.
		throw new Error("unreachable");
	}

	@Override
	public void shrinkInternal(Object value) {
		throw new Error("unreachable");
	}

}
