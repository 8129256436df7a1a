/*
 * Adds seven columns that describe a browser User-Agent string: type, category, brand, version,
 * OS, OS version and OS flavor, each named after the input column plus a suffix. The META
 * descriptor is the entry point. It builds StreamImpl for row-by-row work, which runs
 * UserAgentClassifierAlgorithm on each value. It builds SnowflakeUDFSQLTranslator when the step is
 * pushed down to Snowflake, where a Java UDF returns an array that is split into the same columns.
 * Lineage links the input column to all seven outputs as a factorized relation.
 */
package com.daltetra.dip.shaker.processors.typespecific;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ColumnOnly;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.shaker.types.Text;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UserAgentClassifier {

    /**
     * The order matters to the SQL path. The UDF array element at index i fills the column named
     * with the suffix at index i, so the UDF must return its values in this order. Lineage also
     * walks this list, so a suffix added here must also be handled by StreamImpl.
     */
    public static final List<String> OUTPUT_SUFFIXES = Arrays.asList("_category", "_type", "_brand", "_version", "_os", "_osversion", "_osflavor");
    public static final ProcessorMeta<StreamImpl, ColumnOnly> META = new ProcessorMeta<StreamImpl, ColumnOnly>() {

        @Override
        public String getName() {
            return "UserAgentClassifier";
        }

        @Override
        public String getDocPage() {
            return "user-agent";
        }

        @Override
        public Category getCategory() { return Category.WEB; }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.WEB, ProcessorTag.ENRICH);
        }

        @Override
        public Class<ColumnOnly> stepParamClass() {
            return ColumnOnly.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.UserAgentClassifier.HELP", "This processor parses and extracts information from a browser's User-Agent string.\n\n"
            + "The following columns are created and may or may not be filled depending on the user agents\n\n"
            + "* 'type': one of:\n"
            + "   * 'browser' (desktop OS)\n"
            + "   * 'tablet'\n"
            + "   * 'phone'\n"
            + "   * 'mobile' (could be either a tablet or phone)\n"
            + "   * 'bot' (crawlers, spam, ...)\n"
            + "   * 'library' (wget, urllib2, ...)\n"
            + "   * 'rss' : RSS feed readers\n"
            + "   * 'unknown'\n"
            + "* 'brand': Chrome, Firefox, Safari, Android, ...\n"
            + "* 'category': Quite like brand, but tries to distinguish browsers of the same brand that behave differently. For example, IE8 and IE9 are the same brand, but different categories\n"
            + "* 'version'\n"
            + "* 'os' : Operating system\n"
            + "* 'osversion' : Version of the Operating system\n"
            + "* 'osflavor' : Variant of the Operating System (Linux distribution, 32/64 bits, ...)\n");
        }

        @Override
        public ProcessorDesc describe(String language) {
              return ProcessorDesc
                      .withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.UserAgentClassifier.DESCRIPTION", actionVerb("Classify") + " User-Agent"))
                      .withMNEColParam("column", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.COLUMN", "Column"));
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(
            StepParams parameter,
            ProcessorWithRecordedReport.ProcessorRecordedReport report,
            SQLDialect dialect) {
            // The overload without a connection passes null, so whether SQL translation is offered
            // is left entirely to canUseSnowflakeUDF.
            return getCapabilities(parameter, report, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(
            StepParams parameter,
            ProcessorWithRecordedReport.ProcessorRecordedReport report,
            SQLDialect dialect,
            AbstractSQLConnection conn) {

            // SQL_TRANSLATABLE is the only capability this method can add; without a usable
            // Snowflake UDF the summary comes back empty.
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

            // SQL translation is only available through a Snowflake UDF
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }

            return ret;

        }

        @Override
        public StreamImpl build(ColumnOnly sp) throws Exception {
            return new StreamImpl(sp.column);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // A new translator is created on each call, so each one gets its own function name
            // from SecretKeyGenerator.
            return new SnowflakeUDFSQLTranslator(((ColumnOnly) parameter).column);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {

            // Lineage is checked here before any work: a parameter of the wrong type or a blank
            // column stops the recipe with an exception rather than recording partial lineage.
            if (!(pss.params instanceof ColumnOnly)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            ColumnOnly params = (ColumnOnly) pss.params;
            if (StringUtils.isBlank(params.column)) {
                throw new IllegalConfigurationException("Missing column for UserAgentClassifier processor");
            }

            // Only dataset pairs already present in the previous lineage are carried over; each
            // one is copied rather than edited in place.
            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                // Column lineage will only be factorized since the operation
                // produces multiple columns in output and we can't associate an
                // input column with a particular output column

                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                String inputColumn = params.column;
                for (String outputSuffix : UserAgentClassifier.OUTPUT_SUFFIXES) {
                    String outputColumn = inputColumn + outputSuffix;
                    // Relations already recorded on an output name are dropped first, because the
                    // step overwrites that column. For input "ua" this clears and then relinks
                    // ua_category, ua_type and the other five names through ua_osflavor.
                    updatedDatasetPairLineage.removeRelationsOnColumn(outputColumn);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn, outputColumn);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;

        }

    };

    /**
     * Translates the step into Snowflake SQL by calling one generated Java UDF per row and
     * unpacking its array result into the seven output columns.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {

        /**
         * Fixed once per instance, so getUDFs declares the function under the same name that
         * translate calls.
         */
        private final String functionName = "userAgentClassifier_" + SecretKeyGenerator.generate();
        private final String inputColumn;

        private SnowflakeUDFSQLTranslator(String inputColumn) {
            this.inputColumn = inputColumn;
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // The core jar is the only extra resource and is needed because the UDF handler class
            // is packaged in it.
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources,
                    SnowflakeUDFProcessorTranslator.StandardResource.DKU_CORE_JAR);
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Points the function at UserAgentClassifierUDF.process and imports the same core jar
            // that getUDFResources lists.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(functionName, "com.daltetra.dip.shaker.processors.typespecific.UserAgentClassifierUDF.process", "data STRING", "STRING", "ARRAY");
            def.importStandardResources(SnowflakeUDFProcessorTranslator.StandardResource.DKU_CORE_JAR);
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            // A random 16-character suffix keeps the temporary alias from colliding with a user
            // column.
            String tmpColumnName = "USER_AGENT_CLASSIFIER_" + SecretKeyGenerator.generate(16);
            SQLDialect d = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

            // check if the input chain already contains outputted/modified
            // columns, and if so, create a subquery to prevent invalid SQL
            if (chain.isCreatedOrModifiedByCurrentQuery(inputColumn)) {
                chain = chain.makeSubquery();
            }

            // The UDF result is selected once as a single array column, so the function runs once
            // per row instead of once per output column.
            chain.select(ebf.expr(String.format("%s(%s)", functionName, d.quoteIdentifier(inputColumn))),
                    tmpColumnName);
            // SQL cannot use a select alias at the same level where it is defined, so the array is
            // indexed from an enclosing query.
            SQLQueryWithSchema outer = chain.makeSubquery();

            // The input column is used as the anchor that every output column is placed after.
            SchemaColumn inputSchemaColumn = outer.getCurrentColumn(inputColumn);

            List<String> outputColumns = UserAgentClassifier.OUTPUT_SUFFIXES;

            // Element i of the array becomes input name plus suffix i as a STRING. For input "ua",
            // "TMP"[0] becomes ua_category and "TMP"[6] becomes ua_osflavor, where TMP is the
            // quoted temporary alias.
            for (int i = 0; i < outputColumns.size(); ++i) {
                outer.addAfterOrReplaceColumn(inputSchemaColumn,
                        ebf.expr(d.quoteIdentifier(tmpColumnName) + "[" + i + "]"), Type.STRING,
                        inputColumn + outputColumns.get(i), false);
            }

            // The temporary array is removed from both the schema and the select list, so only the
            // seven derived columns remain visible downstream.
            outer.deleteColumn(tmpColumnName);
            outer.deleteSelect(tmpColumnName);
            return outer;
        }

    }

    /**
     * Row-by-row implementation. init must run before processRow because it resolves the input
     * column, creates the outputs and builds the classifier.
     */
    private static class StreamImpl extends SingleRowProcessor implements Processor {

        private final String inCol;
        private Column inCD;

        private Column type;
        private Column category;
        private Column brand;
        private Column version;
        private Column os;
        private Column osVersion;
        private Column osFlavor;

        /**
         * Built once in init and reused for every row; the per-row result lives in a fresh
         * UserAgentMatch.
         */
        private UserAgentClassifierAlgorithm userAgentClassifierAlgorithm;

        public StreamImpl(String inCol) {
            this.inCol = inCol;
        }

        /**
         * Meaning forced on the version columns.
         */
        MeaningDetector text = new Text();

        @Override
        public void init() {
            inCD = getColumnFactory().column(inCol, Processor.ProcessorRole.INPUT_COLUMN);

            // Every output is anchored after the input column and created from last to first:
            // osflavor, osversion, os, version, brand, category, then type.
            osFlavor = getColumnFactory().columnAfter(inCol, inCol + "_osflavor", Processor.ProcessorRole.OUTPUT_COLUMN);
            osVersion = getColumnFactory().columnAfter(inCol, inCol + "_osversion", Processor.ProcessorRole.OUTPUT_COLUMN);
            // Only in-memory columns get their meaning pinned to text. Other column
            // implementations keep their own type detection.
            if (osVersion instanceof MemColumn) {
                ((MemColumn) osVersion).forceType(text);
            }
            os = getColumnFactory().columnAfter(inCol, inCol + "_os", Processor.ProcessorRole.OUTPUT_COLUMN);
            version = getColumnFactory().columnAfter(inCol, inCol + "_version", Processor.ProcessorRole.OUTPUT_COLUMN);
            if (version instanceof MemColumn) {
                ((MemColumn) version).forceType(text);
            }
            brand = getColumnFactory().columnAfter(inCol, inCol + "_brand", Processor.ProcessorRole.OUTPUT_COLUMN);
            category = getColumnFactory().columnAfter(inCol, inCol + "_category", Processor.ProcessorRole.OUTPUT_COLUMN);
            type = getColumnFactory().columnAfter(inCol, inCol + "_type", Processor.ProcessorRole.OUTPUT_COLUMN);

            userAgentClassifierAlgorithm = new UserAgentClassifierAlgorithm();

        }

        @Override
        public void processRow(Row row) throws Exception {
            // A null or empty value leaves all seven outputs unset for the row, and the classifier
            // is not called.
            String v = row.get(inCD);
            if (v == null || v.isEmpty()) {
                return;
            }

            // A new match object per row prevents values from the previous row from leaking into
            // this one.
            UserAgentClassifierAlgorithm.UserAgentMatch uam = new UserAgentClassifierAlgorithm.UserAgentMatch();
            userAgentClassifierAlgorithm.detect(v, uam);

            // The classifier may fill only some fields. Each null field leaves its column
            // unwritten instead of storing null, as the help text's "may or may not be filled"
            // describes.
            if (uam.category != null) {
                row.put(category, uam.category);
            }
            if (uam.type != null) {
                row.put(type, uam.type);
            }
            if (uam.brand != null) {
                row.put(brand, uam.brand);
            }
            if (uam.version != null) {
                row.put(version, uam.version);
            }
            if (uam.os != null) {
                row.put(os, uam.os);
            }
            if (uam.osVersion != null) {
                row.put(osVersion, uam.osVersion);
            }
            if (uam.osFlavor != null) {
                row.put(osFlavor, uam.osFlavor);
            }
        }

        @Override
        public void postProcess() {

        }
    }

}
