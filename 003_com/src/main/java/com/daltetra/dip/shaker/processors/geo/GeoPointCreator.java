/*
 * Builds a GeoPoint column, row by row, from a latitude column and a longitude column. META gives
 * the step its name, help, UI description and parameter class, builds the processor from a
 * Parameter, and rewrites column lineage so the output column derives from both inputs. init must
 * run before processRow: it resolves the three columns from the column factory, and processRow
 * then reads both inputs, parses them, and writes the WKT text of the point. A row whose latitude
 * or longitude is blank, or parses to NaN, gets no output value.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.Latitude;
import com.daltetra.dip.shaker.types.Longitude;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GeoPointCreator extends SingleRowProcessor implements Processor {

	/**
	 * Column names chosen by the user; they are read only when init resolves the columns.
	 */
	private Parameter params;

	/**
	 * All three columns stay null until init runs, so processRow depends on init having been
	 * called first.
	 */
	private Column lat_col;
	private Column lon_col;
	private Column out_col;

	/**
	 * validate accepts any values, so blank latitude or longitude names are caught only by the
	 * lineage update, which throws for them.
	 */
	public static class Parameter implements StepParams {

		private static final long serialVersionUID = -1;

		public String out_column;
		public String lat_column;
		public String lon_column;

		public void validate() throws IllegalArgumentException {
		}

	}

	public static final ProcessorMeta<GeoPointCreator, GeoPointCreator.Parameter> META = new ProcessorMeta<GeoPointCreator, GeoPointCreator.Parameter>() {

		@Override
		public String getName() {
			return "GeoPointCreator";
		}

		@Override
		public String getDocPage() {
			return "geopoint-create";
		}

		@Override
		public Category getCategory() {
			return Category.GEOGRAPHIC;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.GEOGRAPHIC);
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.GeoPointCreator.HELP","Create a column in GeoPoint format from two columns containing latitude and longitude. "
					+ "GeoPoint is a data meaning that represents a point on Earth, POINT(latitude, longitude), and is used in map charts.\n"
					+ "\n"
					+ "This processor uses the WKT (well-known text) markup format for representing GeoPoints.");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {

			// Latitude and longitude are declared as column parameters, while the output is a free
			// string, so it can name a new column.
			return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.GeoPointCreator.DESCRIPTION", actionVerb("Create")+" GeoPoint from lat/lon"), true)
					.withMNEColParam("lat_column", translate(language, "SHAKER.PROCESSOR.GeoPointCreator.DESCRIPTION.LAT_COLUMN","Input 'latitude' column"))
					.withMNEColParam("lon_column", translate(language, "SHAKER.PROCESSOR.GeoPointCreator.DESCRIPTION.LON_COLUMN","Input 'longitude' column"))
					.withParam("out_column", "string", true, false, translate(language, "SHAKER.PROCESSOR.GeoPointCreator.DESCRIPTION.OUT_COLUMN","Output 'GeoPoint' column"));
		}

		@Override
		public GeoPointCreator build(Parameter parameter) {
			return new GeoPointCreator(parameter);
		}

		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			// Lineage can only be computed from this processor's own parameter type; any other
			// step parameters are rejected here.
			if (!(pss.params instanceof GeoPointCreator.Parameter)) {
				throw new IllegalArgumentException("Unsupported param type:"+pss.params.getClass().getSimpleName());
			}

			GeoPointCreator.Parameter creatorParams = (GeoPointCreator.Parameter) pss.params;
			
			if (StringUtils.isBlank(creatorParams.lat_column)) {
				throw new IllegalConfigurationException("Missing latitude column information for lineage on the geopoint creator processor.");
			}
			
			if (StringUtils.isBlank(creatorParams.lon_column)) {
				throw new IllegalConfigurationException("Missing longitude column information for lineage on the geopoint creator processor.");
			}

			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				// Each dataset pair's lineage is copied rather than modified in place. If
				// out_column is blank, the copy is stored unchanged.
				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
				
				// Update columns lineage
				if (StringUtils.isNotBlank(creatorParams.out_column)) {
					// Out Column is target of operations
					if (!Objects.equals(creatorParams.lat_column, creatorParams.out_column)
							&& !Objects.equals(creatorParams.lon_column, creatorParams.out_column)) {
						// Earlier relations on the output are dropped only when it is a separate
						// column. When the output overwrites one of the inputs, for example
						// out_column equal to lat_column, that column's existing relations are
						// kept and the new ones are added to them.
						updatedDatasetPairLineage.removeRelationsOnColumn(creatorParams.out_column);
					}
					
					// Both inputs are recorded as sources of the output, so the GeoPoint traces
					// back to latitude and longitude alike.
					updatedDatasetPairLineage.addFactorizedColumnRelations(creatorParams.lat_column, creatorParams.out_column);
					updatedDatasetPairLineage.addFactorizedColumnRelations(creatorParams.lon_column, creatorParams.out_column);
				}
				
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});

			return updatedRecipeLineage;
		}

	};

	public GeoPointCreator(Parameter params) {
		this.params = params;
	}

	public void init() throws Exception {
		lat_col = getColumnFactory().column(params.lat_column, Processor.ProcessorRole.INPUT_COLUMN);
		lon_col = getColumnFactory().column(params.lon_column, Processor.ProcessorRole.INPUT_COLUMN);
		// The output is requested with the output role, so the factory can create it if it does
		// not exist yet.
		out_col = getColumnFactory().column(params.out_column, Processor.ProcessorRole.OUTPUT_COLUMN);
		
		// Only in-memory columns get GeoPoint forced as their type. Other column implementations
		// keep whatever type they already have.
		if (out_col instanceof MemColumn) {
			((MemColumn) out_col).forceType(new GeoPoint());
		}
	}

	@Override
	public void processRow(Row row) throws Exception {
		String latStr = row.get(lat_col);
		String lonStr = row.get(lon_col);
		
		// The early return writes nothing, so the output cell for this row keeps whatever it held
		// before.
		if (StringUtils.isBlank(latStr) || StringUtils.isBlank(lonStr)) {
			// Nothingness in, nothingness out
			return;
		}
		
		double parsedLatitude = Latitude.convert(latStr);
		double parsedLongitude = Longitude.convert(lonStr);
		
		// Both values must parse, or the row is skipped. For example, "48.85" with "abc" writes
		// nothing if the longitude converts to NaN.
		if (!Double.isNaN(parsedLatitude) && !Double.isNaN(parsedLongitude)) {
			row.put(out_col, new GeoPoint.Coords(parsedLatitude, parsedLongitude).toWKT());
		}
	}

	/**
	 * Each row is complete once processRow returns, so nothing is left to finish here.
	 */
	@Override
	public void postProcess() throws Exception {
		
	}

}
