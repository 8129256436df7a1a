/*
 * Reads shapefiles from local files into rows, one row per feature. run walks each stream of the
 * split and accepts only local-file streams. A .shp file goes straight to handleSHP, while a file
 * ending in shp.zip is unpacked into a temporary folder, each .shp found there is passed to
 * handleSHP, and then the folder is deleted. handleSHP opens the file through a GeoTools data
 * store and works out the coordinate reference system from the first feature. When convertToWGS84
 * is set, it builds a transform to EPSG:4326 that reprojects each geometry before the geometry is
 * written as WKT. Rows follow the schema from setSchema when there is one and every feature
 * property otherwise, and a row counter shared across files enforces the limit.
 */
package com.daltetra.dip.formats.geo;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class ShapefileFormatExtractor implements FormatExtractor {
    public static final String DOC_URL = "https://docs.example/dss/latest/formats/shapefile.html";
    
    /**
     * Options shared by the extractor and the output formatter. convertToWGS84 turns on
     * reprojection in handleSHP. extractOriginalGeometryProperty, which only takes effect when no
     * schema is set, keeps the untransformed geometry property as an extra column.
     */
    public static class Config implements FormatParams {
        public boolean convertToWGS84 = true;
        public boolean extractOriginalGeometryProperty = false;
        public String stringCRS = "EPSG:4326";
    }
    public static final FormatMeta<ShapefileFormatExtractor, Config> META = new FormatMeta<ShapefileFormatExtractor, Config>() {

		@Override
		public String getType() {
			return "shapefile";
		}

		@Override
		public String getLabel() {
			return "Shapefile";
		}

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS;
        }

		@Override
		public ParamDesc[] getParams() {
			return new ParamDesc[] {
			        ParamDesc.booleanP("convertToWGS84", "Auto-convert to GPS coordinates",
			                "Shapefiles can contain data in many coordinates system. DSS can auto-convert them to standard GPS coordinates",
			                true),

                    ParamDesc.booleanP("extractOriginalGeometryProperty", "Extract the raw geometry property",
                            "Extract the 'raw' (unprojected) version of the geometry data",
                            false)
			};
		}

		@Override
		public Class<? extends FormatParams> paramsClass() {
			return Config.class;
		}

        @Override
        public FormatExtractor build(AuthCtx ctx, String projectKey, FormatParams params) {
            // params must be a Config, because the cast fails for any other FormatParams type.
            return new ShapefileFormatExtractor((Config) params);
        }

		@Override
		public OutputFormatter buildFormatter(AuthCtx ctx, String projectKey, FormatParams params) {
			return new ShapefileOutputFormatter((Config) params);
		}

	};

    private Config params;
    /**
     * Null means no limit.
     */
    private ExtractionLimit limit;
    /**
     * Never reset, so the limit covers rows from every .shp file and stream this instance handles,
     * not each one separately.
     */
    private int extractedRows;

    public ShapefileFormatExtractor(Config params) {
        this.params = params;
    }

    public ShapefileFormatExtractor() {
        this.params = new Config();
    }

	@Override
	public void setLimit(ExtractionLimit limit) {
		this.limit = limit;
	}

    @Override
    public void setSchema(Schema schema, boolean allowExtraColumns) {
        // allowExtraColumns is ignored. A non-null schema switches handleSHP to filling only the
        // columns that schema lists.
        this.existingSchema = schema;
    }

    @Override
    public boolean canSetSchemaForExtractor() {
        return false;
    }

    private Schema existingSchema = null;

	@Override
	public void setProgressListener(InputSplitProgressListener listener) {
	}

	@Override
	public void setWarningsContext(WarningsContext warnContext) {
	}

	/**
	 * The geometry column name is also used by the GeoJSON extractor. All three names are matched
	 * against schema column names in handleSHP: the possibly reprojected geometry, the raw
	 * geometry property, and the CRS identifier or WKT.
	 */
	public static final String geoColName = "the_geom";
    public static final String origGeoColName = "the_geom_orig_prop";
    public static final String crsColName = "shp_srs";

	/**
	 * Returns false once the row limit is reached and true when the file is exhausted. The data
	 * store is disposed on either path.
	 */
	public boolean handleSHP(File f, ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception {
		logger.info("Handling shapefile: " + f.getAbsolutePath());
		// GeoTools picks a data store from these parameters, and the "url" key points it at the
		// .shp file.
		Map<String, URL> map = new HashMap<>();
		map.put("url", f.toURI().toURL());

		DataStore dataStore = DataStoreFinder.getDataStore(map);
		try {
			// Only the first type name the store reports is read.
			String typeName = dataStore.getTypeNames()[0];

			FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource(typeName);
			String crs = null;
            MathTransform transform = null;
			try (FeatureIterator<SimpleFeature> it = source.getFeatures().features()) {
				while (it.hasNext()) {
					Row row = rf.row();
					SimpleFeature feat = it.next();
					// The CRS and the transform are worked out once, on the first feature, and
					// reused for the rest of the file. A file with no features leaves both unset
					// and emits nothing.
					if (crs == null) {
                        if (feat.getFeatureType().getCoordinateReferenceSystem() != null) {
                            // lookupIdentifier may return null or blank even with a full scan, and
                            // the isBlank check then falls back to the CRS's WKT. A feature type
                            // with no CRS is taken as EPSG:4326.
                            crs = CRS.lookupIdentifier(feat.getFeatureType().getCoordinateReferenceSystem(), true);
                        } else {
                            crs = "EPSG:4326";
                        }
                        if (StringUtils.isBlank(crs)) {
                            crs = feat.getFeatureType().getCoordinateReferenceSystem().toWKT();
                        }

                        if (params.convertToWGS84) {
                            CoordinateReferenceSystem fromCRS = null;
                            // A '[' marks the WKT fallback from above, and anything else is
                            // decoded as an identifier code.
                            if (crs.contains("[")) {
                                // the actual WKT CRS directly extracted from the shapefile
                                fromCRS = CRS.parseWKT(crs);
                            } else {
                                // otherwise crs holds an identifier code that CRS can decode
                                fromCRS = CRS.decode(crs, true);
                            }
                            // The true flags give longitude-first axis order for both CRSs and
                            // make findMathTransform lenient, so a transform is still built when
                            // the datum-shift information it would need is missing.
                            CoordinateReferenceSystem toCRS = CRS.decode("EPSG:4326", true);
                            transform = CRS.findMathTransform(fromCRS, toCRS, true);
                        }
					}

					Geometry featGeom = (Geometry)feat.getDefaultGeometry();

                    // With a schema, only the listed columns are filled, in schema order. A
                    // property that is missing or holds null leaves its column unset.
                    if(existingSchema != null){
                        for(SchemaColumn existingCol : existingSchema.columns){
                            if(existingCol.getName().equals(geoColName)) {
                                if(featGeom != null){
                                    // A null transform means conversion is off, so the geometry
                                    // keeps the file's own coordinates.
                                    if(transform == null){
                                        row.put(cf.column(geoColName), featGeom.toString());
                                    }else{
                                        row.put(cf.column(geoColName), JTS.transform(featGeom, transform).toString());
                                    }
                                }
                            } else if (existingCol.getName().equals(crsColName)){
                                row.put(cf.column(crsColName), crs);
                            } else {
                                String lookup = existingCol.getName();
                                // The raw-geometry column takes the value of the property named
                                // the_geom, which is the untransformed value even when the_geom
                                // itself was reprojected above.
                                if (lookup.equals(origGeoColName)) {
                                    lookup = geoColName;
                                }
                                Property prop = feat.getProperty(lookup);
                                if (prop != null && prop.getValue() != null) {
                                    row.put(cf.column(existingCol.getName()), prop.getValue().toString());
                                }
                            }
                        }
                    } else {
                        // Without a schema, the row gets the geometry, then the CRS, then every
                        // property whose value is not null.
                        if (featGeom != null) {
                            if(transform == null){
                                row.put(cf.column(geoColName), featGeom.toString());
                            }else{
                                row.put(cf.column(geoColName), JTS.transform(featGeom, transform).toString());
                            }
                        }
                        row.put(cf.column(crsColName), crs);
                        for(Property prop : feat.getProperties()) {
                            if (prop != null && prop.getValue() != null) {
                                String name = prop.getName().toString();
                                // The raw geometry property would overwrite the possibly
                                // reprojected the_geom column. It is therefore dropped, or kept
                                // under the_geom_orig_prop when extractOriginalGeometryProperty is
                                // set.
                                if (geoColName.equals(name)) {
                                    if (params.extractOriginalGeometryProperty)
                                        name = origGeoColName;
                                    else
                                        continue;
                                }
                                row.put(cf.column(name), prop.getValue().toString());
                            }
                        }
                    }
					out.emitRow(row);
                    extractedRows++;
                    // The row that reaches maxRecords is emitted before the check. Returning false
                    // skips the remaining features, and the finally block still disposes the
                    // store.
                    if (limit != null && limit.maxRecords > 0 && extractedRows >= limit.maxRecords) {
                        logger.info("limit reached");
                        return false;
                    }
				}
			}
		} finally {
			if(dataStore != null){
				dataStore.dispose();
			}
		}
        return true;
	}

	@Override
	public boolean run(StreamsInputSplit in, ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception {
		// Streams are handled in turn until the split has none left. A false from handleSHP ends
		// the whole run at once.
		while (true) {
			EnrichedInputStream stream = in.nextStream();
			if (stream == null) {
				logger.info("Done");
				return true;
			}
			logger.info("Try to handle: " + stream.desc());
			// handleSHP needs a File, so any stream that is not a local file stops the run with an
			// error.
			if (!(stream instanceof LocalFSProvider.FileEnrichedInputStream)) {
                throw ErrorContext.iae("Shapefiles are not supported on non-filesystem datasets, got: " + stream.getClass());
            } else {
                LocalFSProvider.FileEnrichedInputStream fistream = (LocalFSProvider.FileEnrichedInputStream) stream;
                // Suffixes are checked on the lowercased absolute path, so .SHP and .Shp.Zip also
                // match.
                if (fistream.getFile().getAbsolutePath().toLowerCase().endsWith(".shp")) {
                    try {
                        if (!handleSHP(fistream.getFile(), out, cf, rf))
                            return false;
                    } catch (NoClassDefFoundError ncdfe) {
                        throw new IllegalArgumentException("You need to install the Vecmath library to open this Shapefile. Please see DSS doc: " + DOC_URL, ncdfe);
                    }
                } else if (fistream.getFile().getAbsolutePath().toLowerCase().endsWith("shp.zip")) {
                    // The finally block deletes this temporary folder even when handleSHP returns
                    // false or throws.
                    File tmpFolder = FlowJobUtils.getTmpFolder("shapefile-extract", "unzip-" + fistream.getFilename());
                    try {
                        ZipUnzipDir.extractFolder(fistream.getFile(), tmpFolder);
                        boolean foundSHP = false;
                        // Only entries directly inside the unpacked folder are checked, in the
                        // order listFiles returns them, so a .shp inside a subfolder of the zip is
                        // not found.
                        for (File unzipped : tmpFolder.listFiles()) {
                            if (unzipped.getName().toLowerCase().endsWith(".shp")) {
                                foundSHP = true;
                                try {
                                    if (!handleSHP(unzipped, out, cf, rf))
                                        return false;
                                } catch (NoClassDefFoundError ncdfe) {
                                    throw new IllegalArgumentException("You need to install the Vecmath library to open this Shapefile. Please see DSS doc: " + DOC_URL, ncdfe);
                                }
                            }
                        }
                        // A zip with no .shp is logged, not treated as an error, and the run goes
                        // on to the next stream.
                        if (!foundSHP) {
                            logger.error("No shapefile found in zip !");
                        }
                    } finally {
                        DKUFileUtils.deleteDirectory(tmpFolder);
                    }
                } else {
                    // Any other file in the split is logged and skipped without error.
                    logger.info("Not a shapefile " + fistream.getFile());
                }
            }
		}
	}

	private static Logger logger = Logger.getLogger("dku.formats.shapefile");
}
