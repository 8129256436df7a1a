/*
 * Assigns each point record, taken from a longitude and latitude column pair, to an administrative
 * region at the requested level, so that map aggregation can bin points by region. For each level,
 * a region lookup is built once from the "geoadmin" plugin resources, indexed in an STR tree, and
 * shared by all instances. observe reads blocks, tests each point against candidate regions, and
 * appends one bin index per record to a list in record order; -1 means no region. getNbBins then
 * snapshots the bins in use, and getBins replays the list through a cursor. The call order is:
 * observe every block, then getNbBins before getGeoAxisElts, then resetBinsCursor before getBins
 * visits the blocks in the same order.
 */
package com.daltetra.dip.pivot.backend.dss.maps;

import com.daltetra.dip.data.geo.AdminGeoDataUtils;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.LinoAxisHandler;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrAdminRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrResponse;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.NotImplementedException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.index.strtree.STRtree;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.json.JSONException;
import org.opengis.feature.simple.SimpleFeature;

public class LinoPointAdminAxisHandler implements LinoAxisHandler  {
	/**
	 * Holds one entry per observed record, including out-of-box and filtered records, so positions
	 * line up with the record order that getBins replays.
	 */
	TIntArrayList list = new TIntArrayList();
	/**
	 * Stays null until getNbBins runs, and getGeoAxisElts reads it.
	 */
	TIntHashSet usedSet;
	private String lonCol;
	private String latCol;
	
	private static class GeoEntry extends AdminGeoDataUtils.TreeLeafBase  {

		/**
		 * Position of the entry in GeoLookup.order, counting every feature read, including those
		 * with no geometry.
		 */
		int binIndex;
		
		int adminLevel;
		Point centroid;
	}
	
	/**
	 * Keyed by admin level and filled by getLookup under the class lock. Entries are never
	 * removed, so a level's geometries stay loaded.
	 */
	private static Map<Integer, GeoLookup> lookupPerLevel = new HashMap<Integer, GeoLookup>();
	GeoLookup lookup;
	
	PTMapAggrAdminRequest req;
	
	/**
	 * The whole build runs under the class lock, so a caller asking for a different level waits
	 * until the current build finishes. If reading fails, the exception escapes before the put,
	 * and the next call tries again.
	 */
	private static GeoLookup getLookup(int level) throws Exception {
		synchronized (LinoPointAdminAxisHandler.class) {
			IPluginsRegistryService ps = SpringUtils.getBean(IPluginsRegistryService.class);
			File resourceFolder = ps.getPluginResourceFolder("geoadmin");
	    	if (lookupPerLevel.get(level) != null) {
	    		return lookupPerLevel.get(level);
	    	}
			logger.info("Build lookup structure for level " + level);
	    	GeoLookup ret = new GeoLookup();
	    	ret.tree = new STRtree();
	    	ret.data = AdminGeoDataUtils.getData(resourceFolder, level);
	    	DataStore dataStore = AdminGeoDataUtils.getDataStore(resourceFolder, level);
	    	try {
		    	SimpleFeatureSource source = AdminGeoDataUtils.getSource(dataStore);
		        int index = 0;
		        try (SimpleFeatureIterator iterator = source.getFeatures().features()) {
		            while(iterator.hasNext()){
		            	SimpleFeature feat = iterator.next();

		            	GeoEntry geoEntry = new GeoEntry();
		                AdminGeoDataUtils.fillLeaf(feat, geoEntry);
		                geoEntry.adminLevel = level;
		                geoEntry.binIndex = index++;
		    			geoEntry.centroid = geoEntry.geom != null ? geoEntry.geom.getCentroid() : null;
		                 
		                ret.order.add(geoEntry);
		                
		                // Features without geometry still take a bin in order, but they are never
		                // indexed, so no point can land in them.
		                if (geoEntry.geom != null) {

		                	// Multi-part countries are indexed once per part
		        			if (level == 2 && geoEntry.geom instanceof MultiPolygon) {
		        				MultiPolygon mp = (MultiPolygon)geoEntry.geom;
		        				logger.info("MULTI COUNTRY " + geoEntry.dataIndex + " with " + mp.getNumGeometries() + " geoms");
		        				for (int i = 0; i  < mp.getNumGeometries(); i++) {
		        					ret.tree.insert(mp.getGeometryN(i).getEnvelopeInternal(), geoEntry);
		        				}
		        			} else {
			    				ret.tree.insert(geoEntry.geom.getEnvelopeInternal(), geoEntry);		        				
		        			}    			       
	
		                }
		            }
		        }

	    	} finally {
	    		if (dataStore != null) {
	    			dataStore.dispose();
	    		}
	    	}
			// The tree is built once, after all inserts, and is only queried from then on.
			ret.tree.build();
			lookupPerLevel.put(level, ret);
			logger.info("Lookup structure built size=" + ret.tree.size() + " depth= " + ret.tree.depth());
			return ret;
		}
	}
	
	private static class GeoLookup {
		List<GeoEntry> order = new ArrayList<GeoEntry>();
		AdminGeoDataUtils.AdminGeoData data;
	    STRtree tree;
	}
	
	public LinoPointAdminAxisHandler(String lonCol, String latCol, PTMapAggrAdminRequest req) throws Exception {
		this.lonCol = lonCol;
		this.latCol = latCol;
		this.req = req;
		
		// Can block for the whole first build of this level's lookup.
		lookup = getLookup(req.adminLevel);
	}
	
	GeometryFactory factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
	public void observe(LinoReader reader, int blockIdx, boolean[] filters) throws IOException  {
 		ColumnBlock lonBlock = reader.readColumnBlock(lonCol, blockIdx);
 		ColumnBlock latBlock = reader.readColumnBlock(latCol, blockIdx);
 		
 		int totalMaybe = 0, avoided = 0, oor = 0;
 		int lookups = 0;
 		for (int i =0; i < lonBlock.doubles.length; i++) {
 			if (filters == null || filters[i]) {
 				double lon = lonBlock.doubles[i];
 				double lat = latBlock.doubles[i];
 	 			// Comparisons with NaN are false, so a NaN coordinate passes this check. It is
 	 			// then caught below, where it gets -1 without a lookup.
 	 			if (lon < req.minLon || lon > req.maxLon || lat < req.minLat || lat > req.maxLat) {
 					oor++;
 					list.add(-1);
 					continue;
 				} 			
 				
 				Coordinate coord = new Coordinate(lon, lat);
 				Point point = factory.createPoint(coord);
 				// -1 means the point is in no region
	 			int found = -1;
 				if (!Double.isNaN(lon) && !Double.isNaN(lat)) {
 					// Output bounds cover only points inside the request box with real
 					// coordinates, whether or not they fall in a region.
 					outMinLon = Math.min(outMinLon, lon);
 					outMinLat = Math.min(outMinLat, lat);
 					outMaxLon = Math.max(outMaxLon, lon);
 					outMaxLat = Math.max(outMaxLat, lat);
 					lookups++;
	 				// A point's envelope query returns every entry whose indexed envelope covers
	 				// it. A multi-part country can therefore come back once for each part.
	 				List<?> objs = lookup.tree.query(point.getEnvelopeInternal());
	 				totalMaybe += objs.size();
	 				for (Object obj : objs) {
	 					GeoEntry entry = (GeoEntry)obj;
	 					// The cheap envelope check comes before the costly containment test, and
	 					// each rejection is counted in avoided.
	 					if (!entry.env.contains(coord)) {
	 						avoided++;
	 			 			continue;
	 			 		 }
	 					try {
		 					// The prepared geometry is made on the entry's first use and kept on
		 					// the shared entry, so later points and later handlers of this level
		 					// reuse it.
		 					if (entry.prep == null) {
		 						entry.prep = PreparedGeometryFactory.prepare(entry.geom);
		 					}
		 					if (entry.prep.contains(point)) {
		 						// The first containing region in query order wins, and the
		 						// remaining candidates are skipped.
		 						found = entry.binIndex;
		 						break;
		 					} 	
 					} catch (Exception e) {
 						// A failed containment test gives this point -1 and stops checking its
 						// remaining candidates.
 						logger.warn("Failed to intersect with " + lookup.data.data.get(entry.dataIndex).get("localName"), e);
 						found = -1;
 						break;
 					}
	 							 					
	 				}
 				}
				// Each branch appends exactly one value per record, which keeps the list aligned
				// with the records.
				list.add(found);

 			} else {
 				list.add(-1);
 			}
 		}
 		logger.info("Had to WITHIN " + totalMaybe + " for " + lookups +  " env avoided " + avoided + " (OOR: " + oor + ")");
	}
	
	public int getNbBins() {
		// The set can include -1. The count returned covers all regions of the level, not just
		// those in use.
		usedSet = new TIntHashSet(list);
		logger.info("USED " + usedSet.size() + " bins");
		return lookup.order.size();
	}
	
	/**
	 * Cursor into list. Starting at -1 makes the first increment read position 0.
	 */
	int gIndex = -1;

	@Override
	public void resetBinsCursor() {
		gIndex = -1;
	}

	public void getBins(LinoReader reader, int blockIdx, int[] ret, boolean[] filters) throws IOException {
 		ColumnBlock lonBlock = reader.readColumnBlock(lonCol, blockIdx);
 		for (int i =0; i < lonBlock.nbRecords(); i++) {
 			// Advances for every record, filtered or not, because observe stored an entry for each
 			// one.
 			gIndex++;
 			if (filters == null || filters[i]) {
 				ret[i] = list.get(gIndex);
 			} else {
 				ret[i] = 0;
 			}
 		}
	}
	
	public static class GeoAxisElt {
		public int binIndex;
		public int dataIndex;
		public Geometry geom;
		public Point centroid;
		public String label;
	}
	
	public List<GeoAxisElt> getGeoAxisElts() throws JSONException {
		List<GeoAxisElt> ret = new ArrayList<GeoAxisElt>();
		for (int index : usedSet.toArray()) {
			// Drops the -1 marker for points in no region.
			if (index >= 0) {
				GeoEntry entry = lookup.order.get(index);
				GeoAxisElt elt = new GeoAxisElt();
				elt.binIndex = index;
				elt.dataIndex = entry.dataIndex;
				elt.geom = entry.geom;
				// For a multi-part country, the centroid comes from the largest part. With part
				// areas 5, 120 and 3, maxIdx ends at 1.
				if (entry.adminLevel == 2 && elt.geom.getNumGeometries() > 1) {
                    // Use the centroid of the largest part
                    int maxIdx = -1;
                    double maxA = 0;

                    for (int i = 0; i < elt.geom.getNumGeometries(); i++) {
                        double area = elt.geom.getGeometryN(i).getArea();
                        if (area > maxA) {
                            maxIdx = i;
                            maxA = area;
                        }
                    }
                    elt.centroid = elt.geom.getGeometryN(maxIdx).getCentroid();
				} else {
					elt.centroid = entry.centroid;
				}
				// The label is the "enName" field of the region's data row.
				elt.label = lookup.data.data.get(entry.dataIndex).get("enName").toString();
				ret.add(elt);
			}
		}
		return ret;
	}
	
	/**
	 * Starts inverted so the first qualifying point sets both ends. If no point qualifies,
	 * fillBounds reports minLon 180 above maxLon -180.
	 */
	private double outMinLon = 180, outMinLat = 90,  outMaxLon = -180, outMaxLat = -90;

	
	public void fillBounds(PTMapAggrResponse resp) {
		resp.minLon = outMinLon;
		resp.maxLon = outMaxLon;
		resp.minLat = outMinLat;
		resp.maxLat = outMaxLat;
	}

	public List<com.daltetra.dip.pivot.backend.model.AxisElt> getAxisElts() {
		throw new NotImplementedException();
	}
	
	private static Logger logger = Logger.getLogger("dku.charts.geo");
}
