/*
 * Receives batches of rows produced by a Python streaming recipe, already split per output, and
 * writes each output's rows through its own thread to either a dataset stream writer or a
 * streaming-endpoint writer, tracking how far each output has durably committed. The calls go in a
 * fixed order: the constructor creates one thread per output, startPush starts them, and each
 * thread blocks until some caller wins startInitIfNeeded and reports success through notifyInit.
 * Each thread then builds its writer and checkpoint store, reads its last stored checkpoint and
 * signals it has started. After that, giveRowsToProcess feeds every thread one block per batch. An
 * error in any thread cancels all of them through errorPush, which runs only once.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.streamwrite.StreamWriter;
import com.daltetra.dip.datasets.streamwrite.StreamWriterFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.Replayable;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaSimplePuller;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.kafka.SingleValueKafkaFormat;
import com.daltetra.dip.streaming.endpoints.kafka.ToKafkaStreamer;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeParser;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RowsPushingHandler {
	/**
	 * Accepted input formats for date cells coming from Python; the combined formatter below tries
	 * these alternatives when parsing a date string.
	 */
	private static final DateTimeParser []pythonDateParsers = new DateTimeParser[] {
			DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").getParser(),
			DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").getParser(),
			DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").getParser(),
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").getParser(),
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS Z").getParser()
		};
	/**
	 * Built with a null printer, so this formatter can only parse; values without an offset are
	 * read as UTC, and the result is expressed in UTC.
	 */
	public static final DateTimeFormatter pythonDateParser = new DateTimeFormatterBuilder()
		      .append(null, pythonDateParsers).toFormatter().withZone(DateTimeZone.UTC);
	/**
	 * Output form for date cells, printed in UTC; for example "2021-03-04T05:06:07" read by
	 * pythonDateParser prints as "2021-03-04T05:06:07.000Z".
	 */
	public static final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

	/**
	 * One unit of work on a push thread's queue: the rows of one output for one batch, tagged with
	 * that batch's checkpoint. A block with no rows still carries a checkpoint so the thread can
	 * move its committed position.
	 */
	public static class OutputRowsBlock {
		public final String fullId;
		public final List<List<Object>> rows = Lists.newArrayList();
		public final FunctionCheckpoint checkpoint;

		public OutputRowsBlock(String fullId, FunctionCheckpoint checkpoint) {
			this.fullId = fullId;
			this.checkpoint = checkpoint;
		}
		
		public OutputRowsBlock with(List<Object> row) {
			rows.add(row);
			return this;
		}
		
	}
		
	/**
	 * Keyed by output full id and filled only in the constructor, so its size is the number of
	 * threads that waitForAllPushThreadsStarted waits for.
	 */
	private final Map<String, RowsPushingThread> pushThreads = Maps.newHashMap();
	private final Runnable notifyError;
	/**
	 * Set by the first stopPush or errorPush, so the shutdown work runs once even though threads
	 * call errorPush back on the handler.
	 */
	private volatile boolean closed = false;
	/**
	 * Monitor guarding initializing, initDone and pushThreadsStartedCount; every change to them is
	 * followed by notifyAll so all waiting methods recheck their condition.
	 */
	private final Object initLock = new Object();
	private volatile boolean initializing;
	private volatile boolean initDone;
	private volatile int pushThreadsStartedCount = 0;
	
	/**
	 * Builds a thread for each flat output that resolves to a streaming endpoint or a dataset; any
	 * other kind of output gets no thread, so rows sent to it later make giveRowsToProcess throw.
	 * Threads are created here but not started.
	 */
	public RowsPushingHandler(AuthCtx authCtx, String projectKey,
							  SerializedRecipe sr,
							  ComputableFromRefService computableFromRefService,
							  DatasetsDAO datasetsDAO,
							  Runnable notifyError) throws IOException {		
		this.notifyError = notifyError;
		FunctionStreamingFeedParams feedParams = sr.getParamsAs(ContinuousPythonRecipeParams.class).feedParams;
		for (SerializedRecipe.RecipeOutput output: sr.getFlatOutputs()) {
			FunctionStreamingFeedParams.CheckpointingParams checkpointingParams = feedParams.getOutputForRef(output.ref).getTypedParams();
			FlowComputable computable = computableFromRefService.get(projectKey, output.ref);
			RowsPushingThread pushThread = null;
			if (computable instanceof FlowStreamingEndpoint) {
				StreamingEndpoint streamingEndpoint = ((FlowStreamingEndpoint) computable).getStreamingEndpoint();
				pushThread = new StreamingEndpointRowsPushingThread(authCtx, this, streamingEndpoint, checkpointingParams, sr.getFullId());
			} else if (computable instanceof FlowDataset) {
				Dataset dataset = ((FlowDataset) computable).getMandatory(datasetsDAO);
				pushThread = new DatasetRowsPushingThread(authCtx, this, dataset, sr.getFullId(), checkpointingParams);
			}
			if (pushThread != null) {
				pushThreads.put(pushThread.getFullId(), pushThread);
			}
		}		
	}

	
	/**
	 * Lets exactly one caller do the initialization at a time: it returns true to the caller that
	 * must then call notifyInit, blocks other callers while that init runs, and returns false once
	 * init has succeeded. If the initializer reports failure, a blocked caller wakes, gets true
	 * and tries again.
	 */
	public boolean startInitIfNeeded() throws InterruptedException {
		logger.info("Start init if needed thread=" + Thread.currentThread().getId());
		synchronized (initLock) {
			while (!initDone && initializing) {
				initLock.wait();
			}
			logger.info("  > init if needed thread=" + Thread.currentThread().getId() + " initDone=" + initDone);
			if (initDone) {
				return false;
			}
			initializing = true;
			return true;
		}	
	}
	
	/**
	 * Ends an init attempt; done=false only releases the next contender in startInitIfNeeded,
	 * while push threads keep waiting in waitForInitDone until an attempt reports true.
	 */
	public void notifyInit(boolean done) {
		logger.info("Notify init done=" + done + " thread=" + Thread.currentThread().getId());
		synchronized (initLock) {
			initDone = done;
			initializing = false;
			initLock.notifyAll();
		}		
	}

	/**
	 * Called first in every push thread's run, so no writer is built before initialization has
	 * succeeded.
	 */
	public void waitForInitDone() throws InterruptedException {
		logger.info("Wait for init thread=" + Thread.currentThread().getId());
		synchronized (initLock) {
			while (!initDone) {
				initLock.wait();
			}
		}
		logger.info("  > init done thread=" + Thread.currentThread().getId());
	}
	
	public void notifyPushThreadStarted() {						
		logger.info("Notify push thread start thread=" + Thread.currentThread().getId());
		synchronized (initLock) {
			pushThreadsStartedCount++;
			initLock.notifyAll();
		}		
	}

	/**
	 * Returns once every thread has finished its setup in run; a thread that fails before
	 * notifyPushThreadStarted never raises the count, so this wait then does not end by itself.
	 */
	public void waitForAllPushThreadsStarted() throws InterruptedException {
		logger.info("Wait for push threads thread=" + Thread.currentThread().getId());
		synchronized (initLock) {
			while (pushThreadsStartedCount < pushThreads.size()) {
				initLock.wait();
			}
		}
		logger.info("   > waited for push threads thread=" + Thread.currentThread().getId());
	}
	
	/**
	 * Works out the resume points from what each output has stored. Each stored checkpoint carries
	 * in min the lowest committed position across outputs at the time it was written, so the
	 * greatest such min is a floor, and any stored checkpoint below it is dropped. The rest are
	 * sorted with FunctionCheckpoint.compareTo, and entries with the same run and idx are
	 * collapsed. For example, if two outputs both stored run 3 idx 7 and a third stored a
	 * checkpoint ranked below the floor, the result is a single run 3 idx 7 entry.
	 */
	public List<FunctionCheckpoint> readLastCheckpointStored() throws Exception {
		List<FunctionCheckpoint> checkpoints = Lists.newArrayList();
		for (Map.Entry<String, RowsPushingThread> pushThreadEntry : pushThreads.entrySet()) {
			RowsPushingThread pushThread = pushThreadEntry.getValue();
			// The first call per thread may open that output's writer only to read its stored
			// state; the value is then cached for the thread's own run.
			FunctionCheckpoint lastCommitted = pushThread.getLastCheckpointStored();
			if (lastCommitted != null) {
				checkpoints.add(lastCommitted);
			}
		}
		
		logger.info("Retrieved last offsets are " + JSON.pretty(checkpoints));
		
		FunctionCheckpoint checkpointLowerBound = null;
		for (FunctionCheckpoint checkpoint : checkpoints) {
			FunctionCheckpoint minCheckpoint = checkpoint.min;
			if (minCheckpoint == null) {
				continue;
			}
			// Keeps the greatest min seen, not the smallest, so the floor is the most advanced
			// position known to be committed on every output.
			if (checkpointLowerBound == null || minCheckpoint.compareTo(checkpointLowerBound) > 0) {
				checkpointLowerBound = minCheckpoint;
			}
		}
		
		List<FunctionCheckpoint> filteredCheckpoints = Lists.newArrayList();
		if (checkpointLowerBound != null) {		
			for (FunctionCheckpoint checkpoint : checkpoints) {
				if (checkpointLowerBound.compareTo(checkpoint) <= 0) {
					filteredCheckpoints.add(checkpoint);
				}
			}
		} else {
			filteredCheckpoints.addAll(checkpoints);
		}
		
		// Zero or one checkpoint needs neither sorting nor deduplication.
		if (filteredCheckpoints.size() <= 1) {
			return filteredCheckpoints;
		}
		
		Collections.sort(filteredCheckpoints, new Comparator<FunctionCheckpoint>() {
			@Override
			public int compare(FunctionCheckpoint a, FunctionCheckpoint b) {
				return a.compareTo(b);
			}			
		});
		
		// Sentinels that no real run or idx matches, so the first sorted checkpoint is always
		// kept; after sorting, duplicates are adjacent, so comparing only with the previous entry
		// is enough.
		long lastRun = -1;
		long lastIdx = -1;
		List<FunctionCheckpoint> uniqueCheckpoints = Lists.newArrayList();
		for(FunctionCheckpoint checkpoint : filteredCheckpoints) {
			if (checkpoint.run == lastRun && checkpoint.idx == lastIdx) {
				continue;
			}
			uniqueCheckpoints.add(checkpoint);
			lastRun = checkpoint.run;
			lastIdx = checkpoint.idx;
		}		
		return uniqueCheckpoints;
	}
	
	/**
	 * Returns the committed checkpoint with the lowest idx across threads, ignoring run. A null
	 * from a thread is skipped unless every thread is null; for example, committed idx values 4,
	 * null and 9 give 4. The result is a new object, so giveRowsToProcess can set min on it
	 * without touching a thread's own checkpoint.
	 */
	public FunctionCheckpoint getCommittedUpTo() throws Exception {
		FunctionCheckpoint minCheckpoint = null;
		for (Map.Entry<String, RowsPushingThread> pushThreadEntry : pushThreads.entrySet()) {
			RowsPushingThread pushThread = pushThreadEntry.getValue();
			FunctionCheckpoint checkpoint = pushThread.getCommittedUpTo();
			if (minCheckpoint == null || (checkpoint != null && checkpoint.idx < minCheckpoint.idx)) {
				minCheckpoint = checkpoint;
			}
		}
		return minCheckpoint == null ? null : new FunctionCheckpoint(minCheckpoint);
	}
	
	/**
	 * Schemas are set in each thread's initRun, so before that the map holds null values.
	 */
	public Map<String, Schema> getSchemas() throws IOException {
		Map<String, Schema> schemas = Maps.newHashMap();
		for (RowsPushingThread pushThread : pushThreads.values()) {
			schemas.put(pushThread.fullId, pushThread.schema);
		}
		return schemas;
	}
	
	/**
	 * Copies the batch checkpoint and records in min how far all outputs have committed, so a
	 * checkpoint stored later carries that floor for readLastCheckpointStored. Each output with
	 * rows gets a block, and queue.put blocks while a thread already has 10 blocks waiting, which
	 * slows the caller down to the slowest output. An unknown output throws, but blocks already
	 * queued for earlier outputs stay queued.
	 */
	public void giveRowsToProcess(RowsSplittingHandler.OutputRowsBatch batch) throws Exception {
		FunctionCheckpoint currentCheckpoint = new FunctionCheckpoint(batch.checkpoint);
		currentCheckpoint.min = getCommittedUpTo();
		logger.info("Write up to current=" + JSON.json(currentCheckpoint));
		
		Set<String> untouched = Sets.newHashSet(pushThreads.keySet());
		for (Map.Entry<String, List<List<Object>>> rowsBlockEntry : batch.rows.entrySet()) {
			String fullId = rowsBlockEntry.getKey();
			OutputRowsBlock rowsBlock = new OutputRowsBlock(fullId, currentCheckpoint);				
			rowsBlock.rows.addAll(rowsBlockEntry.getValue());
			
			RowsPushingThread pushThread = pushThreads.get(fullId);
			if (pushThread != null) {
				pushThread.queue.put(rowsBlock);
				untouched.remove(fullId);
			} else {
				throw new Exception("Attempted to write data to unknown output " + fullId);
			}

		}
		
		// Outputs with no rows in this batch still get an empty block with the same checkpoint, so
		// they can advance their committed position and do not hold back getCommittedUpTo.
		for (String fullId : untouched) {
			OutputRowsBlock rowsBlock = new OutputRowsBlock(fullId, currentCheckpoint);
			RowsPushingThread pushThread = pushThreads.get(fullId);			
			pushThread.queue.put(rowsBlock);		
		}
	}
	
	/**
	 * Starts every thread; each then waits in run until initialization is done.
	 */
	public void startPush() throws Exception {
		for(RowsPushingThread pushThread : pushThreads.values()) {
			pushThread.startPush();
		}
	}
	
	/**
	 * Asks each thread to finish normally, which closes or post-processes its writer.
	 */
	public void stopPush() {
		logger.info("Stop push closed=" + closed + " on " + this);
		if (closed) {
			// already stopped
			return;
		}
		closed = true;
		for(RowsPushingThread pushThread : pushThreads.values()) {
			pushThread.stopPush();
		}
	}
	
	/**
	 * Runs the error callback once, then cancels every thread. A thread's errorPush calls back
	 * into this method, but closed is already set by then, so that call returns at once.
	 */
	public void errorPush() {
		logger.info("Error push closed=" + closed + " on " + this);
		if (closed) {
			// already ended
			return;
		}
		closed = true;
		if (notifyError != null) {
			notifyError.run();
		}
		for(RowsPushingThread pushThread : pushThreads.values()) {
			pushThread.errorPush();
		}
	}

	/**
	 * Passed to every thread, which uses it in run to skip blocks already covered by its stored
	 * checkpoint.
	 */
	public void setFunctionCheckpointComparator(FunctionCheckpointComparator functionCheckpointComparator) {
		for (RowsPushingThread t : pushThreads.values()) {
			t.setFunctionCheckpointComparator(functionCheckpointComparator);
		}
	}

	
	/**
	 * Base for one output's push thread: it owns the output's queue, schema and checkpoint store,
	 * and subclasses supply the writer, its setup and the stored-checkpoint lookup. Spring fields
	 * are injected in the constructor through SpringUtils.
	 */
	private static abstract class RowsPushingThread extends Thread {
		@Autowired
		protected TransactionService transactionService;

		protected final RowsPushingHandler handler;
		private final String fullId;
		/**
		 * Bounded at 10 blocks, so producers block in giveRowsToProcess instead of letting
		 * unwritten rows pile up.
		 */
		private final LinkedBlockingQueue<OutputRowsBlock> queue = new LinkedBlockingQueue<>(10);
		protected OffsetStoringAble offsetStoringAble;
		protected Schema schema;
		protected final ColumnFactory cf;
		private final RowFactory rf;
		private FunctionCheckpointComparator functionCheckpointComparator;
		/**
		 * True once rows have been pushed and the checkpoint store has not yet confirmed them;
		 * while set, empty blocks must not move committedUpTo ahead of data still pending.
		 */
		private boolean hasUncommittedRows = false;
		/**
		 * Read by the handler's threads and written by this one, hence the synchronized accessors.
		 */
		private FunctionCheckpoint committedUpTo;
		protected volatile boolean closed = false;
		private boolean hasReadLastCheckpointStored;
		private FunctionCheckpoint lastCheckpointStored;
		
		public RowsPushingThread(String fullId,	RowsPushingHandler handler) {
			super("rows-push-thread-" + fullId);
			this.fullId = fullId;
			this.handler = handler;
			cf = new StreamColumnFactory();
			rf = new StreamRowFactory();
			
			SpringUtils.getInstance().autowire(this);			
		}
		

		/**
		 * Fetches the stored checkpoint at most once and caches it, even when it is null, so the
		 * handler's readLastCheckpointStored and this thread's run see the same value.
		 */
		public FunctionCheckpoint getLastCheckpointStored() throws Exception {
			if (!hasReadLastCheckpointStored) {
				lastCheckpointStored = fetchLastCheckpointStored();
				hasReadLastCheckpointStored = true;
			}
			return lastCheckpointStored;
			
		}

		protected abstract FunctionCheckpoint fetchLastCheckpointStored() throws Exception;


		public void setFunctionCheckpointComparator(FunctionCheckpointComparator functionCheckpointComparator) {
			this.functionCheckpointComparator = functionCheckpointComparator;
		}


		public String getFullId() {
			return fullId;
		}

		
		public synchronized FunctionCheckpoint getCommittedUpTo() {
			return committedUpTo;
		}

		public synchronized void setCommittedUpTo(FunctionCheckpoint committedUpTo) {
			this.committedUpTo = committedUpTo;
		}


		/**
		 * The setup order matters: initRun must run after handler init, and committedUpTo is
		 * seeded with the stored checkpoint before the thread reports it has started, so
		 * getCommittedUpTo is meaningful once all threads are up. Any failure, including an
		 * interrupt while waiting on the queue, cancels through errorPush; the finally stopPush
		 * then returns at once because closed is already set.
		 */
		@Override
		public void run() {
			try {						
				handler.waitForInitDone();

				initRun();

				FunctionCheckpoint lastCheckpointStored = getLastCheckpointStored();

				setCommittedUpTo(lastCheckpointStored);

				handler.notifyPushThreadStarted();
				
				logger.info(fullId + " - Suppress until " + JSON.json(lastCheckpointStored));
				while (!closed) {
					
					OutputRowsBlock rowsBlock = queue.take();
					
					// On restart, blocks are skipped while the comparator says the stored
					// checkpoint is past them. The first block not skipped clears the stored
					// value, so later blocks are never compared. Without a comparator, the first
					// block clears it.
					if (lastCheckpointStored != null) {
						if (functionCheckpointComparator != null && 
								functionCheckpointComparator.lastStoredIsPastCurrent(lastCheckpointStored, rowsBlock.checkpoint)) {
							logger.info(fullId + " - Already committed past " + JSON.json(rowsBlock.checkpoint) + ", skipping");
							continue;
						} else {
							logger.info(fullId + " - Passed the last commit point");
							lastCheckpointStored = null; // no need to compare anymore
						}
					}
					

					// An empty block advances the committed position directly only when no earlier
					// rows await confirmation.
					if (rowsBlock.rows.isEmpty()) {
						if (!hasUncommittedRows) {
							// nothing uncommitted
							setCommittedUpTo(rowsBlock.checkpoint);
						}

					} else {
						hasUncommittedRows = true;
						if (RowsPushingHandler.logger.isTraceEnabled()) {
							RowsPushingHandler.logger.trace("Push " + rowsBlock.rows.size() + " rows to " + getFullId());
						}
						for(List<Object> row : rowsBlock.rows) {
							// Cells are mapped to columns by position in the output's schema.
							pushRow(cellsToRow(row, schema));
						}						
					}
					// The row count lets the store decide whether to persist now; on true,
					// everything pushed so far counts as committed up to this block's checkpoint.
					if (offsetStoringAble.newCheckpoint(rowsBlock.rows.size(), rowsBlock.checkpoint)) {
						logger.info(fullId + " - + committed up to " + JSON.json(rowsBlock.checkpoint));
						hasUncommittedRows = false; // nothing left uncommitted
						setCommittedUpTo(rowsBlock.checkpoint);
					}
				}
			} catch (InterruptedException e) {
				RowsPushingHandler.logger.error("Stopped rows push", e);
				errorPush();
			} catch (Exception e) {
				RowsPushingHandler.logger.error("Error rows push", e);
				errorPush();
			} finally {
				stopPush();
			}
		}
		
		protected abstract void initRun() throws Exception;
		
		public abstract void pushRow(Row row) throws Exception;
				

		/**
		 * Converts one positional list of Python cells into a row. Cell i goes to schema column i,
		 * so extra cells raise an index error and missing cells leave columns unset. Integers
		 * become longs. Floating values and BigDecimal become doubles only for floating-point
		 * columns and are truncated otherwise, so 3.7 sent to an integer column is stored as 3.
		 * Numbers are checked before the date case, so a number in a DATE column is stored as a
		 * long.
		 */
		private Row cellsToRow(List<Object> cells, Schema schema) throws IOException {
			Row row = rf.row();
			for (int i = 0; i < cells.size(); i++) {
				SchemaColumn sc = schema.columns.get(i);
				Object v = cells.get(i);
				Column c = cf.column(sc.getName());
				if (v == null) {
					row.empty(c);
				} else if (v instanceof Boolean) {
					row.put(c, ((Boolean)v).booleanValue());
				} else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
					row.put(c, ((Number)v).longValue());
				} else if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) {
					if (sc.getType().isFloatingPoint()) {
						row.put(c, ((Number)v).doubleValue());
					} else {
						row.put(c, ((Number)v).longValue());
					}
				} else if (sc.getType() == Type.DATE) {
					// Pandas "NaT" and any string the date parser rejects are stored as empty
					// rather than failing the row.
					if("NaT".equals(v)) { // Pandas not a time
						row.empty(c);
					} else {
						try {
							row.put(c, isoFormatter.print(pythonDateParser.parseDateTime(v.toString())));
						} catch(IllegalArgumentException e) {
							row.empty(c);
						}
					}
				} else {
					row.put(c, v.toString());
				}
			}
			return row;
		}

		
		/**
		 * Thread.start, so a second call throws IllegalThreadStateException.
		 */
		public void startPush() throws Exception {
			start();
		}
		
		public abstract void stopPush();
		public abstract void errorPush();
	}
	
	/**
	 * Writes one output's rows to a dataset through a StreamWriter, keeping checkpoints in the
	 * dataset's writer state, in a file, or not at all, depending on the recipe's checkpointing
	 * parameters.
	 */
	private static class DatasetRowsPushingThread extends RowsPushingThread {
		@Autowired private DatasetsDAO datasetsDAO;
		private final AuthCtx authCtx;
		private final String sourceId;
		private final FunctionStreamingFeedParams.CheckpointingParams checkpointingParams;
		private StreamWriter writer;

		/**
		 * Bundles the dataset, writer and checkpoint store so that both the checkpoint lookup and
		 * initRun can use one build routine.
		 */
		private static class OneInit {
			Dataset dataset;
			StreamWriter writer;
			OffsetStoringAble offsetStoringAble;
		}
		
		public DatasetRowsPushingThread(AuthCtx authCtx, RowsPushingHandler handler,
										Dataset dataset,
										String sourceId,
										FunctionStreamingFeedParams.CheckpointingParams checkpointingParams) {
			super(dataset.getFullName(), handler);
			this.authCtx = authCtx;
			this.sourceId = sourceId;
			this.checkpointingParams = checkpointingParams;
		}
		
		/**
		 * Builds a throwaway writer only to read the recorded state, and closes it whatever
		 * happens.
		 */
		@Override
		protected FunctionCheckpoint fetchLastCheckpointStored() throws Exception {
			OneInit oneInit = buildWriterAndOffsetHandler();
			try {
				return oneInit.offsetStoringAble.readLastCheckpointStored();
			} finally {
				oneInit.writer.close();
			}
		}
		
		@Override
		public void initRun() throws Exception {
			OneInit oneInit = buildWriterAndOffsetHandler();
			schema = oneInit.dataset.getSchema();
			writer = oneInit.writer;
			offsetStoringAble = oneInit.offsetStoringAble;
		}

		/**
		 * Loads the dataset inside the current transaction when one is attached, otherwise inside
		 * a short read transaction. The checkpoint store is chosen from the parameter type; any
		 * other type, or null, uses the store that keeps nothing.
		 */
		private OneInit buildWriterAndOffsetHandler() throws Exception {

			OneInit ret = new OneInit();
			SerializedDataset sd;
			if (TransactionContext.hasAttachedTransaction()) {
				sd = datasetsDAO.getMandatoryUnsafe(AnyLoc.resolveFull(getFullId()));
			} else {
				try (Transaction t = transactionService.beginRead()) {
					sd = datasetsDAO.getMandatoryUnsafe(AnyLoc.resolveFull(getFullId()));
				}
			}
			ret.dataset = Dataset.fromSerialized(getFullId(), sd);			
			DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, ret.dataset);		
			
			ret.writer = StreamWriterFactory.build(authCtx, datasetHandler, sourceId,0);
			ret.writer.setColumnFactory(cf);
			
			if (checkpointingParams instanceof FunctionStreamingFeedParams.DatasetCheckpointingParams) {
				FunctionStreamingFeedParams.DatasetCheckpointingParams datasetCheckpointingParams = 
						(FunctionStreamingFeedParams.DatasetCheckpointingParams) checkpointingParams;
				logger.info("Checkpointing in dataset every " + datasetCheckpointingParams.checkpointInterval + " ms or " + datasetCheckpointingParams.checkpointMaxRows + " rows");
				ret.offsetStoringAble = new StreamWriterCheckpointStorer(ret.writer, datasetCheckpointingParams.checkpointInterval, datasetCheckpointingParams.checkpointMaxRows);
			} else if (checkpointingParams instanceof FunctionStreamingFeedParams.FileCheckpointingParams) {
				FunctionStreamingFeedParams.FileCheckpointingParams fileCheckpointingParams = 
						(FunctionStreamingFeedParams.FileCheckpointingParams) checkpointingParams;
				logger.info("Checkpointing with file every " + fileCheckpointingParams.checkpointInterval + " ms or " + fileCheckpointingParams.checkpointMaxRows + " rows");
				try {
					ret.offsetStoringAble = new FileCheckpointStorer(fileCheckpointingParams.path, fileCheckpointingParams.checkpointInterval, fileCheckpointingParams.checkpointMaxRows);
				} catch (IllegalArgumentException e) {
					ret.writer.cancel();
					throw e;
				}
			} else {
				logger.info("No checkpointing settings defined (" + JSON.json(checkpointingParams) + "), using default values");
				ret.offsetStoringAble = new OffsetDummyNonStoring();
			}
			return ret;
		}
		
		@Override
		public void pushRow(Row row) throws Exception {
			writer.append(row);
		}
		
		/**
		 * Closes the writer once; a failure is only logged, so shutdown of the remaining threads
		 * goes on.
		 */
		@Override
		public void stopPush() {
			if (closed) {
				return;
			}
			closed = true;
			
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				logger.warn("Failed to close push to dataset", e);
			}
		}
		
		/**
		 * Cancels the writer instead of closing it, then spreads the failure to the handler and so
		 * to all other outputs.
		 */
		@Override
		public void errorPush() {
			if (closed) {
				return;
			}
			closed = true;
			
			try {
				if (writer != null) {
					writer.cancel();
				}
			} catch (Exception e) {
				logger.warn("Failed to close push to dataset", e);
			}
			handler.errorPush();
		}
	}
	
	/**
	 * Writes one output's rows to a streaming endpoint, keeping checkpoints in Kafka transactions,
	 * in a file, or not at all.
	 */
	private static class StreamingEndpointRowsPushingThread extends RowsPushingThread {
		@Autowired private StreamingEndpointsDAO streamingEndpointsDAO;

		private final AuthCtx authCtx;
		private final FunctionStreamingFeedParams.CheckpointingParams checkpointingParams;
		private final String sourceId;
		private StreamingEndpointSimpleWriter writer;		

		private static class OneInit {
			StreamingEndpoint streamingEndpoint;
			StreamingEndpointSimpleWriter writer;
			OffsetStoringAble offsetStoringAble;
		}

		public StreamingEndpointRowsPushingThread(AuthCtx authCtx,
												  RowsPushingHandler handler,
												  StreamingEndpoint streamingEndpoint,
												  FunctionStreamingFeedParams.CheckpointingParams checkpointingParams,
												  String sourceId) {
			super(streamingEndpoint.getFullId(), handler);
			this.authCtx = authCtx;					
			this.checkpointingParams = checkpointingParams;
			this.sourceId = sourceId;
		}

		/**
		 * Builds a throwaway writer to read the stored checkpoint and cancels it afterwards.
		 */
		@Override
		protected FunctionCheckpoint fetchLastCheckpointStored() throws Exception {
			OneInit oneInit = buildWriterAndOffsetHandler();
			try {
				return oneInit.offsetStoringAble.readLastCheckpointStored();
			} finally {
				oneInit.writer.cancel();
			}
		}
		
		/**
		 * init is called only after the checkpoint store is built, so Kafka transactional settings
		 * applied by that store's constructor are already in place.
		 */
		@Override
		public void initRun() throws Exception {
			OneInit oneInit = buildWriterAndOffsetHandler();
			schema = oneInit.streamingEndpoint.schema;
			writer = oneInit.writer;
			offsetStoringAble = oneInit.offsetStoringAble;
			writer.init();
		}
		
		
		private OneInit buildWriterAndOffsetHandler() throws Exception {
			OneInit ret = new OneInit();
			if (TransactionContext.hasAttachedTransaction()) {
				ret.streamingEndpoint = streamingEndpointsDAO.getMandatoryUnsafe(AnyLoc.resolveFull(getFullId()));
			} else {
				try (Transaction t = transactionService.beginRead()) {
					ret.streamingEndpoint = streamingEndpointsDAO.getMandatoryUnsafe(AnyLoc.resolveFull(getFullId()));
				}
			}

			ret.writer = StreamingEndpointsRegistry.getMeta(ret.streamingEndpoint).getSimpleWriter(authCtx, ret.streamingEndpoint, cf, new WarningsContext());
			// Kafka transaction checkpointing needs a ToKafkaStreamer writer, since checkpoints
			// are committed in the same transaction as the rows; any other writer type fails
			// setup.
			if (checkpointingParams instanceof FunctionStreamingFeedParams.KafkaTransactionCheckpointingParams) {
				FunctionStreamingFeedParams.KafkaTransactionCheckpointingParams kafkaTransactionCheckpointingParams =
						(FunctionStreamingFeedParams.KafkaTransactionCheckpointingParams) checkpointingParams;
				if (!(ret.writer instanceof ToKafkaStreamer)) {
					throw new IllegalArgumentException("Cannot use Kafka transactions on " + ret.writer.getClass().getCanonicalName());
				}
				logger.info("Checkpointing with kafka every " + kafkaTransactionCheckpointingParams.checkpointInterval + " ms");
				ret.offsetStoringAble = new KafkaTransationCheckpointStorer(authCtx, ret.streamingEndpoint, sourceId, (ToKafkaStreamer) ret.writer, kafkaTransactionCheckpointingParams.checkpointTopic, kafkaTransactionCheckpointingParams.checkpointInterval);
			} else if (checkpointingParams instanceof FunctionStreamingFeedParams.FileCheckpointingParams) {
				FunctionStreamingFeedParams.FileCheckpointingParams fileCheckpointingParams =
						(FunctionStreamingFeedParams.FileCheckpointingParams) checkpointingParams;
				logger.info("Checkpointing with file every " + fileCheckpointingParams.checkpointInterval + " ms or " + fileCheckpointingParams.checkpointMaxRows + " rows");
				ret.offsetStoringAble = new FileCheckpointStorer(fileCheckpointingParams.path, fileCheckpointingParams.checkpointInterval, fileCheckpointingParams.checkpointMaxRows);
			} else {
				logger.info("No checkpointing settings defined (" + JSON.json(checkpointingParams) + "), using default values");
				ret.offsetStoringAble = new OffsetDummyNonStoring();
			}
			return ret;
		}
		
		@Override
		public void pushRow(Row row) throws Exception {
			writer.processRow(row);
		}

		/**
		 * Normal end: lets the writer run its post-processing; a failure is only logged.
		 */
		@Override
		public void stopPush() {
			if (closed) {
				return;
			}
			closed = true;

			try {
				if (writer != null) {
					writer.postProcess();
				}
			} catch (Exception e) {
				logger.warn("Failed to close push to dataset", e);
			}
		}

		/**
		 * Cancels the writer, then spreads the failure to the handler.
		 */
		@Override
		public void errorPush() {
			if (closed) {
				return;
			}
			closed = true;

			try {
				if (writer != null) {
					writer.cancel();
				}
			} catch (Exception e) {
				logger.warn("Failed to close push to dataset", e);
			}
			handler.errorPush();
		}
	}
	/**
	 * Stores nothing, so a restart never skips blocks, and reports every block as committed at
	 * once.
	 */
	private static class OffsetDummyNonStoring implements OffsetStoringAble {
		@Override
		public FunctionCheckpoint readLastCheckpointStored() {
			return null;
		}
		
		@Override
		public boolean newCheckpoint(int emitted, FunctionCheckpoint checkpoint) {
			return true;
		}
	}

	/**
	 * Persists the checkpoint through the dataset writer's own state. It counts rows since the
	 * last save and saves when the count exceeds checkpointMaxRows, or when checkpointInterval ms
	 * have passed and at least one row arrived. With a maximum of 1000, blocks of 600 and then 500
	 * trigger a save on the second block (1100 > 1000), while exactly 1000 rows alone do not.
	 */
	private static  class StreamWriterCheckpointStorer implements OffsetStoringAble {
		private final StreamWriter writer;
		private final long checkpointInterval;
		private final long checkpointMaxRows;
		private long lastEmitted = System.currentTimeMillis();
		private long emitted = 0;

		public StreamWriterCheckpointStorer(StreamWriter writer,
											long checkpointInterval,
											long checkpointMaxRows) {
			this.writer = writer;
			this.checkpointInterval = checkpointInterval;
			this.checkpointMaxRows = checkpointMaxRows;			
		}

		/**
		 * Blank recorded state means no checkpoint has been written yet.
		 */
		@Override
		public FunctionCheckpoint readLastCheckpointStored() throws Exception {			
			String state = writer.getRecordedState();
			return StringUtils.isNotBlank(state) ? JSON.parse(state, FunctionCheckpoint.class) : null;
		}
		
		@Override
		public boolean newCheckpoint(int nRows, FunctionCheckpoint checkpoint) throws Exception {
			emitted += nRows;

			// check if we need to checkpoint
			if (emitted > checkpointMaxRows || (System.currentTimeMillis() - lastEmitted > checkpointInterval && emitted > 0)) {
				writer.checkpoint(JSON.json(checkpoint));
				emitted = 0;
				lastEmitted = System.currentTimeMillis();
				return true;
			}			
			return false;
		}
	}

	/**
	 * Persists the checkpoint as JSON in a file, using the same row-count and interval rule as the
	 * dataset writer store.
	 */
	private static class FileCheckpointStorer implements OffsetStoringAble {
		private final long checkpointInterval;
		private final long checkpointMaxRows;
		private final File checkpointFile;

		private long lastEmitted = System.currentTimeMillis();
		private long emitted = 0;

		public FileCheckpointStorer(String path, long checkpointInterval, long checkpointMaxRows) {
			if (StringUtils.isBlank(path)) {
				throw new IllegalArgumentException("Path to store checkpoint is not defined");
			}

			this.checkpointInterval = checkpointInterval;
			this.checkpointMaxRows = checkpointMaxRows;

			File file = new File(path);
			// A path naming an existing directory stores into checkpoint.json inside it; any other
			// path is the checkpoint file itself.
			this.checkpointFile = file.exists() && file.isDirectory() ? new File(file, "checkpoint.json") : file;
		}

		@Override
		public FunctionCheckpoint readLastCheckpointStored() throws Exception {
			// An unreadable or corrupt file is treated as having no checkpoint, so the output
			// resumes without skipping.
			if (checkpointFile.exists()) {
				try {
					return JSON.parseFile(checkpointFile, FunctionCheckpoint.class);
				} catch (Exception e) {
					logger.warn("Unable to read checkpoint, assuming none", e);
				}
			}
			return null;
		}

		@Override
		public boolean newCheckpoint(int nRows, FunctionCheckpoint checkpoint) throws Exception {
			emitted += nRows;

			// check if we need to checkpoint
			if (emitted > checkpointMaxRows || (System.currentTimeMillis() - lastEmitted > checkpointInterval && emitted > 0)) {

				File checkpointDir = checkpointFile.getParentFile();

				if (!checkpointDir.exists()) {
					DKUFileUtils.mkdirsParent(checkpointFile);
				}

				// Writing to a side file and then renaming it means a crash mid-write leaves the
				// previous checkpoint file intact.
				File tempFile = new File(checkpointDir, "_checkpoint.json");
				JSON.prettyToFile(checkpoint, tempFile);

				// rename does not replace an existing file on Windows
				if (DKUtils.isOsWindows()) {
					if (checkpointFile.exists()) {
						Files.delete(checkpointFile.toPath());
					}
				}

				// A failed rename throws, which ends the push thread through errorPush.
				if (!tempFile.renameTo(checkpointFile)) {
					throw new Exception("Unable to checkpoint output");
				}
				emitted = 0;
				lastEmitted = System.currentTimeMillis();
				return true;
			}
			return false;
		}
	}

	/**
	 * Stores checkpoints as Kafka records in a separate checkpoint topic, written in the same
	 * transaction as the output rows. The key joins the recipe id and the endpoint id with a
	 * space, so several outputs can share one topic. Saving is based only on elapsed time; the row
	 * count is ignored.
	 */
	private static class KafkaTransationCheckpointStorer implements OffsetStoringAble {
		private final AuthCtx authCtx;
		private final StreamingEndpoint checkpointStreamingEndpoint;
		private final long checkpointInterval;
		private final ToKafkaStreamer writer;
		private final String checkpointKey;

		private long lastEmitted = System.currentTimeMillis();

		public KafkaTransationCheckpointStorer(AuthCtx authCtx,
											   StreamingEndpoint streamingEndpoint,
											   String recipeFullId,
											   ToKafkaStreamer writer,
											   String checkpointTopic,
											   long checkpointInterval) {
			this.authCtx = authCtx;
			this.checkpointStreamingEndpoint = makeCheckpointStreamingEndpoint(streamingEndpoint, checkpointTopic);
			this.writer = writer;
			this.checkpointInterval = checkpointInterval;
			// Puts the writer into transactional mode under this key before initRun calls its
			// init.
			this.checkpointKey = recipeFullId + " " + streamingEndpoint.getFullId();
			String expandedTopic = StreamingEndpointsRegistry.getMeta(checkpointStreamingEndpoint)
					.getExpandedParams(authCtx, checkpointStreamingEndpoint.projectKey, checkpointStreamingEndpoint, KafkaStreamingEndpointParams.class)
					.topic;
			writer.withTransactional(checkpointKey, expandedTopic);
		}

		/**
		 * Deep-copies the endpoint so the output's own parameters are unchanged, then points the
		 * copy at the checkpoint topic with single string values in column "v" and keys in column
		 * "k". The read_uncommitted isolation level makes its consumer also return records from
		 * transactions that were not committed.
		 */
		private StreamingEndpoint makeCheckpointStreamingEndpoint(StreamingEndpoint streamingEndpoint, String checkpointTopic) {
			StreamingEndpoint se = JSON.deepCopy(streamingEndpoint);
			KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
			params.topic = checkpointTopic;
			SingleValueKafkaFormat.SingleValueKafkaFormatParams fp = new SingleValueKafkaFormat.SingleValueKafkaFormatParams();
			fp.columnType = SingleValueKafkaFormat.KeyType.STRING;
			fp.columnName = "v";
			SingleValueKafkaFormat.SingleValueKafkaFormatParams kfp = new SingleValueKafkaFormat.SingleValueKafkaFormatParams();
			kfp.columnType = SingleValueKafkaFormat.KeyType.STRING;
			kfp.columnName = "k";
			params.formatType = "single";
			params.formatParams = JSON.toJsonObject(fp);
			params.keyFormatType = "single";
			params.keyFormatParams = JSON.toJsonObject(kfp);
			params.consumerParams.properties.add(new SimpleKeyValue("isolation.level", "read_uncommitted"));
			return se;
		}

		/**
		 * Reads the checkpoint topic from the beginning until the puller reports it has passed the
		 * committed offsets, keeping the value of the last record whose key matches; no match
		 * means no checkpoint.
		 */
		@Override
		public FunctionCheckpoint readLastCheckpointStored() throws Exception {
			try (KafkaSimplePuller puller = (KafkaSimplePuller) StreamingEndpointsRegistry.getMeta(checkpointStreamingEndpoint).getSimplePuller(authCtx, checkpointStreamingEndpoint, false)) {

				StreamColumnFactory cf = new StreamColumnFactory();
				puller.init(cf, new StreamRowFactory(), checkpointStreamingEndpoint.schema, Replayable.BOS);

				String last = null;
				long cnt = 0;
				while(!puller.hasPassedCommittedOffsets()) {
					StreamingEndpointSimplePuller.RowsPulled pulled = puller.next();
					for (com.daltetra.dip.datalayer.Row row : pulled.rows) {
						if (checkpointKey.equals(row.get(cf.column("k")))) {
							last = row.get(cf.column("v"));
						}
						cnt++;
					}
				}

				logger.info("Read " + cnt + " messages to retrieve last checkpoint : " + last);
				return last == null ? null : JSON.parse(last, FunctionCheckpoint.class);
			}
		}

		/**
		 * Once the interval has passed, adds the checkpoint to the open transaction and commits
		 * it, so the rows pushed since the last commit and their checkpoint become visible
		 * together. This happens even if no rows were pushed.
		 */
		@Override
		public boolean newCheckpoint(int nRows, FunctionCheckpoint checkpoint) throws Exception {
			// check if we need to checkpoint
			if (System.currentTimeMillis() - lastEmitted > checkpointInterval) {
				writer.addToCurrentTransaction(checkpointKey, JSON.json(checkpoint));
				writer.commitAndRenewTransaction();
				lastEmitted = System.currentTimeMillis();
				return true;
			}
			return false;
		}
	}

	
    /**
     * Shared by the handler and all nested thread and store classes.
     */
    private static Logger logger = Logger.getLogger("dip.streaming.function.rows.push");
}
