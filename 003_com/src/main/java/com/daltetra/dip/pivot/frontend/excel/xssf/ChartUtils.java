/*
 * Writes the DrawingML of an Excel chart through POI: it anchors a chart on a sheet, sets its
 * title, and fills series names and data sources either as cell references with cached values or
 * as literal values. Reference lines and grid lines work on the axes already in the chart's plot
 * area; with no matching value axis, no reference line is drawn. A reference line binds to a value
 * axis and to the category axis that value axis crosses, as recorded by crossAxes. Colour helpers
 * go from RGB bytes to HTML hex and back to derive outline colours, and the remaining helpers read
 * labels and settings of the chart definition.
 */
package com.daltetra.dip.pivot.frontend.excel.xssf;

import com.daltetra.dip.pivot.backend.model.AggregatedPivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.SideResponseKey;
import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xddf.usermodel.chart.XDDFLegendEntry;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFChart;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFDrawing;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;

import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.drawingml.x2006.chart.CTAxDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTCatAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChartLines;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTStrData;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTStrRef;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTStrVal;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTTitle;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STAxPos;
import org.openxmlformats.schemas.drawingml.x2006.chart.STMarkerStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STPresetLineDashVal;

/**
 * Helpers of the Excel chart export: the chart frame, titles, the XML of series data sources,
 * legend and axes settings, reference lines and grid lines of the chart definition.
 */
public class ChartUtils {

    /**
     * The chart takes the top-left area of the sheet, 15 columns by 30 rows.
     */
    public static XSSFChart createChart(XSSFSheet sheet) {
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        // The four zero offsets put both corners exactly on cell edges, from cell (0,0) to the
        // start of column 15 and row 30.
        return drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 0, 0, 15, 30));
    }

    public static void setChartTitle(XSSFChart chart, ChartTextSource titleSource) {
        // An existing title element is reused rather than adding a second one.
        CTTitle title = chart.getCTChart().isSetTitle() ? chart.getCTChart().getTitle() : chart.getCTChart().addNewTitle();
        if (title.isSetTx()) {
            // The old text, literal or reference, is removed so the new one is not written next to
            // it.
            title.unsetTx();
        }
        if (titleSource.isReference()) {
            // A reference title gets both the formula and a one-point cache with its current text,
            // so a reader that does not evaluate the formula still shows it.
            CTStrRef strRef = title.addNewTx().addNewStrRef();
            strRef.setF(titleSource.getFormulaString());
            buildStrRef(strRef, titleSource);
        } else {
            chart.setTitleText(titleSource.getTextString());
        }
        // The title is placed outside the plot area, and the auto-deleted flag is cleared so the
        // title is displayed.
        chart.setTitleOverlay(false);
        chart.setAutoTitleDeleted(false);
    }

    /**
     * Writes the cached text of a reference (its formula is set by the caller).
     */
    public static void buildStrRef(CTStrRef strRef, ChartTextSource source) {
        // The cache always gets one point, index 0, holding the source's current text.
        CTStrData cache = strRef.isSetStrCache() ? strRef.getStrCache() : strRef.addNewStrCache();
        cache.addNewPtCount().setVal(1);
        CTStrVal pt = cache.addNewPt();
        pt.setIdx(0);
        pt.setV(source.getTextString());
    }

    /**
     * A series name is either a formula with a cached copy of its text, via buildStrRef, or plain
     * text in the v element; the caller passes a freshly added tx.
     */
    public static void buildSerTx(CTSerTx tx, ChartTextSource source) {
        if (source.isReference()) {
            CTStrRef strRef = tx.addNewStrRef();
            strRef.setF(source.getFormulaString());
            buildStrRef(strRef, source);
        } else {
            tx.setV(source.getTextString());
        }
    }

    /**
     * Categories (or x values): a reference to the cells with their cached values, or the literal
     * values.
     */
    public static void buildAxDataSource(CTAxDataSource ctSource, XDDFDataSource<?> source) {
        // Numeric sources go to num elements and the others to str elements, in both the reference
        // and the literal case; in the reference case the cache is filled from the source under
        // the formula.
        if (source.isReference()) {
            if (source.isNumeric()) {
                org.openxmlformats.schemas.drawingml.x2006.chart.CTNumRef numRef = ctSource.addNewNumRef();
                numRef.setF(source.getDataRangeReference());
                source.fillNumericalCache(numRef.addNewNumCache());
            } else {
                CTStrRef strRef = ctSource.addNewStrRef();
                strRef.setF(source.getDataRangeReference());
                source.fillStringCache(strRef.addNewStrCache());
            }
        } else if (source.isNumeric()) {
            source.fillNumericalCache(ctSource.addNewNumLit());
        } else {
            source.fillStringCache(ctSource.addNewStrLit());
        }
    }

    /**
     * Values are written only as numbers: a numRef with formula and cache for a reference, a
     * numLit otherwise.
     */
    public static void buildNumDataSource(CTNumDataSource ctSource, XDDFDataSource<?> source) {
        if (source.isReference()) {
            org.openxmlformats.schemas.drawingml.x2006.chart.CTNumRef numRef = ctSource.addNewNumRef();
            numRef.setF(source.getDataRangeReference());
            source.fillNumericalCache(numRef.addNewNumCache());
        } else {
            source.fillNumericalCache(ctSource.addNewNumLit());
        }
    }

    /**
     * Both directions are set because each axis element names the axis it crosses;
     * drawReferenceLines reads that link back from a value axis to find its category axis.
     */
    public static void crossAxes(XDDFChartAxis axis, XDDFChartAxis otherAxis) {
        axis.crossAxis(otherAxis);
        otherAxis.crossAxis(axis);
    }

    public static void setOverlay(XDDFChartLegend legend, boolean overlay) {
        legend.setOverlay(overlay);
    }

    /**
     * Hides the legend entry of the series at this index.
     */
    public static void dropLegendEntry(XDDFChartLegend legend, int index) {
        // Each call adds one entry element flagged as deleted, so it is called once per series to
        // hide.
        XDDFLegendEntry entry = legend.addEntry();
        entry.setIndex(index);
        entry.setDelete(true);
    }

    /**
     * The colour of marker outlines: the series colour darkened.
     */
    public static byte[] computeDarkenColor(byte[] rgb) {
        // Goes through HTML hex because the darkening works on that form, with the default
        // settings of DarkenParams; rgb needs at least three bytes.
        return Color.fromHTML(Color.darken(new Color.DarkenParams(toHtml(rgb)))).asByteArray();
    }

    /**
     * An outline colour that stands out from the fill: darker for a light fill, lighter for a
     * dark one.
     */
    public static byte[] computeDualColor(byte[] rgb) {
        String html = toHtml(rgb);
        // A luminance of exactly 0.5 counts as dark, so that colour is brightened.
        if (Color.getLuminance(Color.fromHTML(html)) > 0.5) {
            return Color.fromHTML(Color.darken(new Color.DarkenParams(html))).asByteArray();
        }
        return Color.fromHTML(Color.brighten(new Color.BrightenParams(html))).asByteArray();
    }

    private static String toHtml(byte[] rgb) {
        // The masks undo Java's signed bytes: {-1, 0, 127} becomes "#FF007F" instead of a negative
        // value being formatted.
        return String.format("#%02X%02X%02X", rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
    }

    /**
     * Bin labels as they are shown: the pivot's special bins get their readable names.
     */
    public static String labelify(String label) {
        // A null label becomes the empty string, so callers can use the result without a null
        // check.
        if (label == null) {
            return "";
        }
        switch (label) {
            case "___dku_no_value___":
                return "No value";
            case "___dku_others_value___":
                return "Others";
            case "___dku_total_value___":
                return "Total";
            default:
                return label;
        }
    }

    public static DimensionDef getGenericDimension(ChartDef chartDef) {
        // Takes the first dimension; the list must hold at least one.
        return chartDef.genericDimension0.get(0);
    }

    public static DimensionDef getGroupDimension(ChartDef chartDef) {
        return chartDef.groupDimension.get(0);
    }

    public static List<DimensionDef> getXDimensions(ChartDef chartDef) {
        // Returns the chart definition's own list, so changes made through it change the
        // definition.
        return chartDef.xDimension;
    }

    public static List<DimensionDef> getYDimensions(ChartDef chartDef) {
        return chartDef.yDimension;
    }

    /**
     * Log scale of the left or right value axis, read from its entry in yAxesFormatting: id
     * "y_left_0" (or no id) for the left axis, "y_right_0" for the right one.
     */
    public static boolean isValueAxisLogScale(ChartDef chartDef, boolean rightAxis) {
        // No formatting list means a linear axis.
        if (chartDef.yAxesFormatting == null) {
            return false;
        }
        // The first matching entry wins and null entries are skipped; with [{id null, log true},
        // {id "y_right_0", log false}] the left axis is log and the right one linear. An entry
        // without id counts only for the left axis.
        for (ChartDef.AxisFormattingOptions formatting : chartDef.yAxesFormatting) {
            if (formatting != null && (rightAxis ? "y_right_0".equals(formatting.id) : (formatting.id == null || "y_left_0".equals(formatting.id)))) {
                return formatting.isLogScale;
            }
        }
        return false;
    }

    /**
     * Draws the reference lines on the left or right value axis as flat line series over the
     * categories of the first axis, and returns how many were drawn (their series take the first
     * indices). A constant line has its own value; a line on a dataset column or a custom
     * aggregation takes the value computed in the REFERENCE_LINES side responses (the lines that
     * honour the chart filters first, then those that ignore them). Other lines are skipped.
     */
    public static int drawReferenceLines(PivotTableTensorResponse response, XSSFSheet dataSheet, XSSFChart chart, ChartDef chartDef) {
        // Without reference lines the plot area is left untouched.
        if (chartDef.referenceLines == null || chartDef.referenceLines.length == 0) {
            return 0;
        }
        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        // Each reference-line series gets one point per category of the first axis, so it spans
        // the whole category range.
        List<String> categories = new ArrayList<>();
        for (com.daltetra.dip.pivot.backend.model.AxisElt elt : response.axisLabels[0]) {
            categories.add(labelify(elt.label));
        }
        // The categories are embedded as literal strings rather than cell references.
        XDDFDataSource<String> categorySource = XDDFDataSourcesFactory.fromArray(categories.toArray(new String[0]));

        // Null when the response has no side responses for reference lines; checked before use
        // below.
        List<PivotTableResponse> sideResponses = response.sideResponses.get(SideResponseKey.REFERENCE_LINES);
        // Counting the computed lines that honour filters tells whether side response 0 belongs to
        // them.
        int nbWithFilters = 0;
        for (ChartDef.ReferenceLine line : chartDef.referenceLines) {
            if (isComputed(line) && !line.ignoreExistingFilters) nbWithFilters++;
        }
        int withFiltersIdx = 0;
        int withoutFiltersIdx = 0;

        int drawn = 0;
        for (ChartDef.ReferenceLine line : chartDef.referenceLines) {
            Double value = null;
            if (line.sourceType == ChartDef.ValueType.Constant) {
                value = line.constantValue;
            } else if (isComputed(line)) {
                // If any computed line honours filters, those lines read response 0 and the others
                // response 1; otherwise the filter-ignoring lines read response 0. With lines A
                // (honours), B (ignores), C (honours): A reads response 0 aggregation 0, B
                // response 1 aggregation 0, C response 0 aggregation 1.
                int responseIdx = line.ignoreExistingFilters && nbWithFilters > 0 ? 1 : 0;
                // The counters advance for every computed line in definition order, even when its
                // value is then not found, so later lines keep their aggregation positions.
                int aggregationIdx = line.ignoreExistingFilters ? withoutFiltersIdx++ : withFiltersIdx++;
                if (sideResponses != null && responseIdx < sideResponses.size()
                        && sideResponses.get(responseIdx) instanceof AggregatedPivotTableResponse side
                        && aggregationIdx < side.aggregations.size()) {
                    // The reference value is the first value of that aggregation.
                    value = side.aggregations.get(aggregationIdx).getAsDouble(0);
                }
            }
            // A line with no axis goes on the left axis; an axis type other than left or right
            // gives no position, and the line is skipped.
            STAxPos.Enum position = line.axis == null || line.axis.type == ChartDef.ReferenceLineAxis.LEFT_Y_AXIS ? STAxPos.L
                    : line.axis.type == ChartDef.ReferenceLineAxis.RIGHT_Y_AXIS ? STAxPos.R : null;
            CTValAx valueAxis = position == null ? null : findValueAxis(plotArea, position);
            // A skipped line does not use up a series index, so the drawn series stay numbered 0,
            // 1, 2 without gaps.
            if (value == null || value.isNaN() || valueAxis == null) {
                continue;
            }

            // Every point carries the same value, so the series is flat: with 4 categories and
            // value 10 it is [10, 10, 10, 10].
            Double[] values = new Double[categories.size()];
            java.util.Arrays.fill(values, value);
            // The value is printed with Double's default text, so prefix "Target " and value 10
            // give "Target 10.0".
            String label = (line.prefix == null ? "" : line.prefix) + value + (line.suffix == null ? "" : line.suffix);

            // Each line gets its own line-chart group so that group can name its own pair of axes.
            CTLineChart lineChart = plotArea.addNewLineChart();
            // All points of the series share one colour.
            lineChart.addNewVaryColors().setVal(false);
            CTLineSer ser = lineChart.addNewSer();
            ser.addNewIdx().setVal(drawn);
            ser.addNewOrder().setVal(drawn);
            buildSerTx(ser.addNewTx(), ChartSources.fromString(label));
            // No markers are drawn, only the line itself.
            ser.addNewMarker().addNewSymbol().setVal(STMarkerStyle.NONE);
            // Without formatting the ln element stays empty and the line keeps the default look.
            applyLineFormatting(ser.addNewSpPr().addNewLn(), line.lineFormatting);
            buildAxDataSource(ser.addNewCat(), categorySource);
            buildNumDataSource(ser.addNewVal(), XDDFDataSourcesFactory.fromArray(values));
            // Points are joined by straight segments.
            ser.addNewSmooth().setVal(false);
            // The group names the category axis first, taken from the value axis's crossAx, then
            // the value axis; this relies on the value axis having its crossing axis set.
            lineChart.addNewAxId().setVal(valueAxis.getCrossAx().getVal());
            lineChart.addNewAxId().setVal(valueAxis.getAxId().getVal());
            drawn++;
        }
        return drawn;
    }

    private static boolean isComputed(ChartDef.ReferenceLine line) {
        return line.sourceType == ChartDef.ValueType.DatasetColumn || line.sourceType == ChartDef.ValueType.CustomAggregation;
    }

    private static CTValAx findValueAxis(CTPlotArea plotArea, STAxPos.Enum position) {
        // The first value axis at that position is returned, or null when there is none.
        for (CTValAx valAx : plotArea.getValAxList()) {
            if (valAx.getAxPos().getVal() == position) {
                return valAx;
            }
        }
        return null;
    }

    /**
     * Horizontal grid lines belong to the value axes chosen by the options, vertical ones to the
     * category axes; a hidden option removes them.
     */
    public static void drawGridLines(XSSFChart chart, ChartDef chartDef) {
        // Without options, any grid lines already on the axes stay as they are.
        if (chartDef.gridlinesOptions == null) {
            return;
        }
        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        ChartDef.GridlinesOption horizontal = chartDef.gridlinesOptions.horizontal;
        if (horizontal != null) {
            // With no display axis or no type, horizontal grid lines go to the left axis.
            ChartDef.GridlinesAxisType type = horizontal.displayAxis == null || horizontal.displayAxis.type == null
                    ? ChartDef.GridlinesAxisType.LEFT_Y_AXIS : horizontal.displayAxis.type;
            for (CTValAx valAx : plotArea.getValAxList()) {
                // Any value axis not at the left position is treated as the right one.
                boolean left = valAx.getAxPos().getVal() == STAxPos.L;
                boolean wanted = horizontal.show && (type == ChartDef.GridlinesAxisType.LEFT_AND_RIGHT_Y_AXIS
                        || (type == ChartDef.GridlinesAxisType.LEFT_Y_AXIS && left)
                        || (type == ChartDef.GridlinesAxisType.RIGHT_Y_AXIS && !left));
                // Existing grid lines are removed on every value axis first, so an axis that is
                // not wanted loses any it had, and show false removes them all; with RIGHT_Y_AXIS
                // and two axes, the left loses its lines and the right gets new ones.
                if (valAx.isSetMajorGridlines()) {
                    valAx.unsetMajorGridlines();
                }
                if (wanted) {
                    applyGridLines(valAx.addNewMajorGridlines(), horizontal.lineFormatting);
                }
            }
        }
        ChartDef.GridlinesOption vertical = chartDef.gridlinesOptions.vertical;
        if (vertical != null) {
            // Vertical grid lines apply alike to every category axis; no axis choice is read.
            for (CTCatAx catAx : plotArea.getCatAxList()) {
                if (catAx.isSetMajorGridlines()) {
                    catAx.unsetMajorGridlines();
                }
                if (vertical.show) {
                    applyGridLines(catAx.addNewMajorGridlines(), vertical.lineFormatting);
                }
            }
        }
    }

    private static void applyGridLines(CTChartLines lines, ChartDef.LineFormatting formatting) {
        // Grid lines take their colour, width and dash from the same formatting code as the
        // reference lines.
        applyLineFormatting(lines.addNewSpPr().addNewLn(), formatting);
    }

    private static void applyLineFormatting(CTLineProperties ln, ChartDef.LineFormatting formatting) {
        // Without formatting nothing is set, leaving the line element empty.
        if (formatting == null) {
            return;
        }
        // Only colours starting with "#" are applied; any other value leaves the fill unset.
        if (formatting.color != null && formatting.color.startsWith("#")) {
            // The short form doubles each digit, so "#f80" becomes "#ff8800"; longer strings are
            // passed on as they are.
            String hex = formatting.color.length() == 4
                    ? "#" + formatting.color.charAt(1) + formatting.color.charAt(1) + formatting.color.charAt(2) + formatting.color.charAt(2) + formatting.color.charAt(3) + formatting.color.charAt(3)
                    : formatting.color;
            ln.addNewSolidFill().addNewSrgbClr().setVal(Color.fromHTML(hex).asByteArray());
        }
        // Line widths are in EMU: 12700 to a point.
        ln.setW(formatting.size * 12700);
        // Only DASHED adds a dash preset; any other type keeps the default solid line.
        if (formatting.type == ChartDef.ChartLineType.DASHED) {
            ln.addNewPrstDash().setVal(STPresetLineDashVal.DASH);
        }
    }
}
