/*
 * Appends a "Filters" table below the existing content of an export sheet, describing each chart
 * filter that actually restricts data. describeFilter turns a ChartFilter into a FilterDesc, which
 * holds a type label plus value lines, and returns null when the filter excludes nothing.
 * appendFilteringDetails keeps only filters that have a description, then writes one header row
 * and one row per value line for each filter, with the column name and type on the first row only.
 * listify and formatDate prepare the value strings, and cell styles come from a CellStyler built
 * on the sheet's workbook.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFCell;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BaseDataSheetBuilder {

    /**
     * Formats epoch-millisecond timestamps as full month name, day and year in UTC, so exported
     * dates don't depend on the server's time zone; for example 0 prints "January 1, 1970".
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("MMMM d, yyyy").withZone(DateTimeZone.UTC);

    /**
     * Marks inclusive lower bounds in range descriptions, while LESS_THAN marks exclusive upper
     * bounds.
     */
    private static final String LESS_THAN_OR_EQUAL = "\u2264";
    private static final String LESS_THAN = "<";

    /**
     * Writes the table starting two rows below the sheet's last row, and writes nothing at all
     * when no filter has a description, so callers can invoke it unconditionally.
     */
    public static void appendFilteringDetails(ChartDef chartDef, XSSFSheet sheet) {

        // Nothing to write
        if(chartDef.filters == null || chartDef.filters.size() == 0) {
            return;
        }

        // Filters that describe to null are dropped here: nothing excluded, an incomplete numeric
        // range, or an aggregation filter. This way isLastFilter below refers to the last filter
        // actually written.
        List<ChartFilter> activeFilters = chartDef.filters.stream().filter(f->describeFilter(f) != null).collect(Collectors.toList());

        if(activeFilters.size() == 0) {
            return;
        }

        CellStyler styler = new CellStyler(sheet.getWorkbook());
        CellStyle titleStyle = styler.getTitleStyle();
        CellStyle headerStyle = styler.getHeaderStyle();

        // Leaves one blank row between the existing content and the "Filters" title.
        int rowIdx = sheet.getLastRowNum() + 2;
        SheetUtils.writeCell(sheet, rowIdx, 0, "Filters").setCellStyle(titleStyle);
        rowIdx++;

        SheetUtils.writeCell(sheet, rowIdx, 0, "Column").setCellStyle(headerStyle);
        SheetUtils.writeCell(sheet, rowIdx, 1, "Type").setCellStyle(headerStyle);
        // The third header cell has no text; it exists so the header style also covers the value
        // column.
        SheetUtils.writeCell(sheet, rowIdx, 2, "").setCellStyle(headerStyle);
        rowIdx++;

        for (int i = 0; i < activeFilters.size(); i++) {
            ChartFilter chartFilter = activeFilters.get(i);

            // The first argument to getValueStyle is true only on the final written row of the
            // whole table, which is found by combining isLastFilter with isLastVal.
            boolean isLastFilter = i == activeFilters.size() - 1;

            FilterDesc desc = describeFilter(chartFilter);

            XSSFCell colCell = SheetUtils.writeCell(sheet, rowIdx, 0, chartFilter.column);
            // Styled provisionally as a non-last row; it is restyled below once it is known
            // whether this row is the filter's final row.
            colCell.setCellStyle(styler.getValueStyle(false, true));
            XSSFCell descCell = SheetUtils.writeCell(sheet, rowIdx, 1, desc == null ? null : desc.description);
            descCell.setCellStyle(styler.getValueStyle(false, false));

            // With no value lines the filter takes a single row, which is therefore its last row,
            // so all three cells are styled with isLastFilter.
            if(desc == null || desc.values == null) {
                SheetUtils.writeCell(sheet, rowIdx, 2, "").setCellStyle(styler.getValueStyle(isLastFilter, false));
                colCell.setCellStyle(styler.getValueStyle(isLastFilter, true));
                descCell.setCellStyle(styler.getValueStyle(isLastFilter, false));
                rowIdx++;
            } else {
                for(int j=0; j<desc.values.size(); j++) {
                    boolean isLastVal = j==desc.values.size()-1;

                    // Continuation rows leave the column and type cells empty but still give them
                    // the same style flags as the value cell on that row.
                    if(j!=0){
                        SheetUtils.writeCell(sheet, rowIdx, 0, "").setCellStyle(styler.getValueStyle(isLastVal && isLastFilter, true));
                        SheetUtils.writeCell(sheet, rowIdx, 1, "").setCellStyle(styler.getValueStyle(isLastVal && isLastFilter, false));
                    }

                    // Each value line goes in the third column, passed through
                    // ChartUtils.labelify.
                    SheetUtils.writeCell(sheet, rowIdx, 2, ChartUtils.labelify(desc.values.get(j))).setCellStyle(styler.getValueStyle(isLastVal && isLastFilter, false));

                    rowIdx++;
                }
                // With a single value, the first row is also the filter's last row, so the column
                // and type cells written earlier must take the last-row flag. With several values
                // they keep false, because later rows carry that flag.
                if(desc.values.size()==1){
                    colCell.setCellStyle(styler.getValueStyle(isLastFilter, true));
                    descCell.setCellStyle(styler.getValueStyle(isLastFilter, false));
                }
            }
        }
    }

    /**
     * Returns null when the filter removes nothing, which the caller uses to skip it; unhandled
     * column types or date parts throw UnsupportedOperation.
     */
    private static FilterDesc describeFilter(ChartFilter chartFilter) {
        // Computed up front because both the alphanumeric and date-part branches use it; it is an
        // empty list, not null, when excludedValues is null.
        List<String> excludedVals = listify(chartFilter.excludedValues);

        switch(chartFilter.filterType){
            // All four facet kinds share one description path, chosen by the column's type rather
            // than by the facet kind.
            case ALPHANUM_FACET:
            case INTERACTIVE_DATE_FACET:
            case DATE_FACET:
            case NUMERICAL_FACET:
                switch(chartFilter.columnType) {
                    case ALPHANUM:
                        if(chartFilter.excludedValues == null) return null;
                        if(excludedVals.size() == 0) return null;
                        return new FilterDesc("Excluded values", excludedVals);
                    case NUMERICAL:
                        // Both bounds are required and yield two lines, "min ≤ column" (inclusive)
                        // and "column < max" (exclusive).
                        if(chartFilter.maxValue == null || chartFilter.minValue == null) return null;
                        List<String> out = new ArrayList<>();
                        out.add(chartFilter.minValue + " " + LESS_THAN_OR_EQUAL + " " + chartFilter.column);
                        out.add(chartFilter.column + " " + LESS_THAN+ " " + chartFilter.maxValue);
                        return new FilterDesc("Numerical range", out);
                    case DATE:
                        // Date ranges accept an open end: either bound alone produces a single
                        // line, and each bound is printed through formatDate.
                        if(chartFilter.dateFilterType == ChartFilter.DateFilterType.RANGE){
                            if(chartFilter.maxValue == null && chartFilter.minValue == null) return null;
                            out = new ArrayList<>();
                            if(chartFilter.minValue != null) out.add(formatDate(chartFilter.minValue) + " " + LESS_THAN_OR_EQUAL+" " + chartFilter.column);
                            if(chartFilter.maxValue != null) out.add(chartFilter.column + " "+LESS_THAN+" " + formatDate(chartFilter.maxValue));
                            return new FilterDesc("Date range", out);
                        } else {
                            // Non-range date filters exclude date parts such as hours or weekdays;
                            // the label depends on dateFilterPart and the excluded values are
                            // listed as they come from listify.
                            if(excludedVals.size() == 0) return null;
                            switch(chartFilter.dateFilterPart){
                                case HOUR_OF_DAY:
                                    return new FilterDesc("Excluded hours of day", excludedVals);
                                case DAY_OF_WEEK:
                                    return new FilterDesc("Excluded days of week", excludedVals);
                                case DAY_OF_MONTH:
                                    return new FilterDesc("Excluded days of month", excludedVals);
                                case QUARTER_OF_YEAR:
                                    return new FilterDesc("Excluded quarter of year", excludedVals);
                                case WEEK_OF_YEAR:
                                    return new FilterDesc("Excluded weeks of year", excludedVals);
                                case MONTH_OF_YEAR:
                                    return new FilterDesc("Excluded month of year", excludedVals);
                                case YEAR:
                                    return new FilterDesc("Excluded years", excludedVals);
                                default:
                                    throw new UnsupportedOperation("Unable to describe date filter type : "+chartFilter.dateFilterPart);
                            }
                        }
                    // Reached only for column types other than the three handled; DATE never falls
                    // through, since each of its branches returns or throws.
                    default:
                        throw new UnsupportedOperation("Unable to describe filter type : "+chartFilter.columnType);
                }

            case EXPLICIT:
                // Builds one line joining every condition as "column: value". Several conditions
                // are bracketed, e.g. conditions (a, x) and (b, y) give "[a: x, b: y]", while a
                // single condition gives "a: x".
                StringBuilder explicitExcluded = new StringBuilder();
                if(chartFilter.explicitConditions == null) return null;
                if(chartFilter.explicitConditions.size() == 0) return null;

                for(int i=0; i<chartFilter.explicitConditions.size(); i++) {
                    ChartFilter.ExplicitCondition ec = chartFilter.explicitConditions.get(i);
                    if (i == 0 && chartFilter.explicitConditions.size()>1) {
                        explicitExcluded.append("[");
                    }

                    explicitExcluded.append(ec.column).append(": ").append(ec.singleValue);

                    if (i < chartFilter.explicitConditions.size()-1) {
                        explicitExcluded.append(", ");
                    } else if (i == chartFilter.explicitConditions.size()-1 && chartFilter.explicitConditions.size()>1) {
                        explicitExcluded.append("]");
                    }
                }
                List<String> explicitExcludedVals = new ArrayList<>();
                explicitExcludedVals.add(explicitExcluded.toString());
                return new FilterDesc("Explicit excluded values :", explicitExcludedVals);
            // Aggregation filters get no description, so they never appear in the exported table.
            case AGGREGATION_FILTER:
                return null;
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Pairs the type label shown in the second column with the value lines shown one per row in
     * the third.
     */
    private static class FilterDesc {
        public final List<String> values;
        public final String description;

        public FilterDesc(String description, List<String> values) {
            this.description = description;
            this.values = values;
        }
    }

    /**
     * Keeps only keys mapped to true, so entries mapped to false are not reported as excluded; a
     * null map becomes an empty list.
     */
    private static List<String> listify(Map<String, Boolean> values) {
        if(values == null) {
            return Collections.emptyList();
        }
        return values.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(entry->{
                    String s = entry.getKey();
                    // True only when the key is the empty string, which is shown as "(No value)".
                    if("".endsWith(s)){
                        s="(No value)";
                    }
                    return s;
                })
                .collect(Collectors.toList());
    }

    /**
     * The double is truncated to whole milliseconds before formatting.
     */
    private static String formatDate(double ts){
        return dateFormat.print((long)ts);
    }

}
