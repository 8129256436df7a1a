/*
 * Assigns each row whose point lies inside the requested bounding box to a grid cell, and numbers
 * cells as bins in the order they are first seen. observe reads the lon/lat blocks one after
 * another and appends one entry per row to list: the bin number, or -1 for rows that are filtered
 * out, outside the box or NaN. It also grows the bounds of the kept points. getBins later replays
 * list through the gIndex cursor, so it must follow resetBinsCursor and visit the same blocks and
 * rows in the same order as observe. getGeoAxisElts and fillBounds then report the cells and
 * bounds.
 */
package com.daltetra.dip.pivot.backend.dss.maps;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.LinoAxisHandler;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridResponse;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TLongIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;

public class LinoPointGridAxisHandler implements LinoAxisHandler {
	/**
	 * Holds one entry per row passed to observe, across all blocks in order: a bin number, or -1.
	 */
	private TIntArrayList list = new TIntArrayList();
	/**
	 * Maps a cell id to a dense bin number starting at 0.
	 */
	private TLongIntHashMap map = new TLongIntHashMap();
	private String lonCol, latCol;
	PTMapAggrGridRequest req;

	/**
	 * The cell id is latIdx * lonStride + lonIdx. With minLon 0, maxLon 10 and lonRadiusDeg 2,
	 * lonStride is 5; lon 10 gives lonIdx 5, which is clamped to 4 so it stays in the last column
	 * instead of wrapping into the next row; lat 3 with minLat 0 and latRadiusDeg 2 gives latIdx
	 * 1, so the id is 9.
	 */
	private long getSquareId(double lon, double lat) {
		long lonIdx = (long)Math.floor((lon - req.minLon) / req.lonRadiusDeg);
		long latIdx = (long)Math.floor((lat - req.minLat) / req.latRadiusDeg);
		long lonStride = (long)Math.ceil((req.maxLon - req.minLon) / req.lonRadiusDeg);
		if (lonStride > 0 && lonIdx >= lonStride) lonIdx = lonStride - 1;
		return latIdx * lonStride + lonIdx;
	}

	public LinoPointGridAxisHandler(String lonCol, String latCol, PTMapAggrGridRequest req) throws Exception {
		this.lonCol = lonCol;
		this.latCol = latCol;
		this.req = req;
	}

	GeometryFactory factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
	@Override
	public void observe(LinoReader reader, int blockIdx, boolean[] filters) throws IOException {
		ColumnBlock lonBlock = reader.readColumnBlock(lonCol, blockIdx);
		ColumnBlock latBlock = reader.readColumnBlock(latCol, blockIdx);
		for (int i=0; i < lonBlock.doubles.length; i++) {
			if (filters != null && !filters[i]) {
				list.add(-1);
			} else {
				double lon = lonBlock.doubles[i];
				double lat = latBlock.doubles[i];
				// The explicit NaN tests are needed because every range comparison against NaN is
				// false, so a NaN would otherwise pass the box check.
				if (lon < req.minLon || lon > req.maxLon || lat < req.minLat || lat > req.maxLat || Double.isNaN(lon) || Double.isNaN(lat)) {
					list.add(-1);
				} else {
					outMinLon = Math.min(outMinLon, lon);
					outMinLat = Math.min(outMinLat, lat);
					outMaxLon = Math.max(outMaxLon, lon);
					outMaxLat = Math.max(outMaxLat, lat);
					long squareId = getSquareId(lon, lat);
					if (map.containsKey(squareId)) {
						list.add(map.get(squareId));
					} else {
						// Taking map.size() before the put numbers new cells 0, 1, 2 and so on,
						// which matches the count returned by getNbBins.
						int newBin = map.size();
						list.add(newBin);
						map.put(squareId, newBin);
					}
				}
			}
		}
	}

	@Override
	public int getNbBins() {
		logger.info("Used " +map.size() + " bins");
		return map.size();
	}

	/**
	 * Index into list of the last row served; -1 makes the first increment read entry 0.
	 */
	int gIndex = -1;

	@Override
	public void resetBinsCursor() {
		gIndex = -1;
	}
	@Override
	public void getBins(LinoReader reader, int blockIdx, int[] ret, boolean[] filters) throws IOException {
		ColumnBlock lonBlock = reader.readColumnBlock(lonCol, blockIdx);
		for (int i=0; i < lonBlock.nbRecords(); i++) {
			// Filtered rows still advance the cursor, because observe appended an entry for them
			// too; skipping them would shift every later row onto the wrong bin.
			if (filters != null && !filters[i]) {
				ret[i] = 0;
				gIndex++;
			} else {
				gIndex++;
				ret[i] = list.get(gIndex);
			}
		}
	}

	public static class GeoGridAxisElt {
		public int binIndex;
		public long lonIdx;
		public long latIdx;
		public double minLat;
		public double minLon;
	}

	/**
	 * Reverses getSquareId: key 9 with lonStride 5 gives lonIdx 4 and latIdx 1, so with radius 2
	 * and minimum 0 the cell's corner is at lon 8, lat 2.
	 */
	public List<GeoGridAxisElt> getGeoAxisElts() throws JSONException {
		long lonStride = (long)Math.ceil((req.maxLon - req.minLon) / req.lonRadiusDeg);
		List<GeoGridAxisElt> ret = new ArrayList<>();
		for (long key : map.keys()) {
			int bin = map.get(key);
			long lonIdx = (key % lonStride);
			long latIdx = key / lonStride;
			GeoGridAxisElt g = new GeoGridAxisElt();
			g.binIndex = bin;
			g.lonIdx = lonIdx;
			g.latIdx = latIdx;
			g.minLon = lonIdx * req.lonRadiusDeg + req.minLon;
			g.minLat = latIdx * req.latRadiusDeg + req.minLat;
			ret.add(g);
		}
		return ret;
	}

	/**
	 * These start inverted so that the first kept point sets them; if no point is kept, fillBounds
	 * reports minLon 180 above maxLon -180.
	 */
	private double outMinLon = 180.0, outMinLat = 90.0, outMaxLon = -180.0, outMaxLat = -90.0;
	public void fillBounds(PTMapAggrGridResponse resp) {
		resp.minLon = outMinLon;
		resp.maxLon = outMaxLon;
		resp.minLat = outMinLat;
		resp.maxLat = outMaxLat;
	}

	@Override
	public List<AxisElt> getAxisElts() {
		throw new NotImplementedException();
	}

	private static DKULogger logger = DKULogger.getLogger("dku.charts.geo");
}
