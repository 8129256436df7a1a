/*
 * Answers SQL-backed chart requests for two kinds of source, datasets and SQL notebook queries.
 * Column summaries run on the caller's thread: an SQLPivotTypeDetector works over a cache, and its
 * detected types become axis types. Pivot requests are wrapped in an SQLChartFutureThread and
 * started through the FutureService. That thread builds its input table lazily, runs an
 * SQLPivotExecutor, then runs an optional after-pivot callback. Every call shares the two cache
 * fields: the dataset cache is looked up by sample id and dataset name, and the notebook cache by
 * query identifier and connection.
 */
package com.daltetra.dip.pivot.backend.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.dss.LinoUtils;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.ColumnSummary.UsableColumn;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.sql.cache.PerDatasetCache;
import com.daltetra.dip.pivot.backend.sql.cache.PerSQLNotebookQueryCache;
import com.daltetra.dip.pivot.backend.sql.cache.SQLNotebookQueryContext;
import com.daltetra.dip.pivot.backend.sql.cache.SQLNotebookViewCacheSettings;
import com.daltetra.dip.pivot.backend.sql.cache.ViewProvider.ViewHandle;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.BaseType;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ExprType;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SQLNotebooksDataService.QueryFullIdentifier;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;
import com.daltetra.dip.shaker.model.SerializedShakerScript.RefreshableStreamableSelection;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SQLPivotTablesService {
	private static DKULogger logger = DKULogger.getLogger("dku.reports.sql");
	
	@Autowired
	private FutureService futureService;
	@Autowired
	private DataService shakerDataService;
    
    /**
     * Per-sample, per-dataset cache passed to detectors and executors; it is emptied one dataset
     * or one whole project at a time through the two invalidate methods.
     */
    private final PerDatasetCache datasetSqlCache = new PerDatasetCache();
    /**
     * Built once per service instance from application params; destroyed by the shutdown hook
     * registered in the constructor.
     */
    private final PerSQLNotebookQueryCache perSQLNotebookQueryCache = new PerSQLNotebookQueryCache(SQLNotebookViewCacheSettings.fromParams(DKUApp.getParams()));
    
    public SQLPivotTablesService() {
        // Each instance registers its own hook, so the notebook cache is destroyed when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Clearing perSQLNotebookQueryCache in SQLPivotTablesService");
            perSQLNotebookQueryCache.destroy();
        }));
    }
    public void invalidateDataset(String fullDatasetName) {
        datasetSqlCache.invalidateDataset(fullDatasetName);
    }
    public void invalidateProject(String projectKey) {
        datasetSqlCache.invalidateProject(projectKey);
    }

	/**
	 * Sets the resource usage context on the calling thread and requires that no transaction is
	 * attached. The shaker table matters here only for computing the sample id. The detected types
	 * come from the SQL-side input table and the sample's cache entry, and the sample id is
	 * returned in requiredSampleId.
	 */
	public ColumnSummary getColumnSummary_NT(AuthCtx authCtx, Dataset dataset, SerializedShakerScript scriptForTypes, RefreshableStreamableSelection sampleSettings, List<ScriptStep> steps, ChartsEngine engineType) throws Exception {
		ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forDatasetCharts(authCtx, dataset.getProjectKey(), dataset.getName());
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        
        TransactionContext.assertNoAttachedTransaction();
        
        // First load data in memTable and use type detector
        MemTable typeHandlingMT = shakerDataService.get_NOTRANSACTION(dataset, scriptForTypes, null, null, true, authCtx).table;
        // The Spark SQL flag is true only for the SPARKSQL engine.
        InputTable table = InputTable.fromDataset(dataset, authCtx, engineType == ChartsEngine.SPARKSQL);
        String requiredSampleId = ShakerSamplingUtils.computeSampleId(authCtx, dataset, sampleSettings, steps, typeHandlingMT);
        // The cache entry is keyed by both sample id and full dataset name, so two samples of one
        // dataset keep separate cached data.
        SQLPivotTypeDetector detector = new SQLPivotTypeDetector(datasetSqlCache.getFor(requiredSampleId, dataset.getFullName()));
        ColumnSummary ret = buildFromDetectedTypes(detector.detectTypes(table, authCtx));
        ret.requiredSampleId = requiredSampleId;
        return ret;		
	}

    /**
     * Keeps the detector's column order and marks every column cacheable; DATE maps to DATE,
     * NUMBER to NUMERICAL, and any other base type to ALPHANUM.
     */
    private ColumnSummary buildFromDetectedTypes(List<Pair<String, ExprType>> detectedTypes) {
        ColumnSummary ret = new ColumnSummary();
        for (Pair<String, ExprType> type: detectedTypes) {
        	UsableColumn ucol = new UsableColumn();
        	ucol.cacheable = true;
        	ucol.column = type.first;
        	if (type.second.type == BaseType.DATE) {
        		ucol.type = AxisDef.Type.DATE.toString();
        	} else if (type.second.type == BaseType.NUMBER) {
        		ucol.type = AxisDef.Type.NUMERICAL.toString();
        	} else {
        		ucol.type = AxisDef.Type.ALPHANUM.toString();
        	}
            ret.usableColumns.add(ucol);
        }
        return ret;
    }
	/**
	 * Invoked from the future thread's finally block, so it also runs when building the input or
	 * pivoting threw; the response is null in that case.
	 */
	static interface AfterPivotResponseRunnable {
		public void run(@Nullable PivotTableResponse pivotTableResponse) throws Exception;
	}
	
	/**
	 * Defers creating the input table to the future thread, where it runs under the "Preparing..."
	 * progress state instead of in the caller.
	 */
	static interface InputTableBuilder {
		public InputTable build() throws Exception;
	}
	
	
	private static FuturePayload buildFuturePayload(Dataset dataset) {
		FuturePayload fp = new FuturePayload();
		fp.action = "refresh_chart_sql";
		fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("charts"));
		fp.displayName = "Refreshing values";
		
		return fp;
	}
	
	/**
	 * Starts an asynchronous pivot for a dataset, reading the selection from sampleSettings. When
	 * the request asks for usable columns, the callback loads the shaker table after the pivot and
	 * attaches the columns to the response. The executor uses the cache entry for
	 * requestedSampleId, which is echoed back as updatedSampleId.
	 */
	public FutureResponse<PivotTablesService.Response> getResponse_NT(final PivotTableRequest request,
            String requestedSampleId, Dataset ds,
            SerializedShakerScript scriptForTypes,
            List<ScriptStep> steps, RefreshableStreamableSelection sampleSettings, final AuthCtx user,
            final ChartsEngine engineType) throws Exception {
		ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forDatasetCharts(user, ds.getProjectKey(), ds.getName());
		InputTableBuilder inputTableBuilder = () -> InputTable.fromDataset(ds, sampleSettings.selection, user, engineType == ChartsEngine.SPARKSQL);
        final SQLChartFutureThread ft = new SQLChartFutureThread((DSSAuthCtx)user, requestedSampleId, request, inputTableBuilder, buildFuturePayload(ds), cruContext);
        if (request.computeUsableColumns) {
        	ft.afterPivotResponseRunnable = (resp) -> {
        		// A null response means the pivot did not complete, so no columns are computed.
        		if (resp != null) {
        			logger.debug("Computing usable columns, opening Shaker MemTable first");
        			// This local shadows the injected field and is fetched from the Spring context
        			// when the callback runs.
        			DataService shakerDataService = SpringUtils.getBean(DataService.class);
                	LinoUtils linoUtils = SpringUtils.getBean(LinoUtils.class);
        			MemTable mt = shakerDataService.get_NOTRANSACTION(ds, scriptForTypes, null, null, true, user).table;
        			ColumnSummary columnsSummary = new ColumnSummary();
        			linoUtils.fillUsableColumns(mt, columnsSummary);
        			resp.columnsSummary = columnsSummary;
        		}
        	};
        }
		ft.executor = new SQLPivotExecutor(datasetSqlCache.getFor(requestedSampleId, ds.getFullName()));
		logger.infoV("Starting to compute SQL Chart dataset=%s engineType=%s", ds.getFullName(), engineType);
        return futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<PivotTablesService.Response>>(){});
	}
	
	/**
	 * Opens a view of the notebook query for the duration of detection; the try-with-resources
	 * closes the handle even if detection throws. The qfi string is returned as requiredSampleId,
	 * the same value the notebook pivot uses as its sample id.
	 */
	public ColumnSummary getColumnSummary_NT(AuthCtx authCtx, QueryFullIdentifier qfi, SQLConnectionData sqlConnectionData, String sql) throws Exception {
		ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forSQLNotebook(authCtx, qfi.projectKey, qfi.notebookId);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        
        TransactionContext.assertNoAttachedTransaction();
        
        // One query context per identifier and connection supplies both the view provider and the
        // cached data.
        final SQLNotebookQueryContext context = perSQLNotebookQueryCache.getContextFor(qfi, sqlConnectionData);
        try (final ViewHandle viewHandle = context.getViewProvider().getViewHandle(sql, qfi, sqlConnectionData, authCtx)) {
            SQLPivotTypeDetector detector = new SQLPivotTypeDetector(context.getCachedData());
            ColumnSummary ret = buildFromDetectedTypes(detector.detectTypes(viewHandle.getView().toInputTable(), authCtx));
        	ret.requiredSampleId = qfi.toString();
            return ret;
        }
	}

	private static FuturePayload buildFuturePayload(QueryFullIdentifier qfi) {
		FuturePayload fp = new FuturePayload();
		fp.action = "refresh_chart_sql_notebook";
		fp.targets.add(DSSFuturePayloadUtils.forSQLNotebook(qfi.projectKey, qfi.notebookId).withPart("charts"));
		fp.displayName = "Refreshing values";
		
		return fp;
	}
	
	/**
	 * The view handle is opened inside the builder, so on the future thread, and stored in the
	 * AtomicReference so the separate callback lambda can close it afterwards.
	 */
	public FutureResponse<PivotTablesService.Response> getResponse_NT(final AuthCtx user, final PivotTableRequest request,
            QueryFullIdentifier qfi, String sql, final ChartsEngine engineType,
            SQLConnectionData connectionData) throws Exception {
        final SQLNotebookQueryContext context = perSQLNotebookQueryCache.getContextFor(qfi, connectionData);
		
		final AtomicReference<ViewHandle> viewHandleRef = new AtomicReference<>();
		InputTableBuilder inputTableBuilder = () -> {
	            // The handle is kept so that it can be closed once the pivot is done
	            ViewHandle viewHandle = context.getViewProvider().getViewHandle(sql, qfi, connectionData, user);
	            viewHandleRef.set(viewHandle);
	            return viewHandle.getView().toInputTable();
		};
		ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forSQLNotebook(user, qfi.projectKey, qfi.notebookId);
        final SQLChartFutureThread ft = new SQLChartFutureThread((DSSAuthCtx)user, qfi.toString(), request, inputTableBuilder, buildFuturePayload(qfi), cruContext);
        // Runs from a finally block, so the handle is released even when the pivot fails; it is
        // still null if opening the view threw before it was stored.
        ft.afterPivotResponseRunnable = (resp) -> {
           // Release the view handle as soon as the pivot is done
           ViewHandle handle = viewHandleRef.get();
           if (handle != null) {
               handle.close();
           }
        };
		// Detection and pivot for one query identifier and connection share the same cached data.
		ft.executor = new SQLPivotExecutor(context.getCachedData());
		logger.infoV("Starting to compute SQL Chart %s engineType=%s", qfi, engineType);
        return futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<PivotTablesService.Response>>(){});
	}

	/**
	 * Runs one pivot as a future and receives phase and facet progress as the listener passed to
	 * the executor. executor must be assigned before the future runs; afterPivotResponseRunnable
	 * is optional.
	 */
	private static class SQLChartFutureThread extends FutureThread<PivotTablesService.Response> implements SQLPivotListener {
		public SQLPivotExecutor executor;
		public final String sampleId;
		public final PivotTableRequest pivotRequest;
		public PivotTableResponse pivotResponse;

		/**
		 * The total counts every RUNNING facet event seen; the running count rises on RUNNING and
		 * falls on DONE.
		 */
		private int nbTotalFacets = 0;
		private int nbRunningFacets = 0;
		private PivotStatus pivotStatus;
		private final FuturePayload futurePayload;
		private final ComputeResourceUsageContext cruContext;
		private final InputTableBuilder inputTableBuilder;
		public AfterPivotResponseRunnable afterPivotResponseRunnable;
		public SQLChartFutureThread(DSSAuthCtx user, String sampleId, PivotTableRequest request, InputTableBuilder inputTableBuilder, FuturePayload futurePayload, ComputeResourceUsageContext cruContext) {
			super(user);
			this.sampleId = sampleId;
			this.pivotRequest = request;
			this.inputTableBuilder = inputTableBuilder;
			this.futurePayload = futurePayload;
			this.cruContext = cruContext;
			logger.debug(()-> "Pivot request: " + JSON.log(request));
		}

		@Override
		public FuturePayload getPayload() {
			return futurePayload;
		}

		@Override
		public PivotTablesService.Response getResult() {
			PivotTablesService.Response resp = new PivotTablesService.Response();
			resp.pivotResponse = this.pivotResponse;
			// For notebook queries this is the qfi string; for datasets it is the requested sample
			// id.
			resp.updatedSampleId = this.sampleId;
			return resp;
		}

		@Override
		public double getDangerosity() {
			return 0;
		}

		/**
		 * The usage context is thread-local, so it is set again on the future thread. Building the
		 * input and pivoting each run inside their own progress state, which try-with-resources
		 * closes even on failure.
		 */
		public void execute() throws Exception {
		    CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
		    try {
                
                InputTable table;
                try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Preparing...")) {
                    table = inputTableBuilder.build();
                }

                try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Pivoting...")) {
                    this.pivotResponse = executor.computePivotTableResponse(table, pivotRequest, this, owner);
                }
		    } finally {
		        // Runs whether or not build or pivot threw; pivotResponse stays null if they did.
		        if (afterPivotResponseRunnable != null) {
		            afterPivotResponseRunnable.run(pivotResponse);
		        }
		    }
		}


		/**
		 * Counts the axes phase as 0 of 1 steps and the pivot phase as 1 of 2, then adds one step
		 * per facet, with finished facets taken as total minus running. For example, RUNNING_PIVOT
		 * with 3 facets started and 1 still running gives total 5 and finished 3.
		 */
		private void notifyStatusChanged() throws InterruptedException {
			double total = 0, finished = 0;
			String message = "";
			if (pivotStatus != null) {
    			if (pivotStatus == PivotStatus.RUNNING_AXES) {
    				total = 1;
    				finished = 0;
    				message = "Creating axes...";
    			} else if (pivotStatus == PivotStatus.RUNNING_PIVOT) {
    				total = 2;
    				finished = 1;
    				message = "Creating chart...";
    			}
			} else {
			    message = "Preparing...";
			}
			total += nbTotalFacets;
			finished += nbTotalFacets - nbRunningFacets;
			// Facet text is used only when no phase message was set, which happens when the status
			// is neither of the two handled phases.
			if (nbTotalFacets > 0 && message.isEmpty()) {
				message += "Building facet(s)...";
			}
		}

		@Override
		public void facetProgress(int facetId, FacetStatus status) throws InterruptedException {
			// Statuses other than DONE and RUNNING leave the counters unchanged but still
			// recompute the status.
			if (status == FacetStatus.DONE) {
				nbRunningFacets--;
			} else if (status == FacetStatus.RUNNING) {
				nbRunningFacets++;
				nbTotalFacets++;
			}
			notifyStatusChanged();
		}

		@Override
		public void pivotProgress(PivotStatus status) throws InterruptedException {
			// Only the latest phase is kept; earlier phases are overwritten.
			pivotStatus = status;
			notifyStatusChanged();
		}
		
	}
}
