/*
 * Builds scatter-chart responses from a LinoReader for one or several x/y axis pairs, each
 * carrying the same extra value columns. buildFromLino sets a point budget per pair, builds
 * filters and facets, then gathers each pair in one of two ways: raw, where filtered rows are
 * copied until the budget is met, or clustered, where rows are binned into an x/y grid and each
 * bucket becomes one aggregated point. Per-pair results live in preparedAxesPairs and in parallel
 * count arrays indexed by pair position, and buildResponse turns them into a single-pair or
 * multi-pair response. When an overview gather finds few enough raw points, the gathered state is
 * reset and every pair is gathered again in DETAIL mode.
 */
package com.daltetra.dip.pivot.backend.dss.scatter;

import com.daltetra.dip.PivotAllFilteredOutException;
import com.daltetra.dip.charts.ScatterSettings;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.scatter.ScatterClusterBuckets;
import com.daltetra.dip.pivot.backend.common.scatter.ScatterProgressivePolicy;
import com.daltetra.dip.pivot.backend.common.scatter.ScatterResponseUtils;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisDefPair;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.scatter.AbstractPTScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Unified scatter builder which supports single and multiple pairs.
 */
public class ScatterBuilder extends AbstractScatterBuilder {
    /**
     * Either request kind, held as the shared base type so the filter, facet and zoom helpers can
     * read it whether one pair or several were asked for.
     */
    private AbstractPTScatterRequest request;
    /**
     * Supplies maxNbOfRecords, which caps the DETAIL point budget together with request.maxRows.
     */
    private final ScatterSettings scatterSettings = new ScatterSettings();
    /**
     * One entry per axis pair, in axisPairs order, holding the builders that gathered x, y and
     * column values are appended to; index i here must match index i in axisPairs and in the count
     * arrays.
     */
    private final List<PreparedAxisPair> preparedAxesPairs = new ArrayList<>();
    /**
     * Per pair, the number of source rows behind each emitted cluster point, in emission order;
     * stays null for pairs gathered raw.
     */
    private int[][] overviewPointCountsPerPair;

    /**
     * Per pair, rows scanned by raw gathering before filters; scanning stops once the budget is
     * met, so this is not the full record count.
     */
    private int[] beforeFilterRecords;
    private int[] gatheredForPairs;
    /**
     * Per pair, rows that passed all filters: for raw pairs it equals the points kept, and for
     * clustered pairs it counts every eligible row before binning.
     */
    private int[] rawAfterFilterRecords;

    /**
     * Sum of points kept across all pairs; zero means every row was filtered out.
     */
    private int finishedPoints;
    private long totalBeforeFilterRecords;


    public List<AxisDefPair> axisPairs;
    public List<Unaggregated> columns;

    /**
     * False only for the single-pair constructor, which selects PTScatterResponse instead of the
     * multi-pair response.
     */
    private boolean multiple = true;
    private final UnaggregatedDateHelper dateHelper = new UnaggregatedDateHelper();

    /**
     * Inclusive min/max bound on one zoomed column; a null bound leaves that side open.
     */
    private static class ScatterClusterRange {
        final String column;
        final Double minValue;
        final Double maxValue;

        private ScatterClusterRange(String column, Double minValue, Double maxValue) {
            this.column = column;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }

    /**
     * Reduces many rows of one column to one value by type: NUMERICAL keeps sum and count for a
     * mean, DATE keeps the earliest value, ALPHANUM keeps the lexicographically smallest string.
     * count grows only for non-missing values, so zero marks an all-missing bucket.
     */
    private static class ScatterValueAccumulator {
        final AxisDef.Type type;
        final Unaggregated.DateMode dateMode;
        double sum;
        int count;
        double minNumeric;
        String minString;

        private ScatterValueAccumulator(AxisDef.Type type, Unaggregated.DateMode dateMode) {
            this.type = type;
            this.dateMode = dateMode;
            this.sum = 0.0;
            this.count = 0;
            this.minNumeric = Double.POSITIVE_INFINITY;
            this.minString = null;
        }
    }

    /**
     * One grid cell of a clustered pair, with an accumulator for x, for y and for each entry of
     * columns, in the same order as columns.
     */
    private static class ScatterClusterBucket {
        final ScatterValueAccumulator x;
        final ScatterValueAccumulator y;
        final List<ScatterValueAccumulator> values;

        private ScatterClusterBucket(AxisDefPair axisPair, List<Unaggregated> columns) {
            this.values = new ArrayList<>();
            this.x = new ScatterValueAccumulator(axisPair.xAxis.type, axisPair.xAxis.dateMode);
            this.y = new ScatterValueAccumulator(axisPair.yAxis.type, axisPair.yAxis.dateMode);
            for (Unaggregated column : columns) {
                this.values.add(new ScatterValueAccumulator(column.type, column.dateMode));
            }
        }
    }

    /**
     * Wraps the request's single x/y axis into a one-element pair list so the rest of the builder
     * handles both request kinds alike.
     */
    public ScatterBuilder(PTScatterRequest request) {
        AxisDefPair pair = new AxisDefPair();
        pair.xAxis = request.xAxis;
        pair.yAxis = request.yAxis;
        this.multiple = false;
        initialize(request, Collections.singletonList(pair));
    }

    public ScatterBuilder(PTScatterMultiplePairsRequest request) {
        initialize(request, request.axisPairs);
    }

    /**
     * Sizes every per-pair array to axisPairs.size(); these arrays are indexed by pair position
     * everywhere else.
     */
    private void initialize(AbstractPTScatterRequest request, List<AxisDefPair> axisPairs) {
        this.request = request;
        this.columns = request.columns;
        this.filtered = request.isFiltered();
        this.axisPairs = axisPairs;
        this.beforeFilterRecords = new int[this.axisPairs.size()];
        this.gatheredForPairs = new int[this.axisPairs.size()];
        this.rawAfterFilterRecords = new int[this.axisPairs.size()];
        this.overviewPointCountsPerPair = new int[this.axisPairs.size()][];
        Arrays.fill(this.beforeFilterRecords, 0);
        Arrays.fill(this.gatheredForPairs, 0);
        Arrays.fill(this.rawAfterFilterRecords, 0);
    }

    /**
     * Runs the whole build in order: point budget, filters and facets, a first gather in OVERVIEW
     * or DETAIL mode, an optional DETAIL regather, then the response. Throws
     * PivotAllFilteredOutException when no point survives.
     */
    public PivotTableResponse buildFromLino(LinoReader linoReader) throws Exception {
        boolean overviewEnabled = Boolean.TRUE.equals(request.scatterOverviewEnabled);
        if (overviewEnabled) {
            // In OVERVIEW every record may be visited, since clustered output is limited by the
            // number of non-empty buckets.
            outputRows = (int) linoReader.nbRecords();
        } else {
            // DETAIL splits the smaller of the two caps evenly over the pairs. With 1,000,000
            // records, 2 pairs and a cap of 100,000, each pair gets 50,000 points. With 30,000
            // records, 2 × 30,000 fits under the cap, so every record is kept for both pairs.
            int maxRows = (int) Math.min(scatterSettings.maxNbOfRecords, request.maxRows);
            if (linoReader.nbRecords() * axisPairs.size() <= maxRows) {
                outputRows = (int) linoReader.nbRecords();
            } else {
                outputRows = maxRows / axisPairs.size();
            }
        }
        buildLinoFilters(request, linoReader);
        // Prepared pairs must exist before gathering, since the NA filters and gather steps look
        // up preparedAxesPairs by pair index.
        initializePreparedAxesPairs();

        // Facets are updated over every block, no matter how many points are later gathered.
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); ++blockIdx) {
            updateLinoFilterFacets(request, linoReader, blockIdx);
        }

        PTCommonScatterResponse.ScatterEffectiveMode initialMode = overviewEnabled
                ? PTCommonScatterResponse.ScatterEffectiveMode.OVERVIEW
                : PTCommonScatterResponse.ScatterEffectiveMode.DETAIL;
        PTCommonScatterResponse.ScatterEffectiveMode effectiveMode = initialMode;
        // A missing threshold becomes -1, which the check below treats as disabled because it
        // requires a positive value.
        long detailSwitchThreshold = request.scatterOverviewDetailRawPointThreshold == null
                ? -1L : request.scatterOverviewDetailRawPointThreshold.longValue();

        gatherPairsFromLino(linoReader, initialMode);
        // Largest filtered row count over all pairs; for a clustered pair this counts rows before
        // binning, so it measures how many raw points DETAIL would have to show.
        int maxRawCount = Arrays.stream(rawAfterFilterRecords).max().orElse(0);
        // Example: a threshold of 5,000 with a largest raw count of 3,200 switches to DETAIL,
        // while a count of 6,000 keeps the overview.
        if (overviewEnabled && detailSwitchThreshold > 0 && maxRawCount <= detailSwitchThreshold) {
            effectiveMode = PTCommonScatterResponse.ScatterEffectiveMode.DETAIL;
            logger.info(String.format("[scatter-overview][lino] rollback to DETAIL from OVERVIEW based on clustered bucket counts maxRaw=%d threshold=%d", maxRawCount, detailSwitchThreshold));
            // Gathered state must be cleared first, because the builders append and the count
            // arrays would otherwise carry over the overview pass.
            resetGatheredScatterData();
            gatherPairsFromLino(linoReader, PTCommonScatterResponse.ScatterEffectiveMode.DETAIL);
        }

        finishedPoints = Arrays.stream(gatheredForPairs).sum();
        // In OVERVIEW the total is the reader's record count, since clustered pairs leave
        // beforeFilterRecords at zero; in DETAIL it is the largest per-pair scan count.
        totalBeforeFilterRecords = effectiveMode == PTCommonScatterResponse.ScatterEffectiveMode.OVERVIEW
                ? linoReader.nbRecords() : Arrays.stream(beforeFilterRecords).max().orElse(finishedPoints);

        if (finishedPoints == 0) {
            throw new PivotAllFilteredOutException();
        }

        PTCommonScatterResponse response = buildResponse();
        response.scatterEffectiveMode = effectiveMode;
        return response;
    }

    /**
     * Chooses clustered or raw gathering for each pair; ScatterProgressivePolicy decides from both
     * axes and the mode, so pairs in one request may be gathered differently.
     */
    private void gatherPairsFromLino(LinoReader linoReader,
                                      PTCommonScatterResponse.ScatterEffectiveMode mode) throws IOException {
        for (int i = 0; i < axisPairs.size(); ++i) {
            boolean clustered = ScatterProgressivePolicy.shouldUseClusteredFirstPass(axisPairs.get(i).xAxis, axisPairs.get(i).yAxis, mode);
            if (clustered) {
                gatherClusteredPairFromLino(linoReader, i);
            } else {
                gatherRawPairFromLino(linoReader, i);
            }
        }
    }

    /**
     * preparedAxesPairs is cleared before reinitializing because initializePreparedAxesPairs
     * appends; without the clear, index i would still point at the first pass's builders.
     */
    private void resetGatheredScatterData() {
        Arrays.fill(beforeFilterRecords, 0);
        Arrays.fill(gatheredForPairs, 0);
        Arrays.fill(rawAfterFilterRecords, 0);
        Arrays.fill(overviewPointCountsPerPair, null);
        preparedAxesPairs.clear();
        initializePreparedAxesPairs();
    }

    /**
     * Creates, per axis pair, builders for x, y and each column in columns order, so values.get(j)
     * always belongs to columns.get(j), as the gather loops and buildResponse's axisIndex - 2
     * lookup assume.
     */
    private void initializePreparedAxesPairs() {
        for (AxisDefPair axisPair : axisPairs) {
            preparedAxesPairs.add(new PreparedAxisPair());

            BlockTmpData xAxis = new BlockTmpData();
            xAxis.type = axisPair.xAxis.type;
            xAxis.dateMode = axisPair.xAxis.dateMode;
            BlockTmpData yAxis = new BlockTmpData();
            yAxis.type = axisPair.yAxis.type;
            yAxis.dateMode = axisPair.yAxis.dateMode;

            initAxis(xAxis);
            initAxis(yAxis);
            preparedAxesPairs.get(preparedAxesPairs.size() - 1).x = xAxis;
            preparedAxesPairs.get(preparedAxesPairs.size() - 1).y = yAxis;

            for (Unaggregated column : columns) {
                BlockTmpData data = new BlockTmpData();
                data.type = column.type;
                data.dateMode = column.dateMode;
                initAxis(data);
                preparedAxesPairs.get(preparedAxesPairs.size() - 1).values.add(data);
            }
        }
    }

    /**
     * Copies filtered rows block by block until the pair's budget outputRows is reached; blocks
     * after that point are not read.
     */
    private void gatherRawPairFromLino(LinoReader linoReader, int pairIndex) throws IOException {
        AxisDefPair axisPair = axisPairs.get(pairIndex);
        for (int blockIdx = 0; blockIdx < linoReader.nblocks() && gatheredForPairs[pairIndex] < outputRows; ++blockIdx) {
            ColumnBlock xBlock = linoReader.readColumnBlock(axisPair.xAxis.column, blockIdx);
            // The x block read here serves both filtering and gathering, so it is read only once
            // per block.
            boolean[] filters = buildZoomedBlockFilters(linoReader, pairIndex, blockIdx, xBlock, true);
            // Every column gets the same filters and the same limit, so each builder stops at the
            // same row and values stay aligned across x, y and the columns.
            int toGather = outputRows - gatheredForPairs[pairIndex];
            GatheredBlockMeta res = gatherDataBlock(xBlock, preparedAxesPairs.get(pairIndex).x, filters, toGather);
            gatherDataBlock(linoReader, axisPair.yAxis.column, preparedAxesPairs.get(pairIndex).y, blockIdx, filters, toGather);

            for (int j = 0; j < columns.size(); j++) {
                gatherDataBlock(linoReader, columns.get(j).column, preparedAxesPairs.get(pairIndex).values.get(j), blockIdx, filters, toGather);
            }

            // Counts from the x gather stand for the whole row, since all columns stopped at the
            // same row.
            beforeFilterRecords[pairIndex] += res.beforeFilterRecords;
            gatheredForPairs[pairIndex] += res.gatheredInBlock;
            rawAfterFilterRecords[pairIndex] += res.rawAfterFilterRecords;
        }
    }

    /**
     * Bins filtered rows into an x/y grid over the pair's extents and emits one aggregated point
     * per non-empty bucket. Falls back to raw gathering when the extents or bucket steps are
     * unusable.
     */
    private void gatherClusteredPairFromLino(LinoReader linoReader, int pairIndex) throws IOException {
        AxisDefPair axisPair = axisPairs.get(pairIndex);
        ScatterProgressivePolicy.ScatterAxisExtents extents = computeScatterAxisExtents(linoReader, pairIndex);
        if (extents == null || !extents.isValid()) {
            logger.info(String.format("[scatter-overview][lino] clustered fallback to raw pair=%d reason=invalid_extents", pairIndex));
            gatherRawPairFromLino(linoReader, pairIndex);
            return;
        }
        ScatterClusterBuckets.BucketGrid bucketGrid = ScatterClusterBuckets.computeBucketGrid(request);
        int xBuckets = bucketGrid.xBuckets;
        int yBuckets = bucketGrid.yBuckets;
        // Example: x from 0 to 100 with 10 buckets gives a step of 10, so x = 37 falls in bucket
        // floor(3.7) = 3.
        double xStep = (extents.xMax - extents.xMin) / xBuckets;
        double yStep = (extents.yMax - extents.yMin) / yBuckets;
        // A zero step occurs when all values on an axis share one value; dividing by it would not
        // give usable bucket indexes.
        if (xStep <= 0.0 || yStep <= 0.0) {
            logger.info(String.format("[scatter-overview][lino] clustered fallback to raw pair=%d reason=invalid_bucket_step", pairIndex));
            gatherRawPairFromLino(linoReader, pairIndex);
            return;
        }

        // At least one bucket may be emitted even when the budget is zero.
        int perPairCap = Math.max(1, outputRows);
        // Insertion order is kept, so buckets are emitted in the order their first row was met,
        // and the cap drops the buckets found last.
        Map<Long, ScatterClusterBucket> buckets = new LinkedHashMap<>();
        int eligibleBeforeClustering = 0;
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); ++blockIdx) {
            ColumnBlock xBlock = linoReader.readColumnBlock(axisPair.xAxis.column, blockIdx);
            ColumnBlock yBlock = linoReader.readColumnBlock(axisPair.yAxis.column, blockIdx);
            // Unlike raw gathering, the y block is passed in because this loop also needs its
            // values; zoom ranges are applied after NA filtering.
            boolean[] filters = buildBaseBlockFilters(linoReader, pairIndex, blockIdx, xBlock, true, yBlock);
            applyScatterZoomRangesOnBlock(linoReader, blockIdx, filters, pairIndex);
            List<ColumnBlock> valueBlocks = new ArrayList<>(columns.size());
            for (Unaggregated column : columns) {
                valueBlocks.add(linoReader.readColumnBlock(column.column, blockIdx));
            }
            for (int rowIdx = 0; rowIdx < xBlock.nbRecords(); ++rowIdx) {
                if (!filters[rowIdx]) {
                    continue;
                }
                // Counts every row that passes the filters, whatever bucket it lands in; this
                // becomes the pair's raw count.
                eligibleBeforeClustering++;
                double xValue = xBlock.doubles[rowIdx];
                double yValue = yBlock.doubles[rowIdx];
                // An x equal to xMax computes index xBuckets, one past the last bucket, before
                // clampBucketIndex is applied.
                int xBucket = ScatterClusterBuckets.clampBucketIndex((int) Math.floor((xValue - extents.xMin) / xStep), xBuckets);
                int yBucket = ScatterClusterBuckets.clampBucketIndex((int) Math.floor((yValue - extents.yMin) / yStep), yBuckets);
                long bucketKey = ScatterClusterBuckets.composeBucketKey(xBucket, yBucket);
                // Each bucket's accumulators are created on the first row mapped to it, with one
                // per column.
                ScatterClusterBucket bucket = buckets.computeIfAbsent(bucketKey, k -> new ScatterClusterBucket(axisPair, columns));
                updateAccumulator(bucket.x, xBlock, rowIdx);
                updateAccumulator(bucket.y, yBlock, rowIdx);
                for (int colIdx = 0; colIdx < columns.size(); ++colIdx) {
                    updateAccumulator(bucket.values.get(colIdx), valueBlocks.get(colIdx), rowIdx);
                }
            }
        }

        int emitted = 0;
        int[] pointCounts = new int[Math.min(perPairCap, buckets.size())];
        for (ScatterClusterBucket bucket : buckets.values()) {
            if (emitted >= perPairCap) {
                break;
            }
            appendAccumulatorValue(preparedAxesPairs.get(pairIndex).x, bucket.x);
            appendAccumulatorValue(preparedAxesPairs.get(pairIndex).y, bucket.y);
            for (int colIdx = 0; colIdx < columns.size(); ++colIdx) {
                appendAccumulatorValue(preparedAxesPairs.get(pairIndex).values.get(colIdx), bucket.values.get(colIdx));
            }
            // The x accumulator's count is the number of rows with a non-NaN x value in this
            // bucket, recorded as the row count behind this point.
            pointCounts[emitted] = bucket.x.count;
            emitted++;
        }
        // For a clustered pair the kept count is the number of buckets emitted and the raw count
        // is every eligible row; beforeFilterRecords is left untouched.
        gatheredForPairs[pairIndex] = emitted;
        rawAfterFilterRecords[pairIndex] = eligibleBeforeClustering;
        overviewPointCountsPerPair[pairIndex] = emitted == pointCounts.length ? pointCounts : Arrays.copyOf(pointCounts, emitted);
    }

    /**
     * Uses extents given by the request's zoom ranges when there are any. Otherwise scans all
     * blocks for the min and max of rows that pass the base filters and x/y NA checks, without the
     * column NA filter or zoom ranges. Returns null when isValid rejects the result, which the
     * caller treats as a fallback to raw.
     */
    private ScatterProgressivePolicy.ScatterAxisExtents computeScatterAxisExtents(LinoReader linoReader, int pairIndex) throws IOException {
        AxisDefPair axisPair = axisPairs.get(pairIndex);
        ScatterProgressivePolicy.ScatterAxisExtents extentsFromRequest = ScatterProgressivePolicy.getScatterAxisExtentsFromZoomRanges(request, pairIndex, axisPair);
        if (extentsFromRequest != null) {
            return extentsFromRequest;
        }

        double xMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); ++blockIdx) {
            ColumnBlock xBlock = linoReader.readColumnBlock(axisPair.xAxis.column, blockIdx);
            ColumnBlock yBlock = linoReader.readColumnBlock(axisPair.yAxis.column, blockIdx);
            boolean[] filters = buildBaseBlockFilters(linoReader, pairIndex, blockIdx, xBlock, false, yBlock);
            for (int rowIdx = 0; rowIdx < xBlock.nbRecords(); ++rowIdx) {
                if (!filters[rowIdx]) {
                    continue;
                }
                double x = xBlock.doubles[rowIdx];
                double y = yBlock.doubles[rowIdx];
                if (x < xMin) xMin = x;
                if (x > xMax) xMax = x;
                if (y < yMin) yMin = y;
                if (y > yMax) yMax = y;
            }
        }
        ScatterProgressivePolicy.ScatterAxisExtents extents = new ScatterProgressivePolicy.ScatterAxisExtents(xMin, xMax, yMin, yMax);
        if (!extents.isValid()) {
            logger.info(String.format("[scatter-overview][lino] extents invalid pair=%d", pairIndex));
        }
        return extents.isValid() ? extents : null;
    }

    /**
     * Base filters plus zoom ranges, for raw gathering, where the y block is read only for NA
     * filtering.
     */
    private boolean[] buildZoomedBlockFilters(LinoReader linoReader,
                                              int pairIndex,
                                              int blockIdx,
                                              ColumnBlock xBlock,
                                              boolean withColumnsNAFilter) throws IOException {
        boolean[] filters = buildBaseBlockFilters(linoReader, pairIndex, blockIdx, xBlock, withColumnsNAFilter, null);
        applyScatterZoomRangesOnBlock(linoReader, blockIdx, filters, pairIndex);
        return filters;
    }

    /**
     * Builds one keep flag per row of the block: the request's filters, or all true when
     * unfiltered, then removal of rows missing x or y, and optionally of rows missing any
     * non-tooltip column. The array is sized from xBlock, so every block used must hold the same
     * number of rows.
     */
    private boolean[] buildBaseBlockFilters(LinoReader linoReader,
                                            int pairIndex,
                                            int blockIdx,
                                            ColumnBlock xBlock,
                                            boolean withColumnsNAFilter,
                                            ColumnBlock providedYBlock) throws IOException {
        boolean[] filters = new boolean[xBlock.nbRecords()];
        if (filtered) {
            filterLinoBlock(request, linoReader, blockIdx, filters);
        } else {
            Arrays.fill(filters, true);
        }
        filterNAOnBlock(xBlock, preparedAxesPairs.get(pairIndex).x, filters);
        // Reuses the caller's y block when one is given, so the column is not read twice.
        ColumnBlock yBlock = providedYBlock != null
                ? providedYBlock
                : linoReader.readColumnBlock(axisPairs.get(pairIndex).yAxis.column, blockIdx);
        filterNAOnBlock(yBlock, preparedAxesPairs.get(pairIndex).y, filters);
        if (withColumnsNAFilter) {
            for (int j = 0; j < columns.size(); j++) {
                // Tooltip columns are skipped, so a missing tooltip value does not remove the
                // point.
                if (!columns.get(j).id.startsWith("tooltip")) {
                    filterNAOnBlock(linoReader, columns.get(j).column, preparedAxesPairs.get(pairIndex).values.get(j), filters, blockIdx);
                }
            }
        }
        return filters;
    }

    /**
     * Clears the flags of rows outside any zoom range for this pair. NaN values are removed and
     * bounds are inclusive: with min 10 and max 20, the values 10 and 20 stay while 20.5 goes.
     */
    private void applyScatterZoomRangesOnBlock(LinoReader linoReader,
                                               int blockIdx,
                                               boolean[] filters,
                                               int pairIndex) throws IOException {
        List<ScatterClusterRange> ranges = getScatterZoomRangesForPair(pairIndex);
        if (ranges.isEmpty()) {
            return;
        }
        for (ScatterClusterRange range : ranges) {
            ColumnBlock block = linoReader.readColumnBlock(range.column, blockIdx);
            for (int rowIdx = 0; rowIdx < block.nbRecords(); ++rowIdx) {
                // Rows already removed are skipped, so earlier filters are never undone.
                if (!filters[rowIdx]) {
                    continue;
                }
                double value = block.doubles[rowIdx];
                if (Double.isNaN(value)) {
                    filters[rowIdx] = false;
                } else if (range.minValue != null && value < range.minValue) {
                    filters[rowIdx] = false;
                } else if (range.maxValue != null && value > range.maxValue) {
                    filters[rowIdx] = false;
                }
            }
        }
    }

    /**
     * Selects the request's zoom ranges that apply to this pair. A range with no pairIndex applies
     * to every pair. Only ranges on the pair's x or y column, of NUMERICAL or DATE type, with at
     * least one bound, are kept.
     */
    private List<ScatterClusterRange> getScatterZoomRangesForPair(int pairIndex) {
        if (request.scatterZoomRanges == null || request.scatterZoomRanges.isEmpty()) {
            return Collections.emptyList();
        }
        String xColumn = axisPairs.get(pairIndex).xAxis.column;
        String yColumn = axisPairs.get(pairIndex).yAxis.column;
        List<ScatterClusterRange> ranges = new ArrayList<>(2);
        for (AbstractPTScatterRequest.ScatterZoomRange range : request.scatterZoomRanges) {
            if (range == null || range.column == null) {
                continue;
            }
            if (range.pairIndex != null && range.pairIndex.intValue() != pairIndex) {
                continue;
            }
            if (!xColumn.equals(range.column) && !yColumn.equals(range.column)) {
                continue;
            }
            boolean isRangeType = range.type == AxisDef.Type.NUMERICAL || range.type == AxisDef.Type.DATE;
            if (isRangeType && (range.minValue != null || range.maxValue != null)) {
                ranges.add(new ScatterClusterRange(range.column, range.minValue, range.maxValue));
            }
        }
        return ranges;
    }

    /**
     * Adds one row's value to the accumulator; NaN numbers and dates and null strings are ignored
     * and do not raise count.
     */
    private void updateAccumulator(ScatterValueAccumulator accumulator, ColumnBlock block, int rowIdx) throws IOException {
        switch (accumulator.type) {
            case NUMERICAL:
                double numValue = block.doubles[rowIdx];
                if (Double.isNaN(numValue)) {
                    return;
                }
                accumulator.sum += numValue;
                accumulator.count += 1;
                break;
            case DATE:
                double dateValue = block.doubles[rowIdx];
                if (Double.isNaN(dateValue)) {
                    return;
                }
                if (dateValue < accumulator.minNumeric) {
                    accumulator.minNumeric = dateValue;
                }
                accumulator.count += 1;
                break;
            case ALPHANUM:
                String stringValue = block.getAsStringSlow(rowIdx);
                if (stringValue == null) {
                    return;
                }
                if (accumulator.minString == null || stringValue.compareTo(accumulator.minString) < 0) {
                    accumulator.minString = stringValue;
                }
                accumulator.count += 1;
                break;
            case GEOMETRY:
            case GEOPOINT:
                throw new IllegalArgumentException("A column of type POINT or GEOMETRY can not be used for this kind of chart");
        }
    }

    /**
     * Writes the accumulator's reduced value to the builder. NUMERICAL gives the mean, e.g. values
     * 2, 4 and 9 give 15 / 3 = 5. DATE gives the earliest date, as a long in RANGE mode or a
     * formatted string otherwise. ALPHANUM gives the smallest string. Empty accumulators append
     * empty data, so every builder keeps one entry per bucket.
     */
    private void appendAccumulatorValue(BlockTmpData data, ScatterValueAccumulator accumulator) {
        switch (accumulator.type) {
            case NUMERICAL:
                if (accumulator.count <= 0) {
                    data.dblBuilder.addEmptyData();
                } else {
                    data.dblBuilder.add(accumulator.sum / accumulator.count);
                }
                break;
            case DATE:
                if (accumulator.count <= 0) {
                    if (accumulator.dateMode == Unaggregated.DateMode.RANGE) {
                        data.longBuilder.addEmptyData();
                    } else {
                        data.strBuilder.addEmptyData();
                    }
                } else {
                    // Dates are held as doubles and truncated to long before use.
                    long value = (long) accumulator.minNumeric;
                    if (accumulator.dateMode == Unaggregated.DateMode.RANGE) {
                        data.longBuilder.add(value);
                    } else {
                        data.strBuilder.addData(dateHelper.getValue(value, accumulator.dateMode));
                    }
                }
                break;
            case ALPHANUM:
                if (accumulator.minString == null) {
                    data.strBuilder.addEmptyData();
                } else {
                    data.strBuilder.addData(accumulator.minString);
                }
                break;
            case GEOMETRY:
            case GEOPOINT:
                throw new IllegalArgumentException("A column of type POINT or GEOMETRY can not be used for this kind of chart");
        }
    }

    /**
     * Build a response for the previously requested data
     */
    private PTCommonScatterResponse buildResponse() throws JSONException {
        // Builds one payload per pair and either adds it to the multi-pair response or fills the
        // single-pair one.
        PTCommonScatterResponse resp;
        if (multiple) {
            resp = new PTScatterMultiplePairsResponse();
        } else {
            resp = new PTScatterResponse();
        }

        for (int i = 0; i < this.preparedAxesPairs.size(); ++i) {
            // A copy of i is needed because the lambda can capture only effectively final
            // variables.
            int pairIndex = i;
            // axisIndex 0 maps to x, 1 to y, and 2 onward to columns shifted by two, e.g.
            // axisIndex 3 reads values.get(1).
            ScatterResponseUtils.ScatterPairPayload payload = ScatterResponseUtils.buildPairPayload(axisPairs.get(pairIndex).xAxis, axisPairs.get(pairIndex).yAxis, columns,
                    axisIndex -> {
                        if (axisIndex == 0) {
                            return fromBlock(this.preparedAxesPairs.get(pairIndex).x);
                        }
                        if (axisIndex == 1) {
                            return fromBlock(this.preparedAxesPairs.get(pairIndex).y);
                        }
                        return fromBlock(this.preparedAxesPairs.get(pairIndex).values.get(axisIndex - 2));
                    }, overviewPointCountsPerPair[pairIndex],
                    gatheredForPairs[pairIndex], rawAfterFilterRecords[pairIndex]);
            if (multiple) {
                assert resp instanceof PTScatterMultiplePairsResponse;
                ScatterResponseUtils.addPairPayload((PTScatterMultiplePairsResponse) resp, payload, request.encodeValues);
            } else {
                assert resp instanceof PTScatterResponse;
                ScatterResponseUtils.populateSingleResponse((PTScatterResponse) resp, payload, request.encodeValues);
            }
        }

        computeFilterFacets(request, resp);

        // Counts use the largest value over the pairs; finishedPoints is only a fallback for an
        // empty pair list.
        resp.setRecordCounts(totalBeforeFilterRecords,
                Arrays.stream(gatheredForPairs).max().orElse(finishedPoints));
        resp.rawAfterFilterRecords = Arrays.stream(rawAfterFilterRecords).max().orElse(finishedPoints);

        return resp;
    }


    /**
     * Record counts from one gatherDataBlock call.
     */
    public static class GatheredBlockMeta {
        public int beforeFilterRecords;
        public int gatheredInBlock;
        public int rawAfterFilterRecords;

        public GatheredBlockMeta() {
            this.gatheredInBlock = 0;
            this.beforeFilterRecords = 0;
            this.rawAfterFilterRecords = 0;
        }
    }

    /**
     * Append the values of the rows kept by the filters to data. Returns the record counts for this block.
     *
     * @param block    column block to be gathered
     * @param data     order/data to be populated
     * @param filters  filters to apply to this gathered block
     * @param toGather gather only this number of points at most
     */
    public GatheredBlockMeta gatherDataBlock(ColumnBlock block, BlockTmpData data, boolean[] filters, int toGather) throws IOException {
        // Scanning stops as soon as toGather points are kept, so beforeFilterRecords counts only
        // the rows scanned. Example: with toGather 5 and every other row kept, rows 0 to 8 are
        // scanned, giving 9 before filtering and 5 kept.
        GatheredBlockMeta res = new GatheredBlockMeta();

        for (int i = 0; i < block.nbRecords() && res.gatheredInBlock < toGather; ++i) {
            res.beforeFilterRecords++;
            if (filters[i]) {
                // rawAfterFilterRecords and gatheredInBlock rise together, so they are equal
                // whenever this method returns.
                res.rawAfterFilterRecords++;
                switch (data.type) {
                    case NUMERICAL:
                        data.dblBuilder.add(block.doubles[i]);
                        break;
                    case DATE:
                        // RANGE dates stay numeric as longs; other date modes are turned into
                        // strings by the date helper.
                        if (data.dateMode == Unaggregated.DateMode.RANGE) {
                            data.longBuilder.add((long) (block.doubles[i]));
                        } else {
                            data.strBuilder.addData(dateHelper.getValue((long) (block.doubles[i]), data.dateMode));
                        }
                        break;
                    case ALPHANUM:
                        data.strBuilder.addData(block.getAsStringSlow(i));
                        break;
                    case GEOMETRY:
                    case GEOPOINT:
                        throw new IllegalArgumentException("A column of type POINT or GEOMETRY can not be used for this kind of chart");
                }
                ++res.gatheredInBlock;
            }
        }
        return res;
    }

    /**
     * Overload for columns other than the one the filters were built from; passing the same
     * filters and limit keeps its rows aligned with x.
     */
    public void gatherDataBlock(LinoReader linoReader, String column, BlockTmpData data, int blockIdx, boolean[] filters, int toGather) throws IOException {
        if (toGather <= 0) {
            // nothing left to gather, skip reading the column
            return;
        }
        ColumnBlock block = linoReader.readColumnBlock(column, blockIdx);

        gatherDataBlock(block, data, filters, toGather);
    }
}
