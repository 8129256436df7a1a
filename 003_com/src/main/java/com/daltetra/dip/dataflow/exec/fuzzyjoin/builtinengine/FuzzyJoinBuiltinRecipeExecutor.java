/*
 * Runs the built-in fuzzy join. After the payload is set and the inputs are initialised, run()
 * validates the payload, builds an IOHandler over the virtual inputs and the main output, and
 * streams query records from it. For each query, a CandidateSelectorPipeline proposes candidate
 * records. These are split into batches of BATCH_SIZE and verified in parallel by VerifierTask
 * callables on a cached thread pool. Each task emits its results to the shared Writer and returns
 * matched row indexes per table. Those futures go to the Writer with one map shared across all
 * queries, and the map is passed to setRowsAsMatch once every query is read.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeHelper;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.FuzzyJoinRecords;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.IOHandler;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.Record;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.Writer;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.CandidateSelectorPipeline;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier.Verifier;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.ListUtils;

public class FuzzyJoinBuiltinRecipeExecutor extends AbstractInitializedRunner implements RecipeRunnerWithPayload {

	/**
	 * Largest number of candidates one VerifierTask checks; for example, 2500 candidates for a
	 * query give three tasks of 1000, 1000 and 500.
	 */
	public static final int BATCH_SIZE = 1000;
	
	private static final DKULogger logger = DKULogger.getLogger("dku.recipe.fuzzyjoin.builtin");

	private final FuzzyJoinRecipeHelper helper = new FuzzyJoinRecipeHelper();

	private FuzzyJoinRecipePayloadParams payload;
	
	/**
	 * Readers for the "main" role, in the order they were initialised; a self-join gets two
	 * entries for the same dataset.
	 */
	private List<AbstractInitializedRunner.Input> virtualInputs = new ArrayList<>();

	private final boolean debugMode;
	
	private IOHandler ioHandler;

	private FuzzyJoinRecords queries;

	private CandidateSelectorPipeline selectorPipeline;
	
	/**
	 * Set once under the object's lock, so the abort handling gets past its guard only on the
	 * first call.
	 */
	protected boolean abortNotified;

	
	/**
	 * The subgraph is cast to RecipeRunnableSubgraph to reach the recipe, and Spring autowiring is
	 * applied after the own fields are set.
	 */
	public FuzzyJoinBuiltinRecipeExecutor(JobActivity activity, boolean debugMode) throws Exception {
		super(activity);
		RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
		this.recipe = subgraph.getRecipe();
		this.debugMode = debugMode;
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public void setPayload(String p) {
		logger.info("SET PAYLOAD: " + p);
		// Must be called before inputs are initialised, because initializeInput reads
		// payload.virtualInputs.
		this.payload = helper.loadParams(p, this.recipe.getModel());
	}

	@Override
	public void init() throws Exception {
		this.inputs = Maps.newHashMap();
		initInputs();
		this.outputs = Maps.newHashMap();
		initOutputs();
	}
	
	@Override
	protected Input initializeInput(Dataset inputDS, Schema schema, StreamableDatasetSelection ds, String role) {
		AbstractInitializedRunner.Input input = super.initializeInput(inputDS, schema, ds, role);
		// Only main-role inputs become virtual inputs; inputs with other roles are initialised and
		// returned but not collected.
		if (role.equals("main")) {
			this.virtualInputs.add(input);
			// Self-join: both virtual inputs read the same dataset, so a second reader is needed
			if (this.payload.virtualInputs.get(0).index == this.payload.virtualInputs.get(1).index) {
				this.virtualInputs.add(super.initializeInput(inputDS, schema, ds, role));
			}
		}
		return input;
	}


	@Override
	public void run() throws Exception {
		// Datasets, validation and aliases are handled before any reader is opened, so an invalid
		// payload fails before the engine is built.
		this.helper.initInputDatasets(this.activity, this.payload);
		this.payload.validate();
		this.helper.initAliases(this.payload);

		//--------------------------------------//
		//              Init engine             //
		//--------------------------------------//

		logger.info("Init Fuzzy Join engine");
		this.ioHandler = new IOHandler(this.activity, this.virtualInputs, this.outputs.get("main"), this.payload);
		// Queries and the selector pipeline come from the same IOHandler: the query records here,
		// the candidate records and join description for the selectors.
		this.queries = this.ioHandler.getQueryRecords();
		this.selectorPipeline = new CandidateSelectorPipeline(this.ioHandler.getJoinDesc(), this.ioHandler.getCandidateRecords(), this.debugMode);

		//--------------------------------------//
		//           Process record pairs       //
		//--------------------------------------//

		int numberOfQueries = this.ioHandler.countQueries();
		int countProcessedQueries = 0;
		long lastTime = System.currentTimeMillis();

		// A cached pool creates threads on demand, so a query with many batches can run that many
		// verifier threads at once.
		ExecutorService executorService = Executors.newCachedThreadPool();
		// Progress is logged every this many queries (default 1000) and at the last query.
		int logEveryNQueries = DKUApp.getParams().getIntParam("dku.recipes.fuzzyjoin.logProgressEveryRows", 1000);

		long totalCandidates = 0;
		long totalVerificationTasks = 0;
		try (Writer writer = this.ioHandler.getWriter()) {
			// Invoked in a try-with-resources in order to ensure the Writer is closed at the end of the execution.
			logger.infoV("Executing Fuzzy Join engine for %d rows", numberOfQueries);
			/** Used to store the row ids that need to be written to the dataset */
			Map<Integer, Collection<Integer>> matchedRowsByTable = new HashMap<>();
			try (FuzzyJoinRecords.RecordsIterator queryIterator = queries.iterator()) {
				while (queryIterator.hasNext()) {
					Record query = queryIterator.next();
					if (logger.isTraceEnabled()) {
						logger.trace("Selecting candidates for record " + countProcessedQueries);
					}
					List<Record> candidates = this.selectorPipeline.selectCandidates(query);
					totalCandidates += candidates.size();
					logger.trace(() -> "Got " + candidates.size() + " candidates");
					List<VerifierTask> verifierTasks = buildTasks(query, candidates, writer);
					totalVerificationTasks += verifierTasks.size();
					// invokeAll blocks until every batch of this query has finished, so queries
					// are processed one after another while the batches within a query run in
					// parallel; no candidates means an empty task list and no futures.
					List<Future<Map<Integer, List<Integer>>>> futures = executorService.invokeAll(verifierTasks);
					logger.trace(() -> "Submitted " + verifierTasks.size() + " verification tasks");
					// This query's matches are added to the map shared across all queries before
					// the next query starts.
					writer.populateMatchedRows(matchedRowsByTable, futures);
					logger.trace("Match verification processed");
					countProcessedQueries++;
					lastTime = logProgress(logEveryNQueries, numberOfQueries, countProcessedQueries, totalCandidates, totalVerificationTasks, lastTime);
				}
			}
			// Rows are marked as matches only after the whole query stream is read and its
			// iterator is closed.
			writer.setRowsAsMatch(matchedRowsByTable);
		} finally {
			// shutdown in finally stops the pool even when processing throws; the awaitTermination
			// below runs only on normal completion.
			executorService.shutdown();
		}
		executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	}
	
	private long logProgress(
			int logEveryNQueries,
			int numberOfQueries,
			int totalProcessedQueries,
			long totalCandidates, 
			long totalVerificationTasks, 
			long prevTime
	) {
		// Reports at each multiple of logEveryNQueries and at the final query; with 1000 and 2500
		// queries it logs at 1000, 2000 and 2500.
		if (totalProcessedQueries % logEveryNQueries != 0 && totalProcessedQueries != numberOfQueries) {
			// no progress to report
			return prevTime;
		}
		float progress = (totalProcessedQueries * 100.0f) / numberOfQueries;
		long now = System.currentTimeMillis();
		// Queries since the previous report: a multiple gives the full interval, and the final
		// partial chunk gives the remainder, e.g. 2500 % 1000 = 500.
		int queriesSinceLastTime = (totalProcessedQueries % logEveryNQueries) > 0 ? totalProcessedQueries % logEveryNQueries : logEveryNQueries;
		// Average wall time per query over that window; e.g. 4000 ms over 500 queries gives 8 ms.
		float elaspedTimePerQuery = (now - prevTime) / (float)queriesSinceLastTime; // msec
		logger.debugV(
				"Fuzzy processing: processed=%d total=%d completion=%.2f%% time_per_query=%.3fms total_candidates=%d avg_candidates_per_query=%.1f total_verification_tasks=%d",
				totalProcessedQueries, numberOfQueries, progress, elaspedTimePerQuery, 
				totalCandidates, totalCandidates/(float)totalProcessedQueries,
				totalVerificationTasks
		);
		// The returned time becomes prevTime for the next report; it stays unchanged when nothing
		// was logged.
		return now;
	}

	@Override
	public void notifyBeforeAborting() {
		// The flag is tested and set under the lock, so only the first caller passes this block
		// and later calls return at once.
		synchronized (this) {
			if (this.abortNotified) {
				return;
			}
			this.abortNotified = true;
		}
		notifyBeforeAborting();
	}

	private List<VerifierTask> buildTasks(Record query, List<Record> candidates, Writer writer) {
		List<VerifierTask> tasks = new ArrayList<>();
		for (List<Record> batch : ListUtils.partition(candidates, BATCH_SIZE)) {
			// Each batch gets its own Verifier built from the same join description, while all
			// tasks share the one Writer.
			tasks.add(new VerifierTask(query, batch, new Verifier(this.ioHandler.getJoinDesc()), writer));
		}
		return tasks;
	}

	/**
	 * Verifies one batch of candidates against a single query and returns, per table id, the row
	 * indexes found to match.
	 */
	static class VerifierTask implements Callable<Map<Integer, List<Integer>>> {

		private final Record query;
		private final List<Record> candidates;
		private final Verifier verifier;
		private final Writer writer;

		public VerifierTask(Record query, List<Record> candidates, Verifier verifier, Writer writer) {
			this.query = query;
			this.candidates = candidates;
			this.verifier = verifier;
			this.writer = writer;
		}

		@Override
		public Map<Integer, List<Integer>> call() throws Exception {
			// All results are computed before anything is emitted, so the writer.emit calls for a
			// batch happen together after verification.
			List<Verifier.VerifierResult> results = new ArrayList<>();
			for (Record candidate : this.candidates) {
				results.add(this.verifier.computeMatch(this.query, candidate));
			}
			Map<Integer, List<Integer>> matchedRowsByTable = new HashMap<>();
			for (Verifier.VerifierResult verifierResult : results) {
				writer.emit(verifierResult);
				emitResult(matchedRowsByTable, verifierResult);
			}
			return matchedRowsByTable;
		}
	}

	/**
	 * For a match, adds the candidate's row index under its table and the query's row index under
	 * its table. The query index is appended once per matching candidate, so a query matching
	 * three candidates appears three times. Non-matches add nothing.
	 */
	private static void emitResult(Map<Integer, List<Integer>> matchedRowsByTable, Verifier.VerifierResult verifierResult) {
		if (verifierResult.isMatch) {
			if (!matchedRowsByTable.containsKey(verifierResult.candidate.getTable())) {
				matchedRowsByTable.put(verifierResult.candidate.getTable(), new ArrayList<>());
			}
			matchedRowsByTable.get(verifierResult.candidate.getTable()).add(verifierResult.candidate.getIndex());
			if (!matchedRowsByTable.containsKey(verifierResult.query.getTable())) {
				matchedRowsByTable.put(verifierResult.query.getTable(), new ArrayList<>());
			}
			matchedRowsByTable.get(verifierResult.query.getTable()).add(verifierResult.query.getIndex());
		}
	}

}
