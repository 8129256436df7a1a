/*
 * Runs a pivot recipe on Spark in two phases. getModalities first settles each pivot's modalities:
 * explicit lists are taken directly, and all other pivots are collected together by one Spark job.
 * That job, PivotRecipeSparkModalityCollectionExecutor, gets its definition through a temp JSON
 * file and returns results through results.json. execute then sends the single pivot SQL,
 * generated from those modalities in the Spark SQL dialect, to SparkSQLMultiQueryExecutor. Both
 * Spark runs sit inside abortable tasks whose hook notifies the runner before aborting.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLMultiQueryExecutor;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PivotRecipeSparkExecutor extends AbstractPivotRecipeSQLlikeExecutor {
	/**
	 * Shared by all instances and used for input table resolution, SQL generation and both dialect
	 * getters, so input and output use the same dialect.
	 */
	private static final SparkSQLDialect dialect = new SparkSQLDialect();
	
	private final SparkSQLExecutor.SparkSQLExecutorParams sparkSQLParams;
	
	public PivotRecipeSparkExecutor(
			VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JobActivity activity, PivotRecipePayloadParams params, SparkSQLExecutor.SparkSQLExecutorParams sparkSQLParams) {
	    super(engine, activity, params);
	    this.sparkSQLParams = sparkSQLParams;
    }

	@Override
	protected SQLUtils.SQLTable getSQLTable() throws IOException {
		// The table is resolved with the Spark SQL dialect and the recipe's engine params.
		return DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, dialect, params.engineParams);
	}
	
	@Override
	protected void execute(final List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities) throws Exception {
		// The map has one entry: the output dataset's full name mapped to the whole pivot SQL.
		Map<String, String> queries = Maps.newHashMap();
		queries.put(this.outputDS.getFullName(), this.generateSQL(pivotElementsModalities, dialect));
		final SparkSQLMultiQueryExecutor runner = new SparkSQLMultiQueryExecutor(activity, sparkSQLParams, queries);
		// The hook only forwards to runner.notifyBeforeAborting; closing it at the end of the try
		// ends the abortable section whether the query succeeds or throws.
		try (AutoCloseable hook = startAbortableTask(new Runnable() {
			@Override
			public void run() {
				logger.info("Aborting pivoting query");
				runner.notifyBeforeAborting();
			}
		})) {
			// The runner is created with new, so Spring injection happens here, before init and
			// run.
			SpringUtils.getInstance().autowire(runner);
			runner.init();
			runner.run();
		}
	}
	
	@Override
	protected SQLDialect getInputDialect() throws IOException {
		return dialect;
	}

	@Override
	protected SQLDialect getOutputDialect() throws IOException {
		return dialect;
	}

	@Override
	protected AbstractSQLConnection getInputSQLConnection() throws IOException {
		// Spark pivots read their input through Spark SQL rather than a JDBC connection, so any
		// call to this raises an Error.
		throw new Error("Unreachable (spark != jdbc)");
	}	

	
	@Override
	protected PivotElementsModalitiesSnapshot getModalities(final List<PivotElement> pivotElements) throws Exception {
		PivotRecipeModalityCollectionJobDefBuilder defBuilder = new PivotRecipeModalityCollectionJobDefBuilder(activity);
		// The builder methods return a builder that is reassigned each time, so defBuilder always
		// holds the latest one.
		defBuilder = defBuilder.withInput(sparkSQLParams.useGlobalMetastore, sparkSQLParams.readParams);
		
		List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotModalities = Lists.newArrayList();
		
		// Example: for pivots [P0 explicit, P1 not explicit], P0 gets its list at once. P1 gets a
		// collection query at index 1 and a null placeholder, and queryNeeded becomes true, so one
		// Spark job runs. When all pivots are explicit, no job runs.
		boolean queryNeeded = false;
		for (int i = 0 ; i < pivotElements.size() ; i++) {
			final PivotElement pivotElement = pivotElements.get(i);
			if (pivotElement.valueLimit == PivotElement.PivotValueLimit.EXPLICIT) {
				pivotModalities.add(new PivotElementsModalitiesSnapshot.PivotElementsModalities(pivotElement, getExplicitModalities(pivotElement)));
			} else {
				// The index i goes out with the query and comes back as pivotIndex, which is how
				// each result finds its placeholder.
				defBuilder = defBuilder.withCollection(i, getModalityCollectionQuery(pivotElement), pivotElement);
				pivotModalities.add(new PivotElementsModalitiesSnapshot.PivotElementsModalities(pivotElement, (List<PivotedModality>) null));
				queryNeeded = true;
			}
		}
		
		if (queryNeeded) {
			final PivotRecipeModalityCollectionJobDef def = defBuilder.build();
			final PivotRecipeSparkModalityCollectionExecutor subRunner = new PivotRecipeSparkModalityCollectionExecutor(activity, def, sparkSQLParams);
			try (AutoCloseable hook = startAbortableTask(new Runnable() {
				@Override
				public void run() {
					logger.info("Aborting modality collection query");
					subRunner.notifyBeforeAborting();
				}
			})) {
				SpringUtils.getInstance().autowire(subRunner);
				subRunner.init();
				subRunner.run();
			}
			
			final ModalitySlugifier modalitySlugifier = ModalitySlugifiers.getSlugifier(params.modalitySlugification);
			// Each result replaces the placeholder at its pivotIndex; a pivot that gets no result
			// keeps a null modality list.
			for (PivotRecipeModalityCollectionJobResult.PivotRecipeModalityCollectionResult modalityCollectionResult : subRunner.results.modalityCollectionResults) {
				int pivotIndex = modalityCollectionResult.pivotIndex;
				PivotElementsModalitiesSnapshot.PivotElementsModalities old = pivotModalities.get(pivotIndex);
				PivotElement pivotElement = old.pivotElement;
				List<PivotedModality> modalities = Lists.newArrayList();
				for (List<String> keyValues : modalityCollectionResult.modalities) {
					// Each row of collected key values becomes a modality named with the recipe's
					// current slugification.
					PivotedModality modality = PivotedModality.fromModalities(keyValues, pivotElement, modalitySlugifier); 
					modalities.add(modality);
				}
				
				// Sorting applies only to collected modalities; explicit lists keep the order
				// getExplicitModalities returned.
				if (params.sortModalities) {
					modalities = sortModalities(pivotElement, modalities);
				}

				
				pivotModalities.set(pivotIndex, new PivotElementsModalitiesSnapshot.PivotElementsModalities(pivotElement, modalities));
			}
		}
		
		PivotElementsModalitiesSnapshot snapshot = new PivotElementsModalitiesSnapshot();
		snapshot.pivotElementsModalities = pivotModalities;
		// The snapshot records which engine produced the modalities, alongside one entry per pivot
		// in params order.
		snapshot.engineType = engine.type;
		return snapshot;
	}
	
	/**
	 * An inner, non-static class, so run can read the outer executor's params to choose the Spark
	 * execution engine. getModalities reads its results field after run returns.
	 */
	public class PivotRecipeSparkModalityCollectionExecutor extends AbstractSparkBasedRecipeRunner {
		private final PivotRecipeModalityCollectionJobDef def;
		private final SparkSQLExecutor.SparkSQLExecutorParams executorParams;
		/**
		 * Set only by the post-processor from results.json, so it is null until run has finished
		 * that step.
		 */
		private PivotRecipeModalityCollectionJobResult results;
		
		public PivotRecipeSparkModalityCollectionExecutor(JobActivity activity, PivotRecipeModalityCollectionJobDef def, SparkSQLExecutor.SparkSQLExecutorParams executorParams) {
			super(activity);
			this.def = def;
			this.executorParams = executorParams;
		}
		
		/**
		 * Nothing to notify, and init below does no setup; all work happens in run.
		 */
		@Override
		public void notifyBeforeAborting() {
		
		}

		@Override
		public void init() throws Exception {
		}

		@Override
		public void run() throws Exception {
			final SparkOverrideConfig sparkConfig = executorParams.sparkConfig;
			logger.info("Executing SparkSQL with sparkConfig: " + JSON.log(sparkConfig));
			AbstractSparkRecipeParams.SparkExecutionEngine engineType = PivotRecipeSparkExecutor.this.params.engineParams.sparkSQL.executionEngine;
			runSpark("Spark", engineType, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {

				@Override
				public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir,
						SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
					// The job definition is written as JSON to a temp file. The file's absolute
					// path is passed as the job argument and is also added to secretDriverFiles.
					File serializedFile = FlowJobUtils.getJobTempFile("pivot-modalities", "pivot-modality-collection-desc", "json");
					JSON.prettyToFile(def, serializedFile);
					T job = helper.makeClassJob("DSS (Pivot modality collection): " + activity.id(), false, effectiveConf, mainClass(), serializedFile.getAbsolutePath());
					job.secretDriverFiles.add(serializedFile.getAbsolutePath());
					return job;
				}

				@Override
				public String mainClass() {
					// postProcess below expects a job running this main class to leave
					// results.json in the local run directory.
					return "com.daltetra.dip.spark.PivotRecipeModalityCollectionJob";
				}

				@Override
				public boolean isMLLib() {
					return false;
				}

				@Override
				public SparkOverrideConfig getRecipeOverrideConf() {
					return sparkConfig;
				}

				@Override
				public Map<String, String> getContextOverrideConf() {
					// A fresh empty map on each call, so no context settings are overridden.
					return new HashMap<>();
				}
				
			}, new SparkJobHelper.SparkJobPostProcessor() {
				@Override
				public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
					// results.json is the only way results come back from the Spark job; parsing
					// it fills results for getModalities.
					File resultsFile = new File(context.getLocalRunDir(), "results.json");
					results = JSON.parseFile(resultsFile, PivotRecipeModalityCollectionJobResult.class);
				}
			}, null);

		}
	}

	private static Logger logger = Logger.getLogger("dip.recipe.pivot.spark.executor");	
}
