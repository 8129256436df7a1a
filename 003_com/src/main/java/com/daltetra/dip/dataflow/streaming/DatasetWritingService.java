/*
 * Manages HTTP-driven write sessions that load CSV data into datasets or streaming endpoints, plus
 * direct schema and metadata writes that bump version tags. initSession parses a request, checks
 * privileges, registers a DatasetWriteSession in activeSessions under its id, and for FILE
 * requests starts a background loader. Push and continuous calls look the session up by id and
 * feed it data, and waitSession blocks until it ends, removes it and reports the outcome. Every
 * failure is recorded on the session and its state set to ERROR under the session's monitor, so
 * waitSession reports it. One of the configureFor methods must run before any session call,
 * because privilege checks and warning contexts switch on the context, and a switch on a null enum
 * throws NullPointerException.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.slave.CAKernelSession;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose context, kernel sessions and pub/sub are mutable fields set by a
 * configureFor method, so one instance serves one context at a time.
 */
@Service
public class DatasetWritingService {

    private static final DKULogger logger = DKULogger.getLogger(DatasetWritingService.class);

    /**
     * Sessions keyed by id. Entries are added only in initSessionImpl and removed only in
     * waitSession, so a session nobody waits on stays here. The map is synchronized because
     * request threads and file-loader threads reach it concurrently.
     */
    private final Map<String, DatasetWriteSession> activeSessions = Collections.synchronizedMap(new HashMap<>());

    @Autowired
    private TransactionService transactionService;

    private TransactionRef transaction;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;

    /**
     * Handed to every new DatasetWriteSession. Each is set only by its own configure method, so it
     * is null in the other contexts.
     */
    private KernelSession jekKernelSession;
    private CAKernelSession caKernelSession;

    /**
     * Set only for BACKEND. While it is null, notifyDatasetChanged publishes nothing.
     */
    private PubSubService pubSub;
    /**
     * Null until a configureFor method runs. Read by checkDatasetPrivilege and getWarningContext.
     */
    private Context context;

    public enum Context {
        BACKEND, JEK, CAK
    }

    /**
     * BACKEND checks through the local permissions service. JEK and CAK take a single-use API
     * ticket and post the check to the intercom endpoint on localhost. The reply is read as Void,
     * so a refusal can only take effect by the call failing, which then propagates to the caller.
     */
    private void checkDatasetPrivilege(AuthCtx authCtx, String fullDatasetName, Privileges.DatasetLevelPrivilegeType privilege)
            throws Exception {
        switch (context) {
        case BACKEND:
            IPermissionsService permissionsService = SpringUtils.getBean(IPermissionsService.class);
            permissionsService.checkDatasetPrivileges(authCtx, DatasetLocUtils.resolveFull(fullDatasetName), privilege);
            break;
        case JEK:
        case CAK:
            APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            // Try-with-resources releases both the ticket usage and the HTTP client, even if the
            // post throws.
            try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                    TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-dataset-privilege", Void.class, "datasetFullName", fullDatasetName, "privilege", privilege.toString());
            }
            break;
        }
    }

    /**
     * Sets status 200 and the JSON content type before writing the pretty-printed body.
     */
    public static void writeJSON(HttpServletResponse resp, Object obj) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(JSON.pretty(obj));
    }

    /**
     * The response body is a JSON object whose only field is the exception message, which may be
     * null.
     */
    private static void sendError(HttpServletResponse resp, Throwable e) throws IOException {
        StreamingError err = new StreamingError();
        err.message = e.getMessage();
        writeJSON(resp, err);
        resp.setStatus(500);
    }

    /**
     * When a parameter name repeats, the last value wins because later puts overwrite earlier
     * ones.
     */
    private static Map<String, String> parseQueryString(HttpServletRequest req) {
        Map<String, String> map = new HashMap<String, String>();
        for (NameValuePair nvp : URLEncodedUtils.parse(req.getQueryString(), StandardCharsets.UTF_8)) {
            map.put(nvp.getName(), nvp.getValue());
        }
        return map;
    }

    /**
     * Switches to JEK. The kernel session supplies job activities for warnings, and pubSub is left
     * untouched.
     */
    public void configureForJEK(KernelSession kernelSession, TransactionRef transaction) {

        this.context = Context.JEK;
        this.jekKernelSession = kernelSession;
        this.transaction = transaction;
    }

    public void configureForCAK(CAKernelSession kernelSession, TransactionRef transaction) {
        this.context = Context.CAK;
        this.caKernelSession = kernelSession;
        this.transaction = transaction;
    }

    /**
     * BACKEND context is the only one that sets pubSub, so it is the only one that publishes
     * dataset-change events.
     */
    public void configureForBackend(PubSubService pubSub) {
        this.context = Context.BACKEND;
        this.pubSub = pubSub;
    }

    /**
     * In JEK, the request must carry an activity id, and the session reuses that job activity's
     * warnings context, so its warnings land on the activity. BACKEND and CAK get a fresh context
     * per session. A missing activity or a null warning context fails session creation.
     */
    private WarningsContext getWarningContext(DatasetWriteRequest request) {
        switch (context) {
        case BACKEND:
            return new WarningsContext();
        case JEK:
            if (StringUtils.isBlank(request.activityId)) {
                throw new RuntimeException("Missing activity ID");
            }
            JobActivity ja = Preconditions.checkNotNull(jekKernelSession.getActivityById(request.activityId));
            return Preconditions.checkNotNull(ja.warnContext);
        case CAK:
            return new WarningsContext();
        default:
            throw new Error("unreachable");
        }
    }

    public DatasetWriteSession getSessionMandatory(String id) {
        DatasetWriteSession ss = activeSessions.get(id);
        if (ss == null) {
            throw new RuntimeException("Session " + id + " doesn't exist");
        }
        return ss;
    }

    /**
     * Reads the JSON write request from the "request" form parameter. The privilege check only
     * applies to DATASET targets. Any Throwable, including the privilege check failing, is logged
     * and turned into an error response instead of propagating.
     */
    private void initSessionImpl(AuthCtx authCtx, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {

        try {

            String streamingRequestRaw = Preconditions.checkNotNull(servletRequest.getParameter("request"));
            DatasetWriteRequest streamingRequest = JSON.parse(streamingRequestRaw, DatasetWriteRequest.class);

            switch (streamingRequest.targetType) {
            case DATASET:
                checkDatasetPrivilege(authCtx, streamingRequest.fullDatasetName, Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
                break;
            case STREAMING_ENDPOINT:
                break;
            default:
                break;
            }

            // Warn user of potential misuse
            int currentSimilarSessions = countSimilarSessions(streamingRequest);
            if (currentSimilarSessions > 0) {
                logger.warn("There are already " + currentSimilarSessions
                        + " writing sessions with similar characteristics, maybe specify a splitId");
            }

            // Both kernel sessions are passed, whichever of them is null in the current context.
            DatasetWriteSession session = new DatasetWriteSession(authCtx, streamingRequest, jekKernelSession, caKernelSession);
            session.attemptSetLogContext();
            session.setWarningsContext(getWarningContext(streamingRequest));
            // The session is registered before the FILE loader starts, so a waitSession call with
            // the returned id can find it straight away.
            this.activeSessions.put(session.getSessionId(), session);

            // Only FILE sessions load on their own. STREAM and STREAM_CONTINUOUS sessions wait for
            // the push calls to supply data.
            if (streamingRequest.method == DatasetWriteRequest.Method.FILE) {
                new WriteFromFileThread(session).start();
            }

            logger.info("Init write session: " + session.getSessionId() + " (current count=" + activeSessions.size() + ")");

            // The client gets the id to use in later calls and the heartbeat frequency in seconds;
            // startAndCheckHeartBeat multiplies it by 1000.
            writeJSON(servletResponse, new SessionId(session.getSessionId(), session.getHeartbeatFrequency()));
        } catch (Throwable e) {
            logger.error("Init session error: " + e.getMessage(), e);
            sendError(servletResponse, e);
        }
    }

    /**
     * Counts sessions not in ERROR or SUCCESS that target the same dataset, partition spec, source
     * id and split id. StringUtils.equals treats two nulls as equal. It counts only when the given
     * request is STREAM_CONTINUOUS to a DATASET, and returns 0 otherwise. The session for this
     * request is counted too once it is registered, which is why initSessionImpl warns above 0 but
     * checkpointContinuous hints above 1.
     */
    private int countSimilarSessions(DatasetWriteRequest streamingRequest) {
        int countSimilar = 0;
        if (streamingRequest.method == DatasetWriteRequest.Method.STREAM_CONTINUOUS) {
            if (streamingRequest.targetType == FlowComputable.FCType.DATASET) {
                // Iterates over a copy of the values rather than the live map view.
                for (DatasetWriteSession session : Lists.newArrayList(activeSessions.values())) {
                    if (session.getState() == DatasetWriteSession.State.ERROR || session.getState() == DatasetWriteSession.State.SUCCESS) {
                        continue; // do not count inactive
                    }
                    if (StringUtils.equals(streamingRequest.fullDatasetName, session.getWriteRequest().fullDatasetName)
                            && StringUtils.equals(streamingRequest.partitionSpec, session.getWriteRequest().partitionSpec)
                            && StringUtils.equals(streamingRequest.sourceId, session.getWriteRequest().sourceId)
                            && streamingRequest.splitId == session.getWriteRequest().splitId) {
                        countSimilar++;
                    }
                }
            }
        }
        return countSimilar;
    }

    /**
     * Runs session creation inside a read transaction, either an existing one or a new one, which
     * is closed when initialization returns.
     */
    public void initSession(AuthCtx authCtx, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {
        try (final Transaction t = transactionService.retrieveOrBeginRead()) {
            initSessionImpl(authCtx, servletRequest, servletResponse);
        }
    }

    /**
     * Continuous sessions are watched through heartbeats; other methods block until SUCCESS or
     * ERROR. The result is always sent as JSON with HTTP 200: failures set ok false, writtenRows
     * -1 and a message of the form "ExceptionClass: message".
     */
    public void waitSession(AuthCtx authCtx, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {

        WriteSessionResult wsr = new WriteSessionResult();
        try {
            Map<String, String> params = parseQueryString(servletRequest);
            final String sessionId = Preconditions.checkNotNull(params.get("id"));

            final DatasetWriteSession session = getSessionMandatory(sessionId);

            if (session.getWriteRequest().method == DatasetWriteRequest.Method.STREAM_CONTINUOUS) {
                startAndCheckHeartBeat(servletRequest, session, sessionId);
            } else {
                session.blockUntilStateIsOneOf(DatasetWriteSession.State.ERROR, DatasetWriteSession.State.SUCCESS);
            }

            // The session is removed whatever its outcome, so later calls with this id fail in
            // getSessionMandatory.
            this.activeSessions.remove(sessionId);

            session.attemptSetLogContext();

            DatasetWriteSession.State state = session.getState();
            if (state == DatasetWriteSession.State.ERROR) {
                // A continuous session that ended in error is closed as failed. A failing close is
                // only logged so the original error is still reported.
                if (session.getWriteRequest().method == DatasetWriteRequest.Method.STREAM_CONTINUOUS) {
                    try {
                        session.closeContinuous(true);
                    } catch (Exception e) {
                        logger.warn("Failed to cleanup session " + session.getSessionId(), e);
                    }
                }
                Throwable t = session.getError();
                // Covers an ERROR state reached with no recorded cause.
                if (t == null)
                    t = new RuntimeException("Unknown error");
                throw t;
            }

            wsr.ok = true;
            wsr.writtenRows = session.getWrittenRows();
            wsr.message = "OK";

            logger.info("Finished write session: " + sessionId + " (current count=" + activeSessions.size() + ")");

            writeJSON(servletResponse, wsr);
        } catch (Throwable e) {
            logger.error("Wait session error: " + e.getMessage(), e);

            wsr.ok = false;
            wsr.message = e.getClass().getSimpleName() + ": " + e.getMessage();
            wsr.writtenRows = -1;

            writeJSON(servletResponse, wsr);
        }

    }

    /**
     * The heartbeat is the stream of lines in the wait request's body. A reader thread stamps
     * lastBeat and notifies the session's monitor on every line, while this thread waits on that
     * monitor and checks how long ago the last beat was. For a frequency of 10 s,
     * heartbeatFrequency is 10000 ms, each wait lasts at most 30000 ms, and a gap of 20000 ms or
     * more since the last beat records "Missed a heartbeat" as the session error. The loop ends
     * when the session finishes, a beat is missed, or the thread is interrupted.
     */
    private static void startAndCheckHeartBeat(HttpServletRequest servletRequest, final DatasetWriteSession session, final String sessionId)
            throws IOException {

        // We must check for heartbeats if we work with continuous writing:
        // heartbeat is based on the request input stream reads.

        final long heartbeatFrequency = session.getHeartbeatFrequency() * 1000L;

        final InputStream reqInputStream = servletRequest.getInputStream();

        final AtomicLong lastBeat = new AtomicLong(System.currentTimeMillis());

        Thread heartbeatThread = new Thread("Heartbeat-Consumer-" + sessionId) {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(reqInputStream))) {
                    String line;
                    // Seeds a non-null value so the loop body runs once and stamps a beat before
                    // the first read.
                    line = "start";
                    // Stops at end of stream (readLine returns null) or once the session has
                    // finished.
                    while (line != null && !session.isFinished()) {
                        // The monitor must be held to call notify. This wakes the waiting loop so
                        // it re-checks the session right after each beat.
                        synchronized (session) {
                            lastBeat.set(System.currentTimeMillis());
                            session.notify();
                        }
                        line = reader.readLine();
                    }
                } catch (InterruptedIOException e) {
                    // We have been interrupted, most likely because the writing is finished
                    logger.info("Heartbeat stopped");
                } catch (IOException e) {
                    logger.warn("Heartbeating ended with error", e);
                    // A read failure becomes the session error only if no error was recorded
                    // earlier.
                    session.setErrorIfNoneYet(e);
                }
                logger.info("Stopped checking heartbeat");
            }
        };
        // Daemon, so a reader stuck on a silent client does not keep the JVM alive.
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();

        while (!session.isFinished()) {
            try {
                synchronized (session) {
                    // The wait releases the monitor, letting the reader notify. Any wake-up,
                    // spurious or not, just leads to the checks below.
                    session.wait(3 * heartbeatFrequency);
                }
            } catch (InterruptedException e) {
                logger.warn("Heartbeating interrupted");
                // An interrupt ends the watch without recording an error on the session.
                break;
            }
            long cur = System.currentTimeMillis();
            if (cur - lastBeat.get() >= 2 * heartbeatFrequency) {
                logger.error("Wait write session missed a beat");
                session.setErrorIfNoneYet(new Exception("Missed a heartbeat"));
                break;
            }
        }

        // Close the request stream and interrupt the reader so that the heartbeat thread stops
        try {
            // Closing the stream is what unblocks a pending readLine. The interrupt alone may not
            // stop a blocked read.
            reqInputStream.close();
            heartbeatThread.interrupt();
        } catch (Exception e) {
            logger.warn("Unable to force-close the heartbeat thread", e);
        }
    }

    /**
     * Upload for STREAM sessions: the request body is the whole CSV data. A bad id or wrong method
     * gets a JSON error response. A failure while reading data is recorded on the session, and
     * both streams are closed without a body, so the client learns of it from waitSession. Success
     * writes no response body.
     */
    public void pushDataAtOnce(AuthCtx authCtx, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {

        final DatasetWriteSession session;
        final DatasetWriteRequest writeRequest;

        try {
            Map<String, String> params = parseQueryString(servletRequest);

            final String sessionId = Preconditions.checkNotNull(params.get("id"));

            session = getSessionMandatory(sessionId);
            writeRequest = session.getWriteRequest();

            if (writeRequest.method != DatasetWriteRequest.Method.STREAM) {
                throw new RuntimeException("Session " + sessionId + " is not using STREAM transfer method");
            }
        } catch (Throwable e) {
            sendError(servletResponse, e);
            logger.error("Push data error: " + e.getMessage(), e);
            return;
        }

        session.attemptSetLogContext();

        ServletInputStream servletInputStream = servletRequest.getInputStream();

        try {
            session.writeAtOnceFromCSVStream(writeRequest.dataSchema, servletInputStream);

            logger.info("Pushed data to write session " + session.getSessionId() + " : " + session.getWrittenRows() + " rows");
            notifyDatasetChanged(session);

        } catch (Throwable t) {
            // Error and state are set together under the session's monitor, so code holding that
            // lock never sees the ERROR state without its cause.
            synchronized (session) {
                session.setError(t);
                session.enterState(DatasetWriteSession.State.ERROR);
            }

            // Closes the request and response quietly, so a second failure here cannot replace the
            // recorded one.
            IOUtils.closeQuietly(servletInputStream);
            IOUtils.closeQuietly(servletResponse.getWriter());

            logger.error("Push data error during streaming:" + t.getMessage(), t);
            return;
        }

    }

    /**
     * Resolves the "id" query parameter to a session that must be STREAM_CONTINUOUS. Lookup
     * failures are logged here and rethrown to the caller.
     */
    private DatasetWriteSession getContinuousSession(AuthCtx authCtx, HttpServletRequest servletRequest) throws Exception {
        try {
            Map<String, String> params = parseQueryString(servletRequest);

            final String sessionId = Preconditions.checkNotNull(params.get("id"));

            DatasetWriteSession session = getSessionMandatory(sessionId);
            DatasetWriteRequest writeRequest = session.getWriteRequest();

            if (writeRequest.method != DatasetWriteRequest.Method.STREAM_CONTINUOUS) {
                throw new RuntimeException("Session " + sessionId + " is not using STREAM transfer method");
            }
            return session;
        } catch (Exception e) {
            logger.error("Push data error: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Appends one CSV chunk from the request body to a continuous session that stays open for more
     * chunks. Lookup failures propagate as exceptions. A failure while appending puts the session
     * in ERROR and closes both streams without a response body.
     */
    public void pushDataContinuous(AuthCtx authCtx, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {

        DatasetWriteSession session = getContinuousSession(authCtx, servletRequest);

        session.attemptSetLogContext();

        ServletInputStream servletInputStream = servletRequest.getInputStream();

        try {
            session.appendContinuousChunkFromCSVStream(servletInputStream);

            logger.info("Pushed data to write session " + session.getSessionId() + " : " + session.getWrittenRows() + " rows");
            notifyDatasetChanged(session);

        } catch (Throwable t) {
            synchronized (session) {
                session.setError(t);
                session.enterState(DatasetWriteSession.State.ERROR);
            }
            IOUtils.closeQuietly(servletInputStream);
            IOUtils.closeQuietly(servletResponse.getWriter());

            logger.error("Push data error during streaming:" + t.getMessage(), t);
            return;
        }
    }

    /**
     * Dataset targets only. The "newState" query parameter is passed as is and may be null when
     * absent. On failure the session goes to ERROR and the cause is rethrown wrapped in a
     * RuntimeException.
     */
    public void checkpointContinuous(AuthCtx authCtx, HttpServletRequest servletRequest) throws Exception {
        DatasetWriteSession session = getContinuousSession(authCtx, servletRequest);
        if (session.getWriteRequest().targetType == FlowComputable.FCType.STREAMING_ENDPOINT) {
            throw new IOException("Cannot checkpoint on streaming outputs");
        }

        Map<String, String> params = parseQueryString(servletRequest);
        String newState = params.get("newState");
        session.attemptSetLogContext();
        try {
            session.checkpointContinuous(newState);
        } catch (Throwable e) {
            Throwable t = e;
            int similarSessionsCount = countSimilarSessions(session.getWriteRequest());
            // The count still includes this session, which is not yet in ERROR, so more than 1
            // means at least one other session writes to the same target. Only IOExceptions get
            // the splitId hint.
            if (t instanceof IOException && similarSessionsCount > 1) {

                // Inform the user specifically about similar sessions
                t = new IOException(
                        "Error while checkpointing (" + similarSessionsCount + " similar write sessions, maybe splitId needs to be specified)", t);
            }
            synchronized (session) {
                session.setError(t);
                session.enterState(DatasetWriteSession.State.ERROR);
            }
            throw new RuntimeException(t);
        }
    }

    /**
     * Like checkpointContinuous, refuses streaming endpoints and puts the session in ERROR if
     * reading its state fails. The parsed query string is not used.
     */
    public String getContinuousState(AuthCtx authCtx, HttpServletRequest servletRequest) throws Exception {
        DatasetWriteSession session = getContinuousSession(authCtx, servletRequest);
        if (session.getWriteRequest().targetType == FlowComputable.FCType.STREAMING_ENDPOINT) {
            throw new IOException("Cannot checkpoint on streaming outputs");
        }

        parseQueryString(servletRequest);
        session.attemptSetLogContext();
        try {
            return session.getContinuousState();
        } catch (Throwable t) {
            synchronized (session) {
                session.setError(t);
                session.enterState(DatasetWriteSession.State.ERROR);
            }
            throw new RuntimeException(t);
        }
    }

    public void closeContinuous(AuthCtx authCtx, HttpServletRequest servletRequest) throws Exception {
        DatasetWriteSession session = getContinuousSession(authCtx, servletRequest);
        try {
            // Only a "failed" parameter equal to "true", ignoring case, closes as failed. A
            // missing or other value closes normally.
            session.closeContinuous("true".equalsIgnoreCase(servletRequest.getParameter("failed")));

        } catch (Throwable t) {

            logger.warn("Close call failed", t);

            synchronized (session) {
                session.setError(t);
                session.enterState(DatasetWriteSession.State.ERROR);
            }
            throw new RuntimeException(t);
        }
    }

    /**
     * Publishes only when pubSub is set and the target is a dataset. A blank partition spec is
     * sent as "NP", so partitionSpec "" publishes ["NP"] while "p1" publishes ["p1"].
     */
    private void notifyDatasetChanged(DatasetWriteSession session) {
        if (pubSub != null) {
            DatasetWriteRequest wr = session.getWriteRequest();

            if (wr.targetType == FlowComputable.FCType.STREAMING_ENDPOINT)
                return;

            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(wr.fullDatasetName);
            String partitionOrNP = StringUtils.isBlank(wr.partitionSpec) ? "NP" : wr.partitionSpec;

            pubSub.publish(new DatasetChangedEvent(loc, Lists.newArrayList(partitionOrNP)));
        }
    }

    /**
     * Body returned by waitSession. writtenRows is -1 when ok is false.
     */
    public static class WriteSessionResult {
        public long writtenRows;
        public boolean ok;
        public String message;
    }

    /**
     * Body returned by initSession, carrying the session id and the heartbeat frequency in
     * seconds.
     */
    public static class SessionId {
        public String id;
        public int heartbeatFrequency;

        SessionId(String id, int heartbeatFrequency) {
            this.id = id;
            this.heartbeatFrequency = heartbeatFrequency;
        }
    }

    /**
     * JSON body written by sendError.
     */
    static class StreamingError {
        String message;
    }

    /**
     * Loads a FILE session from a path on this server's filesystem, named by the request. Success
     * publishes the dataset change, and any failure is recorded on the session for waitSession to
     * report. The thread is not a daemon.
     */
    private class WriteFromFileThread extends Thread {
        private final DatasetWriteSession session;
        private final DatasetWriteRequest request;

        public WriteFromFileThread(DatasetWriteSession session) {
            this.session = session;
            this.request = session.getWriteRequest();
        }

        @Override
        public void run() {
            try {
                session.writeAtOnceFromCSVFile(request.dataSchema, new File(request.dataFilePath));
                notifyDatasetChanged(session);
            } catch (Throwable t) {
                synchronized (session) {
                    session.setError(t);
                    session.enterState(DatasetWriteSession.State.ERROR);
                }
            }
        }
    }

    /**
     * Every column type is validated before anything is dropped or saved, so one unknown type
     * aborts the call unchanged. The dataset is saved with an incremented version tag only when
     * the serialized new schema differs from the stored one, and the return value says whether
     * that happened.
     */
    public boolean writeDatasetSchema(AuthCtx authCtx, DatasetLocUtils.DatasetLoc ds, Schema newSchema, boolean dropAndRecreate, String origin)
            throws IOException, DKUSecurityException {
        logger.info("Setting schema of " + ds.getFullName());

        SerializedDataset sd = datasetsDAO.getMandatory(ds);

        for (SchemaColumn col : newSchema.getColumns()) {
            if (!Type.exists(col.getTypeString())) {
                throw ErrorContext.iaef("Invalid type '%s' for column '%s'", col.getTypeString(), col.getName());
            }
        }

        Schema currentSchema = sd.getSchema();

        if (dropAndRecreate) {
            Dataset datasetBefore = Dataset.fromSerialized(sd);
            logger.info("Dropping previous data for " + datasetBefore.getFullName());
            // Failing to clear old data is only logged. The schema update continues anyway.
            try (final DatasetHandler dh = DatasetHandlerFactory.build(authCtx, datasetBefore)) {
                dh.clearAllDataAndStructure();
            } catch (Exception e) {
                logger.warn("Failed to drop previous data", e);
            }
        }

        {
            Dataset dataset = Dataset.fromSerialized(sd);
            // Only V1 datasets have the new schema's types rewound, using the origin to decide
            // how.
            if (newSchema != null && dataset.getTypeSystemVersion() == SerializedDataset.TypeSystemVersion.V1) {
                // If the new schema comes from an exotic or user-input format,
                // the schema is in V2 whilst the dataset is in V1
                newSchema.rewindTypesToV1FromOrigin(origin);
            }
            // Runs before the comparison, so the change check sees the schema as fixupSchema
            // leaves it.
            ManagedDatasetsHelper.fixupSchema(authCtx, dataset, newSchema, currentSchema);
        }

        // Compares the JSON serializations of the two schemas. If they are equal, nothing is saved
        // and the version tag is not bumped.
        if (!JSON.json(currentSchema).equals(JSON.json(newSchema))) {
            logger.info("Schema was modified");
            sd.setSchema(newSchema);
            sd.versionTag = VersionTag.increment(sd.versionTag, authCtx.getIdentifier());
            datasetsDAO.save(sd);
            return true;
        } else {
            logger.info("Schema was not modified");
            return false;
        }
    }

    /**
     * Unlike the schema writers, this always saves and always bumps the version tag, with no check
     * that the metadata changed.
     */
    public void writeDatasetMetadata(AuthCtx authCtx, DatasetLocUtils.DatasetLoc ds, ObjectCompleteMetadata ocm) throws IOException {

        SerializedDataset sd = datasetsDAO.getMandatory(ds);
        DatasetInspector.setMetadata(sd, ocm);
        sd.versionTag = VersionTag.increment(sd.versionTag, authCtx.getIdentifier());

        logger.info("Prepared");
        datasetsDAO.save(sd);
        logger.info("Saved");
    }

    /**
     * Same validation and compare-then-save as writeDatasetSchema, without dropping data or fixing
     * up types. A stored schema that is null always counts as modified, so it is replaced and
     * saved.
     */
    public boolean writeStreamingEndpointSchema(AuthCtx authCtx, AnyLoc ds, Schema newSchema) throws IOException, DKUSecurityException {
        logger.info("Setting schema of " + ds.getFullName());
        logger.info("New schema is " + JSON.log(newSchema));
        StreamingEndpoint se = streamingEndpointsDAO.getMandatory(ds);

        logger.info("Saved SE is " + JSON.log(se));

        for (SchemaColumn col : newSchema.getColumns()) {
            if (!Type.exists(col.getTypeString())) {
                throw ErrorContext.iaef("Invalid type '%s' for column '%s'", col.getTypeString(), col.getName());
            }
        }

        Schema currentSchema = se.schema;

        logger.info("Current shcema is " + JSON.log(currentSchema));

        if (currentSchema == null || !JSON.json(currentSchema).equals(JSON.json(newSchema))) {
            logger.info("Schema was modified");

            se.schema = newSchema;
            se.versionTag = VersionTag.increment(se.versionTag, authCtx.getIdentifier());
            streamingEndpointsDAO.save(se);
            return true;
        } else {
            logger.info("Schema was not modified");
            return false;
        }
    }
}
