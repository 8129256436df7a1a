/*
 * Builds a per-block row mask that keeps a row only when it passes the request's standard filters
 * and its bins on every axis land in a kept cell of the main aggregated response. The constructor
 * builds, for each axis, a lookup from the bins the shared axis handlers produce to the response's
 * bin positions: by first matching label on normal axes, or by first matching hexbin bin index on
 * the first two axes of a hexbin request. maskBlock then computes bins per row, translates them
 * into response coordinates and reads the context's keptCells at the flat offset given by
 * context.loc. Each block's mask is computed once and cached.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.AxisElt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Row mask applying existing filters, and "remapping bins" to keep only the rows
 * whose bins fall into a kept cell of the main aggregated request */
class MainAggregatedRequestExternalRowMask implements PivotTableBuilder.ExternalRowMask {
    private final AggregationFilterMaskContext context;
    private final StandardFilterMaskComputer standardFilterMaskComputer;
    private final AxisHandler[] axisHandlers;
    /**
     * One entry per axis; the entry is null for the two hexbin axes and otherwise maps a raw
     * handler bin to a response bin or -1.
     */
    private final List<int[]> rawAxisBinToResponseBin = new ArrayList<>();
    /**
     * One entry per axis; only the two hexbin axes get a non-empty map, from hexbin bin index to
     * response bin position.
     */
    private final List<Map<Integer, Integer>> responseAxisBinIndexToBin = new ArrayList<>();
    /**
     * Indexed by block; a null slot means that block has not been masked yet.
     */
    private final boolean[][] blockMaskCache;
    private final boolean hexbin;
    private final double hexbinXMin;
    private final double hexbinXMax;
    private final double hexbinYMin;
    private final double hexbinYMax;

    MainAggregatedRequestExternalRowMask(AggregationFilterMaskContext context, LinoReader linoReader) throws IOException {
        this.context = context;
        this.standardFilterMaskComputer = new StandardFilterMaskComputer(context.request, linoReader);
        this.axisHandlers = context.axisHandlers; // Reuse the axis handlers of the context
        this.blockMaskCache = new boolean[linoReader.nblocks()][];
        this.hexbin = context.request.hexbin;
        for (int axis = 0; axis < axisHandlers.length; axis++) {
            Map<String, Integer> labelToBin = new HashMap<>();
            Map<Integer, Integer> binIndexToBin = new HashMap<>();
            // When several response bins share a label or bin index, the lowest bin position wins,
            // because later occurrences are skipped.
            for (int bin = 0; bin < context.axisLabels[axis].size(); bin++) {
                AxisElt axisElt = context.axisLabels[axis].get(bin);
                // Hexbin is a special case because we look at the actual bin indexes tracked by the hexbin builder
                // The bins' label are not easy to map as several scales of hexbins can show the same label
                if (hexbin && axis < 2) {
                    if (!binIndexToBin.containsKey(axisElt.binIndex)) { // we only keep the first occurrence of the bin index
                        binIndexToBin.put(axisElt.binIndex, bin);
                    }
                } else {
                    String axisLabel = axisElt.label;
                    if (!labelToBin.containsKey(axisLabel)) { // we only keep the first occurrence of the label in the bins
                        labelToBin.put(axisLabel, bin);
                    }
                }
            }
            responseAxisBinIndexToBin.add(binIndexToBin);
            if (hexbin && axis < 2) {
                rawAxisBinToResponseBin.add(null);
            } else {
                // Raw axis elts are matched to the response bins on their labels only
                List<AxisElt> rawAxisElts = axisHandlers[axis].getAxisElts();
                // Raw bins without a matching response bin are mapped to -1 and ignored
                int[] rawBinToResponseBin = new int[rawAxisElts.size()];
                Arrays.fill(rawBinToResponseBin, -1);
                for (int rawBin = 0; rawBin < rawAxisElts.size(); rawBin++) {
                    Integer responseBin = labelToBin.get(rawAxisElts.get(rawBin).label);
                    if (responseBin != null) {
                        rawBinToResponseBin[rawBin] = responseBin;
                    }
                }
                rawAxisBinToResponseBin.add(rawBinToResponseBin);
            }
        }
        // Hexbin bounds must be finite with max strictly greater than min on both axes, otherwise
        // construction fails; for non-hexbin requests the bounds are set to NaN.
        if (hexbin) {
            HexbinTensorPivotBuilder.HexbinBounds hexbinBounds = context.hexbinBounds;
            if (hexbinBounds == null) {
                throw new IllegalArgumentException("Cannot evaluate aggregation-filter mask on hexbin request: missing hexbin bounds in evaluation context");
            }
            if (!Double.isFinite(hexbinBounds.xMin()) || !Double.isFinite(hexbinBounds.xMax())
                    || !Double.isFinite(hexbinBounds.yMin()) || !Double.isFinite(hexbinBounds.yMax())
                    || hexbinBounds.xMax() <= hexbinBounds.xMin() || hexbinBounds.yMax() <= hexbinBounds.yMin()) {
                throw new IllegalArgumentException("Cannot evaluate aggregation-filter mask on hexbin request: invalid hexbin bounds in evaluation context");
            }
            this.hexbinXMin = hexbinBounds.xMin();
            this.hexbinXMax = hexbinBounds.xMax();
            this.hexbinYMin = hexbinBounds.yMin();
            this.hexbinYMax = hexbinBounds.yMax();
        } else {
            this.hexbinXMin = Double.NaN;
            this.hexbinXMax = Double.NaN;
            this.hexbinYMin = Double.NaN;
            this.hexbinYMax = Double.NaN;
        }
    }

    @Override
    public boolean[] maskBlock(LinoReader linoReader, int blockIdx) throws IOException {
        // The cached array is returned as is, so callers share the same instance for a block.
        if (blockMaskCache[blockIdx] != null) return blockMaskCache[blockIdx];
        int nbRecords = LinoUtils.nbRecords(linoReader, blockIdx);
        boolean[] mask = new boolean[nbRecords];

        // A bit exotic but it makes sense to support standard filters
        boolean[] standardFilters = standardFilterMaskComputer.computeBlockMask(linoReader, blockIdx, nbRecords);

        ColumnBlock xAxisBlock = null;
        ColumnBlock yAxisBlock = null;
        // On hexbin requests the first two axes are binned from raw x and y doubles per row, not
        // through their axis handlers.
        if (hexbin) {
            xAxisBlock = linoReader.readColumnBlock(context.request.axes[0].column, blockIdx);
            yAxisBlock = linoReader.readColumnBlock(context.request.axes[1].column, blockIdx);
        }

        int[][] binsByAxis = new int[axisHandlers.length][];
        for (int axis = 0; axis < axisHandlers.length; axis++) {
            if (hexbin && axis < 2) continue;
            binsByAxis[axis] = new int[nbRecords];
            ColumnBlock axisBlock = linoReader.readColumnBlock(context.request.axes[axis].column, blockIdx);
            // Bins are computed for every non-hexbin axis up front, with the standard filter mask
            // passed to the handler, before rows are examined one by one.
            axisHandlers[axis].getBins(axisBlock, binsByAxis[axis], standardFilters);
        }

        // Both arrays are reused across rows; coordinates is read by context.loc only when every
        // axis of the current row was assigned, so values left from an earlier row are never used.
        int[] coordinates = new int[axisHandlers.length];
        int[] hexBins = new int[2];
        for (int row = 0; row < nbRecords; row++) {
            if (standardFilters == null || standardFilters[row]) {
                boolean rowKept = true;
                if (hexbin) {
                    // Fills hexBins with the x and y bin indexes and reports whether the point is
                    // kept inside the hexbin grid.
                    rowKept = HexbinTensorPivotBuilder.computeHexbinBins(
                            xAxisBlock.doubles[row], yAxisBlock.doubles[row],
                            hexbinXMin, hexbinXMax, hexbinYMin, hexbinYMax,
                            context.request.hexbinXHexagons, context.request.hexbinYHexagons,
                            context.request.computeSubTotals, hexBins
                    );
                }

                for (int axis = 0; axis < axisHandlers.length && rowKept; axis++) {
                    if (hexbin && axis < 2) {
                        // A hexbin index that does not appear in the response drops the row.
                        Integer responseBin = responseAxisBinIndexToBin.get(axis).get(hexBins[axis]);
                        if (responseBin == null) {
                            rowKept = false;
                            break;
                        }
                        coordinates[axis] = responseBin;
                    } else {
                        int rawBin = binsByAxis[axis][row];
                        int[] rawBinToResponseBin = rawAxisBinToResponseBin.get(axis);
                        // Negative raw bins and bins beyond the mapping both drop the row before
                        // the mapping is indexed.
                        if (rawBin < 0 || rawBin >= rawBinToResponseBin.length) {
                            rowKept = false;
                            break;
                        }
                        int responseBin = rawBinToResponseBin[rawBin];
                        if (responseBin < 0) {
                            rowKept = false;
                            break;
                        }
                        coordinates[axis] = responseBin;
                    }
                }
                if (rowKept) {
                    // Only rows with a full set of response coordinates reach this lookup into the
                    // main request's kept cells.
                    rowKept = context.keptCells[context.loc(coordinates)];
                }
                mask[row] = rowKept;
            } else {
                mask[row] = false;
            }
        }
        blockMaskCache[blockIdx] = mask;
        return mask;
    }
}
