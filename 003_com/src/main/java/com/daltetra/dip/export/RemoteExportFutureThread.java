/*
 * Runs one export as two worker threads, one streaming rows from the job's input into the shared
 * state and one streaming from that state into an export output, while the calling thread polls.
 * compute starts both workers, marks the job status RUNNING and saves it, then sleeps in growing
 * steps until the state reports the export finished, rethrowing any failure a worker recorded. The
 * output worker blocks on the schema the input worker publishes after initializing its input. On
 * every outcome the workers are terminated, the status is saved and an export-state event is
 * published; postRunCleanup then audits the produced file.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.export.hooks.FileExportPostprocessingHookHandler;
import com.daltetra.dip.export.output.ExportOutput;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ExportStateChangedEvent;
import com.daltetra.dip.server.services.PubSubPrivilegedClient;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.lang.reflect.Type;

import org.apache.log4j.Logger;

public class RemoteExportFutureThread extends ExportFutureThreadBase {
    private final static Logger logger = Logger.getLogger("dku.export.thread.remote");

    private final ExportService.RemoteExportJob job;

    static {
        // The adapter writes only owner and job; reading rebuilds the thread through the public
        // constructor, so any other field is not restored and the constructor's log line runs
        // again.
        JSON.registerAdapter(RemoteExportFutureThread.class, new JSON.Adapter<RemoteExportFutureThread>() {
            @Override
            public RemoteExportFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) {
                JsonObject jsonObj = jsonElement.getAsJsonObject();

                DSSAuthCtx owner = (DSSAuthCtx)ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                ExportService.RemoteExportJob job = (ExportService.RemoteExportJob)ctx.deserialize(jsonObj.get("job"), ExportService.RemoteExportJob.class);

                return new RemoteExportFutureThread(owner, job);
            }

            @Override
            public JsonElement serialize(RemoteExportFutureThread thread, Type type, JsonSerializationContext ctx) {
                JsonObject ret = new JsonObject();

                ret.add("owner", ctx.serialize(thread.owner));
                ret.add("job", ctx.serialize(thread.job));

                return ret;
            }

        });
    }



    public RemoteExportFutureThread(AuthCtx user, ExportService.RemoteExportJob exportJob) {
        // Input and export id are taken from the job, so both must be set before construction;
        // user must be non-null for the log line below.
        super(user, exportJob.input, exportJob.exportId);
        this.job = exportJob;
        logger.info("Start RemoteFutureExportThread user=" + user.getIdentifier());
    }

    @Override
    public double getDangerosity() {
        // Constant score, independent of the job or its input size.
        return 1.0;
    }

    @Override
    public void postRunCleanup() {
        try {
            ExportDAO dao = SpringUtils.getBean(ExportDAO.class);

            // Reads the persisted status by id rather than job.status, so it sees what compute
            // saved in its finally block.
            ExportStatus exportStatus = dao.getStatus(job.status.exportId);
            long fileSize;
            if(exportStatus.targetFile != null) {
                File f = new File(exportStatus.targetFile);
                // A recorded but absent target file only logs a warning and returns, so no
                // export-ready audit event is emitted; exports without a target file are audited
                // with fileSize -1.
                if(!f.isFile()) {
                    logger.warn(String.format("Export file '%s' is missing", exportStatus.exportId));
                    return;
                }
                fileSize = f.length();
            } else {
                fileSize = -1;
            }
            SpringUtils.getBean(AuditTrailService.class).generic("export-ready")
                    .with("exportId", exportStatus.exportId)
                    .with("exportMethod", exportStatus.exportMethod.name())
                    .with("fileSize", fileSize).emit();
        } catch (Exception e) {
            // Every failure here, including a missing bean or status, is only logged, so cleanup
            // does not propagate exceptions.
            logger.warn("Unable to perform export post-run cleanup", e);
        }
    }

    @Override
    public ExportResult compute() throws Exception {
        logger.info("Started export thread [" + job.status.exportId + "]");
        InputThread slaveInput = null;
        OutputThread slaveOutput = null;
        try {
            // Declared outside the try so the finally can hand whichever threads were created to
            // terminateSlaveThreads.
            slaveInput = new InputThread();
            slaveOutput = new OutputThread();

            slaveInput.start();
            slaveOutput.start();

            // waitForSource treats any state other than RUNNING as a stop signal, so this state is
            // what lets it keep waiting.
            job.status.state = JobState.RUNNING;
            job.status.startDate = System.currentTimeMillis();
            job.status.inputDescription = job.input.describe();
            saveStatus(job.status);

            // The poll interval grows by 10% per round, truncated to long, and is capped at 15 s:
            // 800, 880, 968, 1064 ms and so on, reaching the cap after about 31 rounds.
            long sleepDelay = 800;
            do {
                Thread.sleep(sleepDelay);
                sleepDelay = (long)Math.min(sleepDelay * 1.1, 15000.0);
                // Checked before the finished test so a failure recorded by either worker ends the
                // loop by throwing instead of polling on.
                state.propagateFailureIfAny();
            } while (!state.isExportFinished());

            job.status.state = JobState.DONE;
            job.status.endDate = System.currentTimeMillis();
            job.status.writtenRecords = state.getNbRecords();
            job.status.totalRecords = state.getInputSize();
            // output stays null until the output worker has built it, in which case writtenBytes
            // is left as it was.
            if (slaveOutput.output != null) {
                job.status.writtenBytes = slaveOutput.output.getWrittenBytes();
            }

            if(job.status.targetFile != null) {
                // The hook runs only for file-targeted exports and before the result is returned;
                // an exception from it lands in the generic catch and marks the job FAILED
                // although the data was written.
                FileExportPostprocessingHookHandler.onPostDataExportToFile(getOwner(), new File(job.status.targetFile), job.input);
            }

            return getResultOK();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, records ABORTED and rethrows; the finally block still
            // saves and publishes this status.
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
            // Runs on success, abort and failure alike, so the saved and published status carries
            // the final state set above.
            terminateSlaveThreads(slaveInput, slaveOutput);
            saveStatus(job.status);

            PubSubPrivilegedClient psClient = new PubSubPrivilegedClient();
            psClient.publish(new ExportStateChangedEvent(job.status));

            logger.info("End of export thread [" + job.status.exportId + "] status=" + job.status.state);
        }
    }

    /**
     * Polls every 100 ms with no timeout: returns true once the input is initialized and started,
     * false as soon as the job status leaves RUNNING, and otherwise ends only by interrupt.
     */
    public boolean waitForSource() throws InterruptedException {
        while (true) {
            Thread.sleep(100);

            if(logger.isTraceEnabled()) {
                logger.trace("wFS state=" + job.status.state + " iii=" + state.isInputInitializedAndStarted());
            }

            if (job.status.state != JobState.RUNNING) {
                logger.warn("Job status is not RUNNING anymore but " + job.status.state + " with msg:" + job.status.errorMessage);
                return false;
            }

            if (state.isInputInitializedAndStarted()) {
                return true;
            }
        }
    }

    private class InputThread extends Thread {
        @Override
        public void run() {
            try {
                try {
                    // Size and schema are published after initialize and before streaming;
                    // publishing the schema is what releases the output worker from waitForSchema.
                    job.input.initialize(null, job.status.params.selection, state.cf);

                    state.setInputInitialized(job.input.getInputSize());
                    state.setSchema(job.input.getSchema());
                    job.input.stream(state.getOutputStream());

                    // An input that returns from stream without signalling its last row is
                    // recorded as a failure rather than a finished input.
                    if(!state.monitoredOutputStream.isLastRowEmitted()) {
                        throw new Exception("lastRowEmitted() has not been called by the ExportInput");
                    }

                    state.setInputFinished();
                } finally {
                    // The input is closed on success and failure before the outer catch records
                    // the failure.
                    job.input.close();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt is recorded as a failure with a fixed message, which compute's
                // propagateFailureIfAny then surfaces.
                state.setInputFailed(new Exception("Export input thread has been interrupted"));
            } catch (Exception e) {
                state.setInputFailed(e);
            }
        }
    }

    private class OutputThread extends Thread {
        /**
         * Written by this worker and read by compute after the export finishes, to report written
         * bytes.
         */
        ExportOutput output;
        @Override
        public void run() {
            APITicketService aptService = SpringUtils.getBean(APITicketService.class);
            try {
                // Stamps the owner onto the job parameters before the output is built from them.
                job.params.user = owner;

                // Built outside the inner try, so output is non-null whenever the finally below
                // calls close.
                output = ExportService.buildExportOutput(owner, job.params, ExportUtils.computeExportMethod(job.input, job.params), job.status, job.exportId);
                APITicketService.Ticket apiTicket = null;
                try {

                // potentially compute a table with coloring
                MemTable contextTable = null;
                // A context table is computed only when the input has a coloring and a serialized
                // dataset; the coloring is run as a shaker script over the dataset and its result
                // table is passed to the output, otherwise contextTable stays null.
                TableColoring coloring = ExportUtils.computeColoring(job.input);
                if (coloring != null) {
                    SerializedDataset inputDataset = ExportUtils.getSerializedDataset(job.input);
                    if (inputDataset != null) {
                        DSSAuthCtx authContextForColoring = ExportUtils.getAuthCtx(job.input);
                        Dataset dataset = Dataset.fromSerialized(inputDataset);

                        SerializedShakerScript script = new SerializedShakerScript();
                        script.contextProjectKey = script.getProjectKey(dataset);
                        // Rewrites the scheme on the same coloring object later passed to the
                        // export context: ALL_COLUMNS_VALUES or MEANING_AND_STATUS becomes
                        // COLORING_GROUPS when groups exist, else INDIVIDUAL_COLUMNS_RULES when
                        // rules exist, else stays unchanged.
                        if (coloring.scheme == ColoringDefinition.TableColoringScheme.ALL_COLUMNS_VALUES
                                || coloring.scheme == ColoringDefinition.TableColoringScheme.MEANING_AND_STATUS) {
                            if (coloring.coloringGroups != null && coloring.coloringGroups.size() > 0) {
                                coloring.scheme = ColoringDefinition.TableColoringScheme.COLORING_GROUPS;
                            } else if (coloring.individualColumnsRules != null && coloring.individualColumnsRules.size() > 0) {
                                coloring.scheme = ColoringDefinition.TableColoringScheme.INDIVIDUAL_COLUMNS_RULES;
                            }
                        }
                        script.coloring = ExportUtils.convertColoring(coloring);
                        script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;

                        // A null report or null table leaves contextTable null and the export
                        // continues without a context table.
                        MemScriptRunner.TableWithReport tableWithReport = SpringUtils.getBean(DataService.class).get_NOTRANSACTION(dataset, script, null, null, false, authContextForColoring);
                        if (tableWithReport != null && tableWithReport.table != null) {
                            contextTable = tableWithReport.table;
                        }
                    }
                }

                    // Created after the coloring step, so a coloring failure leaves apiTicket null
                    // and the finally only closes the output.
                    apiTicket = aptService.createTicket(owner, "export-"+job.exportId, null);
                    Schema inputSchema = state.waitForSchema(); // blocks until input thread retrieves input schema
                    ExportService.LocalExportJob localJob = new ExportService.LocalExportJob();
                    localJob.ticket = apiTicket;

                    output.setExportContext(new ExportOutput.ExportContext(contextTable, coloring, warningsContext));
                    output.initialize(localJob, inputSchema, state.cf);
                    output.stream(state.getInputStream());
                    // Marked finished only after stream returns; any exception skips this and
                    // records an output failure instead.
                    state.setOutputFinished();
                } finally {
                    if (apiTicket != null) {
                        // The ticket is expired on every path once created, so it lives only as
                        // long as this export's output.
                        aptService.expireTicket(apiTicket);
                    }
                    output.close();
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
