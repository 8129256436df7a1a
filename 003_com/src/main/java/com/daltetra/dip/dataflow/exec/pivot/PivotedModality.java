/*
 * Describes one combination of pivot key values, called a modality: the values themselves, a
 * slugified name, the output name each pivoted value column takes, and an optional global count
 * column. fromModalities builds one from a pivot element, using either a map keyed by column or an
 * ordered list of values. asExpression turns a modality back into a boolean filter expression that
 * matches rows holding exactly those key values. Key values are kept in the order of the pivot
 * element's key columns, and getModalityPrefix and asExpression both depend on that order matching
 * the key column list they receive.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PivotedModality {

	/**
	 * Pairs a source value column with the name it takes in the pivoted output.
	 */
	public static class PivotedColumn {
		public final String source;
		public final String pivoted;

		public PivotedColumn(String source, String pivoted) {
			this.source = source;
			this.pivoted = pivoted;
		}
	}

	/**
	 * Shared parsers that asExpression uses to turn a key value into a boolean, long or double
	 * before writing it into the expression.
	 */
	private static final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
	private static final LongMeaning longMeaning = new LongMeaning();
	private static final DoubleMeaning doubleMeaning = new DoubleMeaning();

	/**
	 * Values in the order of the pivot element's key columns; a null entry marks a missing value.
	 */
	public List<String> keyValues = Lists.newArrayList();

	public String name;

	public List<PivotedColumn> valueColumns = Lists.newArrayList();

	public String globalCountColumn;

	/**
	 * Reads values from the map in key-column order. A key column that is absent from the map
	 * gives null and is then handled as a null modality.
	 */
	public static PivotedModality fromModalities(Map<String, String> keyValues, PivotElement pivotElement, ModalitySlugifier modalitySlugifier) {
		List<String> keyValuesList = Lists.newArrayList();
		for (String keyColumn : pivotElement.keyColumns) {
			keyValuesList.add(keyValues.get(keyColumn));
		}
		return fromModalities(keyValuesList, pivotElement, modalitySlugifier);
	}

	public static PivotedModality fromModalities(List<String> keyValues, PivotElement pivotElement, ModalitySlugifier modalitySlugifier) {
		PivotedModality ret = new PivotedModality();

		ret.keyValues.addAll(keyValues);
		ret.name = modalitySlugifier.slugify(getModalityPrefix(pivotElement.keyColumns, ret.keyValues));
		// The set drops repeated source columns, so a column used by several aggregations gets one
		// pivoted column. For example, price summed and averaged under modality fr yields a single
		// fr_price. HashSet order is unspecified, so the order of valueColumns is not fixed.
		Set<String> columnNames = Sets.newHashSet();
		for (GroupingRecipePayloadParams.GroupingValue valueColumn : pivotElement.valueColumns) {
			columnNames.add(valueColumn.column);
		}
		for (String columnName : columnNames) {
			ret.valueColumns.add(new PivotedColumn(columnName, ret.name + "_" + columnName));
		}					
		// With a global count, the count column takes the bare modality name; otherwise it stays
		// null.
		ret.globalCountColumn = pivotElement.globalCount ? ret.name : null;
		return ret;
	}

	/**
	 * Joins one chunk per key column with underscores. Null and empty values become markers that
	 * name the column, so the two cases stay distinct. For example, columns [country, year] with
	 * values [null, "2020"] give null_country_2020 before slugifying.
	 */
	private static String getModalityPrefix(List<String> keyColumns, List<String> keyValues) {
		List<String> modalityChunks = Lists.newArrayList();

		for (int i = 0; i < keyColumns.size(); i++) {
			String keyValue = keyValues.get(i);
			if (keyValue == null) {
				modalityChunks.add("null_" + keyColumns.get(i));
			} else if (keyValue.isEmpty()) {
				modalityChunks.add("empty_" + keyColumns.get(i));
			} else {
				modalityChunks.add(keyValue);
			}
		}

		return Joiner.on("_").join(modalityChunks);
	}

	/**
	 * Linear search by source name; throws when the column was not among the pivot element's value
	 * columns.
	 */
	public PivotedColumn getPivotedColumn(String column) {
		for (PivotedColumn valueColumn : this.valueColumns) {
			if (column.equals(valueColumn.source)) {
				return valueColumn;
			}
		}
		throw new IllegalArgumentException("Cannot find pivoted name for column " + column);
	}

	/**
	 * Builds one test per key column and joins them as (t1) && (t2). A null value gives an isNull
	 * test. Any other value first checks that the column is not null, then compares according to
	 * the column's type in the given schema. For example, an integer column year with value "2020"
	 * gives (not(isNull(strval(...))) && numval(...) == 2020).
	 */
	public String asExpression(List<String> keyColumns, Schema schema) {
		List<String> tests = Lists.newArrayList();
		for (int i = 0; i < keyColumns.size(); i++) {
			String key = keyColumns.get(i);
			String value = keyValues.get(i);

			Type type = schema.getColumn(key).getType();

			if (value == null) {
				tests.add("isNull(strval(" + FilterDescUtils.getGrelQuotedString(key) + "))");
			} else {
				String nullityCheck = "not(isNull(strval(" + FilterDescUtils.getGrelQuotedString(key) + ")))";
				if (type == Type.BOOLEAN) {
					// Any value that does not parse as true gets the isFalse test.
					if (booleanMeaning.parse(value)) {
						tests.add(nullityCheck + " && isTrue(strval(" + FilterDescUtils.getGrelQuotedString(key) + "))");
					} else {
						tests.add(nullityCheck + " && isFalse(strval(" + FilterDescUtils.getGrelQuotedString(key) + "))");
					}
				} else if (type.isNumeric()) {
					if (type.isInteger()) {
						tests.add(nullityCheck + " && numval(" + FilterDescUtils.getGrelQuotedString(key) + ") == " + longMeaning.longValue(value));
					} else {
						// Non-integer numbers are written as a quoted double converted back with
						// toNumber, not as a bare literal.
						tests.add(nullityCheck + " && numval(" + FilterDescUtils.getGrelQuotedString(key) + ") == '" + doubleMeaning.doubleValue(value)
								+ "'.toNumber()");
					}
				} else {
					tests.add(nullityCheck + " && strval(" + FilterDescUtils.getGrelQuotedString(key) + ") == " + FilterDescUtils.getGrelQuotedString(value));
				}
			}
		}

		return "(" + Joiner.on(") && (").join(tests) + ")";
	}

}
