/*
 * Holds the per-engine settings of a visual SQL recipe. The Spark SQL, Impala, Hive, SQL pipeline
 * and container selection settings are created with defaults. The CDE pipeline and Redshift
 * settings stay null until assigned, and setRedShiftParams replaces any earlier Redshift settings
 * with a new object.
 */
package com.daltetra.dip.recipes.visualsql;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.CDEPipelineRecipeParams;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;

public class VisualSQLRecipeEngineParams {
    public SparkSQLExecutor.SparkSQLExecutorParams sparkSQL = new SparkSQLExecutor.SparkSQLExecutorParams();
    public ImpalaExecutor.ImpalaExecutorParams impala = new ImpalaExecutor.ImpalaExecutorParams();
    public HiveRecipeMeta.HiveRecipeParams hive = new HiveRecipeMeta.HiveRecipeParams();
    public SqlPipelineRecipeParams sqlPipelineParams = new SqlPipelineRecipeParams();
    /**
     * Null unless a caller assigns it, so readers must handle a missing CDE pipeline
     * configuration.
     */
    public CDEPipelineRecipeParams cdePipelineParams;
    public RedshiftEngineParams redshiftParams;
    public boolean lowerCaseSchemaIfEngineRequiresIt;
    public ContainerExecSelection containerSelection = new ContainerExecSelection();

    public void setRedShiftParams(boolean writeDatesInParquet){
        redshiftParams = new RedshiftEngineParams(writeDatesInParquet);
    }

    /**
     * Redshift-only options, created through setRedShiftParams; the outer field is null until
     * then.
     */
    public static class RedshiftEngineParams{
        public boolean writeDatesInParquet;

        public RedshiftEngineParams(boolean writeDatesInParquet){
            this.writeDatesInParquet = writeDatesInParquet;
        }
    }
}
