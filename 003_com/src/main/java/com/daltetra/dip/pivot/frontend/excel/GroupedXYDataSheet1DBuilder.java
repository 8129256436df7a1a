/*
 * Writes a "Data" sheet for a grouped XY chart and returns a reference that exposes its cell
 * ranges as chart sources. Row 0 holds the chart name. Row 1 holds the headers: group dimension,
 * X, Y, then the optional size and color measures. Axis label i of the first axis gets row 2 + i,
 * with its label in column 0 and one aggregation in each following column. Values are read at the
 * axis position and also at the given frame when the chart is animated. The returned reference
 * computes its ranges from the response each time it is called.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartSources;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GroupedXYDataSheet1DBuilder extends BaseDataSheetBuilder {
    public static StdAggrDataSheet1DBuilder.DataSheet1DRef buildSheet(XSSFWorkbook workbook, ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx) {
        // POI rejects a second sheet with the same name, so this can run only once per workbook.
        XSSFSheet sheet = workbook.createSheet("Data");

        // A new styler has its own cache, so these styles are not shared with other stylers on the
        // same workbook.
        final CellStyler styler = new CellStyler(workbook);

        CellStyle titleStyle = styler.getTitleStyle();
        CellStyle headerStyle = styler.getHeaderStyle();

        SheetUtils.writeCell(sheet, 0, 0, chartDef.name).setCellStyle(titleStyle);
        SheetUtils.writeCell(sheet, 1, 0, com.daltetra.dip.pivot.frontend.ChartUtils.getNiceDimensionName(ChartUtils.getGroupDimension(chartDef))).setCellStyle(headerStyle);

        String measureName = com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(chartDef.xMeasure.get(0));
        SheetUtils.writeCell(sheet, 1, 1, measureName).setCellStyle(headerStyle);
        measureName = com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(chartDef.yMeasure.get(0));
        SheetUtils.writeCell(sheet, 1, 2, measureName).setCellStyle(headerStyle);
        int coords[];
        if (chartDef.sizeMeasure.size() > 0) {
            measureName = com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(chartDef.sizeMeasure.get(0));
            SheetUtils.writeCell(sheet, 1, 3, measureName).setCellStyle(headerStyle);
        }
        if (chartDef.colorMeasure.size() > 0) {
            measureName = com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(chartDef.colorMeasure.get(0));
            // The color header moves to column 3 when there is no size measure; with only X, Y and
            // color, the headers sit in columns 1, 2 and 3.
            SheetUtils.writeCell(sheet, 1, chartDef.sizeMeasure.size() > 0 ? 4 : 3, measureName).setCellStyle(headerStyle);
        }
        // coords[0] is the axis position, set for each row below; a second slot fixes the
        // animation frame for every read.
        if (chartDef.animationDimension.isEmpty()) {
            coords = new int[1];
        } else {
            coords = new int[2];
            coords[1] = animationFrameIdx;
        }

        DataTensor<?> aggX = response.aggregations.get(0);
        DataTensor<?> aggY = response.aggregations.get(1);
        for (int i = 0; i < response.axisLabels[0].size(); i++) {
            // A null nonNullCounts array counts as having values, so a row is dropped only when
            // both X and Y report zero non-null values or the position's total count is zero.
            boolean hasNoX = aggX.nonNullCounts != null && aggX.nonNullCounts[i] == 0;
            boolean hasNoY = aggY.nonNullCounts != null && aggY.nonNullCounts[i] == 0;
            boolean isZeroCount = response.counts.tensor[i] == 0;
            if (!hasNoX || !hasNoY) {
                if (!isZeroCount) {
                    // A skipped position leaves its row 2 + i empty rather than moving later rows
                    // up, so rows stay aligned with axis indexes and with the ranges returned
                    // below.
                    coords[0] = i;
                    AxisElt elt = response.axisLabels[0].get(i);
                    // Label
                    String label = ChartUtils.labelify(elt.label);
                    // The bottom border goes only on the row of the final axis label, and the
                    // label column is bold.
                    CellStyle axisStyle = styler.getValueStyle(i == response.axisLabels[0].size() - 1, true);
                    SheetUtils.writeCell(sheet, 2 + i, 0, label).setCellStyle(axisStyle);

                    // Values
                    CellStyle style = styler.getValueStyle(i == response.axisLabels[0].size() - 1, false, CellStyler.SpecialFormat.NONE);
                    SheetUtils.writeCell(sheet, 2 + i, 1, aggX.getAsDouble(coords)).setCellStyle(style);
                    SheetUtils.writeCell(sheet, 2 + i, 2, aggY.getAsDouble(coords)).setCellStyle(style);
                    // Aggregations after X and Y go to column j + 1, so aggregation 2 lands in
                    // column 3 and aggregation 3 in column 4.
                    for (int j = 2; j < response.aggregations.size(); j++) {
                        SheetUtils.writeCell(sheet, 2 + i, j + 1, response.aggregations.get(j).getAsDouble(coords)).setCellStyle(style);
                    }
                }

            }
        }

        appendFilteringDetails(chartDef, sheet);

        // Auto-fit runs after every write so that the column widths reflect the final content.
        SheetUtils.autoFitColumns(sheet);
        return new StdAggrDataSheet1DBuilder.DataSheet1DRef() {
            public XSSFSheet getSheet() {
                return sheet;
            }

            public XDDFDataSource<String> getAxisSource() {
                // Spans rows 2 to 1 + label count, including any skipped empty rows; five labels
                // give rows 2 to 6.
                return (XDDFDataSource<String>) XDDFDataSourcesFactory.fromStringCellRange(sheet, new CellRangeAddress(2, 1 + response.axisLabels[0].size(), 0, 0));
            }

            public ChartTextSource getTitleSource() {
                return ChartSources.fromCellRange(sheet,
                        new CellRangeAddress(0, 0, 0, 0));
            }

            public ChartTextSource getAggregationTitleSource(int aggregationIdx) {
                // Rejects negative indexes and indexes greater than the aggregation count. Index k
                // maps to header column 1 + k, so 0 is X and 1 is Y.
                if (aggregationIdx < 0 || aggregationIdx > response.aggregations.size()) {
                    throw new RuntimeException("Invalid aggregation idx: " + aggregationIdx);
                }
                return ChartSources.fromCellRange(sheet,
                        new CellRangeAddress(1, 1, 1 + aggregationIdx, 1 + aggregationIdx));

            }

            // Delegates so that the data source and getAggregationSourceRange always use the same
            // range.
            public XDDFNumericalDataSource<Double> getAggregationSource(int aggregationIdx) {
                return XDDFDataSourcesFactory.fromNumericCellRange(sheet, getAggregationSourceRange(aggregationIdx));
            }

            public CellRangeAddress getAggregationSourceRange(int aggregationIdx) {
                if (aggregationIdx < 0 || aggregationIdx > response.aggregations.size()) {
                    throw new RuntimeException("Invalid aggregation idx: " + aggregationIdx);
                }
                // Same row span as the axis source, in column 1 + index, which matches the column
                // where the values were written.
                return new CellRangeAddress(2, 1 + response.axisLabels[0].size(), 1 + aggregationIdx, 1 + aggregationIdx);
            }
        };
    }

}
