/*
 * Base for sync executors whose output is a Vertica dataset. init rejects an output without a
 * schema and an input partitioned on more than one dimension. createCopyStatement builds a COPY
 * FROM LOCAL STDIN statement that sends rejected rows and exceptions to files in the job's
 * vertica-write area, and warnRejects later checks that same rejected file to raise a warning.
 * connData is never set here, so it must be assigned before createCopyStatement runs, since that
 * method reads its dialect.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class AbtractToVerticaExecutor extends SISORecipeExecutor implements Initializable {
	protected SQLConnectionProvider.SQLConnectionData connData;
	protected SyncRecipeParams params;

    public AbtractToVerticaExecutor(SyncRecipeParams params) {
        this.params = params;
    }

    @Override
	public void init() throws Exception {
		// Checked only when the JVM runs with assertions enabled; otherwise a non-Vertica output
		// passes init.
		assert outputDS.getType().equals("Vertica");
		if (outputDS.getSchema() == null) {
			throw ErrorContext.iaef("Output dataset %s needs a schema", outputDS);
		}
        // An unpartitioned input passes; a partitioned one must have exactly one dimension.
        if (inputDS.getPartitioningSchema().isPartitioned() && !inputDS.getPartitioningSchema().isSingleDimension()) {
            throw ErrorContext.iae("Input dataset must have at most 1 dimension");
        }
	}

	protected String createCopyStatement(AbstractSQLTableDatasetHandler vti) throws IOException {
		SQLUtils.SQLTable table = vti.getResolvedTable();
		// DIRECT is added only when dku.sql.vertica.syncCopyDirect is true (default false);
		// otherwise the empty string leaves a double space in the statement.
		return String.format("COPY %s FROM LOCAL STDIN %s DELIMITER ',' ENCLOSED BY '\"' REJECTED DATA '%s' EXCEPTIONS '%s'", connData.getDialect().getQuotedTableFullName(table), ApplicationConfigurator.getParams().getBoolParam("dku.sql.vertica.syncCopyDirect", false) ? "DIRECT" : "", FlowJobUtils.getJobFile("vertica-write", "rejected.csv"), FlowJobUtils.getJobFile("vertica-write", "exceptions.txt"));
	}
	
	protected void warnRejects() throws IOException {
		File rejectedFile = FlowJobUtils.getJobFile("vertica-write", "rejected.csv");
		if (rejectedFile.isFile() && rejectedFile.length() > 0) {
			warnContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_SQL_BAD_DATA, "Some rows were rejected by Vertica. Check " + rejectedFile, logger);
		}
	}
	
	protected Partition computeVerticaPartitionKey(Partition targetPartition) {
		targetPartition.getScheme().getSingleDimension();
		return targetPartition;
	}

	@Override
	public List<FlowRunnable> getRunnables() {
		return Lists.newArrayList();
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.output.vertica");	
}
