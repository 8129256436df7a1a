package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.color.DiscretePalette;
import com.daltetra.dip.pivot.frontend.color.PaletteFactory;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartSources;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartTextSource;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.axes.AxisFactory;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.BarChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.charts.LineChart;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.Series1D;
import com.daltetra.dip.pivot.frontend.excel.xssf.series.SeriesFactory;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.DisplayAxis;
import com.daltetra.dip.pivot.frontend.model.DisplayType;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.AxisPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.LegendPosition;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a workbook with a data sheet and a "Chart" sheet mixing column and line series over up to
 * two value axes. Axis1 maps to the left and axis2 to the right.
 */
public class BarLine1DExporter {

    /**
     * Each measure becomes one series. Its display type and display axis select which of the four
     * chart handlers receives it.
     */
    public static XSSFWorkbook export(ChartDef chartDef, PivotTableTensorResponse response, int animationFrameIdx) throws IOException {

        // Work on a copy, since the measures are modified below
        chartDef = JSON.deepCopy(chartDef);

        // Forcing every measure to line means no bar chart handler is created for this type.
        if (chartDef.type == ChartType.lines) {
            // a line chart displays every measure as a line
            for (MeasureDef def : chartDef.genericMeasures) {
                def.displayType = DisplayType.line;
            }
        }

        DiscretePalette palette = PaletteFactory.buildIndexedPalette(chartDef.colorOptions.colorPalette);
        SeriesFactory serieFactory = new SeriesFactory();

        XSSFWorkbook wb = new XSSFWorkbook();
        StdAggrDataSheet1DBuilder.DataSheet1DRef dataSheetRef = StdAggrDataSheet1DBuilder.buildSheet(wb, chartDef, response, animationFrameIdx);
        // Columns take consecutive palette colours through this counter, while lines use their
        // measure index. With measures [column, line, column], the columns get colours 0 and 1 and
        // the line also gets colour 1.
        int columnChartCurrentColor = 0;

        XSSFSheet chartSheet = wb.createSheet("Chart");

        XSSFChart poiChart = ChartUtils.createChart(chartSheet);

        ChartUtils.setChartTitle(poiChart, dataSheetRef.getTitleSource());

        AxisFactory axisFactory = new AxisFactory(poiChart);

        // Bar charts and line charts are not drawn at the same time. To be able to mix them easily, we will :
        // 1. Create them
        // 2. Add all the columns series at once in the bar chart (and the same for the line chart)
        // 3. Plot the bar chart and then the line chart over it
        BarChart dssBarChartWithRightAxis = null;
        BarChart dssBarChartWithLeftAxis = null;
        LineChart dssLineChartWithRightAxis = null;
        LineChart dssLineChartWithLeftAxis = null;


        // for each bar series, whether it is a fake one whose legend entry must be dropped
        List<Boolean> ignoreLegendEntryBarLeft = new ArrayList<>();
        List<Boolean> ignoreLegendEntryBarRight = new ArrayList<>();

        // Chart settings
        // To avoid dropping element, the availables axis are filled according to
        // the measures "displayed" status and the availables axis then axis are used only when there is some
        // display for them.
        XDDFValueAxis leftAxis = null;
        XDDFValueAxis rightAxis = null;
        XDDFCategoryAxis leftBottomAxis = null;
        XDDFCategoryAxis rightBottomAxis = null;

        // Only the first displayed axis1 measure creates the left axis and its bottom axis; the
        // loop stops there.
        for (MeasureDef aggregation : chartDef.genericMeasures) {
            if (aggregation.displayed && aggregation.displayAxis == DisplayAxis.axis1 && leftAxis == null) {
                leftAxis = axisFactory.buildValueAxis(AxisPosition.LEFT);
                leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN); // good default for area, bar or line charts
                if (ChartUtils.isValueAxisLogScale(chartDef, false)) {
                    leftAxis.setLogBase(10.0);
                }
                if (leftBottomAxis == null) {
                    leftBottomAxis = axisFactory.buildCategoryAxis(AxisPosition.BOTTOM);
                    leftBottomAxis.setVisible(true);
                }
                ChartUtils.crossAxes(leftBottomAxis, leftAxis);
                break;
            }
        }

        // The right axis is created as soon as any displayed measure targets axis2.
        for (MeasureDef aggregation : chartDef.genericMeasures) {
            if (aggregation.displayed && aggregation.displayAxis == DisplayAxis.axis2 && rightAxis == null) {
                rightAxis = axisFactory.buildValueAxis(AxisPosition.RIGHT);
                rightAxis.setCrossBetween(AxisCrossBetween.BETWEEN); // good default for area, bar or line charts
                if (ChartUtils.isValueAxisLogScale(chartDef, true)) {
                    rightAxis.setLogBase(10.0);
                }
                if (rightBottomAxis == null) {
                    rightBottomAxis = axisFactory.buildCategoryAxis(AxisPosition.BOTTOM);
                    // This bottom axis only carries the right value axis and starts hidden.
                    rightBottomAxis.setVisible(false);
                }
                ChartUtils.crossAxes(rightBottomAxis, rightAxis);
                // Crossing at MAX puts this value axis on the right edge.
                rightAxis.setCrosses(AxisCrosses.MAX);
                break;
            }
        }


        // All handlers exist before any series is added, so the padding logic below can see the
        // opposite bar chart. A later measure of the same kind just replaces a still-empty
        // handler.
        for (MeasureDef aggregation : chartDef.genericMeasures) {
            if (aggregation.displayed) {
                if (aggregation.displayAxis == DisplayAxis.axis1) {
                    if (aggregation.displayType == DisplayType.column) {
                        dssBarChartWithLeftAxis = new BarChart();
                    } else if (aggregation.displayType == DisplayType.line) {
                        dssLineChartWithLeftAxis = new LineChart();
                    }
                }

                if (aggregation.displayAxis == DisplayAxis.axis2) {
                    if (aggregation.displayType == DisplayType.column) {
                        dssBarChartWithRightAxis = new BarChart();
                    } else if (aggregation.displayType == DisplayType.line) {
                        dssLineChartWithRightAxis = new LineChart();
                    }
                }
            }
        }

        // creating dummy dataSources to use
        XDDFNumericalDataSource<Double> emptyNumericalSource = XDDFDataSourcesFactory.fromArray(new Double[]{0.0});
        @SuppressWarnings("unchecked")
        XDDFDataSource<String> emptyCategoricalSource = XDDFDataSourcesFactory.fromArray(new String[]{""});
        ChartTextSource emptyTitle = ChartSources.fromString("Empty");

        // Reference lines are drawn before the series and their count sets the factory's starting
        // index.
        int drawnReferenceLines = ChartUtils.drawReferenceLines(response, dataSheetRef.getSheet(), poiChart, chartDef);
        serieFactory.initIndex(drawnReferenceLines);

        ChartUtils.drawGridLines(poiChart, chartDef);

        // To access the bottom axis for line charts, we must make it visible
        // Since it is created before adding any series.
        if (rightBottomAxis != null && leftBottomAxis == null) {
            rightBottomAxis.setVisible(true);
        }
        for (int mIdx = 0; mIdx < chartDef.genericMeasures.size(); mIdx++) {
            MeasureDef aggregation = chartDef.genericMeasures.get(mIdx);

            // Hidden measures add no series, but mIdx still advances, so line colours and markers
            // keep the measure's position.
            if (!aggregation.displayed) continue;

            ChartTextSource title = dataSheetRef.getAggregationTitleSource(mIdx);
            XDDFDataSource<String> axisValues = dataSheetRef.getAxisSource();
            XDDFNumericalDataSource<Double> aggregationValues = dataSheetRef.getAggregationSource(mIdx);

            // Doesn't use chartFactory methods, the title is handled by dataSources
            if (aggregation.displayAxis == DisplayAxis.axis1) {
                if (aggregation.displayType == DisplayType.column) {
                    // plotting column charts on left axis
                    assert dssBarChartWithLeftAxis != null;

                    Series1D series = serieFactory.build1D(title, aggregationValues, axisValues);
                    series.setColor(palette.apply(columnChartCurrentColor++));
                    series.setSmoothed(chartDef.smoothing);
                    dssBarChartWithLeftAxis.addSeries(series);
                    ignoreLegendEntryBarLeft.add(false);

                    // adding a fake serie to the right axis to maintain legend consistency.
                    if (dssBarChartWithRightAxis != null) {
                        Series1D fakeSerie = serieFactory.build1D(emptyTitle, emptyNumericalSource, emptyCategoricalSource);
                        dssBarChartWithRightAxis.addSeries(fakeSerie);
                        ignoreLegendEntryBarRight.add(true);

                    }

                }

                if (aggregation.displayType == DisplayType.line) {
                    // plotting line charts on left axis
                    assert dssLineChartWithLeftAxis != null;

                    Series1D series = serieFactory.build1D(title, aggregationValues, axisValues);
                    series.setSmoothed(chartDef.smoothing);
                    series.setColor(palette.apply(mIdx));
                    series.setMarker(mIdx);
                    dssLineChartWithLeftAxis.addSeries(series);
                }

            }

            // measure must be displayed
            if (aggregation.displayAxis == DisplayAxis.axis2) {
                if (aggregation.displayType == DisplayType.column) {
                    // plotting column charts on right axis
                    assert dssBarChartWithRightAxis != null;

                    Series1D series = serieFactory.build1D(title, aggregationValues, axisValues);
                    series.setSmoothed(chartDef.smoothing);
                    dssBarChartWithRightAxis.addSeries(series);
                    ignoreLegendEntryBarRight.add(false);

                    // Consumes the shared column colour counter, so left and right columns never
                    // reuse a colour among themselves.
                    series.setColor(palette.apply(columnChartCurrentColor++));

                    // adding a fake serie to the left axis to maintain legend consistency.
                    if (dssBarChartWithLeftAxis != null) {
                        Series1D fakeSerie = serieFactory.build1D(emptyTitle, emptyNumericalSource, emptyCategoricalSource);
                        dssBarChartWithLeftAxis.addSeries(fakeSerie);
                        ignoreLegendEntryBarLeft.add(true);

                    }
                }

                if (aggregation.displayType == DisplayType.line) {
                    // plotting line charts on right axis
                    assert dssLineChartWithRightAxis != null;

                    Series1D series = serieFactory.build1D(title, aggregationValues, axisValues);
                    series.setSmoothed(chartDef.smoothing);
                    series.setColor(palette.apply(mIdx));
                    series.setMarker(mIdx);

                    dssLineChartWithRightAxis.addSeries(series);
                }
            }
        }

        // hide the right bottom axis again when the left one exists
        if (leftBottomAxis != null && rightBottomAxis != null) {
            rightBottomAxis.setVisible(false);
        }

        XDDFChartLegend legend = poiChart.getOrAddLegend();
        legend.setPosition(LegendPosition.RIGHT);
        ChartUtils.setOverlay(legend, false);

        // plot + update axis + legend if required
        if (dssBarChartWithLeftAxis != null) {
            dssBarChartWithLeftAxis.plot(poiChart, leftBottomAxis, leftAxis);
        }
        // this methods remove the unused legend element
        for (int i = 0; i < ignoreLegendEntryBarLeft.size(); i++) {
            if (ignoreLegendEntryBarLeft.get(i)) {
                ChartUtils.dropLegendEntry(legend, i);
            }

        }

        if (dssBarChartWithRightAxis != null) {
            dssBarChartWithRightAxis.plot(poiChart, rightBottomAxis, rightAxis);
        }
        for (int i = 0; i < ignoreLegendEntryBarRight.size(); i++) {
            if (ignoreLegendEntryBarRight.get(i)) {
                // Right bar entries follow the left ones. In the [A left, B right] case the right
                // padding is legend entry 2 + 0 = 2.
                ChartUtils.dropLegendEntry(legend, ignoreLegendEntryBarLeft.size() + i);
            }

        }

        // Lines are plotted after both bar charts so they are drawn over the columns.
        if (dssLineChartWithLeftAxis != null) {
            dssLineChartWithLeftAxis.plot(poiChart, leftBottomAxis, leftAxis);
        }
        if (dssLineChartWithRightAxis != null) {
            dssLineChartWithRightAxis.plot(poiChart, rightBottomAxis, rightAxis);
        }
        wb.setSheetOrder("Chart", 0);
        // Selects A1 and moves the Chart sheet first and active, so the workbook opens on the
        // chart.
        chartSheet.setActiveCell(CellAddress.A1);
        wb.setActiveSheet(0);

        return wb;
    }
}
