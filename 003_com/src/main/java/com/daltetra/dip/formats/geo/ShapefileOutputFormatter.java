/*
 * Writes a dataset's rows as a zipped shapefile into the given output stream. header() splits the
 * output schema into a geometry column and attribute columns, opens a transaction and points the
 * shapefile at a fresh temp folder. format() parses each row's geometry; the first valid one fixes
 * the geometry type and sets up the feature type, datastore and append writer. footer() commits,
 * zips the temp folder into the stream and deletes it. setOutputSchema must be called before
 * header, and all written rows must share one geometry type.
 */
package com.daltetra.dip.formats.geo;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFactorySpi;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileOutputFormatter implements OutputFormatter {
	private Schema outputSchema;
	protected WarningsContext warningsContext = new WarningsContext();
	private static final DKULogger logger = DKULogger.getLogger("dku.shp");

	public ShapefileOutputFormatter(){
		// Default CRS code when no extractor config supplies one.
		this.stringCRS = "EPSG:4326";
	}

	public ShapefileOutputFormatter(ShapefileFormatExtractor.Config config) {
		this.stringCRS = config.stringCRS;
	}

	/**
	 * To check that all geometry features are of the same type at row level
	 */
	private String previousGeometryType = null;

	/**
	 * Attribute columns in schema order; format adds their values by position, so this order must
	 * match the order in which the feature type's attributes are added.
	 */
	private List<Column> propertyCDs = new ArrayList<>();
	private Column geoCD = null;
	private GeometryMeaning geometryMeaning = new GeometryMeaning();

	private String stringCRS;

	private Transaction transaction;
	private Map<String,Serializable> dataStoreOption = new HashMap<>();
	private SimpleFeatureTypeBuilder builder;
	private SimpleFeatureType type;
	private SimpleFeatureBuilder featureBuilder;
	private DataStore datastore;
	private FeatureWriter<SimpleFeatureType, SimpleFeature>  writer;
	private File tmpDir;

	@Override
	public void header(ColumnFactory cf, OutputStream os) throws Exception {

		// release() commits and closes this transaction, so header must run before footer or
		// cancel.
		transaction = new DefaultTransaction("create");
		for (SchemaColumn schemaCol: this.outputSchema.getColumns()) {
			if (schemaCol.getType() != Type.GEOMETRY && schemaCol.getType() != Type.GEOPOINT) {
				propertyCDs.add(cf.column(schemaCol.getName()));
			} else {
				// If the schema has several GEOMETRY or GEOPOINT columns, the last one is kept.
				geoCD = cf.column(schemaCol.getName());
			}
		}
		if (geoCD == null) {
			throw ErrorContext.iae("No geometry column found in the dataset");
		}

		tmpDir = DSSTempUtils.getTempFolder("tmp_shapefile_dl");
		// The shapefile and the files the datastore writes beside it all land in tmpDir, which
		// footer zips as a whole.
		dataStoreOption.put("url", new File(tmpDir + File.separator + "geodata.shp").toURI().toURL());
		dataStoreOption.put("create spatial index", Boolean.TRUE);
	}

	@Override
	public void format(Row row, ColumnFactory cf, OutputStream os) throws Exception {
		String geoVal = row.get(geoCD);
		// Rows with a blank geometry are skipped without any warning.
		if (StringUtils.isBlank(geoVal)) {
			return;
		}
		
		Geometry geom = geometryMeaning.toGeometry(geoVal);
		// An unparseable geometry drops the row but records a warning instead of failing the
		// export.
		if (geom == null) {
			warningsContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE, "Unable to write row (invalid geometry or geopoint:" + geoVal + ")", logger);
			return;
		}
		String geometryType = geom.getGeometryType();
		
		// Setup waits for the first valid row because the_geom's binding class depends on that
		// row's geometry type; e.g. a first Point fixes the column to points, and a later
		// LineString row throws below.
		if (previousGeometryType == null) {
			// Initialize the writer (if needed)
			previousGeometryType = geometryType;
			CoordinateReferenceSystem exportCRS = null;
            if (null != stringCRS && !stringCRS.isEmpty()) {
                // The true flag forces longitude-first axis order for the decoded code.
                exportCRS = CRS.decode(stringCRS, true);
            } else {
                exportCRS = DefaultGeographicCRS.WGS84;
            }
			builder = new SimpleFeatureTypeBuilder();
			builder.setName( "geodata" );
			builder.setCRS(exportCRS);
			builder.setDefaultGeometry("the_geom");
			// the_geom is the first attribute, which is why format adds the geometry before the
			// property values.
			builder.add("the_geom", GeometryMeaning.strToClass(geometryType));
			for (SchemaColumn schemaCol: this.outputSchema.getColumns()) {
				// The CRS column is excluded here and skipped again in the value loop, keeping
				// both sequences aligned.
				if (schemaCol.getType() != Type.GEOMETRY && schemaCol.getType() != Type.GEOPOINT  && !Objects.equals(schemaCol.getName(), ShapefileFormatExtractor.crsColName)) {
					builder.add(schemaCol.getName(), bindingFor(schemaCol.getType()));
				}
			}
			
			DataStoreFactorySpi factory = new ShapefileDataStoreFactory();
			type = builder.buildFeatureType();
			featureBuilder = new SimpleFeatureBuilder(type);
			datastore = factory.createNewDataStore(dataStoreOption);
			datastore.createSchema(type);
			writer = datastore.getFeatureWriterAppend(type.getTypeName(), transaction);
		}else if (!previousGeometryType.equals(geometryType)) {
			throw new IllegalArgumentException("All row geometry features must be of same type - dataset has both : " + geometryType + " and " + previousGeometryType + ".");
		}

		// fill the feature
		featureBuilder.add(geom);
		for (Column column : this.propertyCDs) {
			if (column.getName().equals(ShapefileFormatExtractor.crsColName))
				continue;
			// The cast is driven by the schema type, matching the class chosen by bindingFor for
			// that column.
			Type colType = this.outputSchema.getColumn(column.getName()).getType();
			String value = row.get(column);
			if(StringUtils.isBlank(value)) {
				// keep the attribute positions aligned with the feature type
				featureBuilder.add(null);
				continue;
			}
			Object castValue;
			try {
				if(colType.isInteger())
					castValue = Integer.parseInt(value);
				else if(colType.isFloatingPoint())
					castValue = Double.parseDouble(value);
				else if(colType == Type.BOOLEAN)
					castValue = Boolean.parseBoolean(value);
				else if(! colType.isPrimitive()) {
					// ARRAY values become a JSONArray and other non-primitive values a JSONObject;
					// text that fails to parse, like "abc" in an integer column, falls back to the
					// raw string.
					if (colType == Type.ARRAY)
						castValue = new JSONArray(value);
					else
						castValue = new JSONObject(value);
				} else
					castValue = value;
			} catch(JSONException|NumberFormatException ignored) {
				castValue = value;
			}
			featureBuilder.add(castValue);
		}

		// next() on an append writer gives a new empty feature at the end; attributes are copied
		// from the built feature and write() stores it.
		SimpleFeature copy = writer.next();
		SimpleFeature feat = featureBuilder.buildFeature(null);
		copy.setAttributes(feat.getAttributes());
		copy.setDefaultGeometry(geom);
		writer.write();
	}

	@Override
	public void footer(ColumnFactory cf, OutputStream os) throws Exception {
		try {
			// Releasing first closes the writer and datastore so their files are on disk before
			// zipping; the finally block removes the temp folder even if zipping fails.
			release();
			ZipUnzipDir.zipDirectoryToStream(tmpDir, os);
		} finally {
			DKUFileUtils.forceDelete(tmpDir);
		}
	}

	private void release() throws Exception {
		if (writer != null) {
			writer.close();
		}
		// Commits even when no row was written, in which case no writer or datastore exists.
		transaction.commit();
		transaction.close();
		if (datastore != null) {
			datastore.dispose();
		}
	}

	/**
	 * Maps schema types to shapefile attribute classes; types that are not integer, floating point
	 * or boolean are stored as String.
	 */
	private static Class<?> bindingFor(Type colType) {
		if (colType.isInteger()) return Integer.class;
		if (colType.isFloatingPoint()) return Double.class;
		if (colType == Type.BOOLEAN) return Boolean.class;
		return String.class;
	}

	@Override
	public void cancel(OutputStream os) throws Exception {
		try {
			// Cancelling frees the resources and deletes the temp folder without writing anything
			// to the stream.
			release();
		} finally {
			DKUFileUtils.forceDelete(tmpDir);
		}
	}

	@Override
	public void setOutputSchema(Schema schema) {
		this.outputSchema = schema;
	}

	@Override
	public void setWarningsContext(WarningsContext warningsContext) {
		// Replaces the default context created at construction, so warnings from format go to the
		// caller's context.
		this.warningsContext = warningsContext;
	}
}
