/*
 * Writes a pivot-table response onto a new "Data" worksheet: a title, column headers from the x
 * dimensions, row labels from the y dimensions, and one cell per data point, with optional
 * per-measure font and background colors. Both axes are walked by
 * PivotTableDataSheetDimensionBuilder, which runs a depth-first traversal of label combinations
 * and calls visit and leave on a visitor. A first pass with the filter visitor walks every x leaf
 * under every y leaf and records, as dash-joined index paths, which rows and columns reach a
 * nonzero count. Those sets then become each builder's filters, so the header and row passes skip
 * empty rows and columns. Headers are written before rows because the row pass starts one row
 * below the header block. All writes go through a shared SheetReference that moves the cursor and
 * tracks the longest text per column, which sizes the columns at the end.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.excel.xssf.ChartUtils;
import com.daltetra.dip.pivot.frontend.excel.xssf.SheetUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.FontFormatting;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.BorderStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Cell;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.FillPatternType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.util.CellRangeAddress;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFCellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFColor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFFont;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFRow;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.Nullable;

/**
 * The entry point is the static buildMatrixSheet; the nested types are private helpers used only
 * from it.
 */
public class PivotTableDataSheetBuilder extends BaseDataSheet2DBuilder {

    /**
     * Joins axis indices into path ids such as "2-0-1"; accept2D and the filter visitor both build
     * ids this way, so lookups match only while both use this delimiter.
     */
    private static final String PATH_DELIMITER = "-";
    // Column widths are expressed in 1/256th of a character width
    private static final int CHARACTER_UNIT_WIDTH = 256;

    /**
    * @param workbook - workbook to which the matrix belongs
    * @param colorMaps may be null
    */
    public static void buildMatrixSheet(final XSSFWorkbook workbook, final ChartDef chartDef, final PivotTableTensorResponse response,
            final int animationFrameIdx, final @Nullable List<FontFormatting> colorMaps) {
        final XSSFSheet sheet = workbook.createSheet("Data");
        CellStyler styler = new CellStyler(workbook);
        // The cursor starts at the top-left cell and is moved by the title writes and by the
        // header and row visitors.
        SheetReference sheetRef = new SheetReference(sheet, styler, 0, 0);
        // Null means there is no animation axis; when set, the frame index is appended as the last
        // tensor coordinate in the filter and row passes.
        Integer animationFrameIndex = chartDef.animationDimension.isEmpty() ? null : animationFrameIdx;
        List<DimensionDef> xDimensions = ChartUtils.getXDimensions(chartDef);
        List<DimensionDef> yDimensions = ChartUtils.getYDimensions(chartDef);
        // Measures get their own header column and one row each under every y leaf only when there
        // are x dimensions, more than one measure, and either no y dimensions or the ROWS display
        // mode.
        boolean hasRowMeasures = !xDimensions.isEmpty()
                && (yDimensions.isEmpty() || ChartDef.PivotTableMeasureDisplayMode.ROWS.equals(chartDef.pivotTableOptions.measureDisplayMode))
                && chartDef.genericMeasures.size() > 1;
        // True when there are y dimensions and either no x dimensions, or the COLUMNS mode with
        // more than one measure; when both axes have dimensions this needs COLUMNS and
        // hasRowMeasures needs ROWS, so the two flags are never both true.
        boolean hasColumnMeasures = !yDimensions.isEmpty()
                && (xDimensions.isEmpty() || ChartDef.PivotTableMeasureDisplayMode.COLUMNS.equals(chartDef.pivotTableOptions.measureDisplayMode)
                && chartDef.genericMeasures.size() > 1);
        List<Map<String, XSSFColor>> backgroundColorMapping = null;
        List<Map<String, XSSFColor>> fontColorMapping = null;
        // Both mapping lists stay null unless color maps were given; getColorMapping is called
        // once per measure index for each of the two maps and fills the list passed to it.
        if (colorMaps != null && !colorMaps.isEmpty()) {
            backgroundColorMapping = new ArrayList<>();
            fontColorMapping = new ArrayList<>();
            for (int measureIndex = 0; measureIndex < colorMaps.size(); measureIndex++) {
                FontFormatting.getColorMapping(workbook, measureIndex, colorMaps.get(measureIndex).getBackgroundColorMap(), backgroundColorMapping);
                FontFormatting.getColorMapping(workbook, measureIndex, colorMaps.get(measureIndex).getFontColorMap(), fontColorMapping);
            }
        }

        int numXDimension = xDimensions.size();
        List<List<String>> rowLabels = new ArrayList<>();
        List<List<String>> columnLabels = new ArrayList<>();
        // The first numXDimension label lists become column labels and every later list becomes a
        // row label list, in response order.
        for (int i = 0; i < response.axisLabels.length; i++) {
            List<String> labels = response.axisLabels[i].stream().map(axisElt -> ChartUtils.labelify(axisElt.label)).collect(Collectors.toList());
            if (i < numXDimension) {
                columnLabels.add(labels);
            } else {
                rowLabels.add(labels);
            }
        }
        PivotTableDataSheetDimensionBuilder xDimensionBuilder = new PivotTableDataSheetDimensionBuilder(xDimensions, columnLabels);
        PivotTableDataSheetDimensionBuilder yDimensionBuilder = new PivotTableDataSheetDimensionBuilder(yDimensions, rowLabels);

        // As we need to pass every x dimension labels on each y dimension leaf, we need to build twice the columns,
        // once to get the filtering information and once to write the cells. This is why we use the Visitor pattern
        // that allows us to browse the axes once.
        PivotTableFilterBuilderVisitor filterVisitor = new PivotTableFilterBuilderVisitor(xDimensionBuilder,
                response.counts, yDimensionBuilder.dimensions.size() - 1, animationFrameIndex);
        // This pass runs while neither builder has filters, so every label combination apart from
        // totals is visited; the sets it produces filter all later passes.
        yDimensionBuilder.accept(filterVisitor, null);
        xDimensionBuilder.filters = filterVisitor.visibleColumns;
        yDimensionBuilder.filters = filterVisitor.visibleRows;

        // Write title
        SheetUtils.writeCell(sheet, sheetRef.row++, sheetRef.column, chartDef.name).setCellStyle(styler.getTitleStyle());
        // The subtitle row is written only when there is exactly one measure, and it shifts every
        // later row down by one.
        if (chartDef.genericMeasures.size() == 1) {
            SheetUtils.writeCell(sheet, sheetRef.row++, sheetRef.column, com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(chartDef.genericMeasures.get(0))).setCellStyle(styler.getSubtitleStyle());
        }

        CellStyle headerStyle = styler.getHeaderStyle();
        int initialColumn = sheetRef.column;
        // Each x dimension takes two header rows, name then labels, and column measures add one
        // more; targetRow is the last header row. Example: after a title alone the row is 1, so
        // two x dimensions without column measures give 1 + 4 - 1 = 4, the second dimension's
        // label row.
        int targetRow = sheetRef.row + xDimensions.size() * 2;
        if (!hasColumnMeasures) {
            targetRow--;
        }
        // Write table headers
        // Y dimensions headers
        for (DimensionDef dimension: yDimensions) {
            // Y dimension names and the optional Value header share targetRow, one column each,
            // which leaves sheetRef.column at the first x header column.
            sheetRef.writeCell(targetRow, sheetRef.column++, com.daltetra.dip.pivot.frontend.ChartUtils.getNiceDimensionName(dimension), headerStyle);
        }
        // Row measures headers
        if (hasRowMeasures) {
            sheetRef.writeCell(targetRow, sheetRef.column++, "Value", headerStyle);
        }
        // X dimensions and measures headers
        int maxXDepth = columnLabels.size() - (hasColumnMeasures ? 0 : 1);
        xDimensionBuilder.accept(new PivotTableColumnHeaderBuilderVisitor(sheetRef, maxXDepth), hasColumnMeasures ? chartDef.genericMeasures : null);

        // Write rows
        sheetRef.column = initialColumn;
        sheetRef.row = targetRow + 1;
        // As for the headers, the row visitor gets one row cursor per y label list plus one for
        // the measure level when measures are shown as rows.
        int maxYDepth = rowLabels.size() - (hasRowMeasures ? 0 : 1);
        // The row visitor always gets the measures to choose the tensor for each cell; the y
        // builder gets them only with row measures, which adds one measure row under each y leaf.
        yDimensionBuilder.accept(new PivotTableRowBuilderVisitor(sheetRef, maxYDepth, chartDef.genericMeasures, response.aggregations,
                xDimensionBuilder, animationFrameIndex, chartDef.colorMode, response.counts, backgroundColorMapping, fontColorMapping), hasRowMeasures ? chartDef.genericMeasures : null);

        // Runs before appendFilteringDetails, so the border goes on the last row written by the
        // row pass.
        addBottomBorder(sheet);
        appendFilteringDetails(chartDef, sheet);
        // Widths are applied last so they reflect the longest value written through sheetRef in
        // each column.
        sheetRef.computeColumnsWidth();
    }

    /**
     * Each cell gets its own copy of its style, because value cells can share one style object and
     * setting the border on it directly would change every cell using it.
     */
    private static void addBottomBorder(XSSFSheet sheet) {
        XSSFRow row = sheet.getRow(sheet.getLastRowNum());
        for (Cell cell : row) {
            XSSFCellStyle style = ((XSSFCellStyle) cell.getCellStyle()).copy();
            style.setBorderBottom(BorderStyle.THIN);
            cell.setCellStyle(style);
        }
    }

    /**
     * Builder that browse a hierarchy of {@link DimensionDef} and visit them with an {@link AbstractPivotTableVisitor}.
     *
     * We use the Visitor pattern as we need to browse several times the dimensions of both axes. For instance, we need
     * to write, for each row, the tuples of column dimension.
     */
    private static class PivotTableDataSheetDimensionBuilder {

        /**
         * Path ids of visible nodes, set after the filter pass; while null every node is treated
         * as visible.
         */
        public Set<String> filters = null;
        private final List<DimensionDef> dimensions;
        private final List<List<String>> labels;

        public PivotTableDataSheetDimensionBuilder(final List<DimensionDef> dimensions, final List<List<String>> labels) {
            this.dimensions = dimensions;
            this.labels = labels;
        }

        /**
         * An axis with no dimensions is handled as a single implicit node at depth -1.
         */
        public void accept(AbstractPivotTableVisitor visitor, @Nullable List<MeasureDef> measures) {
            if (dimensions.isEmpty()) {
                accept1D(visitor, measures);
            } else {
                accept2D(visitor, measures);
            }
        }

        /**
         * Emits one root visit at depth -1 with null dimension and label, then each measure at
         * depth 0 followed by its own leave.
         */
        private void accept1D(AbstractPivotTableVisitor visitor, @Nullable List<MeasureDef> measures) {
            visitor.visit(0, -1, null, null, true);
            if (measures != null) {
                int numMeasures = measures.size();
                for (int m = 0; m < numMeasures; m++) {
                    visitor.visit(m, 0, measures.get(m));
                    visitor.leave(m, 0);
                }
            }
            visitor.leave(0, -1);
        }

        /**
         * Iterative depth-first walk over all label combinations: offsets[d] is the current label
         * index at depth d, meaningful only up to depth. Each label list must be nonempty and
         * there must be no more lists than dimensions. For labels [[a,b],[c,d]] the calls are a,
         * c, d, leave(1,1), b, c, d, leave(1,1), leave(2,0).
         */
        private void accept2D(AbstractPivotTableVisitor visitor, @Nullable List<MeasureDef> measures) {
            int[] offsets = new int[labels.size()];
            int depth = 0;
            int maxDepth = labels.size() - 1;
            boolean isFirst = true;
            Arrays.fill(offsets, 0);
            while (depth >= 0) {
                boolean isVisible = true;
                int offset = offsets[depth];
                if (filters != null) {
                    // From the offsets, build the X-X-X id to test the visibility of the row
                    String pathId = Arrays.stream(offsets).limit(depth + 1).mapToObj(String::valueOf).collect(Collectors.joining(PATH_DELIMITER));
                    isVisible = filters.contains(pathId);
                }

                if (isVisible) {
                    String label = labels.get(depth).get(offset);
                    // Do not write totals in the output
                    isVisible = !label.equals("___dku_total_value___");
                    if (isVisible) {
                        DimensionDef dimension = dimensions.get(depth);
                        // isFirst is true for the first visible node since the last descent, so
                        // header writers can put the dimension name once per sibling group.
                        visitor.visit(offset, depth, dimension, label, isFirst);
                        isFirst = false;
                        // Measures hang below every visible leaf at depth maxDepth + 1, followed
                        // by a single leave whose offset is the measure count.
                        if (depth == maxDepth && measures != null) {
                            int m = 0;
                            int numMeasure = measures.size();
                            for (; m < numMeasure; m++) {
                                visitor.visit(m, depth + 1, measures.get(m));
                            }
                            visitor.leave(m, depth + 1);
                        }
                    }
                }

                // A visible inner node is descended into; a leaf or an invisible node moves on to
                // its next sibling, which skips an invisible node's subtree.
                if (isVisible && depth < maxDepth) {
                    depth++;
                    offsets[depth] = 0;
                    isFirst = true;
                } else if (offset < labels.get(depth).size() - 1) {
                    offsets[depth]++;
                } else {
                    // After the last sibling, leave is reported once for the group and the walk
                    // climbs until an ancestor still has a next sibling; leaving depth 0 sets
                    // depth to -1 and ends the loop.
                    do {
                        offset = offsets[depth];
                        visitor.leave(offset, depth);
                        depth--;
                        if (depth >= 0) {
                            offsets[depth]++;
                        }
                    } while (depth >= 0 && offsets[depth] >= labels.get(depth).size());
                }
            }
        }
    }

    /**
     * Keep the reference of the current Sheet and writes cells on it.
     */
    private static class SheetReference {
        public XSSFSheet sheet;
        public CellStyler styler;
        public int row;
        public int column;
        /**
         * Longest text length written so far in each column index, in characters.
         */
        public TIntIntMap columnLengths = new TIntIntHashMap();

        public SheetReference(XSSFSheet sheet, CellStyler styler, int row, int column) {
            this.sheet = sheet;
            this.styler = styler;
            this.row = row;
            this.column = column;
        }

        public void writeCell(int row, int column, String value, CellStyle style) {
            // A null string counts as one character.
            int length = value == null ? 1: value.length();
            if (columnLengths.containsKey(column)) {
                columnLengths.put(column, Math.max(columnLengths.get(column), length));
            } else {
                columnLengths.put(column, length);
            }
            SheetUtils.writeCell(sheet, row, column, value).setCellStyle(style);
        }

        public void writeCell(int row, int column, double value, CellStyle style) {
            if (columnLengths.containsKey(column)) {
                // The length comes from Double.toString, so 1234.5 counts as 6 characters whatever
                // number format the style shows.
                columnLengths.put(column, Math.max(columnLengths.get(column), Double.toString(value).length()));
            } else {
                columnLengths.put(column, Double.toString(value).length());
            }
            SheetUtils.writeCell(sheet, row, column, value).setCellStyle(style);
        }

        public void writeCell(int row, int column, DateTime value, CellStyle style) {
            // A date counts as its yyyy-MM-dd form, 10 characters; a null date is still written
            // but leaves the length map unchanged.
            if (value != null) {
                String stringValue = value.toString("yyyy-MM-dd");
                if (columnLengths.containsKey(column)) {
                    columnLengths.put(column, Math.max(columnLengths.get(column), stringValue.length()));
                } else {
                    columnLengths.put(column, stringValue.length());
                }
            }
            SheetUtils.writeCell(sheet, row, column, value).setCellStyle(style);
        }

        public void computeColumnsWidth() {
            columnLengths.forEachEntry((columnIdx, length) -> {
                // Lengths are capped at 255 characters; a 12-character column gets 12 * 256 = 3072
                // units.
                sheet.setColumnWidth(columnIdx, Math.min(length, 255) * CHARACTER_UNIT_WIDTH);
                return true;
            });
        }
    }

    /**
     * Default visitor for the {@link PivotTableDataSheetDimensionBuilder}.
     */
    private static abstract class AbstractPivotTableVisitor {
        /**
         * All hooks do nothing, so each visitor overrides only the callbacks it needs.
         */
        void visit(int offset, int depth, DimensionDef dimension, String label, boolean isFirst) {}
        void visit(int offset, int depth, MeasureDef measure) {}
        void leave(int offset, int depth) {};
    }

    /**
     * Visitor that reads the x dimension for each leaf of the y dimension, and stores the visible rows and columns
     * so that only non-empty ones are written.
     */
    private static class PivotTableFilterBuilderVisitor extends AbstractPivotTableVisitor {

        private final PivotTableDataSheetDimensionBuilder xDimensionBuilder;
        private final LongDataTensor counts;
        /**
         * Indices of the current y path and x path; concatenated x first, they address a cell of
         * the count tensor.
         */
        private final int[] row;
        private final int[] column;
        private final int maxXDepth;
        private final int maxYDepth;
        private final Integer animationFameIdx;

        /**
         * True while this same instance is re-entered through the x builder from a y leaf, telling
         * the shared visit method which axis a callback comes from.
         */
        private boolean xAxis = false;

        /**
         * Path ids of every row and column prefix that leads to at least one nonzero count.
         */
        public Set<String> visibleRows = new HashSet<>();
        public Set<String> visibleColumns = new HashSet<>();

        public PivotTableFilterBuilderVisitor(PivotTableDataSheetDimensionBuilder xDimensionBuilder, final LongDataTensor counts, final int maxYDepth, @Nullable final Integer animationFrameIndex) {
            this.xDimensionBuilder = xDimensionBuilder;
            this.counts = counts;
            this.maxXDepth = xDimensionBuilder.dimensions.size() - 1;
            this.maxYDepth = maxYDepth;
            // With no y dimensions maxYDepth is -1 and row is empty; column is likewise empty
            // without x dimensions.
            this.row = new int[maxYDepth + 1];
            this.column = new int[maxXDepth + 1];
            this.animationFameIdx = animationFrameIndex;
        }

        @Override
        public void visit(int offset, int depth, DimensionDef dimension, String label, boolean isFirst) {
            // In x mode, column[] collects the x indices. At an x leaf the cell coordinates are
            // the x indices, then the y indices, then the animation frame, which is the same
            // layout the row writer uses. With no x dimension, the x indices are left out.
            if (xAxis) {
                int[] coordinates = null;
                // Without x dimensions the x builder's only callback is the depth -1 root, so the
                // cell address is the y path alone.
                if (column.length == 0) {
                    coordinates = row;
                    if (animationFameIdx != null) {
                        coordinates = ArrayUtils.add(coordinates, (int)animationFameIdx);
                    }
                } else {
                    column[depth] = offset;
                    if (depth == maxXDepth) {
                        coordinates = ArrayUtils.addAll(column, row);
                        if (animationFameIdx != null) {
                            coordinates = ArrayUtils.add(coordinates, (int)animationFameIdx);
                        }
                    }
                }
                // A nonzero count marks the full paths and all their prefixes visible. Example:
                // row {1,0} with column {2} adds "1" and "1-0" to visibleRows and "2" to
                // visibleColumns.
                if (coordinates != null && counts.get(coordinates) != 0) {
                    addVisiblePath(visibleRows, row);
                    addVisiblePath(visibleColumns, column);
                }
            } else if (row.length == 0) {
                visitXAxis();
            } else {
                row[depth] = offset;
                if (depth == maxYDepth) {
                    visitXAxis();
                }
            }
        }

        /**
         * The flag is cleared afterwards so later y callbacks are read as y again; no measures are
         * passed since they do not change counts.
         */
        private void visitXAxis() {
            xAxis = true;
            xDimensionBuilder.accept(this, null);
            xAxis = false;
        }

        /**
         * Add actual and parent ids to the filter.
         */
        private static void addVisiblePath(final Set<String> filter, final int[] path) {
            // An empty path adds nothing.
            for (int i = 0; i < path.length; i++) {
                filter.add(getPathId(Arrays.copyOfRange(path, 0, i + 1)));
            }
        }

        /**
         * @return X-X-X id for the path
         */
        private static String getPathId(final int[] path) {
            return Arrays.stream(path).mapToObj(String::valueOf).collect(Collectors.joining(PATH_DELIMITER));
        }
    }

    /**
     * Visitor that fills the column header rows while the x axis is being visited.
     */
    private static class PivotTableColumnHeaderBuilderVisitor extends AbstractPivotTableVisitor {

        private final SheetReference sheetRef;
        private final CellStyle style;
        /**
         * Next free column per header depth, all starting at the first x header column.
         */
        private final int[] columns;
        /**
         * Depth that holds measure names; it starts past every depth, so no level counts as the
         * measure level until a measure is visited.
         */
        private int measureDepth;

        public PivotTableColumnHeaderBuilderVisitor(SheetReference sheetRef, int maxDepth) {
            this.sheetRef = sheetRef;
            this.style = sheetRef.styler.getHeaderStyle();
            this.columns = new int[maxDepth + 1];
            this.measureDepth = maxDepth + 1;
            Arrays.fill(columns, sheetRef.column);
        }

        @Override
        public void visit(int offset, int depth, DimensionDef dimension, String label, boolean isFirst) {
            // The depth -1 root of an axis without dimensions writes no header.
            if (depth < 0) {
                return;
            }
            int column = columns[depth];
            // Depth d uses two rows, the dimension name at sheetRef.row + 2d and its labels below.
            // Example: with sheetRef.row 1, depth 1 uses rows 3 and 4.
            int row = sheetRef.row + depth * 2;
            // The name is written only above the first label of a sibling group; leave later
            // merges it across the group.
            if (isFirst) {
                sheetRef.writeCell(row, column, com.daltetra.dip.pivot.frontend.ChartUtils.getNiceDimensionName(dimension), style);
            }
            sheetRef.writeCell(row + 1, column, label, style);
            columns[depth]++;
        }

        @Override
        public void visit(int offset, int depth, MeasureDef measure) {
            // Measure names use only the name row of their depth; they have no label row.
            int column = columns[depth];
            int row = sheetRef.row + depth * 2;
            sheetRef.writeCell(row, column, com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(measure), style);
            columns[depth]++;
            measureDepth = depth;
        }

        @Override
        public void leave(int offset, int depth) {
            // Leaving depth 0 ends the x walk: the first dimension's name row is merged across all
            // x header columns, and the shared cursor moves past them.
            if (depth == 0) {
                if (sheetRef.column < columns[0] - 1) {
                    SheetUtils.addMergedRegion(sheetRef.sheet, new CellRangeAddress(sheetRef.row, sheetRef.row, sheetRef.column, columns[0] - 1));
                }
                sheetRef.column = columns[0];
            } else if (depth > 0) {
                // When the cursors differ, the parent's label at columns[depth-1] - 1 is merged
                // across the children's columns, as is the children's name row unless it holds
                // measure names. Example: parent label in column 3 with children in columns 3 and
                // 4 merges 3..4 and moves the parent cursor to 5.
                if (columns[depth - 1] != columns[depth]) {
                    int row = sheetRef.row + depth * 2;
                    SheetUtils.addMergedRegion(sheetRef.sheet, new CellRangeAddress(
                            row - 1, row - 1, columns[depth - 1] - 1, columns[depth] - 1));
                    if (depth != measureDepth) {
                        SheetUtils.addMergedRegion(sheetRef.sheet, new CellRangeAddress(
                                row, row, columns[depth - 1] - 1, columns[depth] - 1));
                    }
                    // Keeps the parent and child cursors equal, so the next parent label and its
                    // first child start in the same column.
                    columns[depth - 1] = columns[depth];
                }
            }
        }
    }

    /**
     * Visitor that fills all the cells of a row and move to next column / row when needed. If a cell should be not visible,
     * it is not written and the column is not updated.
     */
    private static class PivotTableRowBuilderVisitor extends AbstractPivotTableVisitor {

        private final SheetReference sheetRef;
        private final CellStyle style;
        private final ChartDef.ColorMode colorMode;
        private final List<MeasureDef> measures;
        private final List<DataTensor<?>> aggregations;
        private final PivotTableDataSheetDimensionBuilder xDimensionBuilder;
        private final List<Map<String, XSSFColor>> backgroundColorMapping;
        private final List<Map<String, XSSFColor>> fontColorMapping;
        /**
         * Next sheet row per y depth, all starting at the first data row.
         */
        private final int[] rows;
        /**
         * Coordinates shared with every aggregation visitor: x indices first, then y indices from
         * position xDimensions.size(), and the animation frame in the last slot when present.
         */
        private final int[] coords;
        private final LongDataTensor counts;

        public PivotTableRowBuilderVisitor(SheetReference sheetRef, int maxDepth, List<MeasureDef> measures,
                                           List<DataTensor<?>> aggregations,
                                           PivotTableDataSheetDimensionBuilder xDimensionBuilder, Integer animationFrameIndex,
                                           ChartDef.ColorMode colorMode, final LongDataTensor counts,
                                           @Nullable List<Map<String, XSSFColor>> backgroundColorMapping,
                                           @Nullable List<Map<String, XSSFColor>> fontColorMapping) {
            this.sheetRef = sheetRef;
            this.style = sheetRef.styler.getValueStyle(false, false);
            this.colorMode = colorMode;
            this.measures = measures;
            this.aggregations = aggregations;
            this.xDimensionBuilder = xDimensionBuilder;
            this.backgroundColorMapping = backgroundColorMapping;
            this.fontColorMapping = fontColorMapping;
            this.counts = counts;
            this.rows = new int[maxDepth + 1];
            Arrays.fill(rows, sheetRef.row);
            this.coords = new int[aggregations.get(0).numAxes + (animationFrameIndex != null ? 1 : 0)];
            Arrays.fill(this.coords, 0);
            if (animationFrameIndex != null) {
                this.coords[coords.length - 1] = animationFrameIndex;
            }
        }

        @Override
        public void visit(int offset, int depth, DimensionDef dimension, String label, boolean isFirst) {
            if (depth < 0) {
                // With no y dimensions and no row measures there is no row label, so the x walk
                // writes a single data row here.
                if (rows.length == 0) {
                    xDimensionBuilder.accept(
                            new PivotTableAggregationBuilderVisitor(sheetRef, style,
                                    xDimensionBuilder.dimensions.size(), aggregations, 0, coords, colorMode,
                                    counts, backgroundColorMapping, fontColorMapping),
                            measures);
                }
            } else {
                // Y indices go after the x indices in the shared coordinates.
                coords[xDimensionBuilder.dimensions.size()  + depth] = offset;
                int initialRow = sheetRef.row;
                int initialColumn = sheetRef.column;
                // Each y depth writes at its own row cursor in column base + depth; the cursor is
                // restored afterwards so sibling visits start from the same base.
                sheetRef.row = rows[depth];
                sheetRef.column = sheetRef.column + depth;
                sheetRef.writeCell(sheetRef.row, sheetRef.column, label, style);
                sheetRef.column++;
                // Data cells follow only at the last label depth; with row measures that depth
                // holds measures, and the measure visit writes the cells instead.
                if (depth == rows.length - 1) {
                    // With maxDepth equal to the x dimension count no dimension visit reaches it,
                    // so each cell is written through a measure visit, which picks the tensor by
                    // measure index.
                    xDimensionBuilder.accept(
                            new PivotTableAggregationBuilderVisitor(sheetRef, style,
                                    xDimensionBuilder.dimensions.size(), aggregations, 0, coords, colorMode,
                                    counts, backgroundColorMapping, fontColorMapping),
                            measures);
                }
                sheetRef.row = initialRow;
                sheetRef.column = initialColumn;
                // Each label takes one row at its depth; parent cursors catch up in leave.
                rows[depth]++;
            }
        }

        @Override
        public void visit(int offset, int depth, MeasureDef measure) {
            int initialRow = sheetRef.row;
            int initialColumn = sheetRef.column;
            sheetRef.row = rows[depth];
            sheetRef.column = sheetRef.column + depth;
            sheetRef.writeCell(sheetRef.row, sheetRef.column, com.daltetra.dip.pivot.frontend.ChartUtils.getNiceMeasureName(measure), style);
            sheetRef.column++;
            // Here the tensor is fixed to this measure's index and cells are written at the x
            // leaves, depth x dimensions - 1, with no measures passed.
            xDimensionBuilder.accept(
                    new PivotTableAggregationBuilderVisitor(sheetRef, style,
                            xDimensionBuilder.dimensions.size() - 1, aggregations, offset, coords, colorMode,
                            counts, backgroundColorMapping, fontColorMapping),
                    null);
            sheetRef.row = initialRow;
            sheetRef.column = initialColumn;
            rows[depth]++;
        }

        @Override
        public void leave(int offset, int depth) {
            // When children took more rows than the parent, the parent label is merged down over
            // them in column base + depth - 1 and the parent cursor catches up. Example: parent at
            // row 5 with children on rows 5 to 7 merges 5..7 and sets the parent cursor to 8.
            if (depth > 0) {
                if (rows[depth - 1] != rows[depth]) {
                    int column = sheetRef.column + depth - 1;
                    SheetUtils.addMergedRegion(sheetRef.sheet, new CellRangeAddress(
                            rows[depth - 1] - 1, rows[depth] - 1, column, column));
                    rows[depth - 1] = rows[depth];
                }
            }
        }
    }

    /**
     * Visitor that writes the cells of the data tensor.
     */
    private static class PivotTableAggregationBuilderVisitor extends AbstractPivotTableVisitor {

        private final SheetReference sheetRef;
        private final CellStyle style;
        private final ChartDef.ColorMode colorMode;
        private final List<DataTensor<?>> aggregations;
        private final int measureOffset;
        private final int[] coords;
        private final List<Map<String, XSSFColor>> backgroundColorMapping;
        private final List<Map<String, XSSFColor>> fontColorMapping;
        /**
         * Depth at which a dimension visit writes a cell; the row visitor sets it past the last x
         * depth when cells come from measure visits.
         */
        private final int maxDepth;
        private final LongDataTensor counts;

        public PivotTableAggregationBuilderVisitor(SheetReference sheetRef, CellStyle style, int maxDepth,
                List<DataTensor<?>> aggregations, int measureOffset, int[] coords, ChartDef.ColorMode colorMode,
                LongDataTensor counts, @Nullable List<Map<String, XSSFColor>> backgroundColorMapping,
                @Nullable List<Map<String, XSSFColor>> fontColorMapping) {
            this.sheetRef = sheetRef;
            this.style = style;
            this.colorMode = colorMode;
            this.aggregations = aggregations;
            this.measureOffset = measureOffset;
            this.coords = coords;
            this.backgroundColorMapping = backgroundColorMapping;
            this.fontColorMapping = fontColorMapping;
            this.maxDepth = maxDepth;
            this.counts = counts;
        }

        @Override
        public void visit(int offset, int depth, DimensionDef dimension, String label, boolean isFirst) {
            if (depth >= 0) {
                // X indices fill the first slots of the coordinate array, whose later slots the
                // row visitor has filled with y indices.
                coords[depth] = offset;
                if (depth == maxDepth) {
                    write(measureOffset);
                }
            }
        }

        @Override
        public void visit(int offset, int depth, MeasureDef measure) {
            write(offset);
        }

        private void write(int measureOffset) {
            DataTensor<?> tensor = aggregations.get(measureOffset);
            // Under UNIQUE_SCALE every measure reads color map 0; otherwise each measure uses its
            // own, so the mapping lists need an entry at that index.
            int colorMapIndex = colorMode == ChartDef.ColorMode.UNIQUE_SCALE ? 0 : measureOffset;
            XSSFCellStyle cellStyle = getCellStyle(tensor.type, colorMapIndex);
            setFontColorStyle(cellStyle, colorMapIndex);
            setBackgroundColorStyle(cellStyle, colorMapIndex);
            if (tensor.type == TensorType.NUMERICAL) {
                sheetRef.writeCell(sheetRef.row, sheetRef.column, tensor.getAsDouble(coords), cellStyle);
            } else if (tensor.type == TensorType.ALPHANUM) {
                sheetRef.writeCell(sheetRef.row, sheetRef.column, (String)tensor.get(coords), cellStyle);
            } else if (tensor.type == TensorType.DATE) {
                // Date cells always get a copied style from getCellStyle, so setting the date
                // format leaves the shared value style unchanged.
                sheetRef.styler.setStyleFormat(cellStyle, tensor.type);
                sheetRef.writeCell(sheetRef.row, sheetRef.column, (DateTime)tensor.get(coords, true), cellStyle);
            } else {
                // Any other tensor type stops the whole sheet build.
                throw new RuntimeException("Only numerical and alphanumeric values can be written on a sheet.");
            }
            // Each write moves one column right, so a row's cells follow the same x leaf order as
            // the headers.
            sheetRef.column++;
        }

        private XSSFCellStyle getCellStyle(final TensorType type, final int colorMapIndex) {
            XSSFCellStyle cellStyle = (XSSFCellStyle) style;
            if ((fontColorMapping != null && !fontColorMapping.get(colorMapIndex).isEmpty())
            || (backgroundColorMapping != null && !backgroundColorMapping.get(colorMapIndex).isEmpty())
            || type == TensorType.DATE) {
                // style already exists, apply a copy (setting the font on a cell style changes the whole column and row styles)
                return cellStyle.copy();
            } else {
                return cellStyle;
            }
        }

        private void setFontColorStyle(XSSFCellStyle cellStyle, final int colorMapIndex) {
            if (fontColorMapping != null && !fontColorMapping.get(colorMapIndex).isEmpty()) {
                // get the color associated with those coordinates
                XSSFColor color = FontFormatting.getColorFromCoordinates(aggregations, fontColorMapping, colorMode, coords, colorMapIndex, counts);
                // A null color leaves the cell with the value style's font.
                if (color != null) {
                    XSSFFont font = sheetRef.styler.getValueFont(color);
                    cellStyle.setFont(font);
                }
            }
        }

        private void setBackgroundColorStyle(XSSFCellStyle cellStyle, final int colorMapIndex) {
            if (backgroundColorMapping != null && !backgroundColorMapping.get(colorMapIndex).isEmpty()) {
                // get the color associated with those coordinates
                XSSFColor color = FontFormatting.getColorFromCoordinates(aggregations, backgroundColorMapping, colorMode, coords, colorMapIndex, counts);
                if (color != null) {
                    // The fill color only shows once a solid fill pattern is set as well.
                    cellStyle.setFillForegroundColor(color);
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                }
            }
        }
    }
}
