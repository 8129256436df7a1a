/*
 * Enriches rows that hold a French postcode with INSEE figures looked up in a bundled CSV file,
 * and writes one output column per selected data field. The processor names the CSV it needs in
 * gatherRequirements, gets it back in setRequiredFiles, and hands it to a loader in buildLoader.
 * The inherited DataLoader parses that file into the dataMap that processRow reads. init resolves
 * the input column and creates the output columns from the table for the chosen version, recording
 * each field's position in the file so processRow can index the parsed row. The META object
 * describes the step to the UI and derives column lineage from the same table.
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

public class EnrichFrenchPostcode extends EnrichWithINSEEData implements ProcessorWithResourceFiles {

	/**
	 * Maps each source version to its CSV layout. A Col's array index is the field index in a
	 * parsed file row, and its category names the Parameter boolean that switches it on; a null
	 * category means the field is never output. The two layouts differ in length and order (the
	 * older one has nb_departements at index 2), so an index is only valid against the file of the
	 * same version.
	 */
	public static final Map<SourceDatasetVersion, Col[]> COLUMNS_TO_CATEGORIES_BY_SOURCE_DATASET = Collections.unmodifiableMap(
			new EnumMap<>(Map.of(
					SourceDatasetVersion.INSEE_2009_2011,
					new Col[] {
							/* position in file is the position in the array */
							// TODO: what semantic for the first cols ?
							new Col("postal_code", null),
							new Col("departement", "departement"),
							new Col("nb_departements", null),
							new Col("nb_communes", null),
							// BASIC DEMOGRAPHY
							new Col("population_2009", "basicDemography"),
							new Col("menages_2009", "basicDemography"),
							new Col("naissances_2011", "basicDemography"),
							new Col("deces_2011", "basicDemography"),
							// HOUSING
							new Col("logements_2009", "housing"),
							new Col("residencesprincipales_2009", "housing"),
							new Col("residencessec_2009", "housing"),
							new Col("logvacants_2009", "housing"),
							new Col("residencesprincipales_proprietaire_2009", "housing"),
							// FISCAL
							new Col("ffiscaux_2009", "fiscal"),
							new Col("ffiscaux_imposables_2009", "fiscal"),
							new Col("revenufiscalmedianmoyen_2010", "fiscal"),
							// EMPLOYMENT
							new Col("emploi_2009", "employment"),
							new Col("population_1564_2009", "basicDemography"),
							new Col("chomage_1564_2009", "employment"),
							new Col("actifs_1564_2009", "employment"),
							// COMPANIES
							new Col("ets_2010", "companies"),
							new Col("ets_agri_2010", "companies"),
							new Col("ets_indus_2010", "companies"),
							new Col("ets_construc_2010", "companies"),
							new Col("ets_comm_plus_services_2010", "companies"),
							new Col("ets_comm_2010", "companies"),
							new Col("ets_admin_2010", "companies"),
							new Col("ets_service_2010", "companies"),
							new Col("ets_1_9_2010", "companies"),
							new Col("ets_10plus_2010", "companies")
					},
					SourceDatasetVersion.INSEE_JAN_2024,
					new Col[] {
							new Col("postal_code", null),
							new Col("departement", "departement"),
							new Col("nb_communes", null),
							// BASIC DEMOGRAPHY
							new Col("population", "basicDemography"),
							new Col("menages", "basicDemography"),
							new Col("naissances", "basicDemography"),
							new Col("deces", "basicDemography"),
							// HOUSING
							new Col("logements", "housing"),
							new Col("residencesprincipales", "housing"),
							new Col("residencessec", "housing"),
							new Col("logvacants", "housing"),
							new Col("residencesprincipales_proprietaire", "housing"),
							// FISCAL
							new Col("ffiscaux", "fiscal"),
							new Col("ffiscaux_imposables", "fiscal"),
							new Col("revenufiscalmedianmoyen", "fiscal"),
							// EMPLOYMENT
							new Col("emploi", "employment"),
							new Col("population_1564", "basicDemography"),
							new Col("chomage_1564", "employment"),
							new Col("actifs_1564", "employment"),
							// COMPANIES
							new Col("ets", "companies"),
							new Col("ets_agri", "companies"),
							new Col("ets_indus", "companies"),
							new Col("ets_construc", "companies"),
							new Col("ets_comm_plus_services", "companies"),
							new Col("ets_comm", "companies"),
							new Col("ets_admin", "companies"),
							new Col("ets_service", "companies"),
							new Col("ets_1_9", "companies"),
							new Col("ets_10plus", "companies")
					}
			)));

	/**
	 * Returns the layout for a version and falls back to the 2009-2011 layout when the map has no
	 * entry. EnumMap.get accepts null, so a null version also gets the 2009-2011 layout instead of
	 * throwing.
	 */
	private static Col[] getColumnsToCategoriesFromSourceDataset(SourceDatasetVersion sourceDatasetVersion) {
		Col[] columnsToCategory = COLUMNS_TO_CATEGORIES_BY_SOURCE_DATASET.get(sourceDatasetVersion);
		if (columnsToCategory == null) {
			logger.infoV("No columns to categories mapping for the given source dataset version: %s", sourceDatasetVersion);
			columnsToCategory = COLUMNS_TO_CATEGORIES_BY_SOURCE_DATASET.get(SourceDatasetVersion.INSEE_2009_2011);
		}
		return columnsToCategory;
	}

	/**
	 * Each category boolean is read by reflection in EnrichWithINSEEData using its field name, so
	 * renaming a field without changing CATEGORIES and the Col categories makes init throw an
	 * Error. As Java field defaults, departement starts true and the other categories start false,
	 * while describe offers all six with a default of true.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;

		public String column;
		public SourceDatasetVersion sourceDatasetVersion;
		public boolean departement = true;
		public boolean basicDemography;
		public boolean housing;
		public boolean fiscal;
		public boolean employment;
		public boolean companies;
		public String prefix;

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/**
	 * Static descriptor that names the step, builds instances from a Parameter and reports
	 * lineage; none of its methods reads the data file.
	 */
	public static final ProcessorMeta<EnrichFrenchPostcode, EnrichFrenchPostcode.Parameter> META = new ProcessorMeta<>() {

		@Override
		public String getName() {
			return "EnrichFrenchPostcode";
		}

		@Override
		public String getDocPage() {
			return "enrich-french-postcode";
		}

		@Override
		public Category getCategory() {
			return Category.OPENDATA;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.ENRICH);
		}

		@Override
		public Class<EnrichFrenchPostcode.Parameter> stepParamClass() {
			return EnrichFrenchPostcode.Parameter.class;
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.HELP", "This processor takes a column containing a French post code and outputs several columns with demographic data about the cities using this post code.\n" +
					"\n" +
					"The source data from INSEE can be selected from either the 2009-2011 release (`INSEE 2009-2011`) or the " +
					"January 2024 release (`INSEE Jan 2024`).\n\n" +
					"# Available data\n" +
					"* Associated department code\n" +
					"* Basic demographic data (population, households, births, deaths, ...)\n" +
					"* Housing data (households, second homes, ...)\n" +
					"* Fiscal/Revenue data (number of 'foyers fiscaux', average revenue, ...)\n" +
					"* Employment data (number of jobs, unemployment rate, ...)\n" +
					"* Companies data (number of companies, breakdown by industry sector, breakdown by size, ...)\n"
			);
		}

		@Override
		public ProcessorDesc describe(String language) {
			// The UI defaults sourceDatasetVersion to INSEE_JAN_2024 and the prefix to "postcode",
			// but a Parameter that reaches the constructor with no version still falls back to
			// INSEE_2009_2011 there.
			return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION", actionVerb("Enrich") + " from French postcode"), true)
					.withParam(ParamDesc.advancedSelect("sourceDatasetVersion",
							translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.INSEE_SOURCE_VERSION",
									"INSEE source"),
							"",
							SourceDatasetVersion.class).withDefaultValue(SourceDatasetVersion.INSEE_JAN_2024))
					.withMNEColParam("column", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.COLUMN", "Column containing postcode"))
					.withBoolDefaultTrue("departement", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.DEPARTEMENT", "Extract departement code"), "")
					.withBoolDefaultTrue("basicDemography", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.BASIC_DEMOGRAPHY", "Extract demography data"), "")
					.withBoolDefaultTrue("housing", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.HOUSING", "Extract housing data"), "")
					.withBoolDefaultTrue("fiscal", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.FISCAL", "Extract fiscal/revenue data"), "")
					.withBoolDefaultTrue("employment", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.EMPLOYMENT", "Extract employment data"), "")
					.withBoolDefaultTrue("companies", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.COMPANIES", "Extract companies data"), "")
					.withParam(ParamDesc.string("prefix", translate(language, "SHAKER.PROCESSOR.EnrichFrenchPostcode.DESCRIPTION.PREFIX", "Output columns prefix"), "", "postcode"))
					;
		}

		@Override
		public Object selfReport(EnrichFrenchPostcode.Parameter param) {
			// Reports every setting except the input column name and the output prefix.
			return JSON.deepCopyExcept(param, "column", "prefix");
		}

		@Override
		public EnrichFrenchPostcode build(EnrichFrenchPostcode.Parameter parameter) {
			return new EnrichFrenchPostcode(parameter);
		}

		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			// Rejects step parameters of any other class before the cast below.
			if (!(pss.params instanceof EnrichFrenchPostcode.Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}

			RecipeLineage updatedRecipeLineage = new RecipeLineage();

			final EnrichFrenchPostcode.Parameter enrichParams = (EnrichFrenchPostcode.Parameter) pss.params;

			// The version is not defaulted on this path, but a null version still resolves to the
			// 2009-2011 layout through getColumnsToCategoriesFromSourceDataset.
			Col[] columnsToCategories = getColumnsToCategoriesFromSourceDataset(enrichParams.sourceDatasetVersion);
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

				// Uses the same layout, categories and prefix as init, so lineage names match the
				// columns init creates; for example, prefix "postcode" and field "population" give
				// "postcode_population".
				List<String> computeExtractedColumns = computeExtractedColumnNames(columnsToCategories, CATEGORIES, enrichParams, enrichParams.prefix);
				computeExtractedColumns.forEach(
						(outColumn) -> updatedDatasetPairLineage.addFactorizedColumnRelations(enrichParams.column, outColumn)
				);

				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});

			return updatedRecipeLineage;
		}
	};

	private final EnrichFrenchPostcode.Parameter params;
	/**
	 * Null until init runs, and read by every processRow call.
	 */
	private Column inCol;
	/**
	 * Each entry must equal both a Col category and a public boolean field of Parameter; a
	 * category that is left out here is never output.
	 */
	private static final String[] CATEGORIES = new String[] {"departement", "basicDemography", "housing", "fiscal", "employment", "companies"};

	/**
	 * Writes the fallback version into the caller's own Parameter object, so gatherRequirements
	 * and buildLoader, which read it, never see null.
	 */
	public EnrichFrenchPostcode(EnrichFrenchPostcode.Parameter params) {
		if (params.sourceDatasetVersion == null) {
			logger.info("No source dataset version parameter was set. Setting to default INSEE 2009-2011");
			params.sourceDatasetVersion = SourceDatasetVersion.INSEE_2009_2011;
		}
		this.params = params;
	}

	@Override
	public void init() throws Exception {
		// Must run before processRow, which reads inCol.
		inCol = getColumnFactory().column(params.column, ProcessorRole.INPUT_COLUMN);

		logger.infoV("Selecting source dataset: %s", params.sourceDatasetVersion);
		Col[] columnsToCategories = getColumnsToCategoriesFromSourceDataset(params.sourceDatasetVersion);
		// Registers an output column for every field in an enabled category, in the same order
		// computeExtractedColumnNames yields names.
		loadExtractedCols(columnsToCategories, CATEGORIES, params, params.column, params.prefix);
	}

	@Override
	public void processRow(Row row) {
		// Rows with no postcode value are left unchanged.
		String postCode = row.get(inCol);
		if (postCode == null) {
			return;
		}

		try {
			// Parsing to int and padding to five digits normalises the key: "1000" and "01000"
			// both become "01000". A value with a letter or a space makes parseInt throw
			// NumberFormatException, which the catch below logs, leaving the row unchanged.
			int iPostCode = Integer.parseInt(postCode);

			String fPostCode = String.format("%05d", iPostCode);

			// dataMap is filled through setAdditionalInputs; a postcode with no entry in it leaves
			// the row unchanged.
			String data[] = dataMap.get(fPostCode);
			if (data == null) return;

			for (Col eCol : extractedCols) {
				String x = data[eCol.origIdx];
				// origIdx is the field's position in the file row; blank or null cells are
				// skipped, so that output column is not written for this row.
				if (StringUtils.isBlank(x)) continue;
				row.put(eCol.col, x);
			}


		} catch (Exception e) {
			// Any failure, including a file row shorter than origIdx, is only logged, and the row
			// keeps whatever columns were already written before it.
			logger.info("Postcode enrichment failure", e);
		}
	}

	@Override
	public void postProcess() throws Exception {
	}

	/**
	 * Set by setRequiredFiles and read by buildLoader, which throws NullPointerException if it is
	 * still null.
	 */
	protected File dataFile;

	private static final DKULogger logger = DKULogger.getLogger("dku.shaker.publicdata");

	@Override
	public SingleCopyAdditionalInputsLoader buildLoader() {
		// Must run after setRequiredFiles; the returned DataLoader reads the whole file when its
		// inputs are loaded.
		logger.infoV("Loading file %s for %s", dataFile.getName(), params.sourceDatasetVersion.getLabel());
		return new EnrichWithINSEEData.DataLoader(dataFile);
	}

	@Override
	public Map<String, File> gatherRequirements() {
		Map<String, File> requirements = new HashMap<>();
		logger.infoV("Setting required dataset file for %s", params.sourceDatasetVersion.getLabel());
		// Every version other than INSEE_JAN_2024 uses the 2009-2011 file, which matches the
		// layout fallback in getColumnsToCategoriesFromSourceDataset.
		String filename = switch (params.sourceDatasetVersion) {
			case INSEE_JAN_2024 -> "insee_2024-01_by_postal_code.csv";
			default -> "insee_resume_postcode_201312.csv";
		};
		// The key "dku.insee.postcode" is the one setRequiredFiles reads back, so the two must
		// change together; the path is resolved under the install folder.
		requirements.put("dku.insee.postcode", new File(DKUApp.getInstallFolder(), String.format("resources/publicdata/insee/%s", filename)));
		return requirements;
	}

	@Override
	public void setRequiredFiles(Map<String, File> requiredFiles) {
		// Only this key is read; a map without it leaves dataFile null.
		dataFile = requiredFiles.get("dku.insee.postcode");
	}
}
