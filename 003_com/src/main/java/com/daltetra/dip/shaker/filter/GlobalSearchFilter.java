/*
 * Narrows a row mask over an in-memory table to the rows where every query token matches some
 * cell. The constructor normalizes the query once and splits it into tokens, or for pattern mode
 * compiles it. filter then applies the same normalization to each non-empty cell, tests it with
 * the chosen matching mode, and combines the result with the mask it was given.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GlobalSearchFilter implements DisplayFilter {
	private StringMatchingMode matchingMode;
	private StringNormalizationMode normalizationMode;
	private Pattern compiled;
	private List<String> tokens = new ArrayList<>();
	
	public GlobalSearchFilter(String query, StringMatchingMode mode, StringNormalizationMode normalizationMode) {
		this.matchingMode = mode;
		this.normalizationMode = normalizationMode;
		query = normalizationMode.apply(query);
		if (mode == StringMatchingMode.PATTERN) {
			compiled = Pattern.compile(query);
			tokens.add(query);
		} else if (query.contains("\"")) {
			// quoted query: kept as a single token, not split
			tokens.add(query.replace("\"", ""));
		} else {
			// Splits on runs of spaces and tabs, so a blank query yields no tokens and filter then
			// keeps every row that is already set.
			for (String tok : StringUtils.split(query, " \t")) {
				tokens.add(tok.trim());
			}
		}
	}

	@Override
	public void filter(MemTable table, boolean[] filters) {
		// Holds one flag per token and is reset for each row; a token counts as satisfied when any
		// column matches it, e.g. tokens [a, b] pass a row with a in one column and b in another.
		boolean match[] = new boolean[tokens.size()];
		for (int i = 0; i < table.rows.size(); i++) {
			for (int k = 0; k < match.length; k++) {
				match[k] = false;
			}

			for (MemColumn mc : table.columnsList) {
				String v = table.rows.get(i).get(mc);
				if (v != null && !v.isEmpty()) {
					v = normalizationMode.apply(v);
					for (int k = 0; k < match.length; k++) {
						switch (matchingMode) {
						case FULL_STRING:
							match[k] |= tokens.get(k).equals(v);
							break;
						case SUBSTRING:
							match[k] |= v.contains(tokens.get(k));
							break;
						case PATTERN:
							match[k] |= compiled.matcher(v).find();
							break;
						}
					}

				}
				// Stops scanning the remaining columns once every token has matched.
				if (countTrue(match) == match.length) {
					break;
				}
			}
			// ANDs with the incoming mask, so this filter can only clear rows and never sets them
			// again.
			filters[i] = filters[i] && (countTrue(match) == match.length);
		}

	}

	private static int countTrue(boolean[] array) {
		int ret = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i]) {
				ret ++;
			}
		}
		return ret;
	}
}
