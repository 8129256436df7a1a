/*
 * Builds a multi-pass pivot tensor whose first two axes are hexagonal bins over x and y, with any
 * further axes handled by their regular AxisHandlers. Pass 1 records the x and y minimum and
 * maximum in fields while handlers 2 and up observe their columns. endPass1 sizes the hex axes one
 * bin larger than their hexagon counts. getAxisBins and sortAndPruneAxis both derive hexagon
 * positions from the recorded ranges, so they depend on pass 1 having finished. computeHexbinBins
 * holds the geometry and is static, taking the ranges and counts as arguments.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HexbinTensorPivotBuilder extends TensorPivotBuilder implements MultipassPivotTableBuilder {

    /**
     * Bounds start at the infinities so the first non-NaN value replaces them. If no such value is
     * seen, the ranges stay non-finite and computeHexbinBins rejects every row.
     */
    double xMin = Double.POSITIVE_INFINITY;
    double xMax = Double.NEGATIVE_INFINITY;
    double yMin = Double.POSITIVE_INFINITY;
    double yMax = Double.NEGATIVE_INFINITY;

    public HexbinTensorPivotBuilder(PivotTableTensorRequest request, AxisHandler[] handlers) {
        super(request, handlers);
    }

    public HexbinTensorPivotBuilder(PivotTableTensorRequest request, AxisHandler[] handlers, VariablesContext variablesContext, LinoReader linoReader, PivotTableBuilder.ExternalRowMask externalRowMask) {
        super(request, handlers, variablesContext, linoReader, externalRowMask);
    }

    /**
     * Immutable snapshot of the four bounds recorded in pass 1.
     */
    public record HexbinBounds(double xMin, double xMax, double yMin, double yMax) {
    }

    HexbinBounds getHexbinBounds() {
        return new HexbinBounds(xMin, xMax, yMin, yMax);
    }

    @Override
    public void addPass1(ColumnBlock[] axisColumns, LinoReader linoReader, int blockIdx) throws IOException {
        // The x and y ranges are tracked over rows passing the user filters only. The combined
        // mask that includes the external mask is used only for observing the other axes.
        int numRows = axisColumns[0].nbRecords();
        boolean[] filters = null;
        if (filtered) {
            filters = new boolean[numRows];
            filterLinoBlock(request, linoReader, blockIdx, filters);
        }

        // combine user and internal filters
        boolean[] externalMask = getExternalMaskForBlock(linoReader, blockIdx, numRows);
        boolean[] combinedFilters = combineFilters(filters, externalMask, numRows);

        // For hexbins, we have a very specific setup for x and y axes
        // We'll first determine the ranges for all columns (trivial, just watch local x and y)
        // Than, have these ranges to reset the internalBins to have finer buckets
        for (int r = 0; r < numRows; r++) {
            // A null filter array means every row counts. NaN is skipped on each coordinate
            // independently, so a row can widen x but not y.
            if (filters == null || filters[r]) {
                double dx = axisColumns[0].doubles[r];
                if (!Double.isNaN(dx)) {
                    xMin = Math.min(xMin, dx);
                    xMax = Math.max(xMax, dx);
                }

                double dy = axisColumns[1].doubles[r];
                if (!Double.isNaN(dy)) {
                    yMin = Math.min(yMin, dy);
                    yMax = Math.max(yMax, dy);
                }
            }
        }

        // now, for all axes past the first two (the hexbin x and y axes), do classical pivot
        for (int i = 2; i < handlers.length; i++) {

            // Fixed-count axes observe with the user filters alone; all other axes observe with
            // the combined filters.
            boolean[] observationFilters = isFixedNbAxis(i) ? filters : combinedFilters;
            handlers[i].observe(axisColumns[i], observationFilters);
        }
    }

    @Override
    public void endPass1() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        int[] numBins = new int[numAxes];
        // Example: 10 hexagons give 11 bins, indices 0 to 10. With subtotals, computeHexbinBins
        // clamps rows to 9, leaving index 10 for the total. Without subtotals, index 10 holds real
        // cells.
        numBins[0] = request.hexbinXHexagons + 1;
        numBins[1] = request.hexbinYHexagons + 1;
        // Fill in sizes for other dimensions, create special "all" bin if required
        for (int i = 2; i < numAxes; i++) {
            // Other axes get one extra bin for the total only when subtotals are computed.
            numBins[i] = handlers[i].getNbBins() + (this.computeSubTotals ? 1 : 0);
        }
        endPass1(numBins);

        logger.infoV("End of binning xHex=%d, yHex=%d xMin=%f xMax=%f yMin=%f yMax=%f",
                request.hexbinXHexagons, request.hexbinYHexagons,
                xMin, xMax, yMin, yMax);
    }

    /**
     * Rows that fail the filters keep whatever value their slots already had. Rows with a NaN
     * coordinate or a degenerate range get -1 on both hex axes. With subtotals, the returned sizes
     * drop the total bin: the hexagon counts for x and y, and the handler bin counts for the other
     * axes.
     */
    protected int[] getAxisBins(ColumnBlock[] axisColumns, boolean[] filters, int[][] internalBins) {
        int[] hexbinXInternalBins = internalBins[0];
        int[] hexbinYInternalBins = internalBins[1];

        int[] xyOut = new int[2];
        for (int i = 0; i < axisColumns[0].nbRecords(); i++) {
            if (filters == null || filters[i]) {
                double vx = axisColumns[0].doubles[i];
                double vy = axisColumns[1].doubles[i];

                if (computeHexbinBins(vx, vy, xMin, xMax, yMin, yMax, request.hexbinXHexagons, request.hexbinYHexagons, computeSubTotals, xyOut)) {
                    hexbinXInternalBins[i] = xyOut[0];
                    hexbinYInternalBins[i] = xyOut[1];
                } else {
                    hexbinXInternalBins[i] = -1;
                    hexbinYInternalBins[i] = -1;
                }
            }
        }

        // now, for all axes past the first two (the hexbin x and y axes), do classical pivot
        for (int i = 2; i < numAxes; i++) {
            handlers[i].getBins(axisColumns[i], internalBins[i], filters);
        }


        // Without subtotals, the bin counts are unchanged
        if (!computeSubTotals) {
            return null;
        }

        int[] newInternalNbDims = new int[numAxes];
        // Hexbin bins are same as non cutoffed ones
        newInternalNbDims[0] = request.hexbinXHexagons;
        newInternalNbDims[1] = request.hexbinYHexagons;
        // Fill in sizes for other dimensions
        for (int i = 2; i < numAxes; i++) {
            newInternalNbDims[i] = handlers[i].getNbBins();
        }
        return newInternalNbDims;
    }

    @Override
    protected AxisHandler.Axis sortAndPruneAxis(AxisDef axis, AxisHandler axisHdl, AxisSortPrune axisSP, int axisNum, boolean computeAxisTotal) {
        // Axes 0 and 1 are the hex axes; any later axis goes through the standard sort and prune.
        if (axisNum > 1) {
            // For non hexbin axis, use standard sort/prune
            return super.sortAndPruneAxis(axis, axisHdl, axisSP, axisNum, computeAxisTotal);
        }

        AxisHandler.Axis ret = new AxisHandler.Axis();
        List<NumericalAxisElt> axisElts = new ArrayList<>();

        if (axisNum == 0) {
            // Example: xMin 0, xMax 100 and 10 hexagons give centres 0, 10, ..., 90 (and 100
            // without subtotals), each spanning ±5.
            double xRange = (xMax - xMin) / request.hexbinXHexagons;
            // With subtotals, only the hexagon count of centres is listed, and the last bin index
            // is left for the total element. Without subtotals, one more centre is listed,
            // matching the extra bin sized in endPass1.
            for (int i = 0; i < request.hexbinXHexagons + (computeSubTotals ? 0 : 1); i++) {
                NumericalAxisElt ae = new NumericalAxisElt();
                ae.binIndex = i;
                ae.sortValue = xMin + i * xRange;
                ae.min = ae.sortValue - xRange / 2;
                ae.max = ae.sortValue + xRange / 2;
                ae.label = Double.toString(ae.sortValue);
                axisElts.add(ae);
            }
        } else { // Y
            // Mirrors the x axis, using the y bounds and y hexagon count.
            double yRange = (yMax - yMin) / request.hexbinYHexagons;
            for (int i = 0; i < request.hexbinYHexagons + (computeSubTotals ? 0 : 1); i++) {
                NumericalAxisElt ae = new NumericalAxisElt();
                ae.binIndex = i;
                ae.sortValue = yMin + i * yRange;
                ae.min = ae.sortValue - yRange / 2;
                ae.max = ae.sortValue + yRange / 2;
                ae.label = Double.toString(ae.sortValue);
                axisElts.add(ae);
            }
        }
        if (computeAxisTotal) {
            // The total element takes binIndex equal to the current list size, which is the next
            // free index after the centres.
            createAllAxisElt(axisElts, axisElts.size());
        }
        ret.elts = axisElts;

        logger.info("Do SortPrune on axis X=" + (axisNum == 0) + " have " + ret.elts.size() + " elts");
        // Sort on values
        Collections.sort(axisElts, new Comparator<NumericalAxisElt>() {
            public int compare(NumericalAxisElt o1, NumericalAxisElt o2) {
                return o1.sortValue - o2.sortValue > 0 ? 1 : o1.sortValue - o2.sortValue < 0 ? -1 : 0;
            }
        });

        for (int i = 0; i < ret.elts.size(); i++) {
            // Only elements not marked cutoffed are counted into nbNotCutoff.
            if (!ret.elts.get(i).cutoffed) {
                ret.nbNotCutoff++;
            }
        }

        return ret;
    }

    /**
     * Scales both coordinates to hexagon units, picks the nearest row, and shifts odd rows half a
     * unit in x. Near a row boundary it compares distances to the neighbouring row's centre.
     * Example: range 0 to 100 with 10 hexagons each and point (30, 46) gives normalized (3.0,
     * 4.6), so row 5, which is odd, making px 2.5 and pi 3. Because 0.4 times 3 exceeds 1, row 4
     * is tried with pi2 2.5. Squared distances 0.41 against 0.36 move the point to bin (3, 4).
     * Returns false when no bin applies.
     */
    static boolean computeHexbinBins(double vx, double vy,
                                     double xMin, double xMax, double yMin, double yMax,
                                     int xHexagons, int yHexagons,
                                     boolean reserveLastBinForTotal,
                                     int[] xyOut) {
        if (Double.isNaN(vx) || Double.isNaN(vy)) {
            // NaN have no binning
            return false;
        }

        // Hexagonal binning: round to the nearest hexagon center, checking the neighbouring row near row boundaries
        double xRange = xMax - xMin;
        double yRange = yMax - yMin;

        // A zero range, as when every value is equal, or non-finite bounds left from an empty pass
        // 1 make binning impossible, so the row gets no bin.
        if (!Double.isFinite(xRange) || !Double.isFinite(yRange)
                || xRange <= 0 || yRange <= 0
                || xHexagons <= 0 || yHexagons <= 0) {
            return false;
        }

        var normalizedX = (vx - xMin) / xRange * xHexagons;
        var normalizedY = (vy - yMin) / yRange * yHexagons;

        var py = normalizedY;
        var pj = Math.round(py);
        // Odd rows are offset by half a hexagon in x to form the staggered hexagon grid.
        var px = normalizedX - (pj % 2 == 1 ? 0.5 : 0);
        double pi = Math.round(px);
        var py1 = py - pj;

        // When the point lies more than a third of a row from its row centre, the neighbouring
        // row's hexagon may be closer, so both are compared.
        if (Math.abs(py1) * 3 > 1) {
            var px1 = px - pi;
            var pi2 = pi + (px < pi ? -1.0 : 1.0) / 2;
            var pj2 = pj + (py < pj ? -1 : 1);
            var px2 = px - pi2;
            var py2 = py - pj2;
            if (px1 * px1 + py1 * py1 > px2 * px2 + py2 * py2) {
                // The neighbouring row has the opposite parity, so its half-unit x offset is
                // undone to get its bin column.
                pi = pi2 + (pj % 2 == 1 ? 1.0 : -1.0) / 2;
                pj = pj2;
            }
        }

        int xBin = (int) pi;
        int yBin = (int) (pj);

        int xMaxBin = reserveLastBinForTotal ? xHexagons - 1 : xHexagons;
        int yMaxBin = reserveLastBinForTotal ? yHexagons - 1 : yHexagons;
        // Points outside the pass 1 ranges are clamped into the valid bins. With subtotals, the
        // top index stays reserved for the total.
        xBin = Math.max(0, Math.min(xMaxBin, xBin));
        yBin = Math.max(0, Math.min(yMaxBin, yBin));

        xyOut[0] = xBin;
        xyOut[1] = yBin;
        return true;
    }

    private static void createAllAxisElt(List<NumericalAxisElt> axisElts, int idx) {
        NumericalAxisElt allAxisElt = new NumericalAxisElt();
        allAxisElt.sortValue = Double.MAX_VALUE;
        // Fixed marker label that identifies the total element.
        allAxisElt.label = "___dku_total_value___";
        allAxisElt.binIndex = idx;
        allAxisElt.cutoffed = false;
        axisElts.add(allAxisElt);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
