/*
 * Packages a model as a zip for scoring in Python. writeTo fills a temporary directory through
 * writeToDir and then zips it to the output stream. writeToDir zips the model resources as
 * model.zip, writes sample.py from a template with sample rows injected, and writes
 * requirements.txt from a template. For imported MLflow models the model's own requirements are
 * appended. The sample rows are up to two rows of the model's stored CSV data, rendered in the
 * scoring input schema. Partitioned models use their first usable partition and get the missing
 * partition dimensions added as columns. Any failure yields the fixed default sample. Subclasses
 * adjust the sample template and the requirements template choice.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.mec.engine.CSVSchemaAdapter;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.PythonOutputFormatter;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PythonScoring implements ScoringExporter.ScoringWriter {
    protected static final DKULogger logger = DKULogger.getLogger("dku.scoring.exports.python");
    public static final String CONTENT_TYPE = "application/zip";
    /**
     * Fallback sample returned whenever real rows cannot be produced: no usable partition, no
     * stored data, or any exception.
     */
    private static final String DEFAULT_SAMPLE = "[\n" +
            "    {\n" +
            "        \"field1\": \"value1-1\",\n" +
            "        \"field2\": \"value1-2\" \n" +
            "    },{\n" +
            "        \"field1\": \"value2-1\",\n" +
            "        \"field2\": \"value2-2\"\n" +
            "    }\n" +
            "]";
    /**
     * Caps the rows read both in the intermediate partition CSV rewrite and in the final sample
     * rendering.
     */
    private static final int ROWS_IN_SAMPLE = 2;
    public static final String MODEL_RESOURCES_ZIP = "model.zip";

    protected FullModelId fullModelId;
    
    public PythonScoring(FullModelId fullModelId) {
        this.fullModelId = fullModelId;
    }
    
    @Override
    public CompatibilityWithReason getCompatibility() throws IOException {
        return ScoringExporter.makeModelDetails(fullModelId).pythonCompatibility;
    }

    /**
     * Returns null when the model details carry no training info. MLflowScoring then leaves its
     * PYTHON_VERSION placeholders unfilled.
     */
    public @Nullable String getPythonVersion() throws IOException {
        ModelDetailsBase details = ScoringExporter.makeModelDetails(fullModelId);
        if (details.trainInfo != null) {
            return details.trainInfo.pythonVersion;
        }
        return null;        
    }
    
    @Override
    public String makeFileName() throws IOException {
        String slug = PathUtils.slugify(fullModelId.getHeadMLTask().name);
        // Avoids a doubled hyphen. A slug "my-task-" gives "my-task-weights.zip", and "my-task"
        // gives the same name.
        return StringUtils.endsWith(slug, "-") ? slug + "weights.zip" : slug + "-weights.zip";
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }


    @Override
    public void writeTo(OutputStream os) throws Exception {
        // The directory is zipped in full before the block closes, and it is deleted afterwards
        // even on failure.
        try (AutoDelete tmpExportDir = DSSTempUtils.getTempFolder("model-export", "model")) {
          writeToDir(tmpExportDir);
          ZipUnzipDir.zipDirectoryToStream(tmpExportDir, os);
        }
    }

    protected static String getDssVersion() {
        return DKUApp.getDSSVersion().product_version;
    }

    protected static String getSamplesPath() {
        // Ends in a slash and is used as the parent in new File(parent, child) calls, so child
        // names join cleanly.
        return DKUApp.getInstallFolder() + "/resources/python-samples/daltetra-scoring/";
    }

    /**
     * Hook for subclasses. This default ignores the model requirements text and always returns the
     * plain template.
     */
    protected File getRequirementsFileFromSamples(@NonNull String modelRequirementsContent) {
        String samplePath = getSamplesPath();
        return new File(samplePath, "requirements.txt");
    }

    public void writeToDir(File tmpExportDir) throws IOException {
        // A second temporary folder holds the raw model resources. Only their zip is placed in the
        // export directory, and the folder is deleted when the block ends.
        try (AutoDelete tmpResources = DSSTempUtils.getTempFolder("model-export", "resources")) {

            // Exported scoring runtime files
            File exportRequirements = new File(tmpExportDir.getAbsolutePath(), "requirements.txt");

            String dssVersion = getDssVersion();
            String samplePath = getSamplesPath();

            String baseExportDir = tmpExportDir.getAbsolutePath();

            File exportResources = new File(baseExportDir + "/" + MODEL_RESOURCES_ZIP);
            // Resources must be copied into the folder before it is zipped. The requirements
            // lookup below also reads from this folder.
            ScoringExporter.copyResourcesFromFMI(tmpResources, fullModelId);

            ZipUnzipDir.zipDirectory(tmpResources, exportResources);
            String sampleFileContent = getSampleFileContent(samplePath, fullModelId);
            String sampleData = generateSampleData(fullModelId);
            // quoteReplacement is needed because the JSON rows may contain $ or backslashes, which
            // replaceAll would otherwise treat as group references or escapes.
            sampleFileContent = sampleFileContent.replaceAll("SAMPLE_DATA", Matcher.quoteReplacement(sampleData));

            File exportSample = new File(baseExportDir, "sample.py");

            DKUFileUtils.writeFileUTF8(exportSample, sampleFileContent);

            String requirementsContent;
            // Stays empty for models that are not imported MLflow versions, so the requirements
            // hook is called with "" in that case.
            String modelRequirementsContent = "";
            if (fullModelId.isExternalMLflowModelVersion()) {
                File modelRequirements = new File(tmpResources + "/requirements.txt");
                // An unreadable or absent model requirements file leaves the content empty. The
                // result is then the template followed by a single newline.
                if (modelRequirements.canRead()) {
                    modelRequirementsContent = DKUFileUtils.readFileToStringUTF8(modelRequirements);
                }
                File requirements = getRequirementsFileFromSamples(modelRequirementsContent);
                requirementsContent = DKUFileUtils.readFileToStringUTF8(requirements) + "\n" + modelRequirementsContent;
            } else {
                File requirements = getRequirementsFileFromSamples(modelRequirementsContent);
                requirementsContent = DKUFileUtils.readFileToStringUTF8(requirements);
            }
            // Runs after the concatenation, so the version placeholder is also replaced inside the
            // model's own appended requirements.
            requirementsContent = requirementsContent.replaceAll("DATAIKUSCORING_VERSION", dssVersion);
            DKUFileUtils.writeFileUTF8(exportRequirements, requirementsContent);
        }
    }

    protected String getSampleFileContent(String samplePath, FullModelId fullModelId) throws IOException {
        File samplesDir = new File(samplePath, "samples-python");
        // The script name depends on the model details, so different model kinds get different
        // sample scripts.
        String sampleFileName = ScoringExporter.makeModelDetails(fullModelId).getPythonSampleScriptName();
        return DKUFileUtils.readFileToStringUTF8(new File(samplesDir, sampleFileName));
    }
    /**
     * Returns a JSON string representing rows formatted like the scoring input schema.
     */
    private String generateSampleData(FullModelId fullModelId) {
        // Any exception from here on, including while closing streams, is logged and turned into
        // DEFAULT_SAMPLE rather than failing the export.
        try {
            final InputStream sampleDataInputStream;
            final Schema inputSchema;
            final Schema outputSchema;
            // The three final locals are assigned on every branch that does not return early,
            // before the shared rendering step below uses them.
            if (fullModelId.isPartitionedBaseModel()){
              // Partitioned model
              FullModelId firstUsableFmi = getFirstUsableModelPartition(fullModelId);
              // Null covers no partitions, none in a usable state, or a failure while reading the
              // partition summaries.
              if (firstUsableFmi == null) {
                  logger.warn("No usable model partition found, returning default code sample.");
                  return DEFAULT_SAMPLE;
              }
              if (!firstUsableFmi.hasDataToStreamCSV()) {
                  logger.warn("No sample data found, returning default sample.");
                  return DEFAULT_SAMPLE;
              }

              // Our code sample can only generate one model per file.
              // As there could be models where the sampling column is not part of the input schema, we need to prepend all partition columns to a
              // model partition sample data, so that code can filter columns if required.
              LinkedHashMap<String, String> dimensionNameToFirstUsableValue = buildDimensionsSamples(firstUsableFmi);

              // Only add the partition column if it's not defined in the input schema.
              List<SchemaColumn> additionalColumns = new ArrayList<>();
              Schema modelPartitionSchema = getInputSchema(firstUsableFmi);
              for (String column : dimensionNameToFirstUsableValue.keySet()) {
                  // Example: with dimensions country and channel, and a partition schema that
                  // already has channel, only country is added, as a STRING column.
                  if (!modelPartitionSchema.hasColumn(column)) {
                      additionalColumns.add(new SchemaColumn(column, Type.STRING));
                  }
              }

              if (!additionalColumns.isEmpty()) {

                  // Append additional columns to the full input schema
                  Schema inputSchemaWithDimensions = new Schema(new ArrayList<>(additionalColumns), false);
                  inputSchemaWithDimensions.columns.addAll(modelPartitionSchema.columns);

                  // Append additional columns to the output schema, the partition column being part of the scoring output
                  Schema outputSchemaWithDimensions = new Schema(new ArrayList<>(additionalColumns), false);
                  // The output keeps the added dimension columns ahead of the input columns, minus
                  // those the model strips from scoring input.
                  outputSchemaWithDimensions.columns.addAll(getOutputSchema(firstUsableFmi).columns);

                  // Transform the CSV by adding the missing partition columns to the input and output, and generate a sample of the result.
                  try (InputStream firstFmiInputStream = firstUsableFmi.openDataInputStreamCSV()) {
                      // Reads the partition CSV with its own schema and writes an in-memory
                      // tab-separated CSV in the extended layout. The dimension columns are filled
                      // from the map on every row, for at most two rows.
                      String csvWithDimensions = transformCSVWithForcedValuesForMissingColumns(firstFmiInputStream, modelPartitionSchema, inputSchemaWithDimensions, dimensionNameToFirstUsableValue);

                      // Prepare streams, schemas and format config for samples generation
                      sampleDataInputStream = new ByteArrayInputStream(csvWithDimensions.getBytes("utf8"));
                      inputSchema = inputSchemaWithDimensions;
                      outputSchema = outputSchemaWithDimensions;
                  }
              } else {
                  // There is no partition column in the model schema, we can generate the sample directly
                  inputSchema = getInputSchema(firstUsableFmi);
                  outputSchema = getOutputSchema(firstUsableFmi);
                  sampleDataInputStream = firstUsableFmi.openDataInputStreamCSV();
              }
            } else {
              // Non partitioned model
              if (!fullModelId.hasDataToStreamCSV()) {
                  logger.warn("No sample data found, returning default sample.");
                  return DEFAULT_SAMPLE;
              }

              // Prepare streams, schemas and format config for samples generation
              inputSchema = getInputSchema(fullModelId);
              outputSchema = getOutputSchema(fullModelId);
              sampleDataInputStream = fullModelId.openDataInputStreamCSV();
            }

            // Closes whichever stream was chosen, including one opened straight from the model
            // data.
            try (InputStream sampleData = sampleDataInputStream;
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Rows are rendered in the output schema, so columns stripped from scoring input
                // do not appear in the sample.
                OutputFormatter outputFormatter =  new PythonOutputFormatter(true, 4);
                outputFormatter.setOutputSchema(outputSchema);

                CSVSchemaAdapter.transformCSV(
                        sampleData,
                        inputSchema,
                        false,
                        baos,
                        outputFormatter,
                        new StreamRowFactory(),
                        new ExtractionLimit(ROWS_IN_SAMPLE)
                );
                return baos.toString("utf8");
            }
        } catch (Exception e) {
            logger.error("Error while generating sample data, returning default sample.", e);
            return DEFAULT_SAMPLE;
        }
    }

    private Schema getInputSchema(FullModelId fullModelId) throws IOException {
        // A saved input dataset schema takes precedence. Otherwise the model's non-scored schema
        // is used.
        File datasetSchemaFile = fullModelId.getSessionFile("input_dataset_schema.json");
        if (datasetSchemaFile.exists()) {
            return JSON.parseFile(datasetSchemaFile, Schema.class);
        } else {
            return fullModelId.getNonScoredSchema();
        }
    }

    private Schema getOutputSchema(FullModelId fullModelId) throws IOException {
        Schema schema = getInputSchema(fullModelId);
        // Starts from a schema returned by getInputSchema and removes each column the model
        // details list as stripped from scoring input.
        for (String column : ScoringExporter.makeModelDetails(fullModelId).getColumnsToStripFromScoringInput()) {
            schema.removeColumn(column);
        }
        return schema;
    }

    private String transformCSVWithForcedValuesForMissingColumns(
            InputStream csvInputStream,
            Schema inputSchema,
            Schema outputSchema,
            LinkedHashMap<String, String> forcedValuesForMissingColumns) throws Exception {

        // Format for the intermediate CSV that is later read back with inputSchemaWithDimensions.
        // Header-row parsing is switched off on it.
        CSVFormatConfig outCsvf = CSVFormatConfig.getStandardTabExcelFormat();
        outCsvf.parseHeaderRow = false;
        OutputFormatter csvOutputFormatter =  new CSVOutputFormatter(outCsvf);
        csvOutputFormatter.setOutputSchema(outputSchema);

        // Dimension values are injected through the row factory rather than written into the CSV
        // text, which avoids handling quoting.
        StreamRowFactory rowFactory = new StreamRowFactoryWithForcedValuesForSomeColumns(forcedValuesForMissingColumns);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            CSVSchemaAdapter.transformCSV(
                    csvInputStream,
                    inputSchema,
                    false,
                    baos,
                    csvOutputFormatter,
                    rowFactory,
                    new ExtractionLimit(ROWS_IN_SAMPLE)
            );
            return baos.toString("utf8");
        }
    }

    /**
     * Returns the first summary in a usable state, in the iteration order of the summaries map,
     * resolved to its partition model. Otherwise it returns null, also on any exception.
     */
    private FullModelId getFirstUsableModelPartition(FullModelId fullModelId) {
        try {
            PartitionedModelExtract extract = fullModelId.getPartitionedModelExtract();
            Collection<PartitionedModelExtract.PartitionedModelSummary> summaries = extract.summaries.values();
            // CollectionUtils.isEmpty treats a null collection as empty.
            if (CollectionUtils.isEmpty(summaries)) {
                return null;
            }
            PartitionedModelExtract.PartitionedModelSummary firstUsableFmiSnippet = extract.summaries.values().stream()
                    .filter(summary -> summary.state.isUsable())
                    .findFirst()
                    .orElse(null);

            if (firstUsableFmiSnippet == null) {
                return null;
            } else {
                String partition = firstUsableFmiSnippet.snippet.partitionName;
                return fullModelId.getModelPartition(partition);
            }
        } catch (Exception e) {
            logger.error("Error while retrieving partitions of model: " + fullModelId.toString(), e);
            return null;
        }
    }

    private LinkedHashMap<String, String> buildDimensionsSamples(FullModelId modelPartition) throws IOException {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // Splits on a literal pipe, which the quoting needs because a bare | is regex alternation.
        // Values are matched to the base model's dimension names by index. For example, "FR|web"
        // with names [country, channel] gives country=FR and channel=web, in that order. Fewer
        // parts than names raises an index exception, which ends as the default sample.
        String[] parts = modelPartition.getPartitionName().split(Pattern.quote("|"));
        ResolvedClassicalPredictionCoreParams resolvedClassicalPredictionCoreParams = (ResolvedClassicalPredictionCoreParams) this.fullModelId.getResolvedCoreParams();
        for (int i = 0; i < resolvedClassicalPredictionCoreParams.partitionedModel.dimensionNames.size(); i++) {
            String dimensionName = resolvedClassicalPredictionCoreParams.partitionedModel.dimensionNames.get(i);
            String dimensionValue = parts[i];
            result.put(dimensionName, dimensionValue);
        }

        return result;
    }

    /**
     * Create StreamRows overriding values for some columns with designated values.
     * Putting forced values in the CSV we transform is not feasible, quoting may be involved.
     * Warning! It is designed to be used only for missing columns, it forces the values of the designated columns for each row.
     */
    private class StreamRowFactoryWithForcedValuesForSomeColumns extends StreamRowFactory {
        /**
         * Keyed by column name. Any column found here gets the same value on every row.
         */
        private final Map<String, String> forcedValues;
        public StreamRowFactoryWithForcedValuesForSomeColumns(Map<String, String> forcedValues) {
            this.forcedValues = forcedValues;
        }

        @Override
        public Row row() {
            // Each row created by the factory overrides get. Forced columns return their fixed
            // value and ignore the parsed CSV value, while all other columns read normally.
            return new StreamRow() {
                @Override
                public String get(Column cd) {
                    String forcedValue = forcedValues.get(cd.getName());
                    // A column absent from the map yields null here and falls through to the
                    // parsed value.
                    if (forcedValue != null) {
                        return forcedValue;
                    }
                    return super.get(cd);
                }
            };
        }
    };
}
