/*
 * Copies per-record origin information into output columns named by the step parameters: source
 * file path, file name, record index in the file, file last-modified time, partition id and each
 * partition dimension value. META describes the step, declares that it has no Spark
 * implementation, and builds StreamImpl. StreamImpl's init creates the fixed output columns, and
 * its processRow fills them from each row's context. In-memory MemRow rows get placeholder values
 * instead; other rows are filled only where their context carries a value. Lineage drops relations
 * on each named output column and is flagged uncertain when dimension columns are requested.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.opengis.referencing.FactoryException;

public class EnrichWithRecordContextProcessor {

    /**
     * Step metadata and factories; the six form fields use keys matching the Parameter field
     * names, and build wraps the parameters in a StreamImpl.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, EnrichWithRecordContextProcessor.Parameter>() {
    
        
        @Override
        public String getName() {
            return "EnrichWithRecordContextProcessor";
        }

        @Override
        public String getDocPage() {
            return "enrich-with-record-context";
        }
        
        @Override
        public Category getCategory() {
            return Category.MISC;
        }
        
        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MISC);
        }
        
        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.HELP", "Add columns containing information about the current record, when available. This processor is used on partitioned or file-based datasets.\n\n# Options\n\nAdd a column name to create any of the following:\n- **Output partition column:** Create new column with source partition (for partitioned input datasets)\n- **Output partition chunks columns prefix:** Create new column with source partition dimension values (for partitioned input datasets)\n- **Output file path column:** Create column with file path (for file-based datasets)\n- **Output filename column:** Create column with file name (for file-based datasets)\n- **Output file record column:** Create column with record id in file (for file-based datasets)\n- **Output last modified column:** Create column with file last modification timestamp (for file-based datasets)\n\n<u>*Warning*</u>: This processor can only work in the \u201cDSS\u201d engine. It is not compatible with the Spark and SQL engines.\n\n<u>*Note*</u>: This processor will not output any valid data when designing the preparation. The data will only populate when the Prepare recipe runs.\n\n");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public Object selfReport(Parameter param) {
            // A new empty JSON object is returned whatever the parameters.
            return new JsonObject();
        }
        
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // Only NO_SPARK_IMPL is declared; unlike the build-context step, SQL_TRANSLATABLE is
            // not.
            return new ProcessorCapabilitiesSummary()
                    .withCan(ProcessorCapabilities.NO_SPARK_IMPL);
        }

        @Override
        public ProcessorDesc describe(String language) {
            ProcessorDesc desc = ProcessorDesc.withGenericForm(
                getName(), 
                translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.DESCRIPTION" , actionVerb("Enrich") + " record with context information")
            )
            .withParam("partitionOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.DESCRIPTION.OUTPUT_PARTITION_COLUMN", "Output partition column"))
            .withParam("partitionChunksOutputColumnsPrefix", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.DESCRIPTION.OUTPUT_PARTITION_CHUNKS", "Output partition chunks columns prefix"))
            .withParam("filepathOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.DESCRIPTION.OUTPUT_FILEPATH_COLUMN", "Output file path column"))
            .withParam("filenameOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.DESCRIPTION.OUTPUT_FILENAME_COLUMN", "Output filename column"))
            .withParam("fileRecordOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.DESCRIPTION.OUTPUT_FILE_RECORD_COLUMN", "Output file record column"))
            .withParam("lastModifiedOutputColumn", "string", false, true, translate(language, "SHAKER.PROCESSOR.EnrichWithRecordContextProcessor.DESCRIPTION.OUTPUT_LAST_MODIFIED_COLUMN", "Output last modified time column"))
            ;
            return desc;
        }

        @Override
        public StreamImpl build(Parameter parameter) throws Exception {
            return new StreamImpl(parameter);
        }
        
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Parameters of another type are rejected before any lineage work, with the unexpected
            // class name in the message.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            // The cast is done once outside the loop; it is safe because of the instanceof check
            // above.
            Parameter enrichParams = (Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Each pair gets a new DatasetPairLineage from the previous one, with relations
            // removed for the five fixed output column names.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                updatedDatasetPairLineage.removeRelationsOnColumn(enrichParams.partitionOutputColumn);
                updatedDatasetPairLineage.removeRelationsOnColumn(enrichParams.filepathOutputColumn);
                updatedDatasetPairLineage.removeRelationsOnColumn(enrichParams.filenameOutputColumn);
                updatedDatasetPairLineage.removeRelationsOnColumn(enrichParams.fileRecordOutputColumn);
                updatedDatasetPairLineage.removeRelationsOnColumn(enrichParams.lastModifiedOutputColumn);
                // The prefix yields one column per partition dimension, and only the runtime
                // partitioning fixes their names, so they cannot be removed here; the whole recipe
                // lineage is flagged uncertain instead. The check does not depend on the pair, so
                // the flag comes out the same however many pairs there are.
                if (StringUtils.isNotBlank(enrichParams.partitionChunksOutputColumnsPrefix)) {
                    updatedRecipeLineage.setUncertain(true);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }        
    };
    

    /**
     * Every field is optional; a null or blank value turns that output off. validate accepts any
     * combination.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        
        //OUTPUT_PARTITION
        public String partitionOutputColumn;
        /**
         * Prepended to each dimension name to form a column name; for example, prefix "part_" and
         * dimension "day" give column "part_day".
         */
        public String partitionChunksOutputColumnsPrefix;
        
        //OUTPUT_FILEPATH_COLUMN
        //OUTPUT_FILENAME_COLUMN
        public String filepathOutputColumn;
        public String filenameOutputColumn;
        
        //OUTPUT_FILE_RECORD_COLUMN
        public String fileRecordOutputColumn;
        
        //OUTPUT_LAST_MODIFIED_COLUMN
        public String lastModifiedOutputColumn;
        
        public Parameter() {}
        
        public void validate() throws IllegalArgumentException {}
    }
    
    private static class StreamImpl extends SingleRowProcessor implements Processor {

        private final Parameter parameter;
        /**
         * These stay null when the matching parameter is blank, and processRow tests them to
         * decide which outputs to write.
         */
        private Column partitionOutputCD;
        private Column filepathOutputCD;
        private Column filenameOutputCD;
        private Column fileRecordOutputCD;
        private Column fileModifiedOutputCD;
        
        public StreamImpl(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public void init() throws FactoryException {
            // Only the fixed columns are created here; per-dimension columns are created in
            // processRow, because dimension names come from each row's context.
            if (StringUtils.isNotBlank(parameter.filepathOutputColumn)) {
                this.filepathOutputCD = cf.column(parameter.filepathOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            }
            if (StringUtils.isNotBlank(parameter.filenameOutputColumn)) {
                this.filenameOutputCD = cf.column(parameter.filenameOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            }
            if (StringUtils.isNotBlank(parameter.fileRecordOutputColumn)) {
                this.fileRecordOutputCD = cf.column(parameter.fileRecordOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            }
            if (StringUtils.isNotBlank(parameter.lastModifiedOutputColumn)) {
                this.fileModifiedOutputCD = cf.column(parameter.lastModifiedOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            }
            if (StringUtils.isNotBlank(parameter.partitionOutputColumn)) {
                this.partitionOutputCD = cf.column(parameter.partitionOutputColumn, ProcessorRole.OUTPUT_COLUMN);
            }
        }

        @Override
        public void processRow(Row row) throws Exception {
            
            if (row instanceof MemRow) {
                //In-memory sample rows: output placeholder values
                if (filepathOutputCD != null) 
                    row.put(filepathOutputCD, "This column will only be valued when running a Prepare recipe");
                if (filenameOutputCD != null) 
                    row.put(filenameOutputCD, "This column will only be valued when running a Prepare recipe");
                // A record index of 1 is used as the sample placeholder, so the column holds a
                // number like real rows.
                if (fileRecordOutputCD != null) 
                    row.put(fileRecordOutputCD, 1);
                if (fileModifiedOutputCD != null) {
                    // Epoch 0 is printed with this pattern in Joda's default time zone, so the
                    // text depends on the JVM zone; under UTC it reads "1970-01-01 00:00:00".
                    DateTime defaultDt = new DateTime(0);
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    row.put(fileModifiedOutputCD, fmt.print(defaultDt));
                }
                if (partitionOutputCD != null) 
                    row.put(partitionOutputCD, "This column will only be valued when running a Prepare recipe");
                // For sample rows the dimension columns come from the source partitioning scheme's
                // dimension names, each filled with the placeholder; with no scheme, no dimension
                // columns are added.
                if (StringUtils.isNotBlank(parameter.partitionChunksOutputColumnsPrefix)) {
                    PartitioningScheme ps = row.getRowContext().sourcePartitioningScheme;
                    if (ps != null) {
                        for (String dimensionName : ps.getDimensionNames()) {
                            Column c = cf.column(parameter.partitionChunksOutputColumnsPrefix + dimensionName, ProcessorRole.OUTPUT_COLUMN);
                            row.put(c, "This column will only be valued when running a Prepare recipe");
                        }
                    }
                }
            } else {
                // For real rows each output is written only when its column is enabled and the
                // context has a value; otherwise the column is not written for that row. A
                // negative sourceRecord means no record index is known.
                if (row.getRowContext().sourceFilepath != null && filepathOutputCD != null)
                    row.put(filepathOutputCD, row.getRowContext().sourceFilepath);
                if (row.getRowContext().sourceFilename != null && filenameOutputCD != null)
                    row.put(filenameOutputCD, row.getRowContext().sourceFilename);
                if (row.getRowContext().sourceRecord >= 0 && fileRecordOutputCD != null)
                    row.put(fileRecordOutputCD, row.getRowContext().sourceRecord);
                
                // The supplier is called twice, once to test for a negative "unknown" result and
                // once to read the value. The value is then printed to the second in the default
                // zone, with no zone suffix.
                if (fileModifiedOutputCD != null && row.getRowContext().sourceLastModifiedSupplier != null && row.getRowContext().sourceLastModifiedSupplier.getAsLong() >= 0) {
                    DateTime dt = new DateTime(row.getRowContext().sourceLastModifiedSupplier.getAsLong());
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    row.put(fileModifiedOutputCD ,fmt.print(dt));
                }

                // Partition outputs appear only when the row came from a partition: its id goes to
                // the partition column, and with a prefix each dimension value's id goes to prefix
                // plus dimension name.
                Partition p = row.getRowContext().sourcePartition;
                if (p != null) {
                    if (partitionOutputCD != null)
                        row.put(partitionOutputCD, p.id());
                    if (StringUtils.isNotBlank(parameter.partitionChunksOutputColumnsPrefix)) {
                        for (Map.Entry<String, DimensionValue> dve : p.getDimensionValues().entrySet()) {
                            final String defaultDimensionColumnName = dve.getKey();
                            String dimensionOutputColColName = parameter.partitionChunksOutputColumnsPrefix + defaultDimensionColumnName;
                            // The column is requested through cf.column for each dimension entry
                            // on each row, since the set of dimensions is only known from the
                            // row's partition.
                            final Column c = cf.column(dimensionOutputColColName, ProcessorRole.OUTPUT_COLUMN);
                            row.put(c, dve.getValue().id());
                        }
                    }
                }
            }
        }

        @Override
        public void postProcess() {
            
        }
    }
}
