/*
 * Data holder for a Spark split job. It holds the input reference and read parameters, and the
 * outputs that receive rows by SQL condition or random share. It also holds the outputs that
 * receive none, the preparation query, the random seed and the metastore settings.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;

import java.util.ArrayList;
import java.util.List;

public class SplitRecipeJobDef {
    public static class SplitRecipeOutputDef {
        public String outputFullName;
        public String outputPartition;
        /**
         * Set in filter and value modes; null in random mode and for empty outputs.
         */
        public String sqlWhereClause;
        /**
         * Set only in random mode, from the helper's share for this output.
         */
        public Float share;
        /**
         * Left unset by the constructor and assigned afterwards by the builder.
         */
        public List<SchemaColumn> outputSchema;
        public Output.WriteMode writeMode;

        public SplitRecipeOutputDef(String outputFullName, String outputPartition, String sqlWhereClause, Float share, Output.WriteMode writeMode) {
            this.outputFullName = outputFullName;
            this.outputPartition = outputPartition;
            this.sqlWhereClause = sqlWhereClause;
            this.share = share;
            this.writeMode = writeMode;
        }
    }

    public SplitRecipePayloadParams.Mode splitMode;
    /**
     * Filled only in random mode; otherwise it keeps the default of 0.
     */
    public long randomSeed;
    public FlowDatasetRef input = new FlowDatasetRef();
    public List<SplitRecipeOutputDef> outputs = new ArrayList<>();
    /**
     * Outputs that no condition or share targets; they carry no where clause and no share.
     */
    public List<SplitRecipeOutputDef> emptyOutputs = new ArrayList<>();
    public String prepareSqlQuery;
    public boolean writeSchema;

    public InputDatasetsReadParams readParams = new InputDatasetsReadParams();
    public boolean useGlobalMetastore;
    /**
     * An empty string means no database override, so the default is used.
     */
    public String metastoreDatabase;
}
