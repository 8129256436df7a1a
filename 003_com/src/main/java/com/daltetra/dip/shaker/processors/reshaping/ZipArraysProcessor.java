/*
 * Combines several columns holding JSON arrays into one column holding a JSON array of objects,
 * pairing the elements by position. Each row's inputs are parsed first. Then, for each index up to
 * the length of the longest array, an object is built whose keys are the input column names. The
 * input and output columns are resolved once in init, before any row is processed. When lineage is
 * computed, the META checks the settings and links every input column to the output column.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zip the values of an array of columns into a single Array<Struct> 
 */
public class ZipArraysProcessor extends SingleRowProcessor  implements Processor {
	public static class Parameter implements StepParams {

		private static final long serialVersionUID = -1L;
		public List<String> inputColumns = new ArrayList<>();
        public String       outputColumn;
        
		public void validate() throws IllegalArgumentException {

		}
	}
	
	public final static ProcessorMeta<ZipArraysProcessor, Parameter> META = new ProcessorMeta<ZipArraysProcessor, Parameter>() {
		public String getName() { return "ZipArrays"; }
		public String getDocPage() { return "zip-arrays"; }
		public Category getCategory() {  return Category.RESHAPING; }
		public Set<ProcessorTag> getTags(){  return Sets.newHashSet(ProcessorTag.RESHAPING, ProcessorTag.COMPLEX); }
		public Class<Parameter> stepParamClass() {  return Parameter.class; }
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.ZipArraysProcessor.HELP", 
					"This processor combines N input columns containing arrays (as JSON) into a single output column.\n\n"
					+ "The output column will contain JSON arrays of objects.\n\n"
					+ "# Example\n\n"
					+ "* Input:\n\n```"
					+ "\n   a       b"
					+ "\n   [1,2]   [\"x\",\"y\"]"
					+ "\n```" 
					+"\n*  Output:\n\n```"
					+ "\n   [{\"a\":1, \"b\":\"x\"} , {\"a\":2, \"b\":\"y\"}]"
					+ "\n```\n"
					);
		}
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.ZipArraysProcessor.DESCRIPTION", actionVerb("Zip") + " JSON arrays"))
			.withParam(new ParamDesc("inputColumns", "columns").withLabel(translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMNS", "Input columns")))
			.withMNESParam("outputColumn",translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"));
		}
		
		
		// The report exposes only how many input columns are configured.
		public Object selfReport(Parameter p){
			JsonObject out = new JsonObject();
			out.addProperty("nbInputColumns", p.inputColumns.size());
			return out;
		}
		public ZipArraysProcessor build(Parameter parameter) throws Exception {
			return new ZipArraysProcessor(parameter);	
		}
		
		// Copies each dataset pair's previous lineage and adds a relation from every input column
		// to the single output column. The checks below reject a step with no input columns or a
		// blank output column before any lineage is built.
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter params = (Parameter) pss.params;
            if (params.inputColumns.isEmpty()) {
            	throw new IllegalConfigurationException("Missing input columns for Zip JSON arrays processor");
            }
            if (StringUtils.isBlank(params.outputColumn)) {
            	throw new IllegalConfigurationException("Missing output column for Zip JSON arrays processor");
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                params.inputColumns.forEach(inputColumn -> {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn, params.outputColumn);
                }); 
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
	};

	Parameter parameter;
	
	public ZipArraysProcessor(Parameter parameter) {
		this.parameter = parameter;	
	}
	
	private List<Column> inputColumns = new ArrayList<>();
	private Column outputColumn;
	@Override
	public void init() {
		// Handles are kept in the same order as the configured names, and processRow relies on
		// that order to pair each parsed array with its column name.
		for(String col : parameter.inputColumns) {
			inputColumns.add(getColumnFactory().column(col, Processor.ProcessorRole.INPUT_COLUMN));
		}
		outputColumn = getColumnFactory().column(parameter.outputColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
		
	}

	@Override
	public void processRow(Row row) throws Exception {
		try {
			List<JSONArray> inputs = new ArrayList<>();
			for(int i=0; i<inputColumns.size(); i++) {
				String v = row.get(inputColumns.get(i));
				// A missing or empty cell counts as an empty array, so it only drops its key from
				// the objects rather than failing the row.
				if (v == null || v.isEmpty()) {
					inputs.add(new JSONArray());
				}
				else {
					// Text that is not a JSON array makes this constructor throw, which the catch
					// below handles.
					inputs.add(new JSONArray(v));
				}
			}
			
			// get the nb of elements to create as the maximum nb of elements of all input array
			int maxLen = 0;
			// The longest array sets the number of objects; for example, a=[1,2,3] and b=["x"]
			// give three objects.
			for(JSONArray arr : inputs) {
				maxLen = Math.max(maxLen, arr.length());
			}
			List<JSONObject> out = new ArrayList<>();
			for(int i=0; i<maxLen; i++) {
				JSONObject o = new JSONObject();
				for(int j=0; j<inputColumns.size(); j++) {
					// Shorter arrays contribute no key past their end, so the example above yields
					// [{"a":1,"b":"x"},{"a":2},{"a":3}].
					if(i < inputs.get(j).length()) {
						// Keys are the input column names, so two inputs with the same name write
						// the same key and the later one wins.
						o.put(inputColumns.get(j).getName(), inputs.get(j).get(i));
					}
				}
				out.add(o);
			}
			// ArrayList's toString joins the JSON text of each JSONObject with ", " between
			// brackets, which forms a JSON array. If every input is empty, the output is "[]".
			row.put(outputColumn, out.toString());
		}catch(Exception e) {
			// Any failure, such as a parse error, leaves this row's output cell unwritten and adds
			// a warning instead of stopping the step.
			warningsContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA, "Failed to parse JSON", e, logger);
		}
		
	
	}

	@Override
	public void postProcess() throws Exception {
		
	}
	private static DKULogger logger = DKULogger.getLogger("dku.shaker.json");

}
