/*
 * Aggregates filtered records into latitude/longitude grid cells, following the same two-pass
 * block flow as the admin map builder. In the first pass, the grid axis handler observes the
 * coordinate columns to find the cells. The aggregation structures are then sized, and in the
 * second pass records are binned and accumulated. end() returns per-cell counts, one merged tensor
 * per aggregation, each cell's minimum corner, the cell size, the bounds, the filter facets and
 * the record totals.
 */
package com.daltetra.dip.pivot.backend.dss.maps;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.LinoAxisHandler;
import com.daltetra.dip.pivot.backend.dss.PivotTableAggrBuilder;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridResponse;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class PivotMapGridAggrBuilder extends PivotMapAggrBuilderBase {

	private final PTMapAggrGridRequest request;
	private LinoPointGridAxisHandler axisHandler;

	public PivotMapGridAggrBuilder(PTMapAggrGridRequest request, ExternalRowMask externalRowMask) {
		super(externalRowMask);
		this.request = request;
		filtered = request.isFiltered();
	}

    public PTMapAggrGridResponse buildFromLino(LinoReader linoReader, VariablesContext vc) throws Exception {
        buildLinoFilters(request, linoReader);

        String lonName = request.geoColumn + "__dku_lon";
        String latName = request.geoColumn + "__dku_lat";
        // Stored so getAxisHandler can return it after the build; it is null before.
        axisHandler = new LinoPointGridAxisHandler(lonName, latName, request);
        for (int b = 0; b < linoReader.nblocks(); b++) {
            // Read only for the record count, which sizes the filter array.
            ColumnBlock lonBlock = linoReader.readColumnBlock(lonName, b);
            boolean[] filtersArray = prepareCombinedFilters(request, linoReader,  b, lonBlock.nbRecords());
            axisHandler.observe(linoReader, b, filtersArray);
        }
        int bins = axisHandler.getNbBins();
        logger.info("End of binning pass, bins=" + bins);

        // After the first pass, we know the axes lengths and therefore can size the aggrs
        BinsAndTensorsSafetyChecks.failIfTooManyBinsOnSingleAxis(null, bins);
        // Must follow the binning pass, because the count list and aggregators are sized by the
        // cell count.
        buildAggregationStructures(bins, request, vc, linoReader);

        // Second pass
        for (int b = 0; b < linoReader.nblocks(); b++) {
            // The second pass over every block, which fills countList and the aggregators.
            addLinoPass2(linoReader, b, axisHandler);
        }

        // And we're done, build the result data
        return end(axisHandler);
    }

    public LinoPointGridAxisHandler getAxisHandler() {
        return axisHandler;
    }

	private void addLinoPass2(LinoReader linoReader, int blockIdx, LinoAxisHandler handler) throws IOException {
		String lonName = request.geoColumn + "__dku_lon";
		updateLinoFilterFacets(request, linoReader, blockIdx);
		ColumnBlock block = linoReader.readColumnBlock(lonName, blockIdx);
		// Also adds this block to the before and after filter record totals.
		boolean[] filterArray = handleFiltersAndCounts(request, block, linoReader, blockIdx);

		// Get the bin index corresponding to the values of each axis
		int[] axis0 = new int[block.nbRecords()];
		// Assigns each record its cell index, with -1 when it has none.
		handler.getBins(linoReader, blockIdx, axis0, filterArray);

		List<ColumnBlock> aggrBlocks = PivotTableAggrBuilder.getAggrBlocks(linoReader, request.aggregations, blockIdx);

		updateAggregations(request, axis0, filterArray, aggrBlocks, linoReader, blockIdx);
	}

	private PTMapAggrGridResponse end(final LinoPointGridAxisHandler axisHandler) throws JSONException, IOException {

		logger.info("End of accumulation phase");
		PTMapAggrGridResponse resp = new PTMapAggrGridResponse();
		resp.engine = PivotTableResponse.PivotEngine.LINO;

		// Every aggregator is ended before its output is merged below.
		for (int i = 0; i < request.aggregations.size(); i++) {
			AbstractAggregator<?> aggr = aggregators.get(i);
			aggr.end();
		}

		// The count list object itself is placed in the response.
		resp.counts = countList;
        for (AbstractAggregator<?> aggr : aggregators) {
            // Each merge structure is sized to the first axis length of the aggregator's output,
            // filled using the counts, and stored under the aggregation id.
            aggr.initMerge(aggr.getOutDT().axisLengths[0]);
            aggr.mapFillMergeDT(countList);
            resp.aggregations.put(aggr.req.id, aggr.getMergeDT());
        }

		List<LinoPointGridAxisHandler.GeoGridAxisElt> elts = axisHandler.getGeoAxisElts();
		// Both arrays are indexed by binIndex, so every element's bin index must lie between 0 and
		// the element count minus one.
		resp.cellMinLat = new double[elts.size()];
		resp.cellMinLon = new double[elts.size()];
		for (LinoPointGridAxisHandler.GeoGridAxisElt elt : elts) {
			resp.cellMinLat[elt.binIndex] = elt.minLat;
			resp.cellMinLon[elt.binIndex] = elt.minLon;
		}
		// The grid cell size in degrees comes directly from the request.
		resp.gridLatDeg = request.latRadiusDeg;
		resp.gridLonDeg = request.lonRadiusDeg;
		axisHandler.fillBounds(resp);

		logger.info("Build filters");
		computeFilterFacets(request, resp);

		logger.info("End of building output data");
		resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);
		return resp;
	}

}
