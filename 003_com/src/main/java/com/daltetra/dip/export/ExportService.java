/*
 * Creates and runs data exports and serves their downloads. newExport checks admin switches and
 * the filename, computes the export method, lets policy hooks veto it, then writes and publishes a
 * NOT_STARTED status. It starts either a remote job or a local thread through the future service.
 * Local threads sit in in-memory registries until a pub/sub state-change event reports a final
 * state. For streamed exports the output is a bindable placeholder: a second future waits for the
 * source, and a download request binds the HTTP stream into it and polls the DAO until the export
 * ends. File exports are served by copying the finished target file.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.input.BindableExportInput;
import com.daltetra.dip.export.input.ExportAuthorizationMatrix;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.input.ExportShaker;
import com.daltetra.dip.export.input.ExportUIDataInput;
import com.daltetra.dip.export.input.RemotableExportInput;
import com.daltetra.dip.export.output.BindableExportOutput;
import com.daltetra.dip.export.output.ExportOutput;
import com.daltetra.dip.export.output.ExportToDataset;
import com.daltetra.dip.export.output.ExportToFile;
import com.daltetra.dip.export.output.ExportToStream;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ExportStateChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Singleton service. Its two registries are guarded by the instance monitor, which is shared by
 * the synchronized methods and the event listener.
 */
@Service
public class ExportService {

    @Autowired private ExportDAO exportDAO;
    @Autowired private FutureService futureService;
    @Autowired private PubSubService pubSub;
    @Autowired private ExportUtils exportUtils;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private APITicketService apiTicketService;

    /**
     * Handed to LocalExportFutureThread. For FORMATTER_STREAM, output is a BindableExportOutput
     * placeholder that a download request later binds to a real stream; ticket is an API ticket
     * created per export under the name "export-" plus the export id.
     */
    public static class LocalExportJob {
        public ExportInput input;
        public ExportOutput output;
        public ExportStatus status;
        public APITicketService.Ticket ticket;
    }

    /**
     * Built only when the input is a RemotableExportInput and the method is one of the three
     * file-like or managed methods; params already carries the requesting user.
     */
    public static class RemoteExportJob {
        public RemotableExportInput input;
        public String exportId;
        public ExportParams params;
        public ExportStatus status;
    }

    /**
     * Export id to local thread, filled only on the local path of newExport and emptied by the
     * state-change listener on a final state. A null lookup therefore means remote, unknown or
     * already ended, and bindInput, bindOutput and waitForSource all rely on that.
     */
    private Map<String, LocalExportFutureThread> runningLocalExports = new HashMap<>();
    /**
     * Ids are added together with runningLocalExports entries and removed by the same listener;
     * remote exports are never added.
     */
    private Set<String> runningExports = new HashSet<String>();

    /**
     * Runs once after injection, so the registries are cleaned up for every export state change
     * published on "export-state-change".
     */
    @PostConstruct
    private void registerHandlers() {
        pubSub.subscribe("export-state-change", new DSSEventListener<ExportStateChangedEvent>() {
            @Override public void on(ExportStateChangedEvent evt) {
                // The listed states are non-final and leave the registries untouched; any other
                // state, such as DONE, FAILED or ABORTED, drops the export. For remote exports
                // both removals find nothing.
                switch (evt.status.state) {
                    case COMPUTING_DEPS:
                    case PENDING:
                    case NOT_STARTED:
                    case STARTING:
                    case PAUSED:
                    case RUNNING:
                    case WAITING_CONFIRMATION:
                        return;
                    default:
                        logger.info("Registering export state change final status= " + evt.status.state);
                        // Locks the outer service, the same monitor as newExport. A final event
                        // therefore cannot run its removal before newExport has finished
                        // registering the thread.
                        synchronized (ExportService.this) {
                            runningExports.remove(evt.status.exportId);
                            runningLocalExports.remove(evt.status.exportId);
                        }
                }
            }
        });
    }


    /**
     * Synchronized, so exports are created one at a time. Order matters: the checks and the policy
     * hook may throw before any status is written, the status is persisted and published before
     * the job starts, and the returned ExportStatus is a separate object from the persisted one,
     * although both share params.
     */
    public synchronized ExportStatus newExport(AuthCtx user, ExportInput input, ExportParams params) throws Exception {
        // Admin switches apply only to non-DATASET destinations. Dataset and shaker inputs hit the
        // dataset flag, every input except UI data and the authorization matrix hits the data
        // flag, and the all-exports flag covers the rest; each defaults to false.
        if (params.destinationType != ExportParams.ExportDestinationType.DATASET) {
            if ((input instanceof ExportDataset || input instanceof ExportShaker) &&
                    ApplicationConfigurator.getParams().getBoolParam("dku.exports.disableAllDatasetExports", false)) {
                throw new com.daltetra.dip.exceptions.UnauthorizedException("Dataset exports have been forbidden by your administrator", "dataset-export-forbidden");
            }
            if (!(input instanceof ExportUIDataInput) && !(input instanceof ExportAuthorizationMatrix)
                    && ApplicationConfigurator.getParams().getBoolParam("dku.exports.disableAllDataExports", false)) {
                throw new com.daltetra.dip.exceptions.UnauthorizedException("Data exports have been forbidden by your administrator", "dataset-export-forbidden");
            }
            if (ApplicationConfigurator.getParams().getBoolParam("dku.exports.disableAllExports", false)) {
                throw new com.daltetra.dip.exceptions.UnauthorizedException("Exports have been forbidden by your administrator", "dataset-export-forbidden");
            }
        }
        // For downloads, filenameBase becomes the attachment filename in handleDownloadRequest, so
        // a name containing "/" is rejected here.
        if (params.destinationType == ExportParams.ExportDestinationType.DOWNLOAD && params.filenameBase != null && params.filenameBase.contains("/")) {
            throw new SecurityException("Illegal filename: " + params.filenameBase);
        }
        // Mutates the caller's params; the same object is stored on the status, the job and the
        // returned status.
        params.user = user;
        String exportId = ExportDAO.generateExportId(user.getIdentifier());
        ExportStatus status = new ExportStatus();
        ExportStatus.ExportMethod exportMethod = ExportUtils.computeExportMethod(input, params);
        // Runs after the method is known and before anything is persisted, so a hook that throws
        // leaves no status behind.
        customPolicyHooksRegistry.onPreDataExport(user, input, params, exportMethod);
        FutureResponse<?> realResponse = null;
        boolean inputIsRemoteCompatible = input instanceof RemotableExportInput;
        // Remote execution needs both sides compatible. FORMATTER_STREAM and DATASET always run
        // locally, and so does a non-remotable input with a file method.
        boolean outputIsRemoteCompatible = (exportMethod == ExportStatus.ExportMethod.CUSTOM_MANAGED)
                        || (exportMethod == ExportStatus.ExportMethod.CUSTOM_TO_FILE)
                        || (exportMethod == ExportStatus.ExportMethod.FORMATTER_TO_FILE);

        status.exportId = exportId;
        status.state = JobState.NOT_STARTED;
        status.userId = user.getIdentifier();
        status.inputDescription = input.describe();
        status.params = params;
        status.exportMethod = exportMethod;

        // Returned to the caller and later given the future handles; for streams it carries both
        // the wait future and the real one.
        ExportStatus initialStatus = new ExportStatus();
        initialStatus.exportId = exportId;
        initialStatus.state = JobState.NOT_STARTED;
        initialStatus.userId = user.getIdentifier();
        initialStatus.inputDescription = input.describe();
        initialStatus.params = params;
        initialStatus.exportMethod = status.exportMethod;

        // The status is written and published before the job starts, so listeners and getExport
        // see NOT_STARTED first.
        exportDAO.writeStatus(status);
        pubSub.publish(new ExportStateChangedEvent(JSON.deepCopy(status)));

        if (inputIsRemoteCompatible && outputIsRemoteCompatible) {
            logger.info("New export (REMOTE): name=" + input.describe().name + " dest=" + params.destinationType + " id=" + exportId + " method=" + exportMethod);
            RemoteExportJob job = new RemoteExportJob();
            job.input = (RemotableExportInput) input;
            job.params = params;
            job.exportId = exportId;
            job.status = status;
            RemoteExportFutureThread exportThread = new RemoteExportFutureThread(user, job);
            realResponse = futureService.runFuture(exportThread, 0L,
                    new TypeToken<FutureResponse<ExportFutureThreadBase.ExportResult>>() {});
        } else {
            logger.info("New export (LOCAL): name=" + input.describe().name + " dest=" + params.destinationType + " id=" + exportId + " method=" + exportMethod);
            // Built before the job so the thread owns its output from the start. For file methods
            // this also sets status.targetFile.
            ExportOutput output = buildExportOutput(user, params, exportMethod, status, exportId);

            LocalExportJob job = new LocalExportJob();
            job.status = status;
            job.input = input;
            job.output = output;
            job.ticket  = apiTicketService.createTicket(user,"export-"+exportId, null);
            logger.info("Starting LOCAL export thread");
            LocalExportFutureThread exportThread = new LocalExportFutureThread(user, job);
            // Stream exports skip the thread's own readiness logging;
            // WaitForSourceInitializedThread.postRunCleanup emits the export-ready audit event for
            // them instead.
            if (status.exportMethod == ExportStatus.ExportMethod.FORMATTER_STREAM) {
                exportThread.setLogExportReady(false);
            }
            // Registered before runFuture so that bindOutput and waitForSource can find the thread
            // as soon as it runs.
            this.runningLocalExports.put(exportId, exportThread);
            this.runningExports.add(exportId);
            realResponse = futureService.runFuture(exportThread, 0L,
                    new TypeToken<FutureResponse<ExportFutureThreadBase.ExportResult>>() {});
        }

        // For streams the caller's futureResponse is the wait future, which ends once the source
        // is ready, while realFutureResponse and the stored status.futureId point at the export
        // job itself. Other methods expose only the export job.
        if (status.exportMethod == ExportStatus.ExportMethod.FORMATTER_STREAM) {
            WaitForSourceInitializedThread waitThread = new WaitForSourceInitializedThread(user, exportId);
            FutureResponse<?> waitResponse = futureService.runFuture(waitThread, 0L,
                    new TypeToken<FutureResponse<String>>() {});
            initialStatus.futureResponse = waitResponse;
            initialStatus.realFutureResponse = realResponse;
            initialStatus.futureId = waitResponse.jobId;
            initialStatus.realFutureId = realResponse.jobId;
            status.futureId = realResponse.jobId;
        } else {
            initialStatus.futureResponse = realResponse;
            initialStatus.futureId = realResponse.jobId;
            status.futureId = realResponse.jobId;
        }

        return initialStatus;
    }

    /**
     * Does nothing if a target is already set. Otherwise the path is the export's data dir plus
     * the export id plus the mime extension: id "abc" with extension ".csv" gives
     * "<dataDir>/abc.csv". The extension comes from the custom exporter when one is given, else
     * from the params.
     */
    private static void fillTargetPath(ExportStatus status, ExportParams params, String exportId, CustomLoadedExporter<?> exporter) {
        if (status.targetFile != null) return;
        File destDir = SpringUtils.getBean(ExportDAO.class).exportDataDir(exportId);
        MimeTypeUtils.MimeType mt = exporter != null ? exporter.getMimeType(params) : SpringUtils.getBean(ExportUtils.class).computeMimeType(params);
        String filename = exportId + mt.extension;
        status.targetFile = DKUFileUtils.getWithin(destDir, filename).getAbsolutePath();
    }

    /**
     * Works only for a local export that is still registered and whose input is bindable. Remote,
     * finished or unknown exports throw.
     */
    public synchronized void bindInput(String exportId, ExportInput input) throws Exception {
        LocalExportJob job = getRunningJobOrNull(exportId);
        if (job != null && job.input instanceof BindableExportInput) {
            ((BindableExportInput) job.input).bind(input);
            logger.info("Bound export input [" + exportId + "]");
        } else {
            throw new Exception("Unable to bind export " + exportId);
        }
    }

    /**
     * Used by the stream download path. It returns the placeholder so the caller can read how many
     * bytes went through it after the export ends.
     */
    private synchronized BindableExportOutput bindOutput(String exportId, ExportOutput output) throws Exception {
        LocalExportJob job = getRunningJobOrNull(exportId);
        if (job != null && job.output instanceof BindableExportOutput) {
            ((BindableExportOutput) job.output).bind(output);
            logger.info("Bound export output [" + exportId + "]");
            return (BindableExportOutput) job.output;
        } else {
            throw new Exception("Unable to bind export " + exportId);
        }
    }

    /**
     * Re-entering the monitor through getExportThread is allowed because Java locks are reentrant.
     */
    private synchronized LocalExportJob getRunningJobOrNull(String exportId) {
        LocalExportFutureThread exportThread = getExportThread(exportId);
        if (exportThread != null) {
            return exportThread.getJob();
        } else {
            return null;
        }
    }

    /**
     * Polls the stored status every two seconds with no timeout, sleeping before the first read,
     * so it takes at least two seconds. It stops only on ABORTED, FAILED or DONE; a job stuck in
     * another state keeps the caller blocked.
     */
    public ExportStatus waitForExport(String exportId) throws InterruptedException, IOException {
        ExportStatus status;
        do {
            Thread.sleep(2000);
            status = exportDAO.getStatus(exportId);
        } while (status.state != JobState.ABORTED && status.state != JobState.FAILED && status.state != JobState.DONE);

        return status;
    }

    /**
     * False for an export that is not in runningLocalExports: remote, or already ended.
     */
    private boolean waitForSource(String exportId) throws IOException, InterruptedException {
        LocalExportFutureThread exportThread = getExportThread(exportId);
        if (exportThread == null) {
            return false;
        }
        // Blocks inside the export thread until its source is ready, and returns that thread's
        // answer.
        return exportThread.waitForSource();
    }


    /**
     * Describes the wait future with one EXPORT target keyed by the export id.
     */
    public static FuturePayload buildFuturePayload(String exportId) {
        FuturePayload fp = new FuturePayload();
        fp.action = "export";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(exportId, "EXPORT"));
        fp.displayName = "Waiting for export " + exportId + " to initialize";
        return fp;
    }

    /**
     * Inner class so compute can call the service's waitForSource. The result is "initialized"
     * whether or not the source came up; the boolean is only logged.
     */
    public class WaitForSourceInitializedThread extends SimpleFutureThread<String> {
        private final String exportId;
        private final FuturePayload futurePayload;

        public WaitForSourceInitializedThread(AuthCtx owner, String exportId) {
            super(owner);
            this.exportId = exportId;
            futurePayload = buildFuturePayload(exportId);
        }

        @Override
        protected String compute() throws Exception {
            logger.info("Waiting for source to be initialized");
            boolean init = waitForSource(exportId);
            logger.info("Source properly initialized: "+ init);
            return "initialized";
        }

        @Override
        public void postRunCleanup() {
            // Size is -1 because a streamed export's total is not known when it becomes ready.
            SpringUtils.getBean(AuditTrailService.class).generic("export-ready").with("exportId", exportId)
                    .with("exportMethod", ExportStatus.ExportMethod.FORMATTER_STREAM.name()).with("fileSize", -1).emit();
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * Returns the byte count sent. The stored status's params are given the downloading user
     * before any output is built from them.
     */
    public long handleDownloadRequest(String exportId, HttpServletResponse resp, AuthCtx user) throws Exception {
        ExportStatus status = exportDAO.getStatus(exportId);
        status.params.user = user;
        // The stream branch requires the export's thread to be registered. Headers are set before
        // the response stream is bound, then the call blocks until the export reaches a final
        // state.
        if (status.exportMethod == ExportStatus.ExportMethod.FORMATTER_STREAM) {
            if (waitForSource(exportId)) {
                MimeTypeUtils.MimeType mt = exportUtils.getMimeType(status);
                resp.setContentType(mt.mimeType);
                // A blank filenameBase falls back to the export id, so id "abc" with extension
                // ".csv" downloads as "abc.csv".
                String filename = StringUtils.isBlank(status.params.filenameBase) ? status.exportId : status.params.filenameBase;
                ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, filename + mt.extension);
                OutputStream os = resp.getOutputStream();
                BindableExportOutput bindableExportOutput = bindOutput(exportId, new ExportToStream(os, status.params, -1));
                status = waitForExport(exportId);
                os.flush();
                if (status.state == JobState.DONE) {
                    // Only successful stream exports are deleted after download; FAILED or ABORTED
                    // ones stay listed.
                    exportDAO.removeExport(exportId);
                }
                return bindableExportOutput.getWrittenBytes();
            } else {
                throw ErrorContext.iaef("Export '%s' failed", exportId);
            }
        } else if (status.exportMethod == ExportStatus.ExportMethod.FORMATTER_TO_FILE || status.exportMethod == ExportStatus.ExportMethod.CUSTOM_TO_FILE) {
            // File exports are served only once DONE. Content-Length comes from the file size, and
            // copyLarge streams files larger than 2 GB.
            if (status.state == JobState.DONE) {
                File f = new File(status.targetFile);
                if (!f.isFile()) {
                    throw ErrorContext.iaef("Export file '%s' is missing", exportId);
                }
                long fileLength = f.length();
                MimeTypeUtils.MimeType mt = exportUtils.getMimeType(status);
                resp.setHeader("Content-Length", "" + fileLength);
                resp.setContentType(mt.mimeType);
                String filename = StringUtils.isBlank(status.params.filenameBase) ? status.exportId : status.params.filenameBase;
                ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, filename + mt.extension);
                try (FileInputStream fis = new FileInputStream(f)) {
                    IOUtils.copyLarge(fis, resp.getOutputStream());
                }
                return fileLength;
            } else {
                throw ErrorContext.iaef("Export '%s' is not DONE, cannot download", exportId);
            }
        } else {
            // DATASET and CUSTOM_MANAGED exports produce no downloadable file.
            throw ErrorContext.iaef("Export '%s' cannot be downloaded", exportId);
        }
    }

    /**
     * Same checks and behaviour as newExport.
     */
    public ExportStatus handleExportRequest(AuthCtx user, ExportInput input, ExportParams params) throws Exception {
        return newExport(user, input, params);
    }

    private synchronized LocalExportFutureThread getExportThread(String exportId) {
        return runningLocalExports.get(exportId);
    }

    /**
     * Deletes stored data only; the in-memory registries are cleared by the state-change listener.
     */
    public void removeExport(String exportId) throws IOException {
        exportDAO.removeExport(exportId);
    }

    public synchronized List<ExportStatus> listExports(String userFilter) throws Exception {
        return exportDAO.listExports(userFilter);
    }

    public synchronized ExportStatus getExport(String exportId) throws IOException {
        return exportDAO.getStatus(exportId);
    }


    /**
     * Static and reached through SpringUtils, so it can run outside this bean. An unhandled method
     * falls to default and returns null.
     */
    public static ExportOutput buildExportOutput(AuthCtx user, ExportParams params, ExportStatus.ExportMethod exportMethod, ExportStatus status, String exportId) throws IOException {
        ExportOutput output = null;
        switch (exportMethod) {
            case CUSTOM_MANAGED:
                {
                    CustomLoadedExporter<?> exporter = CustomExportersRegistry.getExporter(params.exporterType);
                    // The assert runs only with assertions enabled; the managed exporter gets no
                    // status and no target path.
                    assert exporter.getBehavior() == CustomExporterDesc.ExportBehavior.MANAGES_OUTPUT;
                    output = exporter.create(user, null, params, null);
                }
                break;
            case DATASET:
                {
                    // Beans are fetched from the Spring context because this method is static and
                    // cannot use the injected fields.
                    DatasetDeletionService deletionService = SpringUtils.getBean(DatasetDeletionService.class);
                    ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
                    DatasetAccessService datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);
                    DatasetSaveService datasetSaveService = SpringUtils.getBean(DatasetSaveService.class);
                    TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                    ConnectionsDAO connectionsDAO = SpringUtils.getBean(ConnectionsDAO.class);
                    ManagedDatasetsCreationService managedDatasetsCreationService = SpringUtils.getBean(ManagedDatasetsCreationService.class);
                    output = new ExportToDataset(user, datasetAccessService, datasetSaveService, deletionService, projectsService, params, transactionService, connectionsDAO, managedDatasetsCreationService);
                }
                break;
            case CUSTOM_TO_FILE:
                {
                    CustomLoadedExporter<?> exporter = CustomExportersRegistry.getExporter(params.exporterType);
                    assert exporter.getBehavior() == CustomExporterDesc.ExportBehavior.OUTPUT_TO_FILE;
                    // The target path must be set before create, since the exporter receives the
                    // status that carries it.
                    fillTargetPath(status, params, exportId, exporter);
                    output = exporter.create(user, status, params, null);
                    break;
                }
            case FORMATTER_STREAM:
                // Stream is not known at that time.
                // So creating an empty BindableExportOutput which will act as bridge between ExportService.bindOutput() and LocalExportFutureThread.bindOutput()
                output = new BindableExportOutput(30000L);
                break;
            case FORMATTER_TO_FILE:
                // Like the custom case, ExportToFile reads the target path from the status, so it
                // is filled first.
                fillTargetPath(status, params, exportId, null);
                output = new ExportToFile(status, params);
                break;
            default:
                break;
        }
        return output;
    }


    private static final Logger logger = Logger.getLogger(ExportService.class);
}
