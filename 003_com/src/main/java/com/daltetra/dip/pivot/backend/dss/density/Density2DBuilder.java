/*
 * Builds a two-dimensional density estimate of two numeric columns, plus a one-dimensional density
 * of the first column, from a block-structured columnar reader. The first pass over every block
 * finds the filtered value range of each column. The second pass reads the same blocks again,
 * applies the same filters and feeds each kept pair into both estimators. After each block in that
 * pass it updates the filter facets. The response gathers the grids, the bounds, the density range
 * and the record counts.
 */
package com.daltetra.dip.pivot.backend.dss.density;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.density.NaiveStreaming1DKDE;
import com.daltetra.dip.pivot.backend.density.NaiveStreaming2DKDE;
import com.daltetra.dip.pivot.backend.dss.PivotTableBuilder;
import com.daltetra.dip.pivot.backend.model.density.PT2DDensityRequest;
import com.daltetra.dip.pivot.backend.model.density.PT2DDensityResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;

public class Density2DBuilder extends PivotTableBuilder {

    private PT2DDensityRequest request;
    private boolean filtered;
    /**
     * Kept as a field once built, but only read within the same build call.
     */
    private NaiveStreaming2DKDE kde;

    public Density2DBuilder(PT2DDensityRequest request) {
        this.request = request;
        this.filtered = request.isFiltered();
    }

    /**
     * Summed across all blocks of the second pass and never reset, so they cover every build run
     * on this instance.
     */
    private long beforeFilterRecords  = 0;
    private long afterFilterRecords = 0;
    
    public PT2DDensityResponse buildFromLino(LinoReader linoReader) throws Exception {
        // Must run before any filterLinoBlock call, which fills each block's keep mask from these
        // filters.
        buildLinoFilters(request, linoReader);

        // Compute bounds
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        // Filters are applied here too, so the bounds cover exactly the rows that the second pass
        // can aggregate.
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
            ColumnBlock xBlock = linoReader.readColumnBlock(this.request.xColumn, blockIdx);
            ColumnBlock yBlock = linoReader.readColumnBlock(this.request.yColumn, blockIdx);
            
            boolean[] filters = new boolean[xBlock.nbRecords()];
            filterLinoBlock(request, linoReader, blockIdx, filters);
            
            // NaNs are skipped for each column on its own here, while the second pass needs both
            // values of a row to be present.
            for(int i = 0 ; i < xBlock.doubles.length; i++) {
                if (!filters[i]) continue;
                if (!Double.isNaN(xBlock.doubles[i])) {
                    xMin = Math.min(xMin, xBlock.doubles[i]);
                    xMax = Math.max(xMax, xBlock.doubles[i]);
                }
            }
            for(int i = 0 ; i < yBlock.doubles.length; i++) {
                if (!filters[i]) continue;
                if (!Double.isNaN(yBlock.doubles[i])) {
                    yMin = Math.min(yMin, yBlock.doubles[i]);
                    yMax = Math.max(yMax, yBlock.doubles[i]);
                }
            }
        }

        // Initialize estimator
        int xsteps = 50;
        int ysteps = 20;
        // The bandwidth is half a grid step: for example, x from 0 to 100 over 50 steps gives a
        // step of 2 and a lambdaX of 1.
        double lambdaX = (xMax - xMin) / xsteps / 2;
        double lambdaY = (yMax - yMin) / ysteps / 2;
        kde = new NaiveStreaming2DKDE(new double[]{lambdaX, lambdaY}, xMin, xMax, yMin, yMax, xsteps, ysteps);
        
        // Shares the x range, step count and bandwidth of the 2D grid, so its cells line up with
        // the 2D x axis.
        NaiveStreaming1DKDE xKde = new NaiveStreaming1DKDE(lambdaX, xMin, xMax, xsteps);

        // Aggregate points
        int doneRecords = 0;
        for(int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
            ColumnBlock xBlock = linoReader.readColumnBlock(request.xColumn, blockIdx);
            ColumnBlock yBlock = linoReader.readColumnBlock(request.yColumn, blockIdx);
            
            boolean[] filters = new boolean[xBlock.nbRecords()];
            filterLinoBlock(request, linoReader, blockIdx, filters);
            
            beforeFilterRecords += xBlock.nbRecords();
            afterFilterRecords += FilteringExecutor.countTrue(filters);
            
            for(int i = 0; i < xBlock.nbRecords(); i++) {
                if (!filters[i]) continue;
                
                double x = xBlock.doubles[i];
                double y = yBlock.doubles[i];
                // A row with either value NaN is left out of both estimators, but it still counts
                // in afterFilterRecords.
                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    kde.add(xBlock.doubles[i], yBlock.doubles[i]);
                    xKde.add(xBlock.doubles[i]);
                    doneRecords++;
                }
                
                if (doneRecords % 100 == 0) {
                    logger.info("Done " + doneRecords + " records");
                }
            }
            
            // Called after each block is aggregated, and computeFilterFacets later reads what
            // these calls collected.
            updateLinoFilterFacets(request, linoReader, blockIdx);
        }
        
        PT2DDensityResponse resp = new PT2DDensityResponse();
        computeFilterFacets(request, resp);
        resp.xSteps = xsteps;
        resp.ySteps = ysteps;
        resp.xMin = xMin;
        resp.xMax = xMax;
        resp.yMin = yMin;
        resp.yMax = yMax;
        resp.density = kde.getData();
        resp.xDensity = xKde.getData();
        // The smallest and largest cell values of the 2D grid.
        resp.minDensity = DKUDoubles.min(resp.density);
        resp.maxDensity = DKUDoubles.max(resp.density);
        resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);
        return resp;
    }
    private static DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
