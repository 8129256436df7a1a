/*
 * Gathers the row values of scatter-chart columns, block by block, into one typed builder per
 * column, and stops once outputRows rows are collected. initValues creates one BlockTmpData per
 * column, and initAxis picks its builder from the column type and date mode. filterNAOnBlock then
 * ANDs each column's missing-value test into a boolean filter array shared across columns.
 * gatherDataBlock appends the surviving rows of each block, and fromBlock turns each builder into
 * a ScatterAxis. Builders are created with the current outputRows, so that field needs its final
 * value before initValues runs. Filtering every column before gathering keeps a row only if no
 * column is missing it.
 */
package com.daltetra.dip.pivot.backend.dss.scatter;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.IndexedDataListBuilder;
import com.daltetra.dip.pivot.backend.dss.PivotTableBuilder;
import com.daltetra.dip.pivot.backend.dss.ds.DoubleDataListBuilder;
import com.daltetra.dip.pivot.backend.dss.ds.LongDataListBuilder;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractScatterBuilder extends PivotTableBuilder {
    /**
     * Scratch state for one column. Only the builder that initAxis picks for the type (and, for
     * DATE, the date mode) is set; the others stay null.
     */
    public static class BlockTmpData {
        public AxisDef.Type type;
        IndexedDataListBuilder strBuilder;
        DoubleDataListBuilder dblBuilder;
        LongDataListBuilder longBuilder;
        Unaggregated.DateMode dateMode;
    }

    private final UnaggregatedDateHelper dateHelper = new UnaggregatedDateHelper();
    /**
     * Row cap for each column. It sizes the builders and stops gathering once finishedPoints plus
     * the rows gathered in the current block reach it.
     */
    protected int outputRows;

    /**
     * Holds one entry per column, in the order of the list given to initValues; each call appends
     * more entries.
     */
    protected List<BlockTmpData> values = new ArrayList<>();

    protected void initValues(List<Unaggregated> columns) {
        for (Unaggregated column : columns) {
            BlockTmpData data = new BlockTmpData();
            data.type = column.type;
            data.dateMode = column.dateMode;

            initAxis(data);
            values.add(data);
        }
    }

    /**
     * DATE in RANGE mode keeps raw long timestamps, while every other date mode keeps string
     * labels made by dateHelper. Geo types are rejected here, before any block is read.
     */
    protected void initAxis(BlockTmpData data) {
        switch (data.type) {
            case ALPHANUM:
                data.strBuilder = new IndexedDataListBuilder(outputRows);
                break;
            case DATE:
                if (data.dateMode == Unaggregated.DateMode.RANGE) {
                    data.longBuilder = new LongDataListBuilder(outputRows);
                } else {
                    data.strBuilder = new IndexedDataListBuilder(outputRows);
                }
                break;
            case NUMERICAL:
                data.dblBuilder = new DoubleDataListBuilder(outputRows);
                break;
            case GEOPOINT:
            case GEOMETRY:
                throw new IllegalArgumentException(
                    "A column of type POINT or GEOMETRY can not be used for this kind of chart");
        }
    }

    /**
     * ANDs into filters, so a row rejected by an earlier column stays rejected. NaN marks a
     * missing number, and filters must be at least nbRecords long.
     */
    protected void filterNAOnNumBlock(ColumnBlock block, boolean[] filters) {
        for (int i = 0; i < block.nbRecords(); i++) {
            filters[i] = filters[i] && !Double.isNaN(block.doubles[i]);
        }
    }

    protected void filterNAOnBlock(LinoReader linoReader, String column, BlockTmpData data, boolean[] filters,
            int blockIdx) throws IOException {
        filterNAOnBlock(linoReader.readColumnBlock(column, blockIdx), data, filters);
    }

    /**
     * ALPHANUM blocks can be stored three ways, and each has its own missing marker. A tokenized
     * string is missing when null, a double when NaN, and a dictionary entry when its index points
     * at the no-value entry. DATE shares the numeric test.
     */
    protected void filterNAOnBlock(ColumnBlock block, BlockTmpData data, boolean[] filters) throws IOException {
        switch (data.type) {
            case ALPHANUM:

                // If the dictionary lacks the marker, indexOf gives -1, so only a row index of -1
                // is rejected. Example: dictionary [a, ___dku_no_value___, b] with row indexes
                // [0,1,2] rejects row 1 only.
                int noValueBinIdx = -1;
                if (block.getMemoryType() == ColumnBlock.MemoryType.STRING_DICT && block.stringDict != null) {
                    noValueBinIdx = block.stringDict.indexOf("___dku_no_value___");
                }

                for (int i = 0; i < block.nbRecords(); i++) {
                    if (block.getMemoryType() == ColumnBlock.MemoryType.STRING) { // Tokenized
                        filters[i] = filters[i] && block.strings.getSlow(i) != null;
                    } else if (block.getMemoryType() == ColumnBlock.MemoryType.DOUBLE) { // Numerical
                        filters[i] = filters[i] && !Double.isNaN(block.doubles[i]);
                    } else if (block.getMemoryType() == ColumnBlock.MemoryType.STRING_DICT) { // Enum
                        int idx = block.ints[i];
                        filters[i] = filters[i] && idx != noValueBinIdx;
                    } else {
                        throw new Error("Unexpected block type " + block.getMemoryType() + " for " + block.name);
                    }
                }
                break;
            // Falls through on purpose, since date blocks hold their values as doubles.
            case DATE:
                // Dates are read as numbers
            case NUMERICAL:
                filterNAOnNumBlock(block, filters);
                break;
            case GEOPOINT:
            case GEOMETRY:
                // initAxis already throws for these types, so a column that went through it never
                // reaches this case.
                throw new Error("Unreachable");
        }
    }

    /**
     * Appends filtered doubles until the remaining quota is met and returns how many were added,
     * which the caller adds to finishedPoints. Example: outputRows 100, finishedPoints 95, and 10
     * passing rows in the block add 5 and return 5. The assert forbids calling it once the quota
     * is full.
     */
    protected int gatherDataOnNumBlock(ColumnBlock block, boolean[] filters, BlockTmpData data, int finishedPoints) {
        int gatheredInBlock = 0;
        int remainingToGather = this.outputRows - finishedPoints;
        assert remainingToGather > 0;
        for (int i = 0; i < block.nbRecords(); i++) {
            if (filters[i]) {
                data.dblBuilder.add(block.doubles[i]);
                gatheredInBlock++;
                if (gatheredInBlock == remainingToGather) {
                    break;
                }
            }
        }
        logger.info("End of num block, was remaining =" + remainingToGather + " gathered " + gatheredInBlock);
        return gatheredInBlock;
    }

    /**
     * Uses the same quota rule as gatherDataOnNumBlock. Each row that passes filters adds exactly
     * one entry: its real value when haveMissingDetails is null or true for that row, or an empty
     * placeholder otherwise. Columns gathered with the same filters and counts therefore stay
     * aligned row by row.
     */
    protected int gatherDataBlock(LinoReader linoReader, String column, BlockTmpData data, int blockIdx,
            boolean[] filters, int finishedPoints, boolean @Nullable [] haveMissingDetails) throws IOException {
        int gatheredInBlock = 0;
        int remainingToGather = this.outputRows - finishedPoints;
        assert remainingToGather > 0;
        ColumnBlock block = linoReader.readColumnBlock(column, blockIdx);
        switch (data.type) {
            case ALPHANUM:
                for (int i = 0; i < block.nbRecords(); i++) {
                    if (filters[i]) {
                        if (haveMissingDetails == null || haveMissingDetails[i]) {
                            data.strBuilder.addData(block.getAsStringSlow(i));
                        } else {
                            data.strBuilder.addEmptyData();
                        }
                        gatheredInBlock++;
                        if (gatheredInBlock == remainingToGather)
                            break;
                    }
                }
                break;
            case DATE:
                if (data.dateMode == Unaggregated.DateMode.RANGE) {
                    for (int i = 0; i < block.nbRecords(); i++) {
                        if (filters[i]) {
                            if (haveMissingDetails == null || haveMissingDetails[i]) {
                                // The cast truncates any fractional part of the stored double
                                // timestamp.
                                data.longBuilder.add((long) block.doubles[i]);
                            } else {
                                data.longBuilder.addEmptyData();
                            }
                            gatheredInBlock++;
                            if (gatheredInBlock == remainingToGather)
                                break;
                        }
                    }
                } else {
                    for (int i = 0; i < block.nbRecords(); i++) {
                        if (filters[i]) {
                            if (haveMissingDetails == null || haveMissingDetails[i]) {
                                // Other date modes turn the timestamp into a label for the mode
                                // through dateHelper.
                                data.strBuilder.addData(dateHelper.getValue((long) block.doubles[i], data.dateMode));
                            } else {
                                data.strBuilder.addEmptyData();
                            }
                            gatheredInBlock++;
                            if (gatheredInBlock == remainingToGather)
                                break;
                        }
                    }
                }
                break;
            case NUMERICAL:
                for (int i = 0; i < block.nbRecords(); i++) {
                    if (filters[i]) {
                        if (haveMissingDetails == null || haveMissingDetails[i]) {
                            data.dblBuilder.add(block.doubles[i]);
                        } else {
                            data.dblBuilder.addEmptyData();
                        }
                        gatheredInBlock++;
                        if (gatheredInBlock == remainingToGather)
                            break;
                    }
                }
                break;
            case GEOPOINT:
            case GEOMETRY:
                throw new IllegalArgumentException(
                    "A column of type POINT or GEOMETRY can not be used for this kind of chart");
        }
        logger.info("End of block, was remaining =" + remainingToGather + " gathered " + gatheredInBlock);
        return gatheredInBlock;
    }

    /**
     * Reads from the builder that initAxis created for the same type and mode, so the two switches
     * must stay in step.
     */
    protected PTCommonScatterResponse.ScatterAxis fromBlock(BlockTmpData block) {
        PTCommonScatterResponse.ScatterAxis axis = new PTCommonScatterResponse.ScatterAxis();
        axis.type = block.type;
        switch (block.type) {
            case ALPHANUM:
                axis.str = block.strBuilder.build();
                break;
            case DATE:
                if (block.dateMode == Unaggregated.DateMode.RANGE) {
                    axis.ts = block.longBuilder.build();
                } else {
                    axis.str = block.strBuilder.build();
                }
                break;
            case NUMERICAL:
                axis.num = block.dblBuilder.build();
                break;
            case GEOPOINT:
            case GEOMETRY:
                throw new Error("unreachable");
        }
        return axis;
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
