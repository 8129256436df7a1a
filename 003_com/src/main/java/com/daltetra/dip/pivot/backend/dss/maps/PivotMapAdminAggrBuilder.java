/*
 * Aggregates records into administrative-region bins and returns them as a GeoJSON
 * FeatureCollection, reading the data block by block in two passes. In the first pass, an admin
 * axis handler watches the filtered longitude and latitude columns to discover the bins. The bin
 * count is then checked, and the count list and aggregators are sized to it. In the second pass,
 * filters and record counts are computed again, each record is mapped to a bin, and the base class
 * accumulates the aggregations. end() turns each axis element into a feature carrying its
 * aggregate values, then adds bounds, filter facets and record counts.
 */
package com.daltetra.dip.pivot.backend.dss.maps;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.LinoAxisHandler;
import com.daltetra.dip.pivot.backend.dss.PivotTableAggrBuilder;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrAdminRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrResponse;
import com.daltetra.dip.shaker.processors.geo.GeoJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PivotMapAdminAggrBuilder extends PivotMapAggrBuilderBase {

    private final PTMapAggrAdminRequest request;
	private LinoPointAdminAxisHandler axisHandler;

	public PivotMapAdminAggrBuilder(PTMapAggrAdminRequest request, ExternalRowMask externalRowMask) {
		super(externalRowMask);
		this.request = request;
		filtered = request.isFiltered();
	}

    public PTMapAggrResponse buildFromLino(LinoReader linoReader, VariablesContext vc) throws Exception {
        buildLinoFilters(request, linoReader);

        // Coordinate columns are named by suffixing the geo column, so a geo column "location" is
        // read as "location__dku_lon" and "location__dku_lat".
        String lonName = request.geoColumn + "__dku_lon";
        String latName = request.geoColumn + "__dku_lat";
        final LinoPointAdminAxisHandler lpa = new LinoPointAdminAxisHandler(lonName, latName, request);
        // Kept in a field so getAxisHandler can expose it after the build; it is null until
        // buildFromLino reaches this point.
        axisHandler = lpa;
        for (int b = 0; b < linoReader.nblocks(); b++) {
            ColumnBlock lonBlock = linoReader.readColumnBlock(lonName, b);
            // The longitude block is read here only for its record count, which sizes the combined
            // filter array for block b.
            boolean[] filtersArray = prepareCombinedFilters(request, linoReader, b, lonBlock.nbRecords());
            lpa.observe(linoReader, b, filtersArray);
        }
        // The bin count is final only once every block has been observed, which is why sizing
        // waits until after this loop.
        int bins = lpa.getNbBins();
        logger.info("End of binning pass, bins=" + bins);

        // After the first pass, we know the axes lengths and therefore can size the aggrs
        BinsAndTensorsSafetyChecks.failIfTooManyBinsOnSingleAxis(null, bins);
        // Sizes countList and creates one aggregator per requested aggregation with this bin
        // count; the second pass indexes into both, so this must run first.
        buildAggregationStructures(bins, request, vc, linoReader);

        // Second pass
        for (int b = 0; b < linoReader.nblocks(); b++) {
            // Each block goes through addLinoPass2, which also accumulates the before and after
            // filter record totals.
            addLinoPass2(linoReader, b, lpa);
        }

        // And we're done, build the result data
        return end(lpa);
    }

    public LinoPointAdminAxisHandler getAxisHandler() {
        return axisHandler;
    }

    private void addLinoPass2(LinoReader linoReader, int blockIdx, LinoAxisHandler handler) throws IOException {
        String lonName = request.geoColumn + "__dku_lon";
        updateLinoFilterFacets(request, linoReader, blockIdx);
        ColumnBlock block = linoReader.readColumnBlock(lonName, blockIdx);
        // Filters and record totals are computed only in this pass, so the counts reported in the
        // response cover each block once.
        boolean[] filterArray = handleFiltersAndCounts(request, block, linoReader, blockIdx);

        // Get the bin index corresponding to the values of each axis
        int[] axis0 = new int[block.nbRecords()];
        // Fills axis0 with one bin index per record; the base class treats -1 as "no bin" and
        // leaves that record out of the counts.
        handler.getBins(linoReader, blockIdx, axis0, filterArray);

        // The aggregation blocks come back in request order, and updateAggregations pairs them by
        // position with the aggregators.
        List<ColumnBlock> aggrBlocks = PivotTableAggrBuilder.getAggrBlocks(linoReader, request.aggregations, blockIdx);

        updateAggregations(request, axis0, filterArray, aggrBlocks, linoReader, blockIdx);
    }

    private PTMapAggrResponse end(LinoPointAdminAxisHandler lpa) throws JSONException, ExecutionException, IOException {
        logger.info("End of accumulation phase");
        PTMapAggrResponse resp = new PTMapAggrResponse();
        resp.engine = PivotTableResponse.PivotEngine.LINO;

        // Every aggregator is finalised before any per-bin value is read in the feature loop
        // below.
        for (int i = 0; i < request.aggregations.size(); i++) {
            AbstractAggregator<?> aggr = aggregators.get(i);
            aggr.end();
        }

        List<LinoPointAdminAxisHandler.GeoAxisElt> elts = lpa.getGeoAxisElts();
        // Fails the request when there are more drawn features than the configured maximum, which
        // defaults to 50,000.
        PostPruneSafetyChecks.checkSimple(elts.size(), DKUApp.getParams().getIntParam("dku.charts.maps.admin.maxDrawnFeatures", 50_000));
        JSONObject fc = new JSONObject();
        fc.put("type", "FeatureCollection");
        JSONArray features = new JSONArray();
        fc.put("features", features);
        for (LinoPointAdminAxisHandler.GeoAxisElt elt : elts) {
            JSONObject feature = new JSONObject();
            feature.put("type", "Feature");
            // Filled maps use the full region geometry, cached under admin level plus data index,
            // so level 2 and index 17 give "2-17". Otherwise the centroid is used, and centroids
            // are not cached.
            if (request.filled) {
                String cacheKey = request.adminLevel + "-" + elt.dataIndex;
                JSONObject geoJSON = geoJsonCache.get(cacheKey, () -> new JSONObject(GeoJSONUtils.getGeoJSON(elt.geom)));
                feature.put("geometry", geoJSON);
            } else {
                feature.put("geometry", new JSONObject(GeoJSONUtils.getGeoJSON(elt.centroid)));
            }
            JSONObject props = new JSONObject();
            feature.put("properties", props);
            for (int idx = 0; idx < aggregators.size(); idx++) {
                AbstractAggregator<?> agg = aggregators.get(idx);
                // The value is read at the element's bin; countList is passed in alongside.
                double val = agg.getDoubleValue(elt.binIndex, countList);
                String id = agg.req.id;

                if (id != null) {
                    // For the "color" and "size" ids, infinite or NaN values are skipped, so the
                    // property is simply missing from that feature.
                    if ((("color".equals(id) || "size".equals(id)) && (Double.isInfinite(val) || Double.isNaN(val)))) {
                        continue;
                    }
                    props.put(id, val);
                } else {
                    // An aggregation without an id is keyed by its position, so the first becomes
                    // "a_0".
                    props.put("a_" + idx, val);
                }
            }
            props.put("binIndex", elt.binIndex);
            props.put("dataIndex", elt.dataIndex);
            props.put("label", elt.label);
            // The record count comes from the count list that the second pass filled.
            props.put("count", countList.data[elt.binIndex]);
            features.put(feature);
        }
        logger.info("After, cache stats: " + JSON.log(geoJsonCache.stats()));
        resp.geoJson = fc.toString();
        lpa.fillBounds(resp);

        logger.info("Build filters");
        computeFilterFacets(request, resp);

        logger.info("End of building output data");
        resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);
        return resp;
    }

    /**
     * One static cache is shared by every instance and request. It holds at most 1,000 geometries
     * and records the hit statistics logged in end().
     */
    private static final Cache<String, JSONObject> geoJsonCache =
            CacheBuilder.<String, JSONObject>newBuilder().maximumSize(1_000)
                    .recordStats()
                    .build();
}
