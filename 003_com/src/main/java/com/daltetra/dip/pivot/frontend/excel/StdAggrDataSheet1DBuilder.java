/*
 * Lays out a one-dimension data table. The title is in A1, row 2 holds the dimension name then one
 * header per measure, and each axis label gets a row from row 3 with one column per aggregation.
 * It returns a DataSheet1DRef whose methods compute cell ranges over that fixed layout, so charts
 * can point at the values instead of copying them. When an animation dimension exists, every value
 * is read from the requested frame through a second tensor coordinate. The first measure gets a
 * percentage suffix and format when it is an average ratio.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartSources;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class StdAggrDataSheet1DBuilder extends BaseDataSheetBuilder {
    /**
     * Handles into the finished sheet. Every range it returns is derived from the fixed layout
     * written by buildSheet and the response's first-axis label count.
     */
    public interface DataSheet1DRef {
        XSSFSheet getSheet();
        XDDFDataSource<String> getAxisSource();
        ChartTextSource getTitleSource();
        ChartTextSource getAggregationTitleSource(int aggregationIdx);
        XDDFNumericalDataSource<Double> getAggregationSource(int aggregationIdx);
        CellRangeAddress getAggregationSourceRange(int aggregationIdx);
    }

    public static DataSheet1DRef buildSheet(XSSFWorkbook workbook, ChartDef chartDef, final PivotTableTensorResponse response, int animationFrameIdx) {
        XSSFSheet sheet = workbook.createSheet("Data");
        CellStyler styler = new CellStyler(workbook);
        CellStyle titleStyle = styler.getTitleStyle();
        CellStyle headerStyle = styler.getHeaderStyle();

        SheetUtils.writeCell(sheet, 0, 0, chartDef.name).setCellStyle(titleStyle);

        // X-axis
        SheetUtils.writeCell(sheet, 1, 0, com.daltetra.dip.pivot.frontend.ChartUtils.getNiceDimensionName(ChartUtils.getGenericDimension(chartDef))).setCellStyle(headerStyle);

        // Y-axis
        for (int i = 0; i < chartDef.genericMeasures.size(); i++) {
            String measureName = com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(chartDef.genericMeasures.get(i));
            // Only the first measure gets the suffix. The value loop below applies the percentage
            // format under the same first-measure condition, so header and values stay consistent.
            if (i == 0 && chartDef.genericMeasures.get(i).computeMode == Aggregation.ComputeMode.AVG_RATIO) {
                measureName += " (% to average)";
            }
            Cell cell = SheetUtils.writeCell(sheet, 1, 1 + i, measureName);
            cell.setCellStyle(headerStyle);
        }

        int[] coords;
        // Without an animation dimension the tensor is addressed by the label index alone.
        // Otherwise the second coordinate is fixed to the frame: for example, frame 3 and label
        // row 5 give coords {5, 3}.
        if(chartDef.animationDimension.isEmpty()) {
            coords = new int[1];
        } else {
            coords = new int[2];
            coords[1] = animationFrameIdx;
        }
        for (int i = 0; i < response.axisLabels[0].size(); i++) {
            AxisElt elt = response.axisLabels[0].get(i);
            // coords is reused for every cell in this row, with only the first coordinate changing
            // per label.
            coords[0] = i;
            String label = ChartUtils.labelify(elt.label);
            // The flag is true only for the last label row, so the bottom row's style can differ
            // from the others.
            CellStyle style = styler.getValueStyle(i == response.axisLabels[0].size() - 1, true);
            SheetUtils.writeCell(sheet, 2 + i, 0, label).setCellStyle(style);
            // Columns follow the response's aggregations, while the header row above follows the
            // chart's measures.
            for (int j = 0; j < response.aggregations.size(); j++) {
                CellStyler.SpecialFormat fmt = CellStyler.SpecialFormat.NONE;
                if (j == 0 && chartDef.genericMeasures.get(j).computeMode == Aggregation.ComputeMode.AVG_RATIO) {
                    fmt = CellStyler.SpecialFormat.PERCENTAGE;
                }
                style = styler.getValueStyle(i == response.axisLabels[0].size() - 1, false, fmt);
                DataTensor<?> tensor = response.aggregations.get(j);
                // Numbers and strings are written as typed cells. Any other tensor type, dates
                // included, aborts the whole sheet.
                if (tensor.type == TensorType.NUMERICAL) {
                    SheetUtils.writeCell(sheet, 2 + i, j + 1, tensor.getAsDouble(coords)).setCellStyle(style);
                } else if (tensor.type == TensorType.ALPHANUM) {
                    SheetUtils.writeCell(sheet, 2 + i, j + 1, (String)tensor.get(coords)).setCellStyle(style);
                } else {
                    throw new RuntimeException("Only numerical and alphanumeric values can be written on a sheet.");
                }
            }
        }

        appendFilteringDetails(chartDef, sheet);
        SheetUtils.autoFitColumns(sheet);

        // The returned object captures sheet and response and recomputes each range on every call,
        // with no cached state.
        return new DataSheet1DRef() {
            @Override
            public XSSFSheet getSheet() {
                return sheet;
            }

            @Override
            public XDDFDataSource<String> getAxisSource() {
                // Zero-based rows 2 to 1 + labelCount of column 0; for example, 4 labels give rows
                // 2..5, which is A3:A6.
                return XDDFDataSourcesFactory.fromStringCellRange(sheet, new CellRangeAddress(2, 1 + response.axisLabels[0].size(), 0, 0));
            }

            @Override
            public ChartTextSource getTitleSource() {
                return ChartSources.fromCellRange(sheet, new CellRangeAddress(0, 0, 0, 0));
            }

            @Override
            public ChartTextSource getAggregationTitleSource(int aggregationIdx) {
                // Rejects indexes outside the written aggregation columns, since a range there
                // would point at empty or unrelated cells.
                if(aggregationIdx < 0 || aggregationIdx >= response.aggregations.size()) {
                    throw new RuntimeException("Invalid aggregation idx: " + aggregationIdx);
                }
                return ChartSources.fromCellRange(sheet, new CellRangeAddress(1, 1, 1 + aggregationIdx, 1 + aggregationIdx));
            }

            @Override
            public XDDFNumericalDataSource<Double> getAggregationSource(int aggregationIdx) {
                // Bounds checking comes from getAggregationSourceRange.
                return XDDFDataSourcesFactory.fromNumericCellRange(sheet, getAggregationSourceRange(aggregationIdx));
            }

            @Override
            public CellRangeAddress getAggregationSourceRange(int aggregationIdx) {
                if(aggregationIdx < 0 || aggregationIdx >= response.aggregations.size()) {
                    throw new RuntimeException("Invalid aggregation idx: " + aggregationIdx);
                }
                // Aggregation k sits in column 1 + k across the label rows; for example, k = 1
                // with 4 labels gives rows 2..5 of column 2, which is C3:C6.
                return new CellRangeAddress(2, 1 + response.axisLabels[0].size(), 1 + aggregationIdx, 1 + aggregationIdx);
            }
        };
    }
}
