/*
 * Builds a pivot tensor whose first two axes are a hexagonal binning of two numeric columns, while
 * any further axes go through their axis handlers. Pass 1 records the bounds of the non-NaN x and
 * y values among the rows that pass the filter, and lets handlers 2 and up observe their columns.
 * endPass1 then sizes the hex axes from the requested hexagon counts. The later binning pass and
 * the axis building both read those bounds, so every addPass1 call must come before endPass1 and
 * getAxisBins.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PivotTableHexbinTensorBuilder extends PivotTableTensorBuilder implements MultipassPivotTableBuilder {
    /**
     * Bounds start at opposite infinities so the first non-NaN value replaces them, and they stay
     * infinite if no value is ever seen.
     */
    double xMin = Double.POSITIVE_INFINITY, xMax = Double.NEGATIVE_INFINITY;
    double yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
    
    public PivotTableHexbinTensorBuilder(PivotTableTensorRequest request, AxisHandler[] handlers) {
        super(request, handlers);
    }

    @Override
    public void addPass1(ColumnBlock[] axisBlocks, LinoReader linoReader, int blockIdx) throws IOException {
        boolean[] filters = null;
        // When no filter applies, filters stays null and every row counts.
        if (filtered) {
            filters = new boolean[axisBlocks[0].nbRecords()];
            filterLinoBlock(request, linoReader, blockIdx, filters);
        }
        for (int r = 0; r < axisBlocks[0].nbRecords(); ++r) {
            if (filters == null || filters[r]) {
                double dx = axisBlocks[0].doubles[r];
                // NaN is skipped on each axis separately, so a row whose y is NaN still widens the
                // x bounds.
                if (!Double.isNaN(dx)) {
                    xMin = Math.min(xMin, dx);
                    xMax = Math.max(xMax, dx);
                }
                double dy = axisBlocks[1].doubles[r];
                if (!Double.isNaN(dy)) {
                    yMin = Math.min(yMin, dy);
                    yMax = Math.max(yMax, dy);
                }
            }
        }
        for (int i = 2; i < handlers.length; ++i) {
            handlers[i].observe(axisBlocks[i], filters);
        }       
        
    }

    @Override
    public void endPass1() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        int[] numBins = new int[numAxes];
        // The plus one is needed because a value at xMax scales to exactly hexbinXHexagons and
        // rounds to that index, so indices run from 0 to N inclusive.
        numBins[0] = request.hexbinXHexagons+1;
        numBins[1] = request.hexbinYHexagons+1;
        for (int i = 2; i < numAxes; ++i) {
            numBins[i] = handlers[i].getNbBins();
        }
        endPass1(numBins);
        logger.infoV("End of binning xHex=%d, yHex=%d xMin=%f xMax=%f yMin=%f yMax=%f", request.hexbinXHexagons, request.hexbinYHexagons, xMin, xMax, yMin, yMax);
    }
    @Override
    protected int[] getAxisBins(ColumnBlock[] axisBlocks, boolean[] filters, int[][] axisBins) {
        int[] xBins = axisBins[0];
        int[] yBins = axisBins[1];
        
        for (int i = 0; i < axisBlocks[0].nbRecords(); ++i) {
            if (filters == null || filters[i]) {

                final double vx = axisBlocks[0].doubles[i];
                final double vy = axisBlocks[1].doubles[i];
                if (!Double.isNaN(vx) && !Double.isNaN(vy)) {
                    
                    // Maps [xMin, xMax] onto [0, hexbinXHexagons], for example xMin 0, xMax 10, 5
                    // hexagons and vx 4 give scaledX 2.0.
                    final double scaledX = (vx - xMin) / (xMax - xMin) * request.hexbinXHexagons;
                    final double scaledY = (vy - yMin) / (yMax - yMin) * request.hexbinYHexagons;
                    
                    double py = scaledY;
                    long pj = Math.round(py);

                    // find pi and pj of center c
                    double px = (scaledX - 0.5 * (pj % 2 == 1 ? 1 : 0));
                    double pi = Math.round(px);

                    // Check whether we're in the right tile, or whether we need to use a neighbor instead.
                    double py1 = py - pj;
                    // If the point sits more than a third of a row away from its row centre, it
                    // may be nearer a centre on the adjacent row, so squared distances to both
                    // candidates are compared. For example py 2.4 rounds to pj 2, and 0.4 times 3
                    // is 1.2, which is above 1, so row 3 is checked.
                    if (Math.abs(py1) * 3 > 1) {
                        double px1 = px- pi;
                        double pi2 = pi + (px < pi ? -1.0 : 1.0) / 2.0;
                        long pj2 = pj + (py < pj ? -1 : 1);
                        double px2 = px - pi2;
                        double py2 = py - pj2;
                        if (px1 * px1 + py1 * py1 > px2 * px2 + py2 * py2) {
                            // pi2 is expressed in the current row's frame, and adding plus or
                            // minus a half by that row's parity moves it into the neighbour row's
                            // frame, where it is a whole column index.
                            pi = pi2 + (pj % 2 == 1 ? 1.0 : -1.0) / 2.0;
                            pj = pj2;
                        }
                    }
                    xBins[i] = (int)pi;
                    yBins[i] = (int)pj;
                } else {
                    // A row with NaN on either axis gets -1 on both hex axes. Rows rejected by the
                    // filter keep whatever the arrays already held.
                    xBins[i] = -1;
                    yBins[i] = -1;
                }
            }
        }
        for (int i = 2; i < numAxes; ++i) {
            handlers[i].getBins(axisBlocks[i], axisBins[i], filters);
        }
        // The bins are delivered through axisBins, and this method returns null.
        return null;
    }
    
    @Override
    protected AxisHandler.Axis sortAndPruneAxis(AxisDef def, AxisHandler handler, AxisSortPrune sortPrune, int axisIdx, boolean computeAxisTotal) {
        // Extra axes use the generic sort and prune, with computeAxisTotal forced to false.
        if (axisIdx > 1) {
            return super.sortAndPruneAxis(def, handler, sortPrune, axisIdx, false);
        }
        AxisHandler.Axis ret = new AxisHandler.Axis();

        List<AxisHandler.NumericalAxisElt> axisElts = new ArrayList<>();
        if (axisIdx == 0) {
            // Step between hexagon centres. With xMin 0, xMax 10 and 5 hexagons the step is 2,
            // giving centres 0, 2, ..., 10, six elements to match numBins, each spanning one step
            // around its centre.
            double xRange = (xMax-xMin) / request.hexbinXHexagons;
            for (int i = 0; i <= request.hexbinXHexagons; ++i) {
                AxisHandler.NumericalAxisElt ae = new AxisHandler.NumericalAxisElt();
                ae.binIndex = i;
                ae.sortValue = xMin + (i * xRange);
                ae.min = ae.sortValue - xRange / 2;
                ae.max = ae.sortValue + xRange / 2;
                ae.label = Double.toString(ae.sortValue);
                axisElts.add(ae);
            }
        } else {
            double yRange = (yMax-yMin) / request.hexbinYHexagons;
            for (int i = 0; i <= request.hexbinYHexagons; ++i) {
                AxisHandler.NumericalAxisElt ae = new AxisHandler.NumericalAxisElt();
                ae.binIndex = i;
                ae.sortValue = yMin + (i * yRange);
                ae.min = ae.sortValue - yRange / 2;
                ae.max = ae.sortValue + yRange / 2;
                ae.label = Double.toString(ae.sortValue);
                axisElts.add(ae);
            }
        }
        
        ret.elts = axisElts;
        
        logger.info("Do SortPrune on axis X=" + (axisIdx == 0) + " have "+ret.elts.size()+" elts");
        
        // Orders by sortValue, and since the elements were built in ascending order the order does
        // not change.
        Collections.sort(axisElts, new Comparator<AxisHandler.NumericalAxisElt>() {
            @Override
            public int compare(AxisHandler.NumericalAxisElt o1, AxisHandler.NumericalAxisElt o2) {
                return (o1.sortValue - o2.sortValue > 0) ? 1 : ((o1.sortValue - o2.sortValue < 0) ? -1 : 0);
            }
        });
        
        // Counts the elements whose cutoffed flag is unset, and this method never sets that flag.
        for (int i = 0; i < ret.elts.size(); ++i) {
            if (!ret.elts.get(i).cutoffed) {
                ++ret.nbNotCutoff;
            }
        }
    
        
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
