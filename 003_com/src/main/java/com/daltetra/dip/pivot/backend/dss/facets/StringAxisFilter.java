/*
 * Filters rows by matching each cell's text against a set of normalized values, by full equality,
 * substring or regex search. It then keeps either the matching or the non-matching rows. The
 * constructor normalizes the values once, maps the no-value marker to null and compiles patterns.
 * The block method normalizes each cell the same way, first formatting numeric cells to at most
 * the configured decimals, and ANDs the outcome into the mask.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringAxisFilter implements AxisFilter {
    private final RowFilter filter;
    private final Set<String> values;
    private final boolean exclude;
    private final StringMatchingMode mode;
    private final StringNormalizationMode normalizationMode;
    private final List<Pattern> compiledPatterns = new ArrayList<>();
    private DecimalFormat df;

    public StringAxisFilter(RowFilter filter) {
        this.filter = filter;
        // Missing custom options are replaced by a default instance.
        ChartFilter.CustomOptions customOptions = Objects.requireNonNullElseGet(filter.customOptions, ChartFilter.CustomOptions::new);
        mode = customOptions.matchingMode;
        normalizationMode = customOptions.normalizationMode;
        // Selected values win when both lists are set. With neither, the set is empty and the
        // block filter leaves the mask untouched.
        List<String> filterValues = Optional.ofNullable(filter.selectedValues != null ? filter.selectedValues : filter.excludedValues).orElseGet(Collections::emptyList);
        // The direction depends only on excludeOtherValues, not on which list was read. When it is
        // true, matching rows are kept.
        exclude = !filter.excludeOtherValues;
        int decimalPlaces = Objects.requireNonNullElse(customOptions.decimalPlaces, 0);
        // For 2 places the pattern is "#.##": at most two decimals and no trailing zeros. So
        // 3.14159 becomes "3.14" and 2.0 becomes "2", using the default locale's separator and
        // half-even rounding.
        if (decimalPlaces > 0) {
            df = new DecimalFormat("#."+ String.valueOf('#').repeat(customOptions.decimalPlaces));
        }
        values = filterValues.stream()
                .map(val -> {
                    // The no-value marker becomes a null entry so that empty cells can match it
                    // through contains(null).
                    if ("___dku_no_value___".equals(val)) {
                        return null;
                    }
                    return normalizationMode.apply(val);
                }).collect(Collectors.toSet());
        // Patterns are compiled from the normalized values, so an invalid regex throws
        // PatternSyntaxException at construction.
        if (mode == StringMatchingMode.PATTERN) {
            for (String value : values) {
                if (value != null) {
                    compiledPatterns.add(Pattern.compile(value));
                }
            }
        }
    }

    @Override
    public boolean filter(Row row) {
        throw new Error("Bad row");
    }

    @Override
    public void filter(LinoReader reader, int blockIdx, boolean[] ret) throws IOException {
        if (values.isEmpty()) {
            return;
        }
        ColumnBlock block = reader.readColumnBlock(filter.column, blockIdx);

        // Every row is evaluated, but &= keeps rows that are already false as false.
        for(int i = 0; i < block.nbRecords(); i++) {
            String valueForIndex;
            // Decimal formatting applies only to double-stored blocks when decimals were
            // configured; a NaN cell becomes empty.
            if (block.getMemoryType() == ColumnBlock.MemoryType.DOUBLE && df != null) {
                double aDouble = block.doubles[i];
                if (!Double.isNaN(aDouble)) {
                    valueForIndex = df.format(aDouble);
                } else {
                    valueForIndex = null;
                }
            } else {
                valueForIndex = block.getAsStringSlow(i);
            }
            // Apply normalization and save value
            valueForIndex = valueForIndex != null ? normalizationMode.apply(valueForIndex) : null;
            boolean matches = false;
            if (valueForIndex != null) {
                switch (mode) {
                    case FULL_STRING:
                        matches = values.contains(valueForIndex);
                        break;
                    case SUBSTRING:
                        for (String s: values) {
                            // Null entries are skipped; with values {"ab"}, the cell "cab"
                            // matches.
                            matches = s != null && valueForIndex.contains(s);
                            if (matches) {
                                break;
                            }
                        }
                        break;
                    case PATTERN:
                        for (Pattern p: compiledPatterns) {
                            // find() matches anywhere in the text, not just the whole string.
                            matches = p != null && p.matcher(valueForIndex).find();
                            if (matches) {
                                break;
                            }
                        }
                        break;
                }
            } else {
                // An empty cell matches, in every mode, only when the no-value marker was among
                // the values.
                matches = values.contains(null);
            }
            ret[i] &= getFilteringStatus(matches);
        }
    }

    /**
     * In exclude mode a match drops the row; otherwise a non-match drops it.
     */
    private boolean getFilteringStatus(boolean matches) {
        return exclude ? !matches : matches;
    }
}
