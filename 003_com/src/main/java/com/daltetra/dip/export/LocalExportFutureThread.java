/*
 * Runs one export inside this process as a future. compute starts an input thread that streams
 * rows from job.input into the inherited state and an output thread that reads them back into
 * job.output, then polls until the export finishes or a failure shows up. The two threads and the
 * polling loop share only that state, which carries the schema, the record counts and any failure.
 * The job status is saved once the threads are started and again in a finally block that also
 * hands the threads to terminateSlaveThreads, publishes a state-change event and expires the job
 * ticket whatever the outcome.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.export.hooks.FileExportPostprocessingHookHandler;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.output.ExportOutput;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ExportStateChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Thread that runs an export locally.
 */
public class LocalExportFutureThread extends ExportFutureThreadBase {
	private static final Logger logger = Logger.getLogger("dku.export.thread.local");

	private final ExportService.LocalExportJob job;
	/**
	 * When false, postRunCleanup does not emit the export-ready audit event.
	 */
	private boolean logExportReady = true;

	public LocalExportFutureThread(AuthCtx user, ExportService.LocalExportJob job) {
		super(user, job.input, job.status.exportId);
		this.job = job;
		logger.info("Start LocalExportThread user=" + user.getIdentifier());
	}

	public static FuturePayload buildFuturePayload(ExportInput input, String exportId) {
		return ExportFutureThreadBase.buildFuturePayload(input, exportId);
	}

	@Override
	public FuturePayload getPayload() {
		return futurePayload;
	}

	@Override
	public double getDangerosity() {
		return 0;
	}

	public void setLogExportReady(boolean value) {
		this.logExportReady = value;
	}

	@Override
	public void postRunCleanup() {
		if (!logExportReady) {
			return;
		}
		long fileSize;

		// For file exports the audit event carries the file size. A missing file cancels the event
		// with only a warning, and that warning names the export id rather than the path. Exports
		// without a target file report -1.
		if (job.status.targetFile != null) {
			File f = new File(job.status.targetFile);
			if (!f.isFile()) {
				logger.warn(String.format("Export file '%s' is missing", job.status.exportId));
				return;
			}
			fileSize = f.length();
		} else {
			// No target file, so no file size
			fileSize = -1;
		}
		SpringUtils.getBean(AuditTrailService.class).generic("export-ready").with("exportId", job.status.exportId)
				.with("exportMethod", job.status.exportMethod.name()).with("fileSize", fileSize).emit();
	}

	@Override
	public ExportResult compute() throws Exception {
		logger.info("Started export thread [" + job.status.exportId + "]");

		InputThread inputThread = null;
		OutputThread outputThread = null;
		try {
			inputThread = new InputThread();
			outputThread = new OutputThread();

			inputThread.start();
			outputThread.start();

			// Status is marked RUNNING only after both threads are started, and waitForSource
			// returns false while the state is anything else.
			job.status.state = JobState.RUNNING;
			job.status.startDate = System.currentTimeMillis();
			job.status.inputDescription = job.input.describe();
			saveStatus(job.status);

			// Polling backs off by 10% per pass from 800 ms up to a cap of 15 s (800, 880, 968 ms
			// and so on), reaching the cap after about thirty passes. Each pass checks for a
			// recorded failure before testing for completion.
			long delayMs = 800;
			while (true) {
				Thread.sleep(delayMs);
				delayMs = (long) Math.min(delayMs * 1.1, 15000);
				state.propagateFailureIfAny();
				if (state.isExportFinished())
					break;
			}

			// Counts and byte totals are read only once the export is finished. The
			// post-processing hook runs only for exports that wrote a file.
			job.status.state = JobState.DONE;
			job.status.endDate = System.currentTimeMillis();
			job.status.writtenRecords = state.getNbRecords();
			job.status.totalRecords = state.getInputSize();
			job.status.writtenBytes = job.output.getWrittenBytes();
			if (job.status.targetFile != null) {
				FileExportPostprocessingHookHandler.onPostDataExportToFile(getOwner(), new File(job.status.targetFile),
						job.input);
			}
			return getResultOK();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before rethrowing, so callers still see the thread as
			// interrupted.
			Thread.currentThread().interrupt();
			job.status.state = JobState.ABORTED;
			job.status.endDate = System.currentTimeMillis();
			logger.warn("Export aborted", e);
			throw e;
		} catch (CustomPythonKernelException e) {
			job.status.state = JobState.FAILED;
			job.status.endDate = System.currentTimeMillis();
			job.status.errorMessage = ExceptionUtils.getMessageWithCauses(e);
			job.status.logTail = e.logTail;
			logger.error("Export failed", e);
			throw e;
		} catch (Exception e) {
			job.status.state = JobState.FAILED;
			job.status.endDate = System.currentTimeMillis();
			job.status.errorMessage = ExceptionUtils.getMessageWithCauses(e);
			logger.error("Export failed", e);
			throw e;
		} finally {

			// Runs on success, failure and abort alike. The final status is saved and broadcast,
			// and the job's API ticket is expired once the export ends.
			terminateSlaveThreads(inputThread, outputThread);

			saveStatus(job.status);

			SpringUtils.getBean(PubSubService.class).publish(new ExportStateChangedEvent(job.status));

			logger.info("End of export thread [" + job.status.exportId + "] status=" + job.status.state);
			SpringUtils.getBean(APITicketService.class).expireTicket(job.ticket);
		}

	}

	public ExportService.LocalExportJob getJob() {
		return job;
	}

	// Waits until the input is initialized and started; returns false if the
	// job stops running first
	public boolean waitForSource() throws InterruptedException {
		// Polls every 100 ms with no timeout. The state check comes first, so a job that has left
		// RUNNING returns false even if the input did start.
		while (true) {
			Thread.sleep(100);
			if (logger.isTraceEnabled())
				logger.trace("wFS state=" + job.status.state + " iii=" + state.isInputInitializedAndStarted());
			if (job.status.state != JobState.RUNNING) {
				logger.warn("Job status is not RUNNING anymore but " + job.status.state + " with msg:"
						+ job.status.errorMessage);
				return false;
			}
			if (state.isInputInitializedAndStarted()) {
				break;
			}
		}
		return true;
	}

	/**
	 * Producer side: publishes the input size and schema before streaming so that OutputThread,
	 * blocked in waitForSchema, can proceed. The input is closed whatever happens, and any failure
	 * is recorded in state rather than thrown.
	 */
	private class InputThread extends Thread {
		@Override
		public void run() {
			try {
				try {
					job.input.initialize(job, job.status.params.selection, state.cf);
					state.setInputInitialized(job.input.getInputSize());
					state.setSchema(job.input.getSchema());
					job.input.stream(state.getOutputStream());
					// An input that returns from stream without marking its last row is reported
					// as failed rather than finished.
					if (!state.monitoredOutputStream.isLastRowEmitted()) {
						throw new Exception("lastRowEmitted() has not been called by the ExportInput");
					}
					state.setInputFinished();
				} finally {
					job.input.close();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				state.setInputFailed(new Exception("Export input thread has been interrupted"));
			} catch (Exception e) {
				state.setInputFailed(e);
			}
		}
	}

	/**
	 * Consumer side: checks that the output can be written before blocking on the schema, then
	 * builds the export context and streams rows from state into job.output. Like InputThread, it
	 * always closes its side and records failures in state.
	 */
	private class OutputThread extends Thread {
		@Override
		public void run() {
			try {
				try {
					job.output.checkFeasability(job);
					Schema schema = state.waitForSchema();
					TableColoring coloring = ExportUtils.computeColoring(job.input);
					MemTable table = null;
					// Only dataset exports with coloring get a precomputed table, obtained by
					// running a shaker script built from the dataset and the coloring. Shaker
					// inputs and uncolored exports pass a null table.
					if (coloring != null && job.input instanceof ExportDataset) {
						SerializedDataset serializedDataset = ((ExportDataset) job.input).dataset;
						Dataset dataset = Dataset.fromSerialized(serializedDataset);
						SerializedShakerScript script = new SerializedShakerScript();
						script.contextProjectKey = script.getProjectKey(dataset);
						// Whole-table schemes are narrowed when more specific rules exist:
						// non-empty coloring groups take precedence over non-empty individual
						// column rules, and with neither the scheme stays as it was. This changes
						// the coloring object that is later passed into the export context.
						if (coloring.scheme == ColoringDefinition.TableColoringScheme.ALL_COLUMNS_VALUES
								|| coloring.scheme == ColoringDefinition.TableColoringScheme.MEANING_AND_STATUS) {

							if (coloring.coloringGroups != null && coloring.coloringGroups.size() > 0) {
								coloring.scheme = ColoringDefinition.TableColoringScheme.COLORING_GROUPS;
							} else if (coloring.individualColumnsRules != null
									&& coloring.individualColumnsRules.size() > 0) {
								coloring.scheme = ColoringDefinition.TableColoringScheme.INDIVIDUAL_COLUMNS_RULES;
							}

						}
						SerializedShakerScript.TableColoring tableColoring = ExportUtils.convertColoring(coloring);
						script.coloring = tableColoring;
						script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;

						DSSAuthCtx user = ((ExportDataset) job.input).authCtx;

						MemScriptRunner.TableWithReport tableWithReport = SpringUtils.getBean(DataService.class).get_NOTRANSACTION(
								dataset, script, null, null, false, user);
						// If the script run yields no table, table stays null and the export
						// proceeds without it.
						if (tableWithReport != null && tableWithReport.table != null) {
							table = tableWithReport.table;
						}
					}

					job.output.setExportContext(new ExportOutput.ExportContext(table, coloring, warningsContext));
					job.output.initialize(job, schema, state.cf);
					job.output.stream(state.getInputStream());
					state.setOutputFinished();
				} finally {
					job.output.close();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				state.setOutputFailed(new Exception("Export output thread has been interrupted"));
			} catch (Exception e) {
				state.setOutputFailed(e);
			}
		}
	}
}
