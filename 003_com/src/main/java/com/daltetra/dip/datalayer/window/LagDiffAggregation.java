/*
 * Fills each row's result with the difference between its column value and the value on the row
 * the slider currently points at. Numbers subtract directly and booleans subtract as 1 and 0,
 * which gives a TINYINT output. Temporal values are parsed to milliseconds and measured in the
 * chosen unit. The incremental hooks are empty and produceValueInternal throws, because
 * produceValue writes the whole result from the slider's current row, so the slider must be
 * positioned before each call. A missing slider row or a null or blank operand gives null.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.DateDiffUnit;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.Days;
import com.daltetra.dss.shadelib.org.joda.time.Hours;
import com.daltetra.dss.shadelib.org.joda.time.Minutes;
import com.daltetra.dss.shadelib.org.joda.time.Months;
import com.daltetra.dss.shadelib.org.joda.time.Weeks;
import com.daltetra.dss.shadelib.org.joda.time.Years;

import org.apache.commons.lang.StringUtils;

public class LagDiffAggregation extends WindowAggregation {

	public final Date dateMeaning = new Date();
	private static final DateOnly dateOnlyMeaning = new DateOnly();
	private static final DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();
	
	private final RowsDeltaWindowSlider slider;
	private final Type type;
	private final DateDiffUnit dateDiffUnit;
	
	private static SchemaColumn makeDiffOutputSchemaColumn(String name, Type type) {
		if (type == Type.BOOLEAN) {
			return new SchemaColumn(name, Type.TINYINT);
		} else {
			return new SchemaColumn(name, type);
		}
	}
	
	public static SchemaColumn buildOutputSchemaColumn(String name, SchemaColumn schemaColumn) {
		return makeDiffOutputSchemaColumn(name, schemaColumn.getType());
	}

	public LagDiffAggregation(Column column, Column result, SchemaColumn schemaColumn, RowsDeltaWindowSlider slider, DateDiffUnit dateDiffUnit) {
		super(column, result, schemaColumn, buildOutputSchemaColumn(result.getName(), schemaColumn));

		this.slider = slider;
		// Defaulting here means produceValue never has to handle a null unit.
		this.dateDiffUnit = dateDiffUnit == null ? DateDiffUnit.DAY : dateDiffUnit;
		
		if (schemaColumn.getType().isNumeric()) {
			// Integers collapse to BIGINT and floats to DOUBLE for the arithmetic, while the
			// output schema keeps the original column type.
			this.type = schemaColumn.getType().isFloatingPoint() ? Type.DOUBLE : Type.BIGINT;
		} else if (schemaColumn.getType() == Type.DATE || schemaColumn.getType() == Type.DATEONLY || schemaColumn.getType() == Type.DATETIMENOTZ) {
			// let type be date
			this.type = schemaColumn.getType();
		} else if (schemaColumn.getType() == Type.BOOLEAN) {
			this.type = Type.BOOLEAN;
		} else {
			throw new NotImplementedException("Cannot diff " + schemaColumn.getType());
		}
	}
		
	
	@Override
	public boolean needsReset() {
		return false;
	}

	@Override
	public void reset() {
	}

	@Override
	public void expandInternal(Object value) {
	}

	@Override
	public void shrinkInternal(Object value) {
	}

	@Override
	public Object produceValueInternal() {
		throw new RuntimeException("unreachable");
	}
	
	
	@Override
	public void produceValue(Row row) {
		RowAndSortMark slided = slider.current();
		if (slided != null) {
			if (type.isTemporal()) {
				// Temporal values are read as raw strings from the row instead of through
				// valueReader, so blank strings as well as nulls can be caught.
				final String vx = row.get(column);
				final String vy = slided.row.row.get(column);
				
				if (StringUtils.isBlank(vx) || StringUtils.isBlank(vy)) {
					row.put(result, null);
				} else {
					final long mssx, mssy;
					
					if (type == Type.DATE) {
						mssx = dateMeaning.msSinceEpoch(vx);
						mssy = dateMeaning.msSinceEpoch(vy);
					} else if (type == Type.DATEONLY) {
						mssx = dateOnlyMeaning.msSinceEpoch(vx);
						mssy = dateOnlyMeaning.msSinceEpoch(vy);
					} else if (type == Type.DATETIMENOTZ) {
						mssx = datetimeNoTzMeaning.msSinceEpoch(vx);
						mssy = datetimeNoTzMeaning.msSinceEpoch(vy);
					} else {
						mssx = 0; // unreachable
						mssy = 0; 
					}
					
					// A Joda DateTime built from milliseconds uses the default time zone, which
					// affects the calendar-based units below.
					final DateTime dx = new DateTime(mssx);
					final DateTime dy = new DateTime(mssy);
					
					// Each between(dy, dx) call counts whole units from the slider's row to the
					// current row and is positive when the current row is later; for example, 36
					// hours gives 1 day.
					if (dateDiffUnit == DateDiffUnit.HOUR) {
						row.put(result, Hours.hoursBetween(dy, dx).getHours());
					} else if (dateDiffUnit == DateDiffUnit.DAY) {
						row.put(result, Days.daysBetween(dy, dx).getDays());
					} else if (dateDiffUnit == DateDiffUnit.MINUTE) {
						row.put(result, Minutes.minutesBetween(dy, dx).getMinutes());
					} else if (dateDiffUnit == DateDiffUnit.MONTH) {
						row.put(result, Months.monthsBetween(dy, dx).getMonths());
					} else if (dateDiffUnit == DateDiffUnit.WEEK) {
						row.put(result, Weeks.weeksBetween(dy, dx).getWeeks());
					} else if (dateDiffUnit == DateDiffUnit.YEAR) {
						row.put(result, Years.yearsBetween(dy, dx).getYears());
					} else if (dateDiffUnit == DateDiffUnit.SECOND) {
						// Seconds come straight from the millisecond difference, and integer
						// division truncates toward zero, so -1500 ms gives -1.
						row.put(result, (mssx - mssy) / 1000);
					}
				}
			} else {
				final Object x = valueReader.read(row);
				final Object y = valueReader.read(slided.row.row);
				if (x == null || y == null) {
					row.put(result, null);
				} else {
					// y is cast to the same class as x, because both are read by the same reader
					// from the same column.
					if (x instanceof Double) {
						row.put(result, ((Double)x).doubleValue() - ((Double)y).doubleValue());
					} else if (x instanceof Long) {
						row.put(result, ((Long)x).longValue() - ((Long)y).longValue());
					} else if (x instanceof Boolean) {
						// Booleans subtract as 1 and 0, so the result is -1, 0 or 1.
						int ix = ((Boolean)x).booleanValue() ? 1 : 0;
						int iy = ((Boolean)y).booleanValue() ? 1 : 0;
						row.put(result, ix - iy);
					} else {
						throw  new RuntimeException("unreachable");
					}
				}
			}
		} else {
			// When the slider has no current row, the result is null.
			row.put(result, null);
		}
	}
		
	
}
