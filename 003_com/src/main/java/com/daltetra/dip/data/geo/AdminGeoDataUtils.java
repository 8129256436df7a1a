/*
 * Reads and builds administrative-boundary resources per admin level: a shapefile shp_N of
 * polygons, each tagged with an idx, and an Avro file data_N of names and ISO codes keyed by that
 * same index. For lookups, getDataStore and getSource open a level's shapefile, fillLeaf copies a
 * feature into a TreeLeafBase, and contains tests a shape against it. getData then loads the
 * level's records, so that a leaf's dataIndex leads to its names. main is the offline builder: it
 * streams a CSV of OSM polygons for levels 3 to 8, then a country shapefile for level 2. It draws
 * every index from one counter, so indexes are unique across all levels.
 */
package com.daltetra.dip.data.geo;

import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureSource;
import org.geotools.data.Transaction;
import org.geotools.data.memory.MemoryFeatureCollection;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class AdminGeoDataUtils  {
        
    public static class AdminGeoData {
        /**
         * Keyed by each record's "index" field, which equals the idx attribute of the matching
         * shapefile feature.
         */
        public Map<Integer, GenericRecord> data = new HashMap<>();
    }
    
    /**
     * fillLeaf sets geom, env and dataIndex; contains builds prep lazily on first use. dataIndex
     * is the key into AdminGeoData.data.
     */
    public static class TreeLeafBase {
        public Geometry geom;
        public Envelope env;
        public volatile PreparedGeometry prep;
        public int dataIndex;
    }
    
    /**
     * The same schema is used to write records in main and to read them in getData. Only isoCode
     * has a default, but main sets every field explicitly.
     */
    public static Schema getAvroSchema() {
    	return SchemaBuilder.record("geoadmin").fields()
    			.name("index").type().intType().noDefault()
    			.name("isoCode").type().stringType().stringDefault("")
    			.name("enName").type().stringType().noDefault()
    			.name("localName").type().stringType().noDefault()
    			.endRecord();    			    	
    }
    
    public static DataStore getDataStore(File resourceFolder, int level) throws IOException {
        // The level only chooses the file name, shp_<level>.shp, which main wrote for levels 2 to
        // 8.
        File shapeFile = new File(resourceFolder, "shp_"+level+".shp");
        Map<String, URL> map = new HashMap<>();
        map.put("url", shapeFile.toURL());
        return DataStoreFinder.getDataStore(map);
    }
    
    public static SimpleFeatureSource getSource(DataStore dataStore) throws IOException {
        // A shapefile store exposes a single feature type, so the first name is the one to use.
        String typeName = dataStore.getTypeNames()[0];
        return dataStore.getFeatureSource(typeName);
    }
    
    public static void fillLeaf(SimpleFeature feat, TreeLeafBase leaf) {
        leaf.geom = (Geometry)feat.getDefaultGeometry();
        leaf.env = leaf.geom.getEnvelopeInternal();
        // Unboxes the Integer "idx" attribute that main writes, linking the polygon to its Avro
        // record.
        leaf.dataIndex  = (int)feat.getAttribute("idx");
    }
    
    public static boolean contains(TreeLeafBase leaf, Geometry geom) {
        // The bounding-box test is a cheap early reject, so that geometry is prepared only for
        // leaves whose box covers the shape.
        if (!leaf.env.contains(geom.getEnvelopeInternal()))
            return false;
        
        // Preparation is cached on the leaf, and volatile makes the stored reference visible to
        // other threads. Concurrent first calls may each prepare one, and the last write stays.
        if(leaf.prep == null)
            leaf.prep = PreparedGeometryFactory.prepare(leaf.geom);
        
        return leaf.prep.contains(geom);
    }
    
    public static AdminGeoData getData(File resourceFolder, int level) throws Exception {
        // Reads the whole data_<level>.avro into memory; the reader is closed only when the loop
        // ends normally.
        File avroFile = new File(resourceFolder, "data_"+level+".avro");
        
        final AdminGeoData ret = new AdminGeoData();
        
        DatumReader<GenericRecord> datumReader = new GenericDatumReader(getAvroSchema());
    	DataFileReader<GenericRecord> dataFileReader = new DataFileReader(avroFile, datumReader);
    	while (dataFileReader.hasNext()) {
    		GenericRecord record = dataFileReader.next();
    		// The schema's int field is read back as an Integer. A repeated index would keep the
    		// last record.
    		ret.data.put((Integer)record.get("index"), record);
    	}
    	dataFileReader.close();
        
        return ret;
    }
    
    public static void main(String[] args) throws Exception {
        // Both folders hang off the folder named by the environment variable: srcdata is read, and
        // resource is written.
        File inputFolder = new File(System.getenv("DKUINSTALLDIR"), "plugins/geoadmin/srcdata");
        File outputFolder = new File(System.getenv("DKUINSTALLDIR"), "plugins/geoadmin/resource");
        
        List<DataFileWriter<GenericRecord>> avroWriters = new ArrayList<>();
        List<MemoryFeatureCollection> collections = new ArrayList<>();
        // Two null placeholders make the list position equal the admin level: slots 0 and 1 stay
        // null, and slots 2 to 8 hold the levels.
        collections.add(null);
        collections.add(null);
        avroWriters.add(null);
        avroWriters.add(null); 
        
	    SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
	    builder.setName("Location");
	    builder.setCRS(DefaultGeographicCRS.WGS84);
	    builder.setDefaultGeometry("the_geom");
	    builder.add("the_geom", MultiPolygon.class);
	    builder.add("idx", Integer.class);
	    
        // Each feature carries a multipolygon and its idx. featureBuilder is reused, and
        // buildFeature resets it, so each feature adds its values in the same order as the type.
        final SimpleFeatureType TYPE = builder.buildFeatureType();            
        final SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(TYPE);
        
        final Schema avroSchema = getAvroSchema();
	    // A single counter for all levels keeps each index unique across every data_N file.
	    int assignedIdx = 0;
        
        // Opens the Avro writer for each level 2 to 8 up front, so that records can be appended
        // while the CSV streams.
        for(int i = 2; i <= 8; ++i) {
        	MemoryFeatureCollection mfc = new MemoryFeatureCollection(TYPE);
        	File f = new File(outputFolder, "data_"+i+".avro");
        	DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<GenericRecord>(avroSchema);
        	DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<GenericRecord>(datumWriter);
        	dataFileWriter.setCodec(CodecFactory.snappyCodec());
        	dataFileWriter.create(avroSchema, f);
        	
        	collections.add(mfc);
        	avroWriters.add(dataFileWriter);
        }                
        
        logger.info("Load OSM data");
	    
	    final WKTReader reader = new WKTReader();
	    GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(new File(inputFolder, "osm-geocoder-data.csv.gz")));
	    RFC4180CSVParser parser = new RFC4180CSVParser(new InputStreamLineReader(gzIn, "utf8"), ',');
	    List<String> out = new ArrayList<>();
	    Map<String, Map<String, String>> osmCountryData = new HashMap<>();
	    int read = 0;
        
        try {
        // The columns used are 0 for WKT, 1 for admin level and 3 for a JSON tag map; column 2 is
        // not read.
        while(parser.next(out)) {
            String polygonWkt = out.get(0);
            if (StringUtils.isBlank(polygonWkt))
                continue;
            
            try {
                int adminLevel = Integer.parseInt(out.get(1));
                // A level of 0 or 1 would reach a null slot. The exception that follows is caught
                // below, and the row is only logged.
                if (adminLevel > 8)
                    continue;
                
                Geometry geom = reader.read(polygonWkt);        
                Map<String, String> map = cleanupData(JSON.parseToMap(out.get(3)));
                // Level-2 rows add no polygons. Their tags are stored by ISO code and merged later
                // into the records of the country shapefile.
                if (adminLevel == 2) {
                    String iso = map.get("ISO3166-1:alpha2");
                    if (iso == null)
                        iso = map.get("ISO3166-1");
                    if (iso != null)
                        osmCountryData.put(iso, map);
                    else
                        logger.warn("COUNTRY WITH NO ISO CODE " + JSON.json(map));
                } else {
                    // The English name is taken from "name:en", else from "name", else left empty.
                    final GenericRecord record = new GenericData.Record(avroSchema);
                    record.put("index", assignedIdx);
                    if (map.containsKey("name:en"))
                        record.put("enName", map.get("name:en"));
                    else if (map.containsKey("name"))
                        record.put("enName", map.get("name"));
                    else {
                        record.put("enName", "");
                    }                    
                    if (map.containsKey("name"))
                        record.put("localName", map.get("name"));
                    else {
                        record.put("localName", "");
                    }
                    // Only the country records of level 2 get an ISO code.
                    record.put("isoCode", "");
                    avroWriters.get(adminLevel).append(record);
                    
                    featureBuilder.add(geom);
                    featureBuilder.add(assignedIdx);
                    // The Avro record and the feature share assignedIdx, which is the link that
                    // getData and fillLeaf rely on.
                    collections.get(adminLevel).add(featureBuilder.buildFeature(null));
                    
                    assignedIdx++;
                }
            } catch (Exception e) {
                // A bad level number, WKT or JSON in a row is logged, and the build goes on with
                // the next row.
                logger.info("FAILED TO READ LINE " + StringUtils.join(out, ","), e);
            }
            
            // The counter includes skipped and failed rows; only blank-WKT rows go uncounted.
            read++;
	        if (read % 10000 == 0)
	            logger.info("Loaded " + read + " polygons");        
        }
                        
        } finally {
            gzIn.close();
        }
        logger.info("Building non-country trees");
        // Level 2 is left open here, because its features come from the country shapefile loaded
        // next.
        for(int i = 3; i <= 8; ++i) {
            logger.info("  L" + i + ": building");
            writeSHP(TYPE, new File(outputFolder, "shp_"+i+".shp"), collections.get(i));
            avroWriters.get(i).close();
            logger.info("  L" + i + ": done");
        }        
                
	    logger.info("Loading countries data");
        File file = new File(inputFolder, "ne_10m_admin_0_countries.shp");
        
        Map<String, URL> map = new HashMap<>();
        map.put("url", file.toURL());
        DataStore dataStore = DataStoreFinder.getDataStore(map);
    
        try {
	        String typeName = dataStore.getTypeNames()[0];
	        FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource(typeName);
	        	        
	        try(FeatureIterator<SimpleFeature> it = source.getFeatures().features()) {
		        while(it.hasNext()) {
		            SimpleFeature feat = it.next();
		            String isoCode = feat.getProperty("ISO_A2").getValue().toString();
		            String name = feat.getProperty("NAME").getValue().toString();
		                        	                   
		            // A blank ISO code aborts the whole build with an Error. "-99" becomes FR for
		            // France; any other "-99" country is kept under the code "-99" and logged.
		            if(StringUtils.isBlank(isoCode)) {
		                throw new Error("country no iso " + name);                
		            } else if (isoCode.equals("-99") && name.equals("France")) {
		                isoCode = "FR";
		            } else if (isoCode.equals("-99")) {
		                logger.info(" NE country bad code: " + isoCode + " " + name);
		            }
		            // Attaches the OSM tags stored for this ISO code. Without them, the map starts
		            // from the shapefile's NAME.
		            Map<String, String> osmData = osmCountryData.get(isoCode);
		            if (osmData == null) {
		                osmData = new HashMap<>();
		                osmData.put("name", name);
		            }
		            
		            Map<String, String> pmap = osmData;
		            // Copies every non-null attribute except geometry and NAME, with lowercased
		            // keys, into the same map, so a shapefile attribute can overwrite an OSM tag
		            // of the same lowercase name.
		            for(Property prop: feat.getProperties()) {
		                if (prop.getValue() == null || prop.getName() == null || prop.getName().toString().equals("the_geom") || prop.getName().toString().equals("NAME"))
		                    continue;
		                pmap.put(prop.getName().toString().toLowerCase(), prop.getValue().toString());
		            }
		            
	                final GenericRecord record = new GenericData.Record(avroSchema);
	                record.put("index", assignedIdx);
	                
	                // Falls back to fixed English names for BE and NO before using "name".
	                if (pmap.containsKey("name:en"))
	                    record.put("enName", pmap.get("name:en"));
	                else if (isoCode.equals("BE"))
	                    record.put("enName", "Belgium");
	                else if (isoCode.equals("NO"))
	                    record.put("enName", "Norway");
	                else if (pmap.containsKey("name"))
	                    record.put("enName", pmap.get("name"));
	                else {
	                    record.put("enName", "");
	                }                    
	                if (pmap.containsKey("name"))
	                    record.put("localName", pmap.get("name"));
	                else {
	                    logger.warn("!!! NO NAME !!! " + JSON.json(pmap));
	                    record.put("localName", "");
	                }
	                
	                record.put("isoCode", isoCode);
	                avroWriters.get(2).append(record);
		            
		            Geometry geom = (Geometry)feat.getDefaultGeometry();		        
		        	// buffer(0.002) widens each outline by 0.002 units and merges slivers and
		        	// small gaps. Douglas-Peucker then drops vertices that deviate less than
		        	// 0.002, which cuts file size and contains() cost.
		        	geom = DouglasPeuckerSimplifier.simplify(geom.buffer(0.002), 0.002);
		        	
		            featureBuilder.add(geom);
		            featureBuilder.add(assignedIdx);
		            
		            SimpleFeature feature = featureBuilder.buildFeature(null);
	                MemoryFeatureCollection coll = collections.get(2);	       
	                coll.add(feature);
		                		            
	                assignedIdx++;
		        }
	        }
	
            // Level 2 is written only after every country has been added to its collection.
            writeSHP(TYPE, new File(outputFolder, "shp_"+2+".shp"), collections.get(2));
            avroWriters.get(2).close();
	        
        } finally {
            // Releases the country shapefile store, even when the build fails.
            dataStore.dispose();
        }        
        
    }

    /**
     * Creates a shapefile with the given type, forces WGS84 as its CRS, and adds every feature in
     * one transaction. On an IOException it rolls back and rethrows; it always closes the
     * transaction and disposes the store.
     */
    private static void writeSHP(SimpleFeatureType type, File baseFile,
            MemoryFeatureCollection coll) throws IOException {
        ShapefileDataStoreFactory dataStoreFactory = new ShapefileDataStoreFactory(); 

        Map<String, Serializable> zmap = new HashMap<>(); 
        zmap.put("url", baseFile.toURL()); 
        ShapefileDataStore sds = (ShapefileDataStore)dataStoreFactory.createDataStore(zmap); 
        sds.createSchema(type); 
        sds.forceSchemaCRS(DefaultGeographicCRS.WGS84); 
        Transaction transaction = new DefaultTransaction("create");
        String typeName = sds.getTypeNames()[0]; 
        SimpleFeatureStore featureStore = (SimpleFeatureStore)sds.getFeatureSource(typeName);
        featureStore.setTransaction(transaction);

        try { 
            featureStore.addFeatures(coll); 
            transaction.commit(); 
        } catch (IOException e) { 
            logger.error("FAILED", e); 
            transaction.rollback();     
            throw e;
        } finally { 
            transaction.close(); 
            sds.dispose();
        } 
    }
    
    /**
     * One row of french-admin.csv.gz: level from column 0, id from 1, name from 2, and geometry
     * from the WKT in column 3.
     */
    static class FrenchAdmin {
        int level;
        Geometry geom;
        String id;
        String name;
    }

    private static Map<String, FrenchAdmin> loadFrenchAdmin(File resourceFolder) throws Exception {
        RFC4180CSVParser parser = new RFC4180CSVParser(new InputStreamLineReader(new GZIPInputStream(new FileInputStream(new File(resourceFolder, "french-admin.csv.gz"))), "utf8"), ',');
        List<String> out = new ArrayList<>();
        Map<String, FrenchAdmin> ret = new HashMap<>();
        WKTReader reader = new WKTReader();
        // The first call consumes the header row.
        parser.next(out);
        while(parser.next(out)) {
            String polygonWkt = out.get(3);
            if (StringUtils.isBlank(polygonWkt))
                continue;

            FrenchAdmin fa = new FrenchAdmin();
            fa.level = Integer.parseInt(out.get(0));
            fa.id = out.get(1);
            fa.name = out.get(2);           
            fa.geom = reader.read(polygonWkt);

            // Keyed by id, so a repeated id keeps the last row.
            ret.put(fa.id, fa);
        }
        return ret;
    };
    
    /**
     * Removes from the tag map, in place, the keys not meant to reach the records; absent keys are
     * ignored. It returns the same map.
     */
    private static Map<String, String> cleanupData(Map<String, String> data) {
        data.remove("type");
        data.remove("boundary");
        data.remove("admin_level");
        data.remove("wikipedia");
        data.remove("source");
        data.remove("flag");

        data.remove("scalerank");
        data.remove("featurecla");
        data.remove("labelrank");

        data.remove("geou_diff");

        return data;
    }
    
    /**
     * Shared by main and writeSHP for progress and failure messages.
     */
    private static Logger logger = Logger.getLogger("dku.shaker.geo");
    
}
