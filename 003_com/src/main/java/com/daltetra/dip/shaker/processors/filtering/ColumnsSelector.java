/*
 * Defines a step that keeps or removes a chosen set of columns, in three forms: a row-by-row
 * processor, an SQL rewrite and a lineage update. META describes the step, declares it
 * SQL-translatable with a native Spark class, and builds the StreamImpl or SQLTranslator from a
 * Parameter. The base AppliesToParams picks the columns, and the keep flag decides whether those
 * columns are the ones kept or the ones dropped. All three forms turn that flag into the same
 * split between kept and removed columns.
 */
package com.daltetra.dip.shaker.processors.filtering;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ColumnsSelector {

	public static final ProcessorMeta<StreamImpl, Parameter> META = new AppliesToProcessor.AppliesToProcessorMeta<StreamImpl, Parameter>() {

		@Override
		public String getName() {
			return "ColumnsSelector";
		}

		@Override
		public String getDocPage() {
			return "columns-select";
		}

		@Override
		public Category getCategory() {
			return Category.FILTER;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.FILTER);
		}

		@Override
		public String getHelp(String lang) {
			return translate(lang, "SHAKER.PROCESSOR.ColumnSelector.HELP","Select one or more columns and either keep or remove them.\n" + 
				"# Options\n" + 
				"**Column**\n" + 
				"Apply the matching condition to the following:\n" + 
				"* A single column\n" + 
				"* An explicit list of columns\n" + 
				"* All columns matching a regex pattern\n" + 
				"* All columns\n");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		protected Object selfReport(Parameter param) {
			return AppliesToProcessor.selfReport(param);
		}
		
		@Override
		public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// Both capabilities are declared for every step, whatever its parameters, the report
			// or the dialect.
			return new ProcessorMeta.ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL);
		}
		
		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.filtering.ColumnsSelectorNS";
		}
		
		@Override
		public ProcessorDesc describe(String language) {
			String description = translate(language, "SHAKER.PROCESSOR.ColumnSelector.DESCRIPTION", actionVerb("Delete") +"/" +actionVerb("Keep")+" columns by name");
			String keepLabel = translate(language, "SHAKER.PROCESSOR.ColumnSelector.KEEP", "Keep");
			String removeLabel = translate(language, "SHAKER.PROCESSOR.ColumnSelector.REMOVE", "Remove");
			return ProcessorDesc.withGenericForm(getName(), description).withBool("keep", "", keepLabel, removeLabel);
		}

		@Override
		public StreamImpl build(Parameter parameter) {
			return new StreamImpl(parameter);
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams param, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter) param);
		}
		
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			// Lineage can only be updated for this step's own Parameter type, and any other params
			// type is rejected with an exception.
			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			
			Parameter selectorParam = (Parameter) pss.params;
			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				// A new DatasetPairLineage is built from the previous one, and only that new
				// object loses relations below.
				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
				
				Set<String> availableColumns = previousDatasetPairLineage.getOutputColumns();
				Set<String> impactedColumns = selectorParam.getImpactedColumns(availableColumns);
				Set<String> allRemovedColumns;
				// With keep set, every available column that was not selected is removed. For
				// example, with available {a,b,c} and impacted {a}, the removed set is {b,c}.
				// Without keep, only {a} is removed.
				if (selectorParam.keep) {
					allRemovedColumns = availableColumns.stream().filter(column -> !impactedColumns.contains(column)).collect(Collectors.toSet());
				}
				else {
					allRemovedColumns = new HashSet<>(impactedColumns);
				}
				
				for (String removedColumn : allRemovedColumns) {
					updatedDatasetPairLineage.removeRelationsOnColumn(removedColumn);
				}
				
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			
			return updatedRecipeLineage;
		}
	};

	

	public static class Parameter extends AppliesToProcessor.AppliesToParams {
		private static final long serialVersionUID = -1L;
		/**
		 * Defaults to false, so a step that never sets the flag removes the selected columns.
		 */
		public boolean keep = false;
	}

	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter params;

		private SQLTranslator(Parameter params) {
			this.params = params;
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
			// The LinkedHashSet drops duplicate selected columns while keeping their order, and
			// that order becomes the select order when keep is true.
			Iterable<String> columns = new LinkedHashSet<>(input.getAppliesToColumns(params));

			Iterable<String> columnsToKeep = params.keep ? columns : input.getCurrentColumsBut(columns);
			Iterable<String> columnsToDelete = params.keep ? input.getCurrentColumsBut(columns) : columns;

			// When any column to keep is created or modified by the current query, the query is
			// wrapped in a subquery first, and the select list below is rebuilt on that query.
			if (input.isAnyCreatedOrModifiedByCurrentQuery(columnsToKeep)) {
				input = input.makeSubquery();
			}

			// The select list is emptied so that only the kept columns, each under its own name,
			// end up selected.
			input.clearSelected();

			for (String column : columnsToKeep) {
				input.select(input.col(column), column); 
			}
			for (String column : columnsToDelete) {
				input.deleteColumn(column); 
			}

			return input;
		}
		
	}

	
	static class StreamImpl extends AppliesToProcessor {
		private final Parameter params;
		/**
		 * Collects the names of the selected columns each time columnsUpdated runs. It is never
		 * cleared, so names from earlier updates remain part of the keep set.
		 */
		private Set<String> cnames = new HashSet<String>();

		public StreamImpl(Parameter params) {
			this.params = params;
		}

		@Override
		public void columnsUpdated() {
			// Here columns is the inherited set of selected columns.
			for (Column c : columns) {
				cnames.add(c.getName());
			}
		}
		
		@Override
		public void processRowForColumns(Row row, Iterable<Column> columns) {
			// In remove mode only the passed columns are deleted from the row. In keep mode the
			// passed columns are ignored, and every factory column whose name is not in cnames is
			// deleted.
			if(!params.keep) {
				for (Column c: columns) row.delete(c);
			}else{
				for(Column c: getColumnFactory().columns()){
					if(!cnames.contains(c.getName())){
						row.delete(c);
					}
				}
			}
		}

		@Override
		public void postProcess(){
			if(!params.keep) {
				// Remove mode skips deletion when no columns were ever resolved. Keep mode relies
				// on cnames instead.
				if(columns != null) {
					for(Column c: columns) getColumnFactory().deleteColumn(c.getName());
				}
			}else{
				// After all rows are done, the columns deleted from each row are also removed from
				// the column factory, so the output schema matches the rows.
				for(Column c: getColumnFactory().columns()){
					if(!cnames.contains(c.getName())){
						getColumnFactory().deleteColumn(c.getName());
					}
				}
			}
		}

		@Override
		public AppliesToParams getParams() {
			return params;
		}
	}
}
