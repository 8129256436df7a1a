/*
 * Reads a text value from one input column, parses it as a geographic point with GeoPoint.convert,
 * and writes its latitude and longitude into up to two output columns. META describes the
 * processor and its parameters to the UI, builds an instance from a Parameter, and updates recipe
 * lineage so that each output column is recorded as derived from the input column. init must run
 * before processRow: it resolves the input column and creates an output column only when its name
 * is non-empty. processRow then fills those outputs row by row and leaves them untouched when the
 * input is null or cannot be parsed.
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
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class GeoPointExtractor extends SingleRowProcessor implements Processor {

	/**
	 * Holds the input column name and the two output names, where an empty output name means that
	 * output is not produced. validate checks nothing.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1l;
		
		public String column;
		/**
		 * The empty default keeps the isEmpty checks in init from failing when a name is never
		 * set.
		 */
		public String lat_col = "";
		public String lon_col = "";

        @Override
        public void validate() throws IllegalArgumentException {
        }
	}
	
	public static final ProcessorMeta<GeoPointExtractor, Parameter> META = new ProcessorMeta<GeoPointExtractor, Parameter>() {

		@Override
		public String getName() {
			return "GeoPointExtractor";
		}

		@Override
		public String getDocPage() {
			return "geopoint-extract";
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
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		public String getHelp(String language) {
			return
			translate(language, "SHAKER.PROCESSOR.GeoPointExtractor.HELP", "This processor extracts two latitude and longitude columns from a column in GeoPoint format.\nGeoPoint is a data meaning representing a point on Earth. It supports several standard point representation formats.");
		};
				


		public ProcessorDesc describe(String language){
			return new ProcessorDesc(getName(),
					translate(language, "SHAKER.PROCESSOR.GeoPointExtractor.DESCRIPTION", actionVerb("Extract") + " lat/lon from GeoPoint"), true)
			.withMNEColParam("column", translate(language, "SHAKER.PROCESSOR.GeoPointExtractor.DESCRIPTION.COLUMN", "Input 'GeoPoint' column"))
			.withParam("lat_col", "generic", false, true, translate(language, "SHAKER.PROCESSOR.GeoPointExtractor.DESCRIPTION.LAT_COL", "'Latitude' column"))
			.withParam("lon_col", "generic", false, true, translate(language, "SHAKER.PROCESSOR.GeoPointExtractor.DESCRIPTION.LON_COL", "'Longitude' column"));
		}
		@Override
		public GeoPointExtractor build(Parameter parameter) {
			return new GeoPointExtractor(parameter);
		}
		
		// Builds a new RecipeLineage with one updated pair lineage per dataset pair of the
		// previous one. For each non-blank output name that differs from the input column, it
		// first drops the relations already on that output and then links it to the input. For
		// example, column "loc", lat_col "lat" and lon_col "" give only "lat" a relation from
		// "loc".
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (!(pss.params instanceof Parameter)) {
				 throw new IllegalArgumentException("Unsupported param type:" + pss.params.getClass().getSimpleName());
			}
			Parameter extractorParams = (Parameter) pss.params;
			
			if (StringUtils.isBlank(extractorParams.column)) {
		            throw new IllegalConfigurationException("Missing geopoint column information for lineage on the geopoint lat/lon extractor processor.");
	        }
			
			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				// Changes go to this new pair lineage, which replaces the pair in the new recipe
				// lineage.
				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
				Stream.of(extractorParams.lat_col, extractorParams.lon_col).filter(StringUtils::isNotBlank).forEach(col -> {
					if(!Objects.equals(extractorParams.column, col)) {
						// if the extracted column is used by another indirect relation remove it
						updatedDatasetPairLineage.removeRelationsOnColumn(col);
						updatedDatasetPairLineage.addFactorizedColumnRelations(extractorParams.column, col);
					}
				});
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			
			
			
			return updatedRecipeLineage;
		}

	};

	private Parameter params;
	/**
	 * Stays null when lon_col is empty, and processRow checks for that before writing.
	 */
	private Column outLonCol;
	private Column outLatCol;
	private Column inCol;

	public GeoPointExtractor(Parameter params){
		this.params = params;
	}

	@Override
	public void init() throws Exception {
		inCol = getColumnFactory().column(params.column, ProcessorRole.INPUT_COLUMN);

		if(!params.lon_col.isEmpty()){
			outLonCol = getColumnFactory().columnAfter(params.column, params.lon_col, ProcessorRole.OUTPUT_COLUMN);
			// Only a MemColumn gets its type forced to Longitude; any other column implementation
			// keeps the type the factory gave it.
			if(outLonCol instanceof MemColumn) ((MemColumn)outLonCol).forceType(new Longitude());
		}

		if(!params.lat_col.isEmpty()){
			outLatCol = getColumnFactory().columnAfter(params.column, params.lat_col, ProcessorRole.OUTPUT_COLUMN);
			if(outLatCol instanceof MemColumn) ((MemColumn)outLatCol).forceType(new Latitude());
		}
	}

	@Override
	public void processRow(Row row) {
		String str = row.get(inCol);
		if(str != null){
			// A null from convert means the text is not a recognised point, so the row is left as
			// is. For example, a parsable point for Paris writes its latitude and longitude, while
			// "abc" writes nothing.
			GeoPoint.Coords coord = GeoPoint.convert(str);
			if(coord != null){
				if(outLatCol != null) row.put(outLatCol, coord.latitude);
				if(outLonCol != null) row.put(outLonCol, coord.longitude);
			}
		}
	}

	@Override
	public void postProcess() throws Exception {
	}
}
