/*
 * Creates one column per distinct value of a chosen column, and writes "1" into the column that
 * matches each row's value while the row's other new columns stay unset. In-memory runs go row by
 * row through processRow, which uses the limit logic from UnfoldProcessor to decide whether a new
 * value may get a column. processRow also records each written column in first-seen order.
 * getRecordedReport turns that order into the "unfoldedValues" list with the prefix stripped. The
 * META capabilities and the SQL translator work only from that recorded list, so SQL translation
 * can only follow a run that produced a report.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represent all of the distinct values in a column by creating a binary column for
 * each value. Also sometimes called "dummification"
 */
public class Unfold extends UnfoldProcessor implements Processor, ProcessorWithRecordedReport {
	public static class Parameter extends UnfoldParameter implements StepParams {
		private static final long serialVersionUID = -1L;
		/**
		 * Name of the column to unfold
		 */
        String column;

        /**
         * User-chosen prefix for the created columns
         */
        String prefix;
        
        public void validate() {
        }
	}
	
	public static final ProcessorMeta<Unfold, Parameter> META = new ProcessorMeta<Unfold, Parameter>() {
		public String getName(){  return "Unfold"; }
		public String getDocPage() { return "unfold"; }
		public Category getCategory() {  return Category.RESHAPING; }
		public Set<ProcessorTag> getTags(){ return Sets.newHashSet(ProcessorTag.RESHAPING); }
		public Class<Parameter> stepParamClass() {  return Parameter.class; }
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.Unfold.HELP", "This processor transforms the values of a column into several binary columns. Also called 'dummification'.\n\nYou can prefix new columns by filling the \"Prefix\" option.\n\nYou can choose the maximum number of columns to create with the \"Max nb. columns to create\" option.");
		}
		public ProcessorDesc describe(String language){
			return addColumnLimitationsDesc(language, new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.Unfold.DESCRIPTION", actionVerb("Unfold")), false)
					.withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"))
					.withParam("prefix", "String", false, true, translate(language, "SHAKER.PROCESSOR.Unfold.DESCRIPTION.PREFIX", "Prefix (empty for no prefix)"))
			);
		}
		public Unfold build(Parameter parameter){  return new Unfold(parameter);}
		
		// Engines other than the in-memory one need the values to unfold in advance. They are
		// therefore declared available only when a recorded report holds "unfoldedValues"; a null
		// report or one without that key marks both as merely possible, with the reason attached.
		@Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorRecordedReport report, SQLDialect dialect) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            if(report != null && report.report.has("unfoldedValues")) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            } else {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: no unfoldedValues were recorded");
                ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: no unfoldedValues were recorded");
            }
            return ret;
        }

		@Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorRecordedReport report) throws IOException {
		    // Relies on a report carrying "unfoldedValues", which getCapabilities requires before
		    // declaring SQL translation available. The list keeps the first-seen order from the
		    // in-memory run, so the SQL columns come out in that same order.
		    List<String> unfoldedValues = JSON.parse(report.report.get("unfoldedValues"), new TypeToken<List<String>>(){});
		    return new SQLTranslator((Parameter)parameter, unfoldedValues);
		}

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.reshaping.UnfoldNS";
        }
	};
	
	/**
	 * Rebuilds the unfolding as SQL from a fixed list of values: each value becomes one BIGINT
	 * column whose expression yields 1 when the source column equals that value.
	 */
	private static class SQLTranslator implements ProcessorSQLTranslator {
	    private final Parameter parameter;
	    private final List<String> unfoldedValues;
	    
	    private SQLTranslator(Parameter parameter, List<String> unfoldedValues) {
            this.parameter = parameter;
            this.unfoldedValues = unfoldedValues;
        }
	    
        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            List<String> affectedColumns = Lists.newArrayList(parameter.column);
            // The new expressions read the source column, so if the current query already creates
            // or changes it, a subquery is opened so that its computed value can be referenced.
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns)) {
                chain = chain.makeSubquery();
            }
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            // The column's type and maximum length are used to cast each constant, so that the
            // equality compares like types.
            SchemaColumn schemaColumn = chain.getInputColumn(parameter.column).get();
            // Each new column is placed after the previous one, so with values "red" and "blue"
            // the order becomes source column, red, blue.
            String previousColumn = parameter.column;
            for (String unfoldedValue : unfoldedValues) {
                // A blank prefix counts as no prefix here. For example, prefix "c_" with value
                // "red" gives "c_red", and a null prefix gives "red".
                String unfoldedColumn = StringUtils.defaultIfBlank(parameter.prefix, "") + unfoldedValue;

                chain.addColumnAfter(previousColumn, new SchemaColumn(unfoldedColumn, Type.BIGINT));
                previousColumn = unfoldedColumn;
                // Only a THEN branch of 1 is given, matching processRow, which writes "1" only
                // into the column of the row's value.
                chain.select(
                        ebf.caseWhen(chain.col(parameter.column).eq(ebf.cst(unfoldedValue).cast(schemaColumn.getType(), schemaColumn.getMaxLength())), ebf.cst(1))
                        .cast(Type.BIGINT),
                unfoldedColumn);
           }
            return chain;
        }
	    
	}

	private final Parameter parameter;

	public Unfold(Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Handle for the source column, resolved once in init before any row is read.
	 */
	private Column unfoldCD;
	@Override
	public void init() {
		unfoldCD = getColumnFactory().column(parameter.column, Processor.ProcessorRole.INPUT_COLUMN);

		// New columns are inserted before the column that follows the unfolded one
		Column nextColCD = getColumnFactory().getColumnAfter(parameter.column);
		// Null when the unfolded column is the last one. The name is kept because processRow
		// places every new column just before it, which keeps the new columns between the source
		// column and its former neighbour.
		nextColName = nextColCD == null ? null : nextColCD.getName();
	}

	private String nextColName;
	/**
	 * Column names actually written, in first-seen order, for the report; the set below only keeps
	 * duplicates out of this list.
	 */
	private  List<String> actuallyCreatedColumns = new ArrayList<>(); 
	private Set<String> actuallyCreatedColumnsSet = new HashSet<>(); 
	
	@Override
	public void processRow(Row row) throws Exception{
		String v = row.get(unfoldCD);
		// Missing or empty values produce no column and do not count towards the limit.
		if (v == null || v.isEmpty()) {
			return;
		}

		// Registers v against the limit. Under ERROR this may throw; under CLIP a value past the
		// limit is simply not admitted, which the next check then detects.
		enrichCreatedColumns(v, parameter);
        // Under KEEP the limit set is never filled, so the mode is tested directly. Otherwise a
        // column is written only for admitted values; for example, with limit 2 under CLIP, values
        // "a", "b", "c" produce columns for "a" and "b" only.
        if(parameter.overflowAction == OverflowAction.KEEP || createdColumns.contains(v)) {
		    // Unlike the SQL translator, any non-null prefix is used as it is, even if blank.
		    String columnName = parameter.prefix == null ? v : parameter.prefix + v;
		    row.put(getColumnFactory().columnBefore(nextColName, columnName, Processor.ProcessorRole.OUTPUT_COLUMN), "1");
		    if(actuallyCreatedColumnsSet.add(columnName)) {
		        actuallyCreatedColumns.add(columnName);
		    }
		}
	}

	@Override
	public void postProcess() throws Exception {
	    
	}
	
    @Override
    public ProcessorRecordedReport getRecordedReport() {
        ProcessorRecordedReport ret = new ProcessorRecordedReport();
        JsonArray arr = new JsonArray();
        for(String acc : actuallyCreatedColumns) {
            if (parameter.prefix != null) {
                acc = acc.substring(parameter.prefix.length());
            }
            
            arr.add(new JsonPrimitive(acc));
        }
        ret.report.add("unfoldedValues", arr);
        return ret;
    }

}
