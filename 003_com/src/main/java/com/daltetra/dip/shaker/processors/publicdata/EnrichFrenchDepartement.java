/*
 * Adds INSEE statistics about a French department to each row, looked up by the department code
 * read from one input column. The step's Parameter picks the source release, the data categories
 * and an output prefix. gatherRequirements and setRequiredFiles resolve that release's CSV file,
 * buildLoader wraps the file in a DataLoader, and init resolves the input column and the output
 * columns through the inherited loadExtractedCols. processRow then looks up each normalised code
 * in the inherited dataMap and copies non-blank values into the output columns. The META object
 * registers the processor and reports lineage from the input column to every extracted column.
 */
package com.daltetra.dip.shaker.processors.publicdata;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * buildLoader reads dataFile, which only setRequiredFiles assigns, so it must follow
 * setRequiredFiles; likewise processRow reads inCol, which only init assigns, so init must come
 * first.
 */
public class EnrichFrenchDepartement extends EnrichWithINSEEData implements ProcessorWithResourceFiles {

    /**
     * Step settings read from the script step; validate accepts every combination, including a
     * null column or a null source version.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        /**
         * Name of the input column holding department codes; the lineage links every extracted
         * column back to this one column.
         */
        public String column;
        /**
         * May be null on input; the constructor replaces null with INSEE_2009_2011 before any
         * other method of the processor reads it.
         */
        public SourceDatasetVersion sourceDatasetVersion;
        /**
         * These five flag names are exactly the strings in CATEGORIES, which is passed together
         * with this object to the inherited column selection.
         */
        public boolean basicDemography;
        public boolean housing;
        public boolean fiscal;
        public boolean employment;
        public boolean companies;
        /**
         * Passed to both loadExtractedCols and computeExtractedColumnNames, so the runtime output
         * columns and the lineage use the same prefixed names.
         */
        public String prefix;

        @Override
        public void validate() throws IllegalArgumentException {}
    }

    /**
     * Registration metadata for the shaker: name, doc page, help, form description, builder and
     * the lineage update.
     */
    public static final ProcessorMeta<EnrichFrenchDepartement, Parameter> META = new ProcessorMeta<>() {

        @Override
        public String getName() {
            return "EnrichFrenchDepartement";
        }

        @Override
        public String getDocPage() {
            return "enrich-french-departement";
        }

        @Override
        public Category getCategory() {
            return Category.OPENDATA;
        }

        // A fresh mutable set is built on each call.
        @Override
        public Set<ProcessorTag> getTags() { return Sets.newHashSet(ProcessorTag.ENRICH); }

        @Override
        public Class<Parameter> stepParamClass() { return Parameter.class; }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.HELP",
                    """
                    This processor takes a column containing a French department code and outputs several columns with demographic data about this department.

                    The source data from INSEE can be selected from either the 2009-2011 release (`INSEE 2009-2011`) or the January 2024 release (`INSEE Jan 2024`).

                    # Available data
                    * Basic demographic data (population, households, births, deaths, ...)
                    * Housing data (households, second homes, ...)
                    * Fiscal/Revenue data (number of 'foyers fiscaux', average revenue, ...)
                    * Employment data (number of jobs, unemployment rate, ...)
                    * Companies data (number of companies, breakdown by industry sector, breakdown by size, ...)
                    """
            );
        }

        // Builds the step form: the source selector defaults to INSEE_JAN_2024, each category flag
        // defaults to true, and the prefix defaults to "departement". A null source version that
        // reaches the constructor becomes INSEE_2009_2011 instead, so the form default and the
        // constructor default differ.
        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                    translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION", actionVerb("Enrich") + " from French department"),
                    true
            ).withParam(ParamDesc.advancedSelect(
                        "sourceDatasetVersion",
                        translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.INSEE_SOURCE_VERSION", "INSEE source"),
                        "",
                        SourceDatasetVersion.class
                    ).withDefaultValue(SourceDatasetVersion.INSEE_JAN_2024)
            ).withMNEColParam(
                    "column",
                    translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.COLUMN", "Column containing department code")
            ).withBoolDefaultTrue(
                    "basicDemography",
                    translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.BASIC_DEMOGRAPHY", "Extract demography data"),
                    ""
            ).withBoolDefaultTrue(
                    "housing",
                    translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.HOUSING", "Extract housing data"),
                    ""
            ).withBoolDefaultTrue(
                    "fiscal",
                    translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.FISCAL", "Extract fiscal/revenue data"),
                    ""
            ).withBoolDefaultTrue(
                    "employment",
                    translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.EMPLOYMENT", "Extract employment data"),
                    ""
            ).withBoolDefaultTrue(
                    "companies",
                    translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.COMPANIES", "Extract companies data"),
                    ""
            ).withParam(
                    ParamDesc.string(
                            "prefix",
                            translate(language, "SHAKER.PROCESSOR.EnrichFrenchDepartement.DESCRIPTION.PREFIX", "Output columns prefix"),
                            "",
                            "departement"
                    )
            );
        }

        // Reports a deep copy of the settings with the column and prefix values left out.
        @Override
        public Object selfReport(Parameter param) {
            return JSON.deepCopyExcept(param, "column", "prefix");
        }

        @Override
        public EnrichFrenchDepartement build(Parameter parameter) {
            return new EnrichFrenchDepartement(parameter);
        }

        // For each dataset pair in the previous lineage, copies that pair's lineage and links the
        // input column to every output column name the settings select; pairs absent from the
        // previous lineage are not added to the result.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Any other parameter type fails here before the cast below.
            if (!(pss.params instanceof EnrichFrenchDepartement.Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            EnrichFrenchDepartement.Parameter enrichParams = (EnrichFrenchDepartement.Parameter) pss.params;
            // The constructor has not run on these params, so the version may be null; the
            // lookup's fallback then reports the 2009-2011 column names, matching what the
            // constructor's default would select.
            Col[] columnsToCategories = getColumnsToCategoriesFromSourceDataset(enrichParams.sourceDatasetVersion);
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                // Recomputed for each pair from the same inputs, so every pair receives the same
                // list of names.
                List<String> computeExtractedColumns = computeExtractedColumnNames(columnsToCategories, CATEGORIES, enrichParams, enrichParams.prefix);
                // Factorized relations map the single input column onto each output column.
                computeExtractedColumns.forEach((outColumn) -> updatedDatasetPairLineage.addFactorizedColumnRelations(enrichParams.column, outColumn));
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * The constructor may write sourceDatasetVersion into this object, and anyone else holding the
     * same Parameter sees that change.
     */
    private final Parameter params;

    /**
     * Resolved in init and null until then.
     */
    private Column inCol;

    /**
     * Category names handed to the inherited column selection, equal to Parameter's flag field
     * names. The "departement" tag and the null tag on nb_communes in the mapping tables are not
     * in this list.
     */
    private static final String[] CATEGORIES = {
        "basicDemography",
        "housing",
        "fiscal",
        "employment",
        "companies"
    };

    /**
     * Defaulting here keeps the switch in gatherRequirements from seeing null, since switching on
     * a null enum throws NullPointerException.
     */
    public EnrichFrenchDepartement(Parameter params) {
        if (params.sourceDatasetVersion == null) {
            logger.info("No source dataset version parameter was set. Setting to default INSEE 2009-2011");
            params.sourceDatasetVersion = SourceDatasetVersion.INSEE_2009_2011;
        }
        this.params = params;
    }

    /**
     * Resolves the input column, then the output columns for the chosen release, category flags
     * and prefix; the release's column table comes from the same fallback lookup used for lineage.
     */
    @Override
    public void init() throws Exception {
        inCol = getColumnFactory().column(params.column, Processor.ProcessorRole.INPUT_COLUMN);
        logger.infoV("Selecting source dataset: %s", params.sourceDatasetVersion);

        Col[] columnsToCategories = EnrichFrenchDepartement.getColumnsToCategoriesFromSourceDataset(params.sourceDatasetVersion);
        loadExtractedCols(columnsToCategories, CATEGORIES, params, params.column, params.prefix);
    }

    @Override
    public void processRow(Row row) {
        // A null code leaves the row unchanged.
        String depCode = row.get(inCol);
        if (depCode == null)
            return;

        // Single-digit department codes are zero-padded to match the data file keys
        if (depCode.length() == 1)
            depCode = "0" + depCode;

        // Only codes of length 1 are padded, so "1" becomes "01", while "01", "2A" or "974" are
        // looked up as they are; the code is not trimmed, so " 1" misses. A code with no entry
        // leaves the row unchanged.
        String[] data = dataMap.get(depCode);
        if (data == null)
            return;

        // origIdx indexes the file row array, so each output column takes the value at its source
        // position.
        for (Col eCol : extractedCols) {
            String x = data[eCol.origIdx];
            // Empty or whitespace-only values are skipped, so the output cell is left unwritten
            // rather than set to an empty string.
            if (!StringUtils.isBlank(x)) {
                row.put(eCol.col, x);
            }
        }

    }

    /**
     * Nothing to finish after the rows; all work happens in processRow.
     */
    @Override
    public void postProcess() throws Exception {}

    /**
     * Reads dataFile, so setRequiredFiles must have run first; a null dataFile throws
     * NullPointerException at getName.
     */
    @Override
    public SingleCopyAdditionalInputsLoader buildLoader() {
        logger.infoV("Loading file %s for %s", dataFile.getName(), params.sourceDatasetVersion.getLabel());
        return new DataLoader(dataFile);
    }

    /**
     * Assigned only in setRequiredFiles and read by buildLoader.
     */
    protected File dataFile;

    /**
     * Maps the key "dku.insee.departement" to one CSV under the install folder's
     * resources/publicdata/insee directory; setRequiredFiles reads the same key back.
     */
    @Override
    public Map<String, File> gatherRequirements() {
        Map<String, File> requirements = new HashMap<>();
        logger.infoV("Setting required dataset file for %s", params.sourceDatasetVersion.getLabel());
        String filename;

        switch (params.sourceDatasetVersion) {
            case INSEE_JAN_2024:
                filename = "insee_2024-01_by_departement.csv";
                break;

            // INSEE_2009_2011, and any other constant without its own case, uses the older file.
            default:
                filename = "insee_resume_departements_201312.csv";
                break;
        }

        requirements.put("dku.insee.departement",
                new File(DKUApp.getInstallFolder(), String.format("resources/publicdata/insee/%s", filename))
        );
        return requirements;
    }

    @Override
    public void setRequiredFiles(Map<String, File> requiredFiles) {
        logger.info("SET REQUIRED FILES on " + this + " --> " + requiredFiles);
        // A map without this key leaves dataFile null.
        dataFile = requiredFiles.get("dku.insee.departement");
        logger.info("this=" + this + " Data file " + dataFile);
    }

    /**
     * Looks up the column table for a release; a null version gives null from EnumMap.get, and
     * that, like any unmapped version, falls back to the INSEE_2009_2011 table.
     */
    private static EnrichWithINSEEData.Col[] getColumnsToCategoriesFromSourceDataset(SourceDatasetVersion sourceDatasetVersion) {
        Col[] columnsToCategory = COLUMNS_TO_CATEGORIES_BY_SOURCE_DATASET.get(sourceDatasetVersion);

        if (columnsToCategory == null) {
            logger.infoV("No columns to categories mapping for the given source dataset version: %s", sourceDatasetVersion);
            columnsToCategory = COLUMNS_TO_CATEGORIES_BY_SOURCE_DATASET.get(SourceDatasetVersion.INSEE_2009_2011);
        }

        return columnsToCategory;
    }

    /**
     * One Col table per release, each entry pairing a file column name with a category tag. Both
     * tables have 29 entries in the same order, and the 2024 names are the 2009-2011 names without
     * their year suffixes. Map.of rejects duplicate or null keys during class initialization, and
     * the unmodifiable wrapper rejects puts.
     */
    public static final Map<SourceDatasetVersion, Col[]> COLUMNS_TO_CATEGORIES_BY_SOURCE_DATASET = Collections.unmodifiableMap(new EnumMap<>(Map.of(
            SourceDatasetVersion.INSEE_2009_2011, new Col[]{
                new Col("departement", "departement"),
                new Col("nb_communes", null),
                new Col("population_2009", "basicDemography"),
                new Col("menages_2009", "basicDemography"),
                new Col("naissances_2011", "basicDemography"),
                new Col("deces_2011", "basicDemography"),
                new Col("logements_2009", "housing"),
                new Col("residencesprincipales_2009", "housing"),
                new Col("residencessec_2009", "housing"),
                new Col("logvacants_2009", "housing"),
                new Col("residencesprincipales_proprietaire_2009", "housing"),
                new Col("ffiscaux_2009", "fiscal"),
                new Col("ffiscaux_imposables_2009", "fiscal"),
                new Col("revenufiscalmedianmoyen_2010", "fiscal"),
                new Col("emploi_2009", "employment"),
                new Col("population_1564_2009", "basicDemography"),
                new Col("chomage_1564_2009", "employment"),
                new Col("actifs_1564_2009", "employment"),
                new Col("ets_2010", "companies"),
                new Col("ets_agri_2010", "companies"),
                new Col("ets_indus_2010", "companies"),
                new Col("ets_construc_2010", "companies"),
                new Col("ets_comm_plus_services_2010", "companies"),
                new Col("ets_comm_2010", "companies"),
                new Col("ets_admin_2010", "companies"),
                new Col("ets_service_2010", "companies"),
                new Col("ets_1_9_2010", "companies"),
                new Col("ets_10plus_2010", "companies"),
                new Col("ratio_imposable_2009", "fiscal")
            },

            SourceDatasetVersion.INSEE_JAN_2024, new Col[]{
                new Col("departement", "departement"),
                new Col("nb_communes", null),
                new Col("population", "basicDemography"),
                new Col("menages", "basicDemography"),
                new Col("naissances", "basicDemography"),
                new Col("deces", "basicDemography"),
                new Col("logements", "housing"),
                new Col("residencesprincipales", "housing"),
                new Col("residencessec", "housing"),
                new Col("logvacants", "housing"),
                new Col("residencesprincipales_proprietaire", "housing"),
                new Col("ffiscaux", "fiscal"),
                new Col("ffiscaux_imposables", "fiscal"),
                new Col("revenufiscalmedianmoyen", "fiscal"),
                new Col("emploi", "employment"),
                new Col("population_1564", "basicDemography"),
                new Col("chomage_1564", "employment"),
                new Col("actifs_1564", "employment"),
                new Col("ets", "companies"),
                new Col("ets_agri", "companies"),
                new Col("ets_indus", "companies"),
                new Col("ets_construc", "companies"),
                new Col("ets_comm_plus_services", "companies"),
                new Col("ets_comm", "companies"),
                new Col("ets_admin", "companies"),
                new Col("ets_service", "companies"),
                new Col("ets_1_9", "companies"),
                new Col("ets_10plus", "companies"),
                new Col("ratio_imposable", "fiscal")
            }
    )));

    /**
     * Declared after the tables but read only inside the constructor and methods, and class
     * initialization completes before any of those runs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.publicdata");
}
