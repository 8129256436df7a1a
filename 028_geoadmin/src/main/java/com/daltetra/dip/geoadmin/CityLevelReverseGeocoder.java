/*
 * Reverse-geocodes each row by finding which administrative areas, at levels 2 to 8, contain the
 * point or geometry in the input column. For each matched level it writes the area's local name
 * and English name, plus an ISO code at level 2. Area data for a level is read from a resource
 * folder into an envelope index and a record map, cached statically and shared by all instances.
 * The host must call setRequiredFiles before init, because init loads lookups from that folder,
 * and init must run before processRow, which relies on the per-level lists it fills.
 */
package com.daltetra.dip.geoadmin;

import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.data.geo.AdminGeoDataUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.pivot.backend.dss.maps.LinoPointAdminAxisHandler;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.google.common.collect.Sets;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.index.SpatialIndex;
import org.locationtech.jts.index.strtree.STRtree;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.generic.GenericRecord;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;

public class CityLevelReverseGeocoder extends SingleRowProcessor implements Processor, ProcessorWithResourceFiles {

	/**
	 * Step settings; each lN field names the output column for level N, and a blank value turns
	 * that level off.
	 */
	public static class Parameter implements StepParams {

		private static final long serialVersionUID = -1L;

		String inputCol;

		String l8OutCol;
		String l7OutCol;
		String l6OutCol;
		String l5OutCol;
		String l4OutCol;
		String l3OutCol;
		String l2OutCol;

		/**
		 * Accepts every combination, so any or all level columns may be left blank.
		 */
		@Override
		public void validate() {

		}
	}

	public static final ProcessorMeta<CityLevelReverseGeocoder, Parameter> META = new ProcessorMeta<CityLevelReverseGeocoder, Parameter>() {

		public String getName() {
			return "CityLevelReverseGeocoder";
		}

		@Override
		public Category getCategory() {
			return Category.GEOGRAPHIC;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.GEOGRAPHIC, ProcessorTag.ENRICH);
		}

		public String getHelp() {
			return "This processor performs a reverse-geocoding (latitude / longitude -> address).\n\n" +
					"Output is provided at a city-level resolution, ie: it resolves the country, region, and city, but not street addresses.\n\n" +
					"# Administrative levels\n\n" +
					"The processor is based on administrative levels defined by the OpenStreetMap project: 7 levels (from 2 to 8) are provided. The exact definition of each level " +
					"depends on the country, but generally speaking the following are true:\n\n" +
					"* Level 2: country\n" +
					"* Level 4: state / large region\n" +
					"* Level 6: county / departement / small region\n" +
					"* Level 8: city\n\n" +
					"# Coverage\n\n" +
					"The processor provides worldwide coverage of countries. The coverage at more detailed levels depends on the country.\n\n" +
					"Depending on the country, both local name and english names can be available.";
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe() {
			// Only the input column is described as a column picker; every level output is a plain
			// string parameter.
			return ProcessorDesc.withGenericForm(getName(), "Reverse geocoding")
					.withMNEColParam("inputCol", "Input Column")
					.withParam("l8OutCol",  "string", false, true, "Output column for 'level 8' (city)")
					.withParam("l7OutCol",  "string", false, true, "Output column for 'level 7' (city)")
					.withParam("l6OutCol",  "string", false, true, "Output column for 'level 6' (department)")
					.withParam("l5OutCol",  "string", false, true, "Output column for 'level 5' ()")
					.withParam("l4OutCol",  "string", false, true, "Output column for 'level 4' (region)")
					.withParam("l3OutCol",  "string", false, true, "Output column for 'level 3' (large region)")
					.withParam("l2OutCol",  "string", false, true, "Output column for 'level 2' (country)");
		}

		@Override
		public CityLevelReverseGeocoder build(Parameter parameter) throws Exception {
			// Each call gives a fresh processor, but all of them share the static lookup cache.
			return new CityLevelReverseGeocoder(parameter);
		}
	};

	public CityLevelReverseGeocoder(Parameter parameter) {
		super();
		this.parameter = parameter;
	}



	/**
	 * Supplied at construction and only read afterwards.
	 */
	final Parameter parameter;

	private Column inputCD;

	/**
	 * Indexed by level number, so positions 0 and 1 stay null and position N holds the main output
	 * column for level N, or null when that level is off.
	 */
	private List<Column> cdPerLevel = new ArrayList<Column>();

	/**
	 * Adds nothing to the base leaf; it gives the objects stored in the tree a concrete type to
	 * cast back to in processRow.
	 */
	static class RowData extends AdminGeoDataUtils.TreeLeafBase {

	}

	/**
	 * One level's data: the tree yields candidate leaves by envelope, and each leaf's dataIndex is
	 * the key into data for that area's names.
	 */
	static class GeoLookup {
		SpatialIndex tree;
		Map<Integer, GenericRecord> data = new HashMap<Integer, GenericRecord>();
	}

	/**
	 * Guarded by the lock in getLookup; an entry, once stored, is reused for the rest of the
	 * class's life regardless of the folder later passed in.
	 */
	private static Map<Integer, GeoLookup> lookupPerLevel = new HashMap<Integer, CityLevelReverseGeocoder.GeoLookup>();

	private static GeoLookup getLookup(File resourceFolder, int level) throws Exception {
		// The lock is the class object of another handler, so loading here contends with any code
		// that synchronizes on that same class.
		synchronized (LinoPointAdminAxisHandler.class) {
			if (lookupPerLevel.get(level) != null) {
				return lookupPerLevel.get(level);
			}
			// Loading happens inside the lock, so two processors asking for the same level at once
			// read the files only once.
			GeoLookup ret = readLookup(resourceFolder, level);
			lookupPerLevel.put(level, ret);
			return ret;
		}
	}

	/**
	 * Same indexing as cdPerLevel: position N holds the level-N lookup exactly when cdPerLevel has
	 * a column at N.
	 */
	public List<GeoLookup> activeLookups = new ArrayList<GeoLookup>();

	@Override
	public void init() throws Exception {
		inputCD = cf.column(parameter.inputCol, ProcessorRole.INPUT_COLUMN);
		// Two placeholders so that the next add lands at index 2, matching the level number.
		cdPerLevel.add(null);
		cdPerLevel.add(null);
		if (!StringUtils.isBlank(parameter.l2OutCol)) {
			// Every enabled level gets a sibling column with the suffix "_enName"; for example
			// l4OutCol "region" also creates "region_enName". processRow later looks these up by
			// that derived name.
			cf.columnAfter(parameter.inputCol, parameter.l2OutCol + "_enName", ProcessorRole.OUTPUT_COLUMN);
			cdPerLevel.add(cf.columnAfter(parameter.inputCol, parameter.l2OutCol, ProcessorRole.OUTPUT_COLUMN));
			// Only level 2 gets the "_iso" column, matching the i == 2 branch in processRow.
			cf.columnAfter(parameter.inputCol, parameter.l2OutCol + "_iso", ProcessorRole.OUTPUT_COLUMN);
		} else {
			cdPerLevel.add(null);
		}
		if (!StringUtils.isBlank(parameter.l3OutCol)) {
			cf.columnAfter(parameter.inputCol, parameter.l3OutCol + "_enName", ProcessorRole.OUTPUT_COLUMN);
			cdPerLevel.add(cf.columnAfter(parameter.inputCol, parameter.l3OutCol, ProcessorRole.OUTPUT_COLUMN));
		} else {
			cdPerLevel.add(null);
		}
		if (!StringUtils.isBlank(parameter.l4OutCol)) {
			cf.columnAfter(parameter.inputCol, parameter.l4OutCol + "_enName", ProcessorRole.OUTPUT_COLUMN);
			cdPerLevel.add(cf.columnAfter(parameter.inputCol, parameter.l4OutCol, ProcessorRole.OUTPUT_COLUMN));
		} else {
			cdPerLevel.add(null);
		}
		if (!StringUtils.isBlank(parameter.l5OutCol)) {
			cf.columnAfter(parameter.inputCol, parameter.l5OutCol + "_enName", ProcessorRole.OUTPUT_COLUMN);
			cdPerLevel.add(cf.columnAfter(parameter.inputCol, parameter.l5OutCol, ProcessorRole.OUTPUT_COLUMN));
		} else {
			cdPerLevel.add(null);
		}
		if (!StringUtils.isBlank(parameter.l6OutCol)) {
			cf.columnAfter(parameter.inputCol, parameter.l6OutCol + "_enName", ProcessorRole.OUTPUT_COLUMN);
			cdPerLevel.add(cf.columnAfter(parameter.inputCol, parameter.l6OutCol, ProcessorRole.OUTPUT_COLUMN));
		} else {
			cdPerLevel.add(null);
		}
		if (!StringUtils.isBlank(parameter.l7OutCol)) {
			cf.columnAfter(parameter.inputCol, parameter.l7OutCol + "_enName", ProcessorRole.OUTPUT_COLUMN);
			cdPerLevel.add(cf.columnAfter(parameter.inputCol, parameter.l7OutCol, ProcessorRole.OUTPUT_COLUMN));
		} else {
			cdPerLevel.add(null);
		}
		if (!StringUtils.isBlank(parameter.l8OutCol)) {
			cf.columnAfter(parameter.inputCol, parameter.l8OutCol + "_enName", ProcessorRole.OUTPUT_COLUMN);
			cdPerLevel.add(cf.columnAfter(parameter.inputCol, parameter.l8OutCol, ProcessorRole.OUTPUT_COLUMN));
		} else {
			cdPerLevel.add(null);
		}

		// Placeholders again, so that the loop below fills indices 2 through 8.
		activeLookups.add(null);
		activeLookups.add(null);
		for (int i = 2; i <= 8; i++) {
			if (cdPerLevel.get(i) == null) {
				activeLookups.add(null);
			} else {
				activeLookups.add(getLookup(resourceFolder, i));
			}
		}
	}

	/**
	 * Per-instance parser tried before the GeoPoint fallback.
	 */
	GeometryMeaning geomMeaning = new GeometryMeaning();

	@Override
	public void processRow(Row row) throws Exception {
		// A blank cell leaves every output column unset for this row.
		String val = row.get(inputCD);
		if (StringUtils.isBlank(val)) {
			logger.info("nodata");
			return;
		}

		try {

			Geometry geom = null;

			geom = geomMeaning.toGeometry(val);

			// Fall back to parsing as a geo point
			if (geom == null) {
				geom = new GeoPoint().toGeometry(val);
				if (geom == null) {
					// A value that neither parser accepts is skipped silently, with no log entry.
					return;
				}
			}


			for (int i = 2; i <= 8; i++) {
				if (cdPerLevel.get(i) != null) {
					// Query tree
					Envelope geomEnv = geom.getEnvelopeInternal();
					// This reads the lookups this instance kept in init. The entry is present because
					// init loaded every level that has an output column. The tree returns envelope
					// candidates only; the exact containment test follows.
					List list = activeLookups.get(i).tree.query(geomEnv);

					// Any candidate that contains the geometry writes its names, so if several do,
					// the last one in the list is what remains. A country split into parts can
					// appear more than once, writing the same values again.
					for (Object obj : list) {
						RowData found = (RowData) obj;
						boolean within = false;
						try {
							within = AdminGeoDataUtils.contains(found, geom);
						} catch (Exception e) {
							// A failing containment test on one area is logged and treated as no
							// match, so the other candidates are still tried.
							logger.warn("Error intersecting with " + found.dataIndex + "  level " + i, e);
						}
						if (within) {
							GenericRecord record = activeLookups.get(i).data.get(found.dataIndex);
							row.put(cdPerLevel.get(i), record.get("localName").toString());
							// The English-name column is found by appending "_enName" to the main
							// column's name, the same naming used when init created it.
							row.put(cf.column(cdPerLevel.get(i).getName() + "_enName", ProcessorRole.OUTPUT_COLUMN), record.get("enName").toString());
							if (i == 2) {
								row.put(cf.column(cdPerLevel.get(i).getName() + "_iso", ProcessorRole.OUTPUT_COLUMN), record.get("isoCode").toString());
							}
						}
					}
				}
			}


		} catch (Exception e) {
			logger.warn("Failed to process", e);
		}
	}

	@Override
	public void postProcess() {

	}


	@Override
	public Map<String, File> gatherRequirements() {
		// The key here must match the one read in setRequiredFiles.
		Map<String, File> ret = new HashMap<String, File>();

		IPluginsRegistryService ps = (IPluginsRegistryService) SpringUtils.getBean(IPluginsRegistryService.class);
		ret.put("dku.citygeocoder.resource", ps.getPluginResourceFolder("geoadmin"));

		return ret;

	}

	private File resourceFolder;

	@Override
	public void setRequiredFiles(Map<String, File> requiredFiles) {
		// Stored for init; if the key is absent, resourceFolder is null.
		resourceFolder = requiredFiles.get("dku.citygeocoder.resource");
		logger.info("Geocoder: Set required folder " + resourceFolder);
	}

	private static GeoLookup readLookup(File resourceFolder, int level) throws Exception {
		GeoLookup lookup = new GeoLookup();
		STRtree tree = new STRtree();

		logger.info("  Read data");
		// The records come from a separate source from the shapes; the two are joined through the
		// dataIndex that fillLeaf sets on each leaf.
		lookup.data = AdminGeoDataUtils.getData(resourceFolder, level).data;

		logger.info("  Read geo");
		DataStore dataStore = AdminGeoDataUtils.getDataStore(resourceFolder, level);
		try {
			int read = 0;
			int treeNodes = 0;

			SimpleFeatureSource source = AdminGeoDataUtils.getSource(dataStore);

			try (SimpleFeatureIterator iterator = source.getFeatures().features()) {
				while (iterator.hasNext()) {
					SimpleFeature feat = iterator.next();
					// Counts every feature read, including ones later skipped for lacking
					// geometry, so read can exceed the number of distinct leaves.
					read++;
					RowData rd = new RowData();
					AdminGeoDataUtils.fillLeaf(feat, rd);
					if (rd.geom == null) {
						logger.warn("null geom !");
						continue;
					}
					// A country made of distant parts is indexed once per part, so each envelope
					// stays tight instead of one box spanning all parts; every entry points to the
					// same leaf.
					if (level == 2 && rd.geom instanceof MultiPolygon) {
						MultiPolygon mp = (MultiPolygon) rd.geom;
						logger.info("MULTI COUNTRY " + rd.dataIndex + " with " + mp.getNumGeometries() + " geoms");
						for (int i = 0; i < mp.getNumGeometries(); i++) {
							tree.insert(mp.getGeometryN(i).getEnvelopeInternal(), rd);
							treeNodes++;
						}
					} else {
						tree.insert(rd.geom.getEnvelopeInternal(), rd);
						treeNodes++;
					}
				}
			}

			logger.info(" Created " + read + " RowData and " + treeNodes + " tree nodes");
		} finally {
			if (dataStore != null) {
				// Disposed in finally, whether or not reading succeeded, since the index holds
				// only envelopes and leaves after this point.
				dataStore.dispose();
			}
		}

		// Build the index now rather than lazily on the first query

		tree.build();

		// The tree is finished before it is stored in the shared cache, so no caller ever queries
		// a tree that is still being filled.
		lookup.tree = tree;
		return lookup;
	}

	/**
	 * Static so that the static loading methods can log as well.
	 */
	private static Logger logger = Logger.getLogger("dku.shaker.geo");

}
