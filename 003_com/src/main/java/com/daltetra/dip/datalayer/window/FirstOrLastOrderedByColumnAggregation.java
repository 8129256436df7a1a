/*
 * Keeps the value from the row whose order-column value comes first under a comparator whose
 * direction is chosen by isFirst. Rows can be limited to those matching the condition, and with
 * notNull to those with a non-null value. expand overrides the per-row entry point and never
 * reaches expandInternal. shrinkInternal throws, so rows can only be added until reset.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowValueAccessorFactory;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.daltetra.dip.expressions.Expression;

import java.util.Comparator;

import org.jspecify.annotations.NonNull;

public class FirstOrLastOrderedByColumnAggregation extends WindowAggregation {

	
	private final Comparator<Object> orderColumnComparator;
	private final RowValueAccessorFactory.ValueReader orderColumnReader;
	private final Expression condition;
	private final boolean notNull;
	private Object currentOrderValue;
	private Object current;
	/**
	 * empty marks that no row has been kept yet, because currentOrderValue and current can both
	 * legitimately be null.
	 */
	private boolean empty;
	

	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		return new SchemaColumn(name, schemaColumn.getType());
	}
	
	public FirstOrLastOrderedByColumnAggregation(Column column, Column result, SchemaColumn schemaColumn, Column orderColumn, boolean isFirst, @NonNull SchemaColumn orderSchemaColumn, Expression condition, boolean notNull) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
		this.condition = condition;
		this.notNull = notNull;
		orderColumnReader = RowValueAccessorFactory.getReader(orderSchemaColumn, orderColumn);
		orderColumnComparator = RowValueAccessorFactory.getComparator(orderSchemaColumn, orderColumn, isFirst, RowsComparator.NullsOrdering.AUTO);
	}
	
	public boolean needsReset() {
		return false;
	}

	public void reset() {
		currentOrderValue = null;
		current = null;
		empty = true;
	}
	
	public void expand(Row row) {
		if (condition != null && !condition.isTrueish(row)) {
			return;
		}
		Object value = valueReader.read(row);
		if (notNull && value == null) {
			return;
		}
		Object orderValue = orderColumnReader.read(row);
		// Strict less-than keeps the earlier row among ties; for example, of two rows with the
		// same order value, the one expanded first wins.
		if (empty || orderColumnComparator.compare(orderValue, currentOrderValue) < 0) {
			currentOrderValue = orderValue;
			current = value;
			empty = false;
		}
	}

	public void shrinkInternal(Object value) {
		throw new Error("only for grouping");
	}

	public Object produceValueInternal() {
		return current;
	}

	public void expandInternal(Object value) {
		throw new Error("unreachable");
	}

}
