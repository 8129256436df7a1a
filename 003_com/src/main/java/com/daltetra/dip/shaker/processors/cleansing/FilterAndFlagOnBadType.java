/*
 * Filters or flags rows whose cells fail validation against a chosen meaning, such as a country or
 * an IP address. Two processor descriptors, one for filtering and one for flagging, share one
 * parameter class and one capability check, and both build the same row-level StreamImpl.
 * StreamImpl can only be built with a pipeline context, because it takes its meanings service from
 * that context. Its init turns the meaning name into a detector, and matchCell then tests each
 * selected cell, while the FilterAndFlagProcessor base class applies the chosen action. For SQL
 * pushdown, a translator registers a Java UDF under a random name and builds the query around it;
 * the row engine instead loads country data through its required-files hooks.
 */
package com.daltetra.dip.shaker.processors.cleansing;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.data.geo.CountriesGeoDataLoader;
import com.daltetra.dip.data.geo.CountriesGeoDataUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.meanings.AbstractBasicMeaningsService;
import com.daltetra.dip.meanings.NoopBasicMeaningsService;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SnowflakeUDFFilterAndFlagOnBadType;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts only as a holder for the two static descriptors and their shared helpers; nothing in it is
 * per-instance state.
 */
public class FilterAndFlagOnBadType {

    /**
     * Adds the meaning to check and the handling of empty cells to the shared filter/flag
     * parameters (action, column selection, ALL/OR combination), and both descriptors use this
     * same class.
     */
    public static class Parameter extends FilterAndFlagProcessor.FilterAndFlagParams implements StepParams {
        private static final long serialVersionUID = -1L;
        
        /**
         * Meaning name, e.g. "CountryMeaning"; it is passed to the meanings service to build a
         * detector, passed into the SQL UDF, compared by equality to pick country resources, and
         * resolved as a simple class name in selfReport.
         */
        public String type;
        /**
         * When true, null or empty cells count as invalid (matching). When false, null never
         * matches, while an empty string is still handed to the detector.
         */
        public boolean considerEmptyAsInvalid;
    }

    /**
     * Always claims native Spark support and known inputs and outputs. SQL translatability is only
     * decided when canUseSnowflakeUDF accepts the connection; otherwise no SQL_TRANSLATABLE entry
     * is added at all.
     */
    private static ProcessorMeta.ProcessorCapabilitiesSummary commonGetCapabilities(StepParams params,
                                                                     ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
        ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL, ProcessorCapabilities.KNOWN_INPUTS, ProcessorCapabilities.KNOWN_OUTPUTS);

        // The params must be a Parameter, or this cast throws ClassCastException.
        Parameter typedParam = (Parameter) params;
        if(PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
            // A meaning that this service has no detector for is reported as a custom meaning that
            // the SQL path cannot handle.
            NoopBasicMeaningsService nbms = new NoopBasicMeaningsService();
            if(!nbms.hasDetector(typedParam.type)) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Custom meanings are not supported in Snowflake");
            } else if ("USStateMeaning".equals(typedParam.type)) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "'US State' meaning is not supported in Snowflake");
            } else {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
        }
        return ret;
    }


	/**
	 * Descriptor for the filter variant: keep or remove matching rows, or clear matching or
	 * non-matching cells.
	 */
	public static final ProcessorMeta<StreamImpl, Parameter> META_FILTER = new FilterAndFlagProcessor.FilterProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "FilterOnBadType";
        }
        
        @Override
        public String getDocPage() {
        	return "filter-on-meaning";
        }

        @Override
        public Category getCategory() {
            return Category.CLEANSING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CLEANSING, ProcessorTag.FILTER);
        }

        @Override
        public String getHelp(String language) {
            // Looked up by translation key, with the English text as fallback when no translation
            // exists for the language.
            return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.FILTER.HELP",
                    "Filter rows from the dataset with invalid values, i.e. those that are invalid for the selected meaning. "
            		    + "Alternatively, this processor can clear content from invalid cells instead of filtering entire rows. "
                        + "\n\n"
                        + "Meaning is semantic information about the data and is usually automatically "
                        + "detected from the content of the column: URL, IP Address, Country. As such, each cell can be "
                        + "valid or invalid for a given meaning."
                        + "\n\n"
                        + "# Options"
                        + "\n\n"
                        + "**Action**"
                        + "\n\n"
                        + "Select the action to perform on matching (in range) rows or cells: "
                        + "\n\n"
                        + "* Keep matching rows only"
                        + "\n\n"
                        + "* Remove matching rows"
                        + "\n\n"
                        + "* Clear content of matching cells"
                        + "\n\n"
                        + "* Clear content of non-matching cells"
                        + "\n\n"
                        + "**Column**"
                        + "\n\n"
                        + "Apply the matching condition to the following: "
                        + "\n\n"
                        + "* A single column"
                        + "\n\n"
                        + "* An explicit list of columns"
                        + "\n\n"
                        + "* All columns matching a regex pattern"
                        + "\n\n"
                        + "* All columns"
                        + "\n\n"
        				+ "<u>*Note*</u>"
                        + "\n"
                        + "When applying the match condition to several columns (multiple, pattern, all), select whether the row "
        				+ "will be considered as matching if all columns match (ALL) or at least one column matches (OR)."
                        + "\n\n"
                        + "**Meaning to check**"
                        + "\n\n"
                        + "Select which meaning to check cells in the column for: text, decimal, integer, boolean, date, object, array, natural lang., geo..."
            		    + "\n\n"
            		    + "# Related resources"
            		    + "\n\n"
            		    + "For more information on data types (storage vs. meaning) in DSS, please see the <a target=\"_blank\" href=\"https://doc.daltetra.com/dss/latest/schemas/definitions.html\">reference documentation</a>. If you prefer a hands-on approach, check out the article on meanings in the <a target='_blank' href=\"https://knowledge.daltetra.com/latest/courses/basics/explore-data/concept-meaning.html?highlight=meaning\">Daltetra Knowledge Base</a> or explore <a target=\"_blank\" href=\"https://doc.daltetra.com/dss/latest/schemas/user-defined-meanings.html\">user-defined meanings.\n");
            		    
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        // The overload without a connection delegates with a null connection, leaving it to
        // canUseSnowflakeUDF to decide about SQL support.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            return getCapabilities(sp, report, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params,
                                                            ProcessorWithRecordedReport.ProcessorRecordedReport report,
                                                            SQLDialect dialect,
                                                            AbstractSQLConnection conn) {
            return commonGetCapabilities(params, report, dialect, conn);
        }

        @Override
        public ProcessorDesc describe(String language) {
            // The form declares "type" as required and "considerEmptyAsInvalid" as an optional
            // boolean, and fixes the mode to FILTER.
            return ProcessorDesc.withGenericForm(getName(), 
            		translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.FILTER.DESCRIPTION", actionVerb("Filter") + " invalid rows/cells"))
                    .withParam("type", "type", true, false,
                    		translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.DESCRIPTION.TYPE", "Meaning to check"))
                    .withParam("considerEmptyAsInvalid", "boolean", false, false,
                    		translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.DESCRIPTION.EMPTY_AS_INVALID", "Consider empty cells as invalid"))
                    .withFilterAndFlagMode("FILTER");
        }

        // Starts from the shared filter/flag report. If no class named after the meaning exists in
        // the shaker types package, the meaning name is dropped and replaced by udm=true, so a
        // user-defined meaning called "myMeaning" is reported only as udm and not by its name.
        @Override
        public Object selfReport(Parameter parameter) {
        	JsonObject o = FilterAndFlagProcessor.selfReport(parameter);
        	try {
				Class.forName("com.daltetra.dip.shaker.types." + parameter.type);
			} catch (Exception e) {
				o.remove("type");
				o.addProperty("udm", true);
			}
			return o;
        }

        // The context-free build always fails, because StreamImpl needs the meanings service that
        // only a PipelineContext provides.
        @Override
        public StreamImpl build(Parameter parameter) throws Exception {
        	throw new UnsupportedOperationException("This processor requires a PipelineContext");
        }

        @Override
        public StreamImpl build(Parameter parameter, BaseProcessorsFactory.PipelineContext context) throws Exception {
            // A null context falls through to the overload above, so it throws
            // UnsupportedOperationException.
            if(context == null) {
                return build(parameter);
            } else {
                return new StreamImpl(parameter, context.basicMeaningsService);
            }
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) throws
                IOException {
            // A translator is returned for any parameter; whether SQL is actually used is governed
            // by the capabilities computed above.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        @Override
        public String getNativeSparkClassname() {
            // Refers to the native Spark implementation by its fully qualified name, so it must
            // follow any rename of that class.
            return "com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnBadTypeNS";
        }
    };

    /**
     * Descriptor for the flag variant. It mirrors the filter descriptor and differs only in name,
     * doc page, help, description and the FLAG mode, which writes a marker column instead of
     * removing rows.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META_FLAG = new FilterAndFlagProcessor.FlagProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "FlagOnBadType";
        }
        
        @Override
        public String getDocPage() {
        	return "flag-on-meaning";
        }

        @Override
        public Category getCategory() {
            return Category.CLEANSING;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.CLEANSING, ProcessorTag.FILTER);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.FLAG.HELP",
                    "This processor flags rows with invalid values, ie values not matching a selected meaning.\n\n"
                    + "It creates a column which will contain '1' if the row matches (invalid), nothing else"
                    + "\n\n"
                    + "# Columns selection"
                    + "\n\n"
                    + "This processor can check its matching condition on multiple columns:"
                    + "\n\n"
                    + "* A single colum"
                    + "\n"
                    + "* An explicit list of columns"
                    + "\n"
                    + "* All columns matching a given pattern"
                    + "\n"
                    + "* All columns"
                    + "\n\n"
                    + "You can select whether the row will be considered as matching if:" 
                    + "\n\n"
                    + "* All columns are matching"
                    + "\n"
                    + "* Or, at least one column is matching"
                    + "\n\n");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            return getCapabilities(sp, report, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params,
                                                            ProcessorWithRecordedReport.ProcessorRecordedReport report,
                                                            SQLDialect dialect,
                                                            AbstractSQLConnection conn) {
            return commonGetCapabilities(params, report, dialect, conn);
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), 
            		translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.FLAG.DESCRIPTION", actionVerb("Flag") + " invalid rows"))
                    .withParam("type", "type", true, false,
                    		translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.DESCRIPTION.TYPE", "Meaning to check"))
                    .withParam("considerEmptyAsInvalid", "boolean", false, false,
                    		translate(language, "SHAKER.PROCESSOR.FilterAndFlagOnBadType.DESCRIPTION.EMPTY_AS_INVALID", "Consider empty cells as invalid"))
                    .withFilterAndFlagMode("FLAG");
        }

        @Override
        public Object selfReport(Parameter parameter) {
        	JsonObject o = FilterAndFlagProcessor.selfReport(parameter);
        	try {
				Class.forName("com.daltetra.dip.shaker.types." + parameter.type);
			} catch (Exception e) {
				o.remove("type");
				o.addProperty("udm", true);
			}
			return o;
        }

        @Override
        public StreamImpl build(Parameter parameter) throws Exception {
            // As in the filter descriptor, this processor can only be built with a pipeline
            // context.
            throw new UnsupportedOperationException("This processor requires a PipelineContext");
        }

        @Override
        public StreamImpl build(Parameter parameter, BaseProcessorsFactory.PipelineContext context) throws Exception {
            if(context == null) {
                return build(parameter);
            } else {
                return new StreamImpl(parameter, context.basicMeaningsService);
            }
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnBadTypeNS";
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) throws
                IOException {
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }
    };

    /**
     * Each instance owns one generated function name, so getUDFResources, getUDFs and translate
     * must be called on the same instance for the query to call the UDF that was declared.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final String functionName;
        private final Parameter parameter;

        private SnowflakeUDFSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
            // A random suffix keeps UDF names from colliding when several such steps or runs
            // create functions in the same place.
            functionName = "isValidMeaning_" + SecretKeyGenerator.generate();
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.SHADELIB,
                            StandardResource.COMMONS_LANG_JAR, StandardResource.GUAVA_JAR,
                            StandardResource.DKU_CORE_JAR, StandardResource.LOG4J_JAR
            );
            // Country reference data is uploaded only for CountryMeaning; this condition must stay
            // in step with the import added in getUDFs.
            if("CountryMeaning".equals(parameter.type)) {
                resources.add(new SnowflakeUDFResource(CountriesGeoDataUtils.getStandardResourceFolder(), ""));
            }
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares the UDF handler as IsInvalidMeaningUDF.check, taking (data, meaning,
            // considerEmptyAsInvalid) as (STRING, STRING, BOOLEAN) and returning BOOLEAN. The
            // argument order must match the handler method's signature.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(
                    functionName,
                    IsInvalidMeaningUDF.class.getName() + ".check",
                    "data STRING, meaning STRING, considerEmptyAsInvalid BOOLEAN",
                    "STRING, STRING, BOOLEAN",
                    "BOOLEAN"
            );
            // These imports mirror the standard resources uploaded in getUDFResources; an import
            // without a matching upload would leave the function without its classes.
            def.importStandardResources(StandardResource.SHADELIB,
                    StandardResource.COMMONS_LANG_JAR, StandardResource.GUAVA_JAR,
                    StandardResource.DKU_CORE_JAR, StandardResource.LOG4J_JAR);
            if("CountryMeaning".equals(parameter.type)) {
                // The file name must match the country data file uploaded from the resource folder
                // above.
                def.imports.add("countries.csv.gz");
            }
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // Wraps the incoming query so that each selected column is tested through the
            // generated UDF, with the filter or flag action applied in SQL.
            return new SnowflakeUDFFilterAndFlagOnBadType(chain, parameter, functionName).apply();
        }
    }

    /**
     * Row-engine implementation. The base class handles column selection, ALL/OR combination and
     * the action, and calls matchCell once per selected cell.
     */
    static class StreamImpl extends FilterAndFlagProcessor implements Processor, ProcessorWithResourceFiles {
        private Parameter parameter;
        /**
         * Detector built from the meaning name; it stays null until init has run.
         */
        private MeaningDetector type;
        private AbstractBasicMeaningsService basicMeaningsService;

        public StreamImpl(Parameter parameter, AbstractBasicMeaningsService basicMeaningsService) throws Exception {
            this.parameter = parameter;
            this.basicMeaningsService = basicMeaningsService;
        }

        /**
         * Holds no per-run resources, so there is nothing to release after processing.
         */
        @Override
        public void postProcess() {
        }

        @Override
        public void init() throws Exception {
            // The base initialisation runs first, and the detector is built afterwards; matchCell
            // depends on init having run, or type is null.
            super.init();
            type = basicMeaningsService.buildSingleDetector(parameter.type);
        }

        @Override
        public boolean matchCell(Row row, Column column) throws Exception {
            // Examples: with considerEmptyAsInvalid true, "" matches; with it false, null does not
            // match; and "abc" matches only when the detector rejects it.
            String v = row.get(column);
            if (parameter.considerEmptyAsInvalid && StringUtils.isEmpty(v)) return true;
            return (v != null && !type.validates(v));
        }

        @Override
        public FilterAndFlagParams getParams() {
            return parameter;
        }

        /**
         * Always requests the country file under the key "dku.countries.db", whatever the meaning,
         * resolved relative to the install folder.
         */
        @Override
        public Map<String, File> gatherRequirements() {
            Map<String,File> ret = new HashMap<>();
            ret.put("dku.countries.db", new File(ApplicationConfigurator.getInstallFolder(), "resources/publicdata/countries/countries.csv.gz"));
            return ret;
        }

        @Override
        public void setRequiredFiles(Map<String, File> requiredFiles) {
            // Loads country data from the file supplied under the same key used in
            // gatherRequirements; the two keys must stay identical.
            CountriesGeoDataLoader.load(requiredFiles.get("dku.countries.db"));
        }
    }
}
