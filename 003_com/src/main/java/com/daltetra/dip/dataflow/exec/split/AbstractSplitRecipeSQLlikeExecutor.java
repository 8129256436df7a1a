/*
 * Runs a split recipe as one generated SQL-like statement per output dataset. run() builds the
 * SplitRecipeHelper, computing the filtered record count first only in centile mode. It then
 * rejects random mode unless a subclass overrides assertSupportRandom, and calls runSplit for each
 * output. Subclasses execute each statement through run(AbortableRecipeRunner). That method and
 * notifyBeforeAborting share two volatile fields, so an abort from another thread either reaches
 * the active runner or stops it from starting.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;

public abstract class AbstractSplitRecipeSQLlikeExecutor extends AbstractSplitRecipeExecutor {
    
    SplitRecipeHelper splitHelper;
    SQLDialect dialect;
    
    private volatile AbortableRecipeRunner runner;
    private volatile boolean abortNotified;

    AbstractSplitRecipeSQLlikeExecutor(JobActivity activity, SplitRecipePayloadParams params, boolean lowerCaseColumns, SQLDialect dialect) {
        super(activity, params, lowerCaseColumns);
        this.dialect = dialect;
    }
    
    private void setSplitHelper() throws Exception {        
        // In centile mode only, we need the total number of records
        SplitRecipeHelperBuilder helper = new SplitRecipeHelperBuilder(activity, params, lowerCaseColumns, dialect);
        if (params.mode == SplitRecipePayloadParams.Mode.CENTILE) {
            // Centile shares are turned into row counts from this total, so it is computed before
            // build(); other modes skip this extra counting pass.
            helper.setTotalRecordsWithFilters(getTotalRecordsWithFilters());
        }
        splitHelper = helper.build();
    }

    @Override
    public void run() throws Exception {
        setSplitHelper();

        if (params.mode == SplitRecipePayloadParams.Mode.RANDOM) {
            // The default throws, so random mode fails before any split runs unless the engine
            // subclass overrides the check.
            assertSupportRandom();
        }
        
        runAllSplits();
    }
        
    protected void run(AbortableRecipeRunner runner) throws Exception {
        this.runner = runner;
        // runner is stored before the flag is read, and notifyBeforeAborting sets the flag before
        // reading runner. Either the abort sees this runner or this check sees the abort, so a run
        // cannot slip through unnoticed.
        if (abortNotified) {
            logger.info("Abort already notified, skipping run");
        } else {
            runner.run();
        }
    }
    
    protected void assertSupportRandom() {
        // ErrorContext.iae builds the exception, which is thrown here rather than returned.
        throw ErrorContext.iae("Random split is not supported by this engine");
    }

    protected void runAllSplits() throws Exception{
        // One runSplit per key of effectiveConditions, in that map's iteration order; a failing
        // split stops the remaining ones.
        for(String outputDatasetFullId : splitHelper.effectiveConditions.keySet()) {
            runSplit(outputDatasetFullId);
        }
    }
    
    protected abstract void runSplit(String outputDatasetFullId) throws Exception;
                           
    protected String generateSQL(SQLDialect dialect, String outputDatasetFullId) throws Exception {
        return splitHelper.generateSql(dialect, outputDatasetFullId);
    }
    
    String generateSqlForCentileForMysql(SQLDialect dialect, String outputDatasetFullId) throws Exception{
        return splitHelper.generateSqlForCentileForMysql(dialect, outputDatasetFullId);
    }
    
    String generateSqlForHive(SQLDialect dialect) throws Exception {
        return splitHelper.generateSqlForHive(dialect);
    }

    @Override
    public void notifyBeforeAborting() {
        abortNotified = true;
        // Reads the volatile once so the null check and the call use the same runner.
        final AbortableRecipeRunner runner = this.runner;
        if (runner != null) {
            runner.notifyBeforeAborting();
        }
        
    }
}
