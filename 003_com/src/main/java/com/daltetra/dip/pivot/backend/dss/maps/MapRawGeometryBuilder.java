/*
 * Builds a raw-geometry map response. For each block, it takes the row filter from the first
 * geometry column, parses the raw geometry string of every kept row in each geometry column, and
 * adds one GeoJSON Feature per emitted row to that column's FeatureCollection, tagging it with a
 * running idx. Detail values are gathered once per block, through the AbstractScatterBuilder
 * helpers, after the first geometry column has set its own row filter. With several geometry
 * columns, a row dropped for a null geometry, an empty color detail or a duplicate gets an empty
 * placeholder feature, so the idx sequences stay aligned; with a single column, the row is removed
 * from detail gathering instead. A cap on total geometry text length aborts large requests.
 */
package com.daltetra.dip.pivot.backend.dss.maps;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.scatter.AbstractScatterBuilder;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.GeometryColumn;
import com.daltetra.dip.pivot.backend.model.maps.PTMapRawGeometryRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapRawGeometryResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.processors.geo.GeoJSONUtils;
import com.daltetra.dip.shaker.types.GeometryMeaning;

import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;

public class MapRawGeometryBuilder extends AbstractScatterBuilder {
	private final PTMapRawGeometryRequest request;
	/**
	 * Counts the detail rows gathered so far; it is the write offset for the next block.
	 */
	private int finishedPoints;
	/**
	 * The limit counts characters of emitted geometry strings, summed over every geometry column
	 * and block.
	 */
	private final long maxTotalGeometryStringLength = DKUApp.getParams().getLongParam("dku.charts.geo.maxTotalGeometryStringLength", 100_000_000);

	public MapRawGeometryBuilder(PTMapRawGeometryRequest request) {
		this.request = request;
		this.filtered = request.isFiltered();
	}

	public PTMapRawGeometryResponse buildFromLino(LinoReader linoReader) throws Exception {
		// No row cap applies here: outputRows covers every record.
		outputRows = (int)linoReader.nbRecords();
		List<GeometryColumn> geoColumns = request.geoColumns;
		GeometryMeaning geometryMeaning = new GeometryMeaning();
		buildLinoFilters(request, linoReader);
		initValues(request.columns);
		PTMapRawGeometryResponse resp = new PTMapRawGeometryResponse();

		long beforeFilter = 0;
		long afterFilter = 0;
		int geoNumber = geoColumns.size();
		boolean hasMultipleGeometries = geoNumber > 1;

		boolean[] blockFilters = new boolean[0];

		// Line with empty details will be filtered
		HashMap<String, boolean[]> missingDetails = new HashMap<>();

		// Counter used to insert empty feature at right place if hasMultipleGeometries is true
		int[] propertyIndex = new int[geoNumber];

		// GeoJSON features, one array per geometry column
		JSONArray[] computedFeatures = new JSONArray[geoNumber];

		// Used to detect rows with duplicate geometries
		TIntHashSet[] processedGeometries = new TIntHashSet[geoNumber];
		long usedGeometryStrLength = 0;

		for (int blockIdx  = 0; blockIdx < linoReader.nblocks(); ++blockIdx) {

			for (int geoColumnIndex = 0; geoColumnIndex < geoColumns.size(); geoColumnIndex++) {
				ColumnBlock geomBlock = linoReader.readColumnBlock(geoColumns.get(geoColumnIndex).column + "__dku_raw", blockIdx);

				// Only the first geometry column computes the block filter, the record counts, the
				// facets and the missing-detail masks; later columns reuse these for the same
				// block.
				if (geoColumnIndex == 0) {
					beforeFilter += geomBlock.nbRecords();
					blockFilters = new boolean[geomBlock.nbRecords()];
					if (filtered) {
						filterLinoBlock(request, linoReader, blockIdx, blockFilters);
					} else {
						Arrays.fill(blockFilters, true);
					}

					long blockKept = FilteringExecutor.countTrue(blockFilters);
					logger.info("Handle block " + blockIdx + " with " + geomBlock.nbRecords() + "(keep: " + blockKept +")");
					afterFilter += blockKept;

					updateLinoFilterFacets(request, linoReader, blockIdx);

					for (int i = 0; i < request.columns.size(); i++) {
						if (!request.columns.get(i).id.startsWith("tooltip")) {
							// The mask starts all true, and filterNAOnBlock gets the chance to
							// clear rows for this column; a false entry is later read as a missing
							// detail.
							boolean[] initialMissingDetails =  new boolean[geomBlock.nbRecords()];
							Arrays.fill(initialMissingDetails, true);
							filterNAOnBlock(linoReader, request.columns.get(i).column, values.get(i), initialMissingDetails, blockIdx);
							missingDetails.put(request.columns.get(i).id, initialMissingDetails);
						}
					}
				}

				if (computedFeatures[geoColumnIndex] == null) {
					computedFeatures[geoColumnIndex] = new JSONArray();
				}

				// A per-column copy, so that dropping a row for one column leaves blockFilters
				// intact for the others; only column 0's copy reaches getDetails.
				boolean[] columnFilters = blockFilters.clone();

				for (int i = 0; i < geomBlock.nbRecords(); i++) {
					if (blockFilters[i]) {
						String geometryStr = geomBlock.getAsStringSlow(i);
						Geometry geometry = geometryMeaning.toGeometry(geometryStr);

						boolean[] rowsWithoutDetails = missingDetails.get("color_" + geoColumnIndex);
						// The lookup is null when no color_N column was requested, and then no row
						// counts as empty.
						boolean isColorDetailsEmpty = rowsWithoutDetails != null && ! rowsWithoutDetails[i];

						if (geometry == null || isColorDetailsEmpty) {
							// propertyIndex only advances when a feature is emitted. A placeholder
							// therefore keeps every column at one feature per kept row, while in
							// single-column mode the row is removed from detail gathering, so idx
							// stays in step with the gathered details.
							if (hasMultipleGeometries) {
								computedFeatures[geoColumnIndex].put(generateEmptyFeature(propertyIndex[geoColumnIndex]++));
							} else {
								columnFilters[i] = false;
							}
							continue;
						}

						// Check whether we have to deduplicate the geometry
						if (geoColumns.get(geoColumnIndex).aggregationFunction == Aggregation.Function.DISTINCT) {
							// Duplicates are detected by Geometry.hashCode alone, and the first
							// occurrence is kept; the set is created on the first DISTINCT
							// geometry, which skips the contains check.
							int hashCode = geometry.hashCode();
							if (processedGeometries[geoColumnIndex] == null) {
								processedGeometries[geoColumnIndex] = new TIntHashSet();
							} else {
								if (processedGeometries[geoColumnIndex].contains(hashCode)) {
									if (hasMultipleGeometries) {
										computedFeatures[geoColumnIndex].put(generateEmptyFeature(propertyIndex[geoColumnIndex]++));
									} else {
										columnFilters[i] = false;
									}
									continue;
								}
							}
							processedGeometries[geoColumnIndex].add(hashCode);
						}

						usedGeometryStrLength += geometryStr.length();
						// Exceeding the limit throws, which aborts the whole build rather than
						// truncating the output.
						if (usedGeometryStrLength > maxTotalGeometryStringLength) {
							throw new BinsAndTensorsSafetyChecks.MemoryLimitExceededException("Too much geometry data, memory limit reached. Simplify geometries or use fewer records");
						}

						computedFeatures[geoColumnIndex].put(generateFeature(geometry, propertyIndex[geoColumnIndex]++));
					}
				}

				// Details are gathered once per block with column 0's filter, after its rows have
				// been removed for null, empty or duplicate geometries.
				if (geoColumnIndex == 0) {
					getDetails(linoReader, blockIdx, columnFilters, missingDetails);
				}
			}
		}

		logger.info("End of accumulation phase, build the response");


		for (int i = 0; i < request.columns.size(); i++) {
			resp.values.put(request.columns.get(i).id, fromBlock(values.get(i)));
		}

		// One serialized FeatureCollection per geometry column, in geoColumns order.
		for (int i = 0; i < geoNumber; i++) {
			JSONObject featureCollection = new JSONObject();
			featureCollection.put("type", "FeatureCollection");
			featureCollection.put("features", computedFeatures[i]);
			resp.geoJsons.add(featureCollection.toString());
		}

		logger.info("Build filters");
		computeFilterFacets(request, resp);

		resp.setRecordCounts(beforeFilter, afterFilter);

		return resp;
	}

	/**
	 * An empty MultiLineString gives a well-formed feature that has no drawable geometry but still
	 * carries its idx.
	 */
	private JSONObject generateEmptyFeature(int propertyIndex) {
		JSONObject geoJson = new JSONObject();
		geoJson.put("type", "MultiLineString");
		JSONArray emptyCoordinates = new JSONArray();
		geoJson.put("coordinates", emptyCoordinates);

		JSONObject feature = new JSONObject();
		feature.put("type", "Feature");
		feature.put("geometry", geoJson);
		JSONObject props = new JSONObject();
		feature.put("properties", props);
		props.put("idx", propertyIndex);
		return feature;
	}

	private JSONObject generateFeature(Geometry geometry, int propertyIndex) {
		JSONObject feature = new JSONObject();
		feature.put("type", "Feature");
		feature.put("geometry", new JSONObject(GeoJSONUtils.getGeoJSON(geometry)));
		JSONObject props = new JSONObject();
		feature.put("properties", props);
		props.put("idx", propertyIndex);
		return feature;
	}

	/**
	 * Every column writes at the same finishedPoints offset, but only the count returned for the
	 * last column advances it; with no detail columns, the count stays 0 and finishedPoints never
	 * moves.
	 */
	private void getDetails(LinoReader linoReader, int blockIdx, boolean[] filters, HashMap<String, boolean[]> missingDetails) throws IOException {
		int gathered = 0;
		for (int i = 0; i < request.columns.size(); i++) {
			boolean[] haveMissingDetails = missingDetails.get(request.columns.get(i).id);
			gathered = gatherDataBlock(linoReader, request.columns.get(i).column, values.get(i), blockIdx, filters, finishedPoints, haveMissingDetails);
		}
		finishedPoints += gathered;
	}
}
