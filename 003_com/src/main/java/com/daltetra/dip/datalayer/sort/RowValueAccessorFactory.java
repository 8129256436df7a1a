/*
 * Builds per-column strategies from a schema column's type. A reader turns a row's string cell
 * into a typed value: Long, Double or Boolean, or the raw String for every other type. A writer
 * puts such a value back into a row, and a comparator orders these values. All three factories
 * test the type in the same order (integer numeric, other numeric, boolean, then the rest), so
 * each comparator casts to the class that the reader for the same column reports. The comparator
 * also has extra branches for DATE, DATEONLY and DATETIMENOTZ, whose values stay strings, and it
 * gets descending order by negating the ascending result.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class RowValueAccessorFactory {

	/**
	 * read returns the column's value for one row, or null for a blank typed cell; resultClass
	 * names the class of its non-null results.
	 */
	public interface ValueReader {
		Object read(Row row);
		Class<?> resultClass();
	}

	public interface ValueWriter {
		void write(Row row, Object val);
	}

	/**
	 * Stateless-looking parser instances shared by every reader and comparator this class creates.
	 */
	final private static com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
	final private static LongMeaning longMeaning = new LongMeaning();
	final private static DoubleMeaning doubleMeaning = new DoubleMeaning();
	final private static Date dateMeaning = new Date();
	final private static DateOnly dateOnlyMeaning = new DateOnly();
	final private static DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();

	/**
	 * Typed readers turn blank cells into null before parsing. StringUtils.isBlank covers null,
	 * empty and whitespace-only text, so "  " in a long column reads as null and is never handed
	 * to the parser.
	 */
	public static ValueReader getReader(final @NonNull SchemaColumn schemaColumn, final Column factoryColumn) {	
		final Type type = schemaColumn.getType();
		// The integer test must come before the general numeric one; otherwise integer columns
		// would get the Double reader.
		if (type.isNumeric() && type.isInteger()) {
			return new ValueReader() {

				@Override
				public Object read(Row row) {
					final String s = row.get(factoryColumn);
					if (StringUtils.isBlank(s)) {
						return null;
					}
					return longMeaning.longValue(s);
				}

				@Override
				public Class<?> resultClass() {
					return Long.class;
				}
			};
		}
		if (type.isNumeric() && !type.isInteger()) {
			return new ValueReader() {

				@Override
				public Object read(Row row) {
					final String s = row.get(factoryColumn);
					if (StringUtils.isBlank(s)) {
						return null;
					}
					return doubleMeaning.doubleValue(s);
				}

				@Override
				public Class<?> resultClass() {
					return Double.class;
				}
			};
		}
		if (type == Type.BOOLEAN) {
			return new ValueReader() {

				@Override
				public Object read(Row row) {
					final String s = row.get(factoryColumn);
					if (StringUtils.isBlank(s)) {
						return null;
					}
					return booleanMeaning.parse(s);
				}

				@Override
				public Class<?> resultClass() {
					return Boolean.class;
				}
			};
		}

		// Default reader: includes Type.DATE.
		return new ValueReader() {

			@Override
			public Object read(Row row) {
				// Unlike the typed readers, this one has no blank check, so an empty cell stays ""
				// rather than null. In the fallback comparator "" then sorts as an ordinary
				// string, before "a", instead of with the nulls.
				return row.get(factoryColumn);
			}

			@Override
			public Class<?> resultClass() {
				return String.class;
			}
		};
	}
	
	/**
	 * Each writer casts val to the class that getReader reports for the same column type. Passing
	 * a String to a long column's writer therefore throws ClassCastException.
	 */
	public static ValueWriter getWriter(final SchemaColumn schemaColumn, final Column factoryColumn) {
		final Type type = schemaColumn.getType();
		if (type.isNumeric() && type.isInteger()) {
			return new ValueWriter() {
				@Override
				public void write(Row row, Object val) {
					row.put(factoryColumn, (Long)val);
				}
			};
		} else if (type.isNumeric() && !type.isInteger()) {
			return new ValueWriter() {
				@Override
				public void write(Row row, Object val) {
					row.put(factoryColumn, (Double)val);
				}
			};
		} else if (type == Type.BOOLEAN) {
			return new ValueWriter() {
				@Override
				public void write(Row row, Object val) {
					row.put(factoryColumn, (Boolean)val);
				}
			};
		} else {
			return new ValueWriter() {
				@Override
				public void write(Row row, Object val) {
					row.put(factoryColumn, (String)		val);
				}
			};
		}
	}
	
	public static Comparator<Object> getComparator(final SchemaColumn schemaColumn, final Column factoryColumn, final boolean ascending, RowsComparator.NullsOrdering nullsOrdering) {
		// nullsFirst is the position of nulls in the ascending order, before any negation. AUTO
		// gives true, so nulls come first ascending and last descending. With NULLS_FIRST and
		// descending order it gives false: (null, x) yields 1, which negates to -1, so nulls still
		// come first.
		final boolean nullsFirst =	nullsOrdering == RowsComparator.NullsOrdering.AUTO ||
									(nullsOrdering == RowsComparator.NullsOrdering.NULLS_FIRST && ascending)  ||
									(nullsOrdering == RowsComparator.NullsOrdering.NULLS_LAST && !ascending);
		// Result for (non-null, null) before the direction flip. It is 1 when nulls go first,
		// meaning the non-null value sorts after the null.
		final int notNullToNull = nullsFirst ? 1 : -1;
	    final Type type = schemaColumn.getType();
	    if (type.isNumeric() && type.isInteger()) {
			return new Comparator<Object>() {				
				@Override
				public int compare(Object a, Object b) {
					boolean emptyA = a == null;
					boolean emptyB = b == null;
					int cmp;
					if (emptyA && emptyB)			{ cmp = 0; }
					else if (emptyA && !emptyB)		{ cmp = -notNullToNull; }
					else if (!emptyA && emptyB)		{ cmp = notNullToNull; }
					else {
						assert a != null;
						assert b != null;
						// The casts unbox Long values, so these comparators only work on what the
						// matching reader produced.
						long lA = (long)a, lB = (long)b;
						// Explicit comparisons are used instead of subtraction, since lA - lB
						// wraps for values far apart, such as Long.MIN_VALUE and 1.
						cmp = lA < lB ? -1 : (lA > lB ? 1 : 0);
					}
					return ascending ? cmp : -cmp;
				}
			};
	    } else if (type.isNumeric() && !type.isInteger()) {
			return new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					boolean emptyA = a == null;
					boolean emptyB = b == null;
					int cmp;
					if (emptyA && emptyB)			{ cmp = 0; }
					else if (emptyA && !emptyB)		{ cmp = -notNullToNull; }
					else if (!emptyA && emptyB)		{ cmp = notNullToNull; }
					else {
						assert a != null;
						assert b != null;
						double dA = (double)a, dB = (double)b;
						// NaN is placed on the same side as nulls but stays distinct from them.
						// (null, NaN) takes the null branch and gives -notNullToNull, while two
						// NaNs compare equal.
						boolean nanA = Double.isNaN(dA);
						boolean nanB = Double.isNaN(dB);
						if (nanA && nanB)			{ cmp = 0; }
						else if (nanA && !nanB)		{ cmp = -notNullToNull; }
						else if (!nanA && nanB)		{ cmp = notNullToNull; }
						else {
							// Two equal infinities give diff NaN, which fails both tests, so cmp
							// is 0. For -Infinity against +Infinity, diff is -Infinity and cmp is
							// -1.
							double diff = dA - dB;
							cmp = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
						}
					}
					return ascending ? cmp : -cmp;
				}
			};
	    } else if (type == Type.BOOLEAN) {
	    	return new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					boolean emptyA = a == null;
					boolean emptyB = b == null;
					int cmp;
					if (emptyA && emptyB)			{ cmp = 0; }
					else if (emptyA && !emptyB)		{ cmp = -notNullToNull; }
					else if (!emptyA && emptyB)		{ cmp = notNullToNull; }
					else {
						assert a != null;
						assert b != null;
						boolean bA = (boolean)a, bB = (boolean)b;
						// false sorts before true in ascending order.
						if (bA && bB)				{ cmp = 0; }
						else if (bA && !bB)			{ cmp = 1; }
						else if (!bA && bB)			{ cmp = -1; }
						else						{ cmp = 0; }
					}
					return ascending ? cmp : -cmp;
				}
			};
	    } else if (type == Type.DATE) {
	    	return new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					boolean emptyA = a == null;
					boolean emptyB = b == null;
					int cmp;
					if (emptyA && emptyB)			{ cmp = 0; }
					else if (emptyA)		 		{ cmp = -notNullToNull; }
					else if (emptyB)				{ cmp = notNullToNull; }
					else {
						String sA = (String)a, sB = (String)b;
						assert sA != null;
						assert sB != null;
						
						// When both strings end in "Z" they are compared as plain text, without
						// parsing. Otherwise both are parsed by dateMeaning to milliseconds since
						// epoch, and the sign of the difference becomes cmp.
						if (sA.endsWith("Z") && sB.endsWith("Z"))
							cmp = sA.compareTo(sB);
						else {
							long msseA = dateMeaning.msSinceEpoch(sA);
							long msseB = dateMeaning.msSinceEpoch(sB);
							long diff = msseA - msseB;
							cmp = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
						}
					}
					return ascending ? cmp : -cmp;
				}
			};
	    } else if (type == Type.DATEONLY) {
	    	return new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					boolean emptyA = a == null;
					boolean emptyB = b == null;
					int cmp;
					if (emptyA && emptyB)			{ cmp = 0; }
					else if (emptyA)                { cmp = -notNullToNull; }
					else if (emptyB)                { cmp = notNullToNull; }
					else {
						String sA = (String)a, sB = (String)b;
						assert sA != null;
						assert sB != null;
						// Same rule as the DATE branch, but parsing goes through dateOnlyMeaning.
						if (sA.endsWith("Z") && sB.endsWith("Z"))
							cmp = sA.compareTo(sB);
						else {
							long msseA = dateOnlyMeaning.msSinceEpoch(sA);
							long msseB = dateOnlyMeaning.msSinceEpoch(sB);
							long diff = msseA - msseB;
							cmp = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
						}
					}
					return ascending ? cmp : -cmp;
				}
			};
	    } else if (type == Type.DATETIMENOTZ) {
	    	return new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					boolean emptyA = a == null;
					boolean emptyB = b == null;
					int cmp;
					if (emptyA && emptyB)			{ cmp = 0; }
					else if (emptyA)                { cmp = -notNullToNull; }
					else if (emptyB)                { cmp = notNullToNull; }
					else {
						String sA = (String)a, sB = (String)b;
						assert sA != null;
						assert sB != null;
						// Same rule as the DATE branch, but parsing goes through
						// datetimeNoTzMeaning.
						if (sA.endsWith("Z") && sB.endsWith("Z"))
							cmp = sA.compareTo(sB);
						else {
							long msseA = datetimeNoTzMeaning.msSinceEpoch(sA);
							long msseB = datetimeNoTzMeaning.msSinceEpoch(sB);
							long diff = msseA - msseB;
							cmp = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
						}
					}
					return ascending ? cmp : -cmp;
				}
			};
	    } else {
	    	return new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					boolean emptyA = a == null;
					boolean emptyB = b == null;
					int cmp;
					if (emptyA && emptyB)			{ cmp = 0; }
					else if (emptyA && !emptyB)		{ cmp = -notNullToNull; }
					else if (!emptyA && emptyB)		{ cmp = notNullToNull; }
					else {
						String sA = (String)a, sB = (String)b;
						assert sA != null;
						// String.compareTo orders by UTF-16 code units, so it is case-sensitive:
						// "B" sorts before "a".
						cmp = sA.compareTo(sB);
					}
					return ascending ? cmp : -cmp;
				}
			};
	    }
	    	
	}

}
