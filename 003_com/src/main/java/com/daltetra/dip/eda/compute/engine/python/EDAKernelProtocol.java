/*
 * Drives the EDA Python kernel through request/response exchanges on its link: each step sends a
 * typed JSON command and then blocks for one expected typed response. Loading a sample file or a
 * dataset follows the same sequence. It sends LoadDataset with the schema and waits for
 * WaitingForData. It then streams the bytes through an in-memory pipe, with a producer thread
 * writing and a second thread sending, and waits for DatasetReceived. Computations are sent in
 * chunks of CHUNK_SIZE, and their results are reassembled in input order. One lock serializes
 * every exchange, and the public load and compute methods close the kernel on any failure before
 * wrapping it in a CodedException.
 */
package com.daltetra.dip.eda.compute.engine.python;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.jspecify.annotations.Nullable;

/** 
 * Implements the message-based communication protocol for the EDA Python kernel server (see daltetra.eda.server)
 */
public class EDAKernelProtocol implements ComputationRunner {
	public static final String PYTHON_MODULE = "daltetra.eda.server";
		
	private final SimplePythonKernel simplePythonKernel;
	
	/**
	 * Used in three places: the gzip read buffer, the copy buffer of the sample producer and the
	 * capacity of both pipes.
	 */
	static final int BUFFER_SIZE = 10 * 1024;
	/**
	 * Number of computations sent per Compute request; doChunkedMultiComputation also advances its
	 * progress counter by this step.
	 */
	static final int CHUNK_SIZE = 10;

	public EDAKernelProtocol(SimplePythonKernel simplePythonKernel) {
		this.simplePythonKernel = simplePythonKernel;
	}

	/**
	 * Held for the whole of each exchange so that no two commands or streams interleave on the
	 * kernel link; computeAndOpenSession also hands this same lock to the session it returns.
	 */
	Lock lock = new ReentrantLock();

	/**
	 * Waits for the lock interruptibly, so a blocked caller can be cancelled. Any exception from
	 * the exchange, checked or not, closes the kernel before it is rethrown wrapped, and the lock
	 * is released in every case.
	 */
	public void loadSample(final Sample sample) throws IOException, InterruptedException, CodedException {
		lock.lockInterruptibly();
		try {
			loadSampleUnguarded(sample);
		} catch (Exception e) {
			simplePythonKernel.close();
			throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "Could not stream sample to EDA Python kernel", e);
		} finally {
			lock.unlock();
		}
	}

	public SimplePythonKernel getKernel() {
		return simplePythonKernel;
	}

	// Unguarded version: the caller holds the lock and handles errors
	private void loadSampleUnguarded(final Sample sample) throws IOException, InterruptedException, ExecutionException {
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.info("Started streaming sample to Python engine...");
		// The order is fixed: the command goes first, and no bytes may be sent until the
		// WaitingForData reply has been read.
		simplePythonKernel.getLink().sendRequest(new LoadDatasetCommand(sample.schema));
		// Wait for the engine to be ready to accept the datastream
		simplePythonKernel.getLink().receiveJsonResponse(WaitingForDataResponse.class);
		// A fresh pool per call runs exactly two tasks, the producer and the sender, which must be
		// on separate threads: a piped stream blocks its writer once the buffer fills, so one
		// thread doing both would stall.
		ExecutorService executor = Executors.newCachedThreadPool();
		CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
		// The sample file is read as gzip. The progress state uses -1 as its total because the
		// decompressed size is not known in advance, and all these resources are closed when the
		// try block exits.
		try (FileInputStream fis = new FileInputStream(sample.getDataFile());
				GZIPInputStream gis = new GZIPInputStream(fis, BUFFER_SIZE);
				PipedOutputStream pos = new PipedOutputStream();
				PipedInputStream pis = new PipedInputStream(pos, BUFFER_SIZE);
				FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Reading records", -1, FutureProgressState.StateUnit.SIZE)) {
			// Producer: it decompresses the file in BUFFER_SIZE blocks into the pipe and reports
			// the running count of decompressed bytes, for example 10240, then 20480, as progress.
			completionService.submit(new java.util.concurrent.Callable<Void>() {
				@Override public Void call() throws Exception {
					byte[] buffer = new byte[BUFFER_SIZE];
					long total = 0;
					int bytes;
					while ((bytes = gis.read(buffer)) != -1) {
						total += bytes;
						pos.write(buffer, 0, bytes);
						fp.set(total);
					}
					// Closing the writing end is what lets the sender's read of the pipe reach end
					// of stream and return.
					pos.close();
					return null;
				}
			});
			completionService.submit(new java.util.concurrent.Callable<Void>() {
				@Override public Void call() throws IOException {
					simplePythonKernel.getLink().sendStream(pis, 100_000);
					return null;
				}
			});
			// Wait for the data to be completely streamed
			completionService.take().get();
			completionService.take().get();
			// Wait for the engine to report that the data has been received
			simplePythonKernel.getLink().receiveJsonResponse(DatasetReceivedResponse.class);
			logger.info("Streaming completed in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
		} finally {
			// shutdownNow interrupts whichever task is still running, for example the sender still
			// blocked on the pipe after the producer failed.
			executor.shutdownNow();
		}
	}

	/**
	 * Same locking and failure handling as loadSample, but the bytes come from a live dataset read
	 * instead of a gzip file.
	 */
	public void loadDataset(final Dataset dataset, final StreamableDatasetSelection selection) throws IOException, InterruptedException, CodedException {
		lock.lockInterruptibly();
		try {
			loadDatasetUnguarded(dataset, selection);
		} catch (Exception e) {
			simplePythonKernel.close();
			throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "Could not stream dataset to EDA Python kernel", e);
		} finally {
			lock.unlock();
		}
	}

	// Unguarded version: the caller holds the lock and handles errors
	private void loadDatasetUnguarded(final Dataset dataset, final StreamableDatasetSelection selection) throws IOException, InterruptedException, ExecutionException {
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.info("Started streaming dataset " + dataset.getFullName() + " to Python engine...");
		simplePythonKernel.getLink().sendRequest(new LoadDatasetCommand(dataset.getSchema()));
		// Wait for the engine to be ready to accept the datastream
		simplePythonKernel.getLink().receiveJsonResponse(WaitingForDataResponse.class);
		ExecutorService executor = Executors.newCachedThreadPool();
		CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
		try (
				PipedOutputStream pos = new PipedOutputStream();
				PipedInputStream pis = new PipedInputStream(pos, BUFFER_SIZE);) {
			// Producer: it writes the dataset's rows into the pipe as tab-separated CSV, using the
			// dataset schema and the kernel's auth context for the read. lastRowEmitted is called
			// only after push returns.
			completionService.submit(new java.util.concurrent.Callable<Void>() {
				@Override public Void call() throws Exception {
					ColumnFactory cf = new StreamColumnFactory();
					RowFactory rf = new StreamRowFactory();
					CSVFormatConfig csvf = CSVFormatConfig.getStandardTabExcelFormat();
					csvf.parseHeaderRow = false; // KernelServer parses raw data
					OutputFormatter formatter = new CSVOutputFormatter(csvf);
					formatter.setOutputSchema(dataset.getSchema());
					OutputWriter out = new StreamOutputWriter(pos, formatter);
					out.init(cf);
					UniversalSingleThreadPusher.push(simplePythonKernel.getAuthCtx(), dataset, selection, out, cf, rf);
					out.lastRowEmitted();
					return null;
				}
			});
			completionService.submit(new Callable<Void>() {
				@Override public Void call() throws IOException {
					simplePythonKernel.getLink().sendStream(pis, 100_000);
					return null;
				}
			});
			// Wait for the data to be completely streamed
			completionService.take().get();
			completionService.take().get();
			// Wait for the engine to report that the data has been received
			simplePythonKernel.getLink().receiveJsonResponse(DatasetReceivedResponse.class);
			logger.info("Streaming completed in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
		} finally {
			executor.shutdownNow();
		}
	}
	
	/**
	 * On success the session is built while the lock is still held, and the lock is released in
	 * finally before the session is returned. Any failure logs the full computation, closes the
	 * kernel and rethrows a CodedException.
	 */
	@Override
	public ComputationResultSession computeAndOpenSession(Computation computation) throws CodedException, IOException, InterruptedException {
		lock.lockInterruptibly();
		try {
			ComputationResult computationResult = computeUnguarded(computation);
			return new EDAKernelComputationResultSession(simplePythonKernel,lock,computationResult);
		} catch (Exception e) {
			logger.error("Error occurred while executing running computation: \n" + JSON.prettyLog(computation), e);
			simplePythonKernel.close();
			throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "Could not run computation in EDA Python kernel", e);
		} finally {
			lock.unlock();
		}
	}
 		
	@Override
	public boolean isAlive() {
	    return simplePythonKernel.isAlive();
	}
	
	/** Does not attempt to deal with de-synchronizations after exceptions thrown during chunked compute. */
	private ComputationResult computeUnguarded(Computation computation) throws IOException, InterruptedException {
		logger.info("Started computing computation");
		if (logger.isDebugEnabled()) {
			// This is logged at info level but only built when debug is enabled, since
			// pretty-printing a large computation can be costly.
			logger.info("Computation: " + JSON.prettyLog(computation));
		}
		NullChecker.checkObject(computation);
		TransactionContext.assertNoAttachedTransaction();
		Stopwatch stopwatch = Stopwatch.createStarted();
		
		ComputationResult result;
		if (computation.isMulti()) {
			result = doChunkedMultiComputation(computation.asMulti());
		} else {
            result = doChunkedMultiComputation(new MultiComputation(computation));
            if (result.isAvailable()) {
                result = result.asMulti().get(0);
            }
		}
		logger.info("Computed computation in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
		return result;
	}
	
	/**
	 * Lists.partition gives consecutive views of at most CHUNK_SIZE items. For example, 23
	 * computations become chunks of 10, 10 and 3, so there are three request/response round trips,
	 * and progress is set to 0, 10 and 20 before each one. An empty list sends nothing and yields
	 * an empty result.
	 */
	private ComputationResult doChunkedMultiComputation(MultiComputation computation) throws InterruptedException, IOException {
		logger.debug("Started chunked multi-computation...");
		Stopwatch stopwatch = Stopwatch.createStarted();
		List<ComputationResult> results = new ArrayList<ComputationResult>(computation.computations.size());
		int computationsCount = computation.computations.size();
		int currentComputation = 0;
		try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Performing computations", computationsCount, FutureProgressState.StateUnit.NONE)) {
			for (List<Computation> chunk : Lists.partition(computation.computations, CHUNK_SIZE)) {
				FutureProgress.updateState(currentComputation);
				simplePythonKernel.getLink().sendRequest(new ComputeCommand(new MultiComputation(chunk)));
				ComputationResult fragmentResult = simplePythonKernel.getLink().receiveJsonResponse(ResultResponse.class).result;
				// An available fragment is itself a multi result whose entries are appended in
				// order.
				if (fragmentResult.isAvailable()) {
					Iterables.addAll(results, fragmentResult.asMulti());				
				} else {
					// An unavailable fragment is copied once per computation in the chunk, so that
					// results stays index-aligned with the input list. For example, a failed
					// 3-item chunk adds 3 copies of the same result.
					results.addAll(Collections.nCopies(chunk.size(), fragmentResult));
				}
				currentComputation += CHUNK_SIZE;
			}
		}
		MultiComputation.MultiComputationResult mcr = new MultiComputation.MultiComputationResult(results);
		NullChecker.checkObject(mcr);
		logger.info("Computed results in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
		return mcr;		
	}
	
	/**
	 * Unlike the load and compute methods, a failure here does not close the kernel; close() does
	 * that in its finally block.
	 */
	private void stopKernelServer() throws InterruptedException, CodedException {
		lock.lockInterruptibly();
		try {
			stopKernelServerUnguarded();
		} catch (Exception e) {
			throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "Could not stop server on EDA Python kernel", e);
		} finally {
			lock.unlock();
		}
	}

	// Unguarded version: the caller holds the lock and handles errors
	private void stopKernelServerUnguarded() throws IOException {
		logger.info("Requesting to stop server on Python engine...");
		// The server must answer with KernelServerStopped; any other reply or an I/O failure ends
		// up as a CodedException from stopKernelServer.
		simplePythonKernel.getLink().sendRequest(new StopKernelServerCommand());
		simplePythonKernel.getLink().receiveJsonResponse(KernelServerStoppedResponse.class);
		logger.info("Successfully stopped server on Python engine");
	}

	/**
	 * The stop request is sent only while the kernel is alive, and the kernel is closed even if
	 * stopping fails or the thread is interrupted while waiting for the lock.
	 */
	@Override
	public void close() throws IOException, InterruptedException, CodedException {
		try {
			if (simplePythonKernel.isAlive()) {
				stopKernelServer();
			}
		} finally {
			simplePythonKernel.close();
		}
	}

	//region Message-based format
	@PolyJSON({ 
		@Mapping(value = LoadDatasetCommand.class, type = "LoadDataset"), 
		@Mapping(value = ComputeCommand.class, type="Compute"), 
		@Mapping(value = FetchDataStreamCommand.class, type="FetchDataStream"), 
		@Mapping(value = ClearDataStreamCommand.class, type="ClearDataStream"), 
		@Mapping(value = StopKernelServerCommand.class, type="StopKernelServer")
	})	
	static abstract class Command {
	}

	/**
	 * Sent first in both load sequences; the schema it carries is the one the streamed rows
	 * follow.
	 */
	static class LoadDatasetCommand extends Command {
		public Schema schema;
		LoadDatasetCommand(Schema schema) {
			this.schema = schema;
		}
		private LoadDatasetCommand() {
		}
	}
	
	/**
	 * Always carries a MultiComputation of at most CHUNK_SIZE items when sent by
	 * doChunkedMultiComputation.
	 */
	static class ComputeCommand extends Command {
		Computation computation;
		ComputeCommand(Computation computation) {
			this.computation = computation;
		}
		private ComputeCommand() {
		}
	}
	
	static class FetchDataStreamCommand extends Command {
		ComputationResultDataStreamer.DataStreamId dataStreamId;
		public FetchDataStreamCommand(ComputationResultDataStreamer.DataStreamId dataStreamId) {
			this.dataStreamId = dataStreamId;
		}
		private FetchDataStreamCommand() {
		}		
	}

	static class ClearDataStreamCommand extends Command {
		List<ComputationResultDataStreamer.DataStreamId> dataStreamIds;
		public ClearDataStreamCommand(List<ComputationResultDataStreamer.DataStreamId> dataStreamIdsInSession) {
			this.dataStreamIds = dataStreamIdsInSession;
		}
		private ClearDataStreamCommand() {
		}		
	}
	
	static class StopKernelServerCommand extends Command {
	}

	/**
	 * Each receiveJsonResponse call names the one subclass it expects at that point in the
	 * exchange.
	 */
	@PolyJSON({ 
		@Mapping(value = DatasetReceivedResponse.class, type = "DatasetReceived"), 
		@Mapping(value = WaitingForDataResponse.class, type = "WaitingForData"), 
		@Mapping(value = ResultResponse.class, type = "ComputationResult"), 
		@Mapping(value = DataStreamEndedResponse.class, type = "DataStreamEnded"), 
		@Mapping(value = DataStreamClearedResponse.class, type = "DataStreamCleared"), 
		@Mapping(value = KernelServerStoppedResponse.class, type = "KernelServerStopped")
	})
	static abstract class Response {
	}

	static class DatasetReceivedResponse extends Response {
	}

	static class WaitingForDataResponse extends Response {
	}

	/**
	 * The result may be unavailable, in which case doChunkedMultiComputation repeats it for each
	 * computation in the chunk.
	 */
	static class ResultResponse extends Response {
		ComputationResult result;
	}

	static class DataStreamEndedResponse extends Response {
		/**
		 * Null when the stream ended without an error.
		 */
		@Nullable String error;
	}
	
	static class DataStreamClearedResponse extends Response {
	}

	static class KernelServerStoppedResponse extends Response {
	}
	//endregion
	
	private static final DKULogger logger = DKULogger.getLogger("dku.eda.compute.python");
}
