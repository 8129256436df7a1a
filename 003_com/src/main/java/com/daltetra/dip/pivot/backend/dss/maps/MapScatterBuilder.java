/*
 * Builds a map scatter response of lon/lat points plus detail values, reading the precomputed
 * geoColumn__dku_lon and __dku_lat columns block by block. Each block's filter combines the
 * request filters, NaN coordinates, the requested bounding box and NA details. The kept rows are
 * then appended at offset finishedPoints into the axis and value buffers. Facets are updated for
 * every block, but gathering stops once outputRows rows (at most request.maxRows) have been
 * collected.
 */
package com.daltetra.dip.pivot.backend.dss.maps;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.scatter.AbstractScatterBuilder;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.maps.PTMapScatterRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapScatterResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;

import java.util.Arrays;

public class MapScatterBuilder extends AbstractScatterBuilder {
	private final PTMapScatterRequest request;
	private int finishedPoints;

	public MapScatterBuilder(PTMapScatterRequest request) {
		this.request = request;
		this.filtered = request.isFiltered();
	}

	public PTMapScatterResponse buildFromLino(LinoReader linoReader) throws Exception {
		outputRows = (int)Math.min(linoReader.nbRecords(), request.maxRows);
		logger.info("Will build MAP scatter on " + outputRows + " rows");
		buildLinoFilters(request, linoReader);
		BlockTmpData lonData = new BlockTmpData();
		lonData.type = AxisDef.Type.NUMERICAL;
		initAxis(lonData);
		BlockTmpData latData = new BlockTmpData();
		latData.type = AxisDef.Type.NUMERICAL;
		initAxis(latData);

		initValues(request.columns);

		long beforeFilter = 0;
		long afterFilter = 0;
		// Bounds start inverted and widen with every non-NaN coordinate seen, including rows
		// outside the box or rejected by filters, but only in blocks read before the row limit is
		// reached.
		double minLon = 180, maxLon = -180, minLat = 90, maxLat = -90;

		for (int blockIdx  = 0; blockIdx < linoReader.nblocks(); ++blockIdx) {
			updateLinoFilterFacets(request, linoReader, blockIdx);
			// Once finishedPoints equals outputRows, later blocks only feed the facet counts:
			// their coordinates are neither read nor added to the bounds.
			if (finishedPoints != outputRows) { // If enough rows, keep only updateLinoFilterFacets
				ColumnBlock lonBlock = linoReader.readColumnBlock(request.geoColumn + "__dku_lon", blockIdx);
				ColumnBlock latBlock = linoReader.readColumnBlock(request.geoColumn + "__dku_lat", blockIdx);

				beforeFilter += lonBlock.nbRecords();
				boolean filters[] = new boolean[lonBlock.nbRecords()];
				if (filtered) {
					filterLinoBlock(request, linoReader, blockIdx, filters);
				} else {
					Arrays.fill(filters, true);
				}

				// Track bounds of valid coordinates, filter NaNs and coordinates outside the requested area
				for (int i = 0; i < lonBlock.nbRecords(); i++) {
					double lon = lonBlock.doubles[i], lat = latBlock.doubles[i];
					if (!Double.isNaN(lon) && !Double.isNaN(lat)) {
						minLon = Math.min(minLon, lon);
						maxLon = Math.max(maxLon, lon);
						minLat = Math.min(minLat, lat);
						maxLat = Math.max(maxLat, lat);
						// The bounds are updated before this test, so they can extend beyond the
						// requested area.
						if (lon > request.maxLon || lon < request.minLon || lat > request.maxLat || lat < request.minLat) {
							filters[i] = false;
						}
					} else {
						filters[i] = false;
					}
				}
				filterNAOnNumBlock(lonBlock, filters);
				filterNAOnNumBlock(latBlock, filters);

				for (int i = 0; i < request.columns.size(); i++) {
					if (!request.columns.get(i).id.startsWith("tooltip")) {
						filterNAOnBlock(linoReader, request.columns.get(i).column, values.get(i), filters, blockIdx);
					}
				}

				long blockKept = FilteringExecutor.countTrue(filters);
				logger.info("Handle block " + blockIdx + " with " + lonBlock.nbRecords() + "(keep: " + blockKept +")");
				afterFilter += blockKept;

				// Latitude uses the same filter, so its gathered count matches the longitude count
				// used to advance finishedPoints.
				int gathered = gatherDataOnNumBlock(lonBlock, filters, lonData, finishedPoints);
				gatherDataOnNumBlock(latBlock, filters, latData, finishedPoints);


				for (int i = 0; i < request.columns.size(); i++) {
					gatherDataBlock(linoReader, request.columns.get(i).column, values.get(i), blockIdx, filters, finishedPoints, null);
				}

				finishedPoints += gathered;
			}
		}

		logger.info("End of accumulation phase, build the response");


		PTMapScatterResponse resp  = new PTMapScatterResponse();
		resp.xAxis = fromBlock(lonData);
		// Truncates to the rows actually gathered, so buffer slots past finishedPoints are
		// dropped.
		resp.xAxis.num.data = Arrays.copyOfRange(resp.xAxis.num.data, 0, finishedPoints);
		resp.yAxis = fromBlock(latData);
		resp.yAxis.num.data = Arrays.copyOfRange(resp.yAxis.num.data, 0, finishedPoints);

		for (int i = 0; i < request.columns.size(); i++) {
			resp.values.put(request.columns.get(i).id, fromBlock(values.get(i)));
		}

		logger.info("Build filters");
		computeFilterFacets(request, resp);

		resp.setRecordCounts(beforeFilter, afterFilter);
		resp.minLon = minLon;
		resp.maxLon = maxLon;
		resp.minLat = minLat;
		resp.maxLat = maxLat;
		return resp;
	}
}
