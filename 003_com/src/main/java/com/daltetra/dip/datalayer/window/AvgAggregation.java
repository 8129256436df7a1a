/*
 * Computes a running average over a sliding window by keeping a double sum and a count of non-null
 * values, adding on expand and subtracting on shrink. Numbers and booleans average as doubles,
 * with true counting as 1. The three temporal types are summed as milliseconds since epoch and
 * printed back as a timestamp string. The constructor fixes the accumulation type once, so expand
 * and shrink only branch on it.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;

public class AvgAggregation extends WindowAggregation {
	
	private static final Date dateMeaning = new Date();
	private static final DateOnly dateOnlyMeaning = new DateOnly();
	private static final DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();

	private double sumD;
	private long cnt;
	private final Type type;
	
	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		if (schemaColumn.getType() == Type.DATE) {
			return new SchemaColumn(name, Type.DATE);
		} else if (schemaColumn.getType() == Type.DATEONLY || schemaColumn.getType() == Type.DATETIMENOTZ) {
			return new SchemaColumn(name, Type.DATETIMENOTZ);
		} else {
			return new SchemaColumn(name, Type.DOUBLE);
		}
	}

	public AvgAggregation(Column column, Column result, SchemaColumn schemaColumn) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));
	
		if (schemaColumn.getType().isNumeric()) {
			// Every integer width collapses to BIGINT and every floating type to DOUBLE, which is
			// why expandInternal casts values to Long or Double.
			this.type = schemaColumn.getType().isFloatingPoint() ? Type.DOUBLE : Type.BIGINT;
		} else if (schemaColumn.getType() == Type.BOOLEAN) {
			this.type = Type.BOOLEAN;
		} else if (schemaColumn.getType() == Type.DATE) {
			this.type = Type.DATE;
		} else if (schemaColumn.getType() == Type.DATEONLY) {
			this.type = Type.DATEONLY;
		} else if (schemaColumn.getType() == Type.DATETIMENOTZ) {
			this.type = Type.DATETIMENOTZ;
		} else {
			throw new RuntimeException("Cannot avg non-numeric column " + column.getName() + " of type " + schemaColumn.getType());
		}
	}
	
	public boolean needsReset() {
		return false;
	}

	public void reset() {
		sumD = 0.0;
		cnt = 0;
	}

	public void expandInternal(Object value) {
		if (value != null) {
			if (type == Type.DOUBLE) {
				sumD += (Double)value;
			} else if (type == Type.BIGINT) {
				sumD += (Long)value;
			} else if (type == Type.BOOLEAN) {
				sumD += ((Boolean)value) ? 1.0 : 0.0;
			} else if (type == Type.DATE) {
				sumD += dateMeaning.msSinceEpoch((String)value);
			} else if (type == Type.DATEONLY) {
				sumD += dateOnlyMeaning.msSinceEpoch((String)value);
			} else if (type == Type.DATETIMENOTZ) {
				sumD += datetimeNoTzMeaning.msSinceEpoch((String)value);
			}
			++cnt;
		}
	}

	public void shrinkInternal(Object value) {
		if (value != null) {
			// When the last value leaves, the state is zeroed instead of subtracted, so no
			// floating-point residue stays in sumD for later values; for example, adding 0.1 and
			// 0.2 and then removing both could otherwise leave a tiny nonzero sum.
			if (cnt == 1L) {
				reset();
				return;
			}
			if (type == Type.DOUBLE) {
				sumD -= (Double)value;
			} else if (type == Type.BIGINT) {
				sumD -= (Long)value;
			} else if (type == Type.BOOLEAN) {
				sumD -= ((Boolean)value) ? 1.0 : 0.0;
			} else if (type == Type.DATE) {
				sumD -= dateMeaning.msSinceEpoch((String)value);
			} else if (type == Type.DATEONLY) {
				sumD -= dateOnlyMeaning.msSinceEpoch((String)value);
			} else if (type == Type.DATETIMENOTZ) {
				sumD -= datetimeNoTzMeaning.msSinceEpoch((String)value);
			}
			--cnt;
		}
	}

	public Object produceValueInternal() {
		// A window with no non-null values yields null instead of dividing by zero.
		if (cnt == 0L) {
			return null;
		} else if (type == Type.DOUBLE) {
			return sumD / ((double)cnt);
		} else if (type == Type.BIGINT) {
			return sumD / ((double)cnt);
		} else if (type == Type.BOOLEAN) {
			return sumD / ((double)cnt);
		} else if (type == Type.DATE) {
			// The mean of the millisecond timestamps is floored to whole milliseconds before
			// formatting; for example, 1000 and 1001 give 1000.5, which is printed as 1000.
			long avg = (long) Math.floor(sumD / ((double)cnt));
			// DATE output gets a Z suffix, while DATEONLY averages come out in the DATETIMENOTZ
			// format, matching buildOutputSchemaColumn.
			return Date.CANONICAL_FORMATTER.print(avg) + "Z";
		} else if (type == Type.DATEONLY || type == Type.DATETIMENOTZ) {
			long avg = (long) Math.floor(sumD / ((double)cnt));
			return DatetimeNoTz.CANONICAL_FORMATTER.print(avg);
		} else {
			throw new RuntimeException("unreachable");
		}
	}
}
