/*
 * Keeps or drops rows by whether a column's cell matches any of a set of given strings. Matching
 * is full-string, substring or regex according to StringMatchingMode. Before matching, the cell
 * and the given values can be lowercased or stripped of accents according to
 * StringNormalizationMode, and exclude inverts the result. Cells of double columns can first be
 * reformatted to a fixed number of decimal places.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public class AlphanumValueFilter extends DisplayFilterColumn {
	private boolean exclude;
	private StringMatchingMode mode;
	private StringNormalizationMode normalizationMode;
	private Set<String> values = new HashSet<String>();
	/**
	 * Set when the given values include an empty string or the no-value marker; it decides the
	 * outcome for null or empty cells.
	 */
	private boolean dkuNoValue;
	private List<Pattern> compiledPatterns = new ArrayList<>();
	private DecimalFormat df = null;

	public AlphanumValueFilter(String column, String[] values, boolean exclude,
			StringMatchingMode mode,
			StringNormalizationMode stringNormalizationMode) {
		this(column, values, exclude, mode, stringNormalizationMode, null);
	}
	
	public AlphanumValueFilter(String column, String[] values, boolean exclude,
			StringMatchingMode mode,
			StringNormalizationMode stringNormalizationMode,
			Integer decimalPlaces) {
		this.column = column;
		for (String value : values) {
			this.values.add(value);
			if (value.equals("") || value.equals("___dku_no_value___")) {
				dkuNoValue = true;
			}
		}
		this.exclude = exclude;

		this.mode = mode;
		if (this.mode == StringMatchingMode.PATTERN) {
			for (String value : values) {
				// In PATTERN mode every given value is compiled as a regex, so an invalid one
				// makes the constructor throw PatternSyntaxException.
				compiledPatterns.add(Pattern.compile(value));
			}
		}
		
		this.normalizationMode = stringNormalizationMode;
		
		if (Objects.requireNonNullElse(decimalPlaces, 0) > 0) {
			// The pattern has one optional digit per decimal place: 2 gives "#.##", so 3.14159
			// formats as "3.14" and 3.0 as "3".
			this.df = new DecimalFormat("#." + String.valueOf('#').repeat(decimalPlaces));
		}
	}

	@Override
	protected boolean filterRow(MemRow row, Column cd) {
		String value = row.get(cd);
		if (value == null || value.isEmpty()) {
			// Empty cells skip matching; they count as a match only when dkuNoValue is set, and
			// exclude then applies as usual.
			return getFilteringStatus(this.dkuNoValue); 
		}
		
		// Only cells of double-typed memory columns are reformatted, so a given value matches only
		// if it is written with the same rounding.
		if (df != null && cd instanceof MemColumn && ((MemColumn) cd).selectedType.type.isDouble()) {
			double doubleValue = ((MemColumn) cd).selectedType.type.doubleValue(value);
			value = df.format(doubleValue);
		}
		boolean matches = false;
		
		Set<String> normalizedValues = new HashSet<>();
		String normalizedValue =  new String();
		
		// The given values are normalized again on every row, using the same mode as the cell;
		// EXACT uses the set as it is.
		switch (normalizationMode) {
			case EXACT:
				normalizedValues = values;
				normalizedValue = value;
				break;
			case LOWERCASE:
				for (String currentValue : values) {
					normalizedValues.add(currentValue.toLowerCase());
				}
				normalizedValue = value.toLowerCase();
				break;
			case NORMALIZED:
				for (String currentValue : values) {
			        String normalizedStr = Normalizer.normalize(currentValue.toLowerCase(), Normalizer.Form.NFD);
					// NFD splits accented letters into a base letter plus a combining mark, and
					// removing non-ASCII characters then drops the marks, so "Été" becomes "ete";
					// other non-ASCII characters are removed entirely.
					normalizedStr = normalizedStr.replaceAll("[^\\p{ASCII}]", "");
					normalizedValues.add(normalizedStr);
				}
			    normalizedValue = Normalizer.normalize(value.toLowerCase(), Normalizer.Form.NFD);
			    normalizedValue = normalizedValue.replaceAll("[^\\p{ASCII}]", "");
				break;
		}

		
		switch (mode) {
		case FULL_STRING:
			matches = normalizedValues.contains(normalizedValue);
			break;
		case SUBSTRING:
			for (String s : normalizedValues) {
				// The cell matches when any given value occurs inside it; an empty set of values
				// never matches.
				matches = normalizedValue.contains(s);
				if (matches) {
					break;
				}
			}
			break;
		case PATTERN:
			for (Pattern p : compiledPatterns) {
				// Patterns are tested on the cell after decimal formatting but without
				// normalization, and find accepts a match anywhere in the cell.
				matches = p.matcher(value).find();
				if (matches) {
					break;
				}
			}
		}
		return getFilteringStatus(matches);
	}
	
	/**
	 * Returns matches, inverted when exclude is set.
	 */
	private boolean getFilteringStatus(boolean matches) {
		if (exclude && matches) {
			return false;
		}
		if (!exclude && !matches) {
			return false;
		}
		return true;
	}
}
