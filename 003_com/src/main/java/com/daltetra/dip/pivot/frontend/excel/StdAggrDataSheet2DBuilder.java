/*
 * Writes a two-dimension matrix sheet. The title is in A1, the first measure's name in A2 and the
 * dimension name in A3. The inherited fill then writes the matrix, followed by the filtering
 * details and auto-fitted columns. The returned DataSheet2DRef computes ranges that assume this
 * layout. First-axis labels run down column A from row 4. Each second-axis label is one series,
 * with its title in row 3 and its values in column 1 + yIdx. Only the first measure is named, so
 * the sheet describes a single aggregation.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartSources;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class StdAggrDataSheet2DBuilder extends BaseDataSheet2DBuilder {

    public interface DataSheet2DRef {
        XSSFSheet getSheet();
        XDDFDataSource<String> getXAxisSource();
        ChartTextSource getTitleSource();
        int getSerieCount();
        ChartTextSource getSerieTitleSource(int yIdx);
        XDDFNumericalDataSource<Double> getSerieSource(int yIdx);
        ChartTextSource getAggregationTitle();
        ChartTextSource getFirstAxisTitle();
    }

    public static DataSheet2DRef buildMatrixSheet(XSSFWorkbook workbook, ChartDef chartDef, final PivotTableTensorResponse response, int animationFrameIdx) {

        XSSFSheet sheet = workbook.createSheet("Data");
        CellStyler styler = new CellStyler(workbook);
        CellStyle titleStyle = styler.getTitleStyle();
        CellStyle subTitleStyle = styler.getSubtitleStyle();
        CellStyle headerStyle = styler.getHeaderStyle();

        // global title
        SheetUtils.writeCell(sheet, 0, 0, chartDef.name).setCellStyle(titleStyle);
        // aggregation titles
        SheetUtils.writeCell(sheet, 1, 0, ChartUtils.getNiceMeasureName(chartDef.genericMeasures.get(0))).setCellStyle(subTitleStyle);
        // axis titles (top left corner)
        SheetUtils.writeCell(sheet, 2, 0, ChartUtils.getNiceDimensionName(com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils.getGenericDimension(chartDef))).setCellStyle(headerStyle);

        // Must run after the three header cells, since the ranges below expect the matrix to start
        // at zero-based row 2 for series titles and row 3 for values.
        fill(sheet, response, styler, headerStyle, animationFrameIdx);

        appendFilteringDetails(chartDef, sheet);
        SheetUtils.autoFitColumns(sheet);

        return new DataSheet2DRef() {

            @Override
            public XSSFSheet getSheet() {
                return sheet;
            }

            @Override
            public XDDFDataSource<String> getXAxisSource() {
                // Zero-based rows 3 to 2 + labelCount of column 0; for example, 3 labels give rows
                // 3..5, which is A4:A6.
                return XDDFDataSourcesFactory.fromStringCellRange(sheet, new CellRangeAddress(3, 2 + response.axisLabels[0].size(), 0, 0));
            }

            @Override
            public ChartTextSource getTitleSource() {
                return ChartSources.fromCellRange(sheet, new CellRangeAddress(0, 0, 0, 0));
            }

            @Override
            public ChartTextSource getAggregationTitle() {
                return ChartSources.fromCellRange(sheet, new CellRangeAddress(1, 1, 0, 0));
            }
            
            @Override
            public ChartTextSource getFirstAxisTitle() {
                return ChartSources.fromCellRange(sheet, new CellRangeAddress(2, 2, 0, 0));
            }

            @Override
            public int getSerieCount() {
                // One series per second-axis label. yIdx passed to the methods below is not
                // bounds-checked here, so it must stay below this count.
                return response.axisLabels[1].size();
            }

            @Override
            public ChartTextSource getSerieTitleSource(int yIdx) {
                // Series titles share row 3 with the dimension header; for example, yIdx 0 gives
                // B3 and yIdx 2 gives D3.
                return ChartSources.fromCellRange(sheet, new CellRangeAddress(2, 2, 1 + yIdx, 1 + yIdx));
            }

            @Override
            public XDDFNumericalDataSource<Double> getSerieSource(int yIdx) {
                // Series yIdx takes column 1 + yIdx over the same rows as the x-axis labels; for
                // example, yIdx 1 with 3 labels gives C4:C6.
                return XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(3, 2 + response.axisLabels[0].size(), 1 + yIdx, 1 + yIdx));

            }
        };
    }

}
