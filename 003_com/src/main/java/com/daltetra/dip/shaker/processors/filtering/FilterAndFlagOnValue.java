/*
 * Matches cell values against a configured list of strings and exposes this one check as two
 * processor descriptors: one that flags rows and one that filters them. Both descriptors share the
 * Parameter class and StreamImpl. StreamImpl turns each value into a matcher once, then answers
 * per cell whether it matches. matchCell only returns a boolean, and the FilterAndFlagProcessor
 * base acts on that result. Each descriptor also reports what it can do: SQL translation, when
 * allowed, goes through FilterSQLTranslator to SqlFilterAndFlagOnValue. The same Parameter
 * instance is handed by reference to the stream implementation and the SQL translator.
 */
package com.daltetra.dip.shaker.processors.filtering;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SqlFilterAndFlagOnValue;
import com.daltetra.dip.shaker.text.StringMatchingHelper;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FilterAndFlagOnValue {
	/**
	 * Step settings read by StreamImpl and by the SQL translator. A cell matches when any single
	 * entry of values matches under matchingMode and normalizationMode, and exclude then inverts
	 * that outcome for non-empty cells.
	 */
	public static class Parameter extends FilterAndFlagProcessor.FilterAndFlagParams implements StepParams {
		private static final long serialVersionUID = -1;
		/**
		 * When true, matchCell returns true for cells that match none of the values and false for
		 * cells that match any of them.
		 */
		public boolean exclude = false;
		public List<String> values = new ArrayList<String>();
		public StringMatchingMode matchingMode = StringMatchingMode.FULL_STRING;
		public StringNormalizationMode normalizationMode = StringNormalizationMode.EXACT;
		/**
		 * When false, a null or empty cell makes matchCell return false whatever exclude says.
		 * When true, such a cell is tested as the empty string "".
		 */
		public boolean processNullOrEmptyValues = false;
	}

	/**
	 * Holds the step parameters and builds a fresh SqlFilterAndFlagOnValue around each incoming
	 * query on every translate call. It is created only by the descriptors' getSQLTranslator.
	 */
	private static class FilterSQLTranslator implements ProcessorSQLTranslator {

		private final Parameter parameter;

		private FilterSQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
			return new SqlFilterAndFlagOnValue(input, parameter).apply();
		}

	}

	static class StreamImpl extends FilterAndFlagProcessor implements Processor {

		private final Parameter parameter;
		private final List<StringMatchingHelper> helpers;

		public StreamImpl(Parameter parameter) {
			this.parameter = parameter;
			// Matchers are built once, one per value and in list order, so changes to
			// parameter.values after construction are not seen by matchCell. With an empty values
			// list there are no matchers, and every tested cell yields parameter.exclude.
			helpers = new ArrayList<StringMatchingHelper>();
			// The loop variable named row holds one configured value string, not a data row.
			for (String row : parameter.values) {
				helpers.add(new StringMatchingHelper(row, parameter.matchingMode, parameter.normalizationMode));
			}
		}

		@Override
		public FilterAndFlagParams getParams() {
			return parameter;
		}

		@Override
		public boolean matchCell(Row row, Column column) throws Exception {
			String v = row.get(column);
			// Null and "" are treated alike here, so both take the processNullOrEmptyValues branch
			// below.
			boolean empty = v == null || v.isEmpty();
			// Null or empty cells never match unless explicitly requested, in which case they are matched as ""
			if (empty)
				if (!parameter.processNullOrEmptyValues)
					return false;
				else
					v = "";
			// The first matcher that accepts the value decides the result, so duplicate values are
			// harmless. Example with values ["a","b"], FULL_STRING and EXACT: "b" fails the first
			// matcher, passes the second, and returns true (false if exclude is set).
			for (StringMatchingHelper helper : helpers) {
				if (helper.matches(v)) {
					return !parameter.exclude;
				}
			}
			// Reached only when no matcher accepted the value. With values ["a","b"], a cell "c"
			// returns false, or true when exclude is set.
			return parameter.exclude;
		}

		/**
		 * StreamImpl keeps no state besides the matchers built in the constructor, so there is
		 * nothing to finish here.
		 */
		@Override
		public void postProcess() {

		}

	}

	/**
	 * Descriptor for the flag variant. Apart from its name, doc page, help text and form, it
	 * behaves like META_FILTER, and both build the same StreamImpl.
	 */
	public static final ProcessorMeta<StreamImpl, Parameter> META_FLAG = new FilterAndFlagProcessor.FlagProcessorMeta<StreamImpl, Parameter>() {

		@Override
		public String getName() {
			return "FlagOnValue";
		}

		@Override
		public String getDocPage() {
			return "flag-on-value";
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
		public String getHelp(String language) {
			// translate looks up the help under this key for the given language, with the English
			// text as fallback.
			return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.FLAG.HELP", "Flag rows from dataset that contain specific values by creating a column containing '1' for all matching (in-range) rows. Unmatched rows are left empty.\n\n# Options\n\n**Flag (output) column**\n\nCreate a column in which to store the flag.\n\n**Column**\n\nApply the matching condition to the following: \n\n* A single column\n\n* An explicit list of columns\n\n* All columns matching a regex pattern\n\n* All columns\n\n<u>*Note*</u> \nWhen applying the match condition to several columns (multiple, pattern, all), select whether the row will be considered as matching if all column match (ALL) or at least one column matches (OR).");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
			// This form offers exclude, values, matchingMode and normalizationMode, and marks the
			// step as FLAG. processNullOrEmptyValues is not among the form parameters, so it keeps
			// the default of false unless set elsewhere.
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.FLAG.DESCRIPTION", actionVerb("Flag") + " rows on value"))
					.withParam("exclude", "boolean", false, false, translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.EXCLUDE", "Exclude provided values"))
					.withParam("values", "list", true, false, translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.VALUES", "has values"))
					.withParam(ParamDesc.advancedSelect("matchingMode",
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.MATCHING_MODE", "Match mode"),
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.MATCHING_MODE.HELP", "How to match the cell value"),
							StringMatchingMode.class,
							language
							).withDefaultValue(StringMatchingMode.FULL_STRING))
					.withParam(ParamDesc.advancedSelect("normalizationMode",
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.NORMALIZATION_MODE", "Normalization mode"),
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.NORMALIZATION_MODE.HELP", "How to transform the cell value before matching"),
							StringNormalizationMode.class,
							language
							).withDefaultValue(StringNormalizationMode.EXACT)).withFilterAndFlagMode("FLAG");
		}

		@Override
		public Object selfReport(Parameter parameter) {
			// Starts from the shared base report, then replaces the values list with its size. For
			// example, three configured values report numValues 3 and none of the values
			// themselves.
			JsonObject obj = FilterAndFlagProcessor.selfReport(parameter);
			obj.remove("values");
			obj.addProperty("numValues", parameter.values.size());
			return obj;
		}

		@Override
		public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// The cast assumes the step params are this file's Parameter. Any other StepParams
			// type throws ClassCastException.
			Parameter p = (Parameter) sp;
			ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary()
					.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL, ProcessorCapabilities.KNOWN_INPUTS, ProcessorCapabilities.KNOWN_OUTPUTS);
			// SQL translation is declared possible only when normalization is EXACT or LOWERCASE
			// and matching is SUBSTRING or FULL_STRING. For example, LOWERCASE with SUBSTRING
			// yields withCan. Any other combination yields withCould with a message naming the
			// mode that blocks it, checking normalization first.
			if (p.normalizationMode == StringNormalizationMode.EXACT || p.normalizationMode == StringNormalizationMode.LOWERCASE) {
				if (p.matchingMode == StringMatchingMode.SUBSTRING || p.matchingMode == StringMatchingMode.FULL_STRING) {
					ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
				} else {
					ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, String.format("Cannot use SQL engine: %s string matching is not translatable", p.matchingMode));
				}
			} else {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, String.format("Cannot use SQL engine: %s string normalization is not translatable", p.normalizationMode));
			}
			return ret;
		}

		@Override
		public String getNativeSparkClassname() {
			// The native Spark implementation is named by a fully qualified class name string in
			// the cleansing package, so renaming or moving that class requires updating this
			// string.
			return "com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnValueNS";
		}

		@Override
		public StreamImpl build(Parameter parameter) {
			return new StreamImpl(parameter);
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			// The translator keeps the cast Parameter, so it sees the same settings object that
			// StreamImpl was built from.
			return new FilterSQLTranslator((Parameter)parameter);
		}
	};

	/**
	 * Descriptor for the filter variant. It shares the Parameter class, StreamImpl, SQL translator
	 * and capability rules with META_FLAG.
	 */
	public static final ProcessorMeta<StreamImpl, Parameter> META_FILTER = new FilterAndFlagProcessor.FilterProcessorMeta<StreamImpl, Parameter>() {

		@Override
		public String getName() {
			return "FilterOnValue";
		}

		@Override
		public String getDocPage() {
			return "filter-on-value";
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
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.FILTER.HELP", "Filter rows from the dataset that contain specific values. Alternatively, this processor can clear content from matching cells instead of filtering entire rows. \n\n# Options\n\n**Action**\n\nSelect the action to perform on matching (in range) rows or cells: \n\n* Keep matching rows only\n\n* Remove matching rows\n\n* Clear content of matching cells\n\n* Clear content of non-matching cells\n\n**Column**\n\nApply the matching condition to the following: \n\n* A single column\n\n* An explicit list of columns\n\n* All columns matching a regex pattern\n\n* All columns\n\n<u>*Note*</u>\nWhen applying the match condition to several columns (multiple, pattern, all), select whether the row will be considered as matching if all columns match (ALL) or at least one column matches (OR).\n\n**has values**\n\nInput the values for the match condition. A cell will match if it matches one or more values in the list. \n\n**Match mode**\n\nDetermine the match type:\n\n* **Complete value:** the entire cell must match the searched value(s)\n\n* **Substring:** the cell contains the searched value(s)\n\n* **Regular expression:** the cell matches the regex \n\n<u>*Note*</u>\nThe regex is not anchored. \n\n**Normalization mode**\n\nSpecify how to find the match: \n\n* **Exact (no transformation):** use case-sensitive search\n\n* **Ignore case:** use case-insenstive search\n\n* **Normalize (ignore accents):** use accents-insensitive search\n\n<u>*Note*</u>\nAccent-insensitive normalization is only available for complete value matching.");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
			// Unlike the flag form, this one does not offer exclude, so it keeps its default of
			// false unless set elsewhere. The form marks the step as FILTER.
			return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.FILTER.DESCRIPTION", actionVerb("Filter") + " rows on value"))
					.withParam("values", "list", true, false, translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.VALUES", "has values"))
					.withParam(ParamDesc.advancedSelect("matchingMode",
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.MATCHING_MODE", "Match mode"),
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.MATCHING_MODE.HELP", "How to match the cell value"),
							StringMatchingMode.class,
							language
							).withDefaultValue(StringMatchingMode.FULL_STRING))
					.withParam(ParamDesc.advancedSelect("normalizationMode",
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.NORMALIZATION_MODE", "Normalization mode"),
							translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnValue.PARAMS.NORMALIZATION_MODE.HELP", "How to transform the cell value before matching"),
							StringNormalizationMode.class,
							language
							).withDefaultValue(StringNormalizationMode.EXACT)).withFilterAndFlagMode("FILTER");
		}

		@Override
		public Object selfReport(Parameter parameter) {
			// Same reporting as the flag variant: the values list is replaced by numValues so the
			// report carries only the count.
			JsonObject obj = FilterAndFlagProcessor.selfReport(parameter);
			obj.remove("values");
			obj.addProperty("numValues", parameter.values.size());
			return obj;
		}

		@Override
		public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			Parameter p = (Parameter) sp;
			ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary()
					.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL, ProcessorCapabilities.KNOWN_INPUTS, ProcessorCapabilities.KNOWN_OUTPUTS);
			// Same SQL rule as the flag variant: only EXACT or LOWERCASE normalization together
			// with SUBSTRING or FULL_STRING matching is declared translatable.
			if (p.normalizationMode == StringNormalizationMode.EXACT || p.normalizationMode == StringNormalizationMode.LOWERCASE) {
				if (p.matchingMode == StringMatchingMode.SUBSTRING || p.matchingMode == StringMatchingMode.FULL_STRING) {
					ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
				} else {
					ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, String.format("Cannot use SQL engine: %s string matching is not translatable", p.matchingMode));
				}
			} else {
				ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, String.format("Cannot use SQL engine: %s string normalization is not translatable", p.normalizationMode));
			}
			return ret;
		}

		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnValueNS";
		}

		@Override
		public StreamImpl build(Parameter parameter) {
			// Each call builds a new StreamImpl, so the matchers reflect parameter.values at build
			// time.
			return new StreamImpl(parameter);
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new FilterSQLTranslator((Parameter)parameter);
		}
	};

}
