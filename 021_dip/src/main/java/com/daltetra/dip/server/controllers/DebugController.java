/*
 * Exposes HTTP endpoints under /api/debugging/ that let an operator inspect or disturb a running
 * backend. They dump stacks, transactions, sessions, locks, metrics, file cache, API tickets and
 * flow graphs; force background work such as trigger runs, offline-queue and digest sends, usage
 * reports and catalog indexing; change log levels; inject delay or failure into every call; and
 * run fake scenario runs or fake futures. Most handlers start with
 * metaAuthService.verifyDebugAccess_NT, while others use uiAuthService checks instead. Reads of
 * configuration happen inside a read transaction from transactionService, and longer work such as
 * restarting backends or running a future happens after that transaction is closed. Services come
 * either from injected fields or from a SpringUtils.getBean lookup on each call.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.eda.compute.ComputeService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.input.BindableExportInput;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.maintainance.GenericUsageSummaryReportsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.server.SlowAndFailInterceptor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.notifications.backend.DebugClearShakerTableCache;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexAllEvent;
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent;
import com.daltetra.dip.server.notifications.digest.NotificationsDigestsService;
import com.daltetra.dip.server.notifications.offlinequeues.UserOfflineQueueService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLocks;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DebugController extends DIPInternalControllerBase {
    /**
     * Several dump endpoints write the same text both to this logger and to the response, so the
     * dump also lands in the server log.
     */
    private static Logger logger = Logger.getLogger(DebugController.class);

    @Autowired
    private MetaAuthService         metaAuthService;

    @Autowired
    private UIAuthService           uiAuthService;

    @Autowired
    private TransactionService      transactionService;

    @Autowired
    private ScenariosService        scenariosService;

    @Autowired
    private ScenarioReportsService  scenarioReportsService;

    @Autowired
    private FutureService           futureService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private DatasetsDAO             datasetsDAO;

    @Autowired
    private SQLNotebooksDAO             sqlNotebooksDAO;

    @Autowired
    private UserOfflineQueueService userOfflineQueueService;

    @Autowired
    private NotificationsDigestsService notificationsDigestsService;

    @Autowired
    private PubSubService             pubSubService;

    /**
     * Used by getTriggerQueueingInfo; runScenarioTriggers fetches the same service type through
     * SpringUtils instead.
     */
    @Autowired
    private ScenariosTriggerService scenariosTriggerService;

    @Autowired
    private GenericUsageSummaryReportsService genericUsageSummaryReportsService;

    @Autowired
    private ProjectFoldersService projectFoldersService;

    @Autowired
    private ComputeService computeService;

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/kill-backend")
    public void killBackend(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The access check runs before anything else; if it throws, the exit below is never
        // reached.
        metaAuthService.verifyDebugAccess_NT(req);
        System.err.println("********** Exiting on forced request");
        // Ends the JVM with status 1, so the handler never returns and nothing is written to the
        // response.
        System.exit(1);
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-backend-stacks")
    public void getBackendStacks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Writes every thread's stack to the response writer as plain text.
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/restart-all-html-backends")
    public void restartHtmlBackends(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Declared outside the transaction so the caller's context is still available for the
        // restart after the transaction closes.
        AuthCtx authCtx = null;
        WebAppsService webAppsService = SpringUtils.getBean(WebAppsService.class);
        Collection<WebApp> webApps;
        // User lookup, admin check and backend listing share one read transaction; the restart
        // below runs after it closes, using the captured list and auth context.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            // Runs after getMandatoryUser, so a request with no user fails on that call first.
            uiAuthService.failIfNotAdminNoXSRF(req);
            webApps = webAppsService.listRegisteredBackends();
        }
        webAppsService.restartBackends_NT(webApps, authCtx);
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/run-scenario-triggers")
    public void runScenarioTriggers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // The trigger thread is forced while the read transaction is open, and the message is
        // written before it closes.
        try (Transaction t = transactionService.beginRead()) {
            SpringUtils.getBean(ScenariosTriggerService.class).forceTriggerThreadExecution();
            resp.getWriter().write("Triggers are running; scenarios triggered will execute without delay.");
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-transactions-state")
    public void dumpTransactionsState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting transactions state dump");
        // The dump is built once as a string, so the log and the response show the same snapshot.
        DebugTransactionRegistry dtr = SpringUtils.getBean(DebugTransactionRegistry.class);
        String dump = dtr.getTransactionStateDump();
        logger.info(dump);
        resp.getWriter().write("Currently running transactions\n");
        resp.getWriter().write(dump);
    }

    @AuditNotNeeded
    @RequestMapping("/api/debugging/slow-fail")
    public void slowFail(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(value = "fail", defaultValue = "false", required = false) boolean fail,
            @RequestParam(value = "delay", defaultValue = "0", required = false) int delay) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // These are static fields on the interceptor, so they change every later call from every
        // user until this endpoint is called again; fail=false and delay=0 restores normal
        // behaviour.
        SlowAndFailInterceptor.callsDelay = delay;
        SlowAndFailInterceptor.failCalls = fail;

        // Both values are stored before the message is chosen, and fail wins the message:
        // fail=true&delay=500 reports the 503 text even though the 500 ms delay is also stored.
        if (fail) {
            resp.getWriter().write("From now on, all backend calls will return an HTTP 503 error.");
        } else if (delay > 0) {
            resp.getWriter().write("From now on, all backend calls will be slower. Delay: " + delay + " msec");
        } else {
            resp.getWriter().write("From now on, all backend calls will behave as normal (no additional delay or failure).");
        }
        resp.getWriter().flush();
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-sessions")
    public void dumpTrackingSessions(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting tracking sessions dump");
        TrackingService svc = SpringUtils.getBean(TrackingService.class);
        // The socket count and the logged-in users both come from the single WebSocketController
        // instance.
        WebSocketController wsc = WebSocketController.getInstance();
        // The count in the sessions header comes from this first call; the loop below calls
        // listSessions again and prints whatever that second call returns.
        List<TrackingService.TrackingSession> list = svc.listSessions();
        
        resp.getWriter().write("Active websockets:  " + wsc.getNbActiveSockets() + "\n");
        resp.getWriter().write("\n");
        
        Collection<AuthCtx> authCtxs = wsc.getCurrentlyLoggedInUsers(true);
        resp.getWriter().write("Currently connected users (" +authCtxs.size() + ")\n");
        resp.getWriter().write("--------------------------------\n");
        for(AuthCtx authCtx : authCtxs){
            resp.getWriter().write(authCtx.getIdentifier() + "\n");
        }
        resp.getWriter().write("\n");
        resp.getWriter().write("Currently active tracking sessions (" +list.size() + ")\n");
        resp.getWriter().write("--------------------------------------------\n");
        for (TrackingService.TrackingSession ts : svc.listSessions()) {
            Map<String,String> stateParams = ts.getStateParams();
            // A session with null stateParams prints the text "null" as its project instead of
            // calling get on a null map.
            String projectKey = stateParams == null ? "null" : stateParams.get("projectKey");
            // One tab-separated line per session, sent to both the log and the response.
            String dbg = String.format("Session id=%s\tuser=%s\tproject=%s\tidle=%s\tlastRefresh=%s\tstate=%s\tstateParams=%s",
                    ts.getSessionId(), ts.getUser().login, projectKey, ts.isIdle(), DKUDateUtils.isoFormatLocal(ts.getLastRefreshed()), ts.getState(), JSON.json(stateParams));
            logger.info(dbg);
            resp.getWriter().write(dbg + "\n");
        }
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-named-locks")
    public void dumpNamedLocks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting named locks dump");
        // Each named lock prints as [LOCK] with its owner thread and that thread's stack, or as
        // [FREE].
        Map<String, NamedLocks.MonitorableReentrantLock> map = NamedLocks.getActiveLocks();
        for (Map.Entry<String, NamedLocks.MonitorableReentrantLock> lock : map.entrySet()) {
            // Starts empty so the free branch can append onto it like the locked branch.
            String x = "";
            NamedLocks.MonitorableReentrantLock l = lock.getValue();
            if (l.isLocked()) {
                x = "[LOCK] " + lock.getKey();
                Thread t = l.getOwner();
                // A locked lock can still report no owner; then the line shows owner=null and no
                // stack follows.
                x += " owner=" + (t == null ? null : t.getName() + "(" + t.getId() + ")");
                if (t != null) {
                    x += "\n";
                    // getStackTrace is a snapshot taken now, so the frames show where the owner is
                    // at dump time, not where it took the lock.
                    for (StackTraceElement elt : t.getStackTrace()) {
                        x += "\t" + elt.toString() + "\n";
                    }
                }
            } else {
                x += "[FREE] " + lock.getKey();
            }
            resp.getWriter().write(x + "\n");
            logger.info(x);
        }
        
        // Read-write locks print their writer, reader count and waiting-queue length; with 3
        // readers and no writer the line reads writeOwner=null readersCount=3 queueLength=0
        // (FREE), since FREE only reflects the absence of a write owner.
        Map<String, NamedLocks.MonitorableReentrantRWLock> map2 = NamedLocks.getActiveRWLocks();
        for (Map.Entry<String, NamedLocks.MonitorableReentrantRWLock> lock : map2.entrySet()) {
            NamedLocks.MonitorableReentrantRWLock l = lock.getValue();
            String x =  "[RWLOCK] " + lock.getKey();
            Thread t = l.getOwner();
            x += " writeOwner=" + (t == null ? null : t.getName() + "(" + t.getId() + ")");
            x += " readersCount=" + l.getReadLockCount();
            x += " queueLength=" + l.getQueueLength();
            if(t != null) {
                x += "\n";
                for(StackTraceElement elt : t.getStackTrace()) {
                    x  +=   "\t" + elt.toString() + "\n";
                }
            } else {
            	x += " (FREE)";
            }
            resp.getWriter().write(x + "\n");
            logger.info(x);
        }
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-metrics")
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) boolean gc) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting metrics dump");
        // A missing gc parameter binds as false for this primitive boolean, and the flag is handed
        // to printMetrics unchanged.
        DKUDebugUtils.printMetrics(resp.getOutputStream(), gc);
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-file-cache-inspection")
    public void dumpFileCacheInspection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting file cache inspection");
        // Writes the file cache's inspection data as returned.
        resp.getWriter().write(transactionService.getCache().inspectionData());
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-file-cache-item")
    public void dumpFileCacheInspection(HttpServletRequest req, HttpServletResponse resp, @RequestParam String path ) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting file cache inspection");
        // The path from the request goes straight to fullDumpItem, and its full dump is written
        // out.
        resp.getWriter().write(transactionService.getCache().fullDumpItem(path));
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-api-tickets")
    public void dumpTickets(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting API tickets dump");
        // One tab-separated row per active ticket: id, creation time in local ISO format, and the
        // original user's toString.
        BackendAPITicketService ticketService = SpringUtils.getBean(BackendAPITicketService.class);
        
        resp.getWriter().write("Id\tCreation\tAuthCtx\n");
        for(APITicketService.Ticket ti : ticketService.getAllActiveTickets()) {
            resp.getWriter().write(ti.id);
            resp.getWriter().write("\t");
            resp.getWriter().write(DKUDateUtils.isoFormatLocal(ti.creationTime));
            resp.getWriter().write("\t");
            resp.getWriter().write(ti.getOriginalUser().toString());
            resp.getWriter().write("\n");
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/run-fake-scenario")
    public void fakeScenarioRun(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String scenarioId,
            @RequestParam String date,
            @RequestParam String outcome) throws Exception {
        // Only a logged-in user is required here; the cast throws ClassCastException if the
        // returned context is not a DSSAuthCtx.
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx user = (DSSAuthCtx) uiAuthService.getMandatoryUser(req);
            // The date and outcome strings are passed to fakeRun as raw text; parsing them is left
            // to that service.
            scenariosService.fakeRun(user, projectKey, scenarioId, date, outcome);
        }
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/clear-scenario-report-caches")
    public void clearScenarioReportsCaches(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx user = (DSSAuthCtx) uiAuthService.getMandatoryUser(req);
            // invalidateCachedReports takes no user; the user lookup above is the only step tied
            // to the caller.
            scenarioReportsService.invalidateCachedReports();
        }
    }
    
    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/run-fake-future")
    public void fakeFuture(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam(required = false) String projectKey,
                           @RequestParam String payloadClassName,
                           @RequestParam String payloadMethodName,
                           @RequestParam boolean randomUser) throws Exception {

        // One Random picks the substitute user, datasets and notebooks for this request.
        Random random = new Random();

        DSSAuthCtx authCtx;
        FuturePayload payload;
        try (Transaction t = transactionService.beginRead()) {
            // The admin check runs before the caller's context is read.
            uiAuthService.failIfNotAdmin(req);
            authCtx = (DSSAuthCtx) uiAuthService.getMandatoryUser(req);

            // randomUser swaps the caller's context for a random enabled user; with no enabled
            // users, nextInt(0) throws IllegalArgumentException.
            if(randomUser) {
                List<UsersDAO.User> users = usersService.listUsersInternalUnsafeEnabledOnly();
                int p = random.nextInt(users.size());
                authCtx = DSSAuthCtx.forUserLogin(users.get(p));
            }

            // The class is loaded by name and the first declared method with a matching name is
            // taken; with overloads, which one is picked depends on getDeclaredMethods order,
            // which Java leaves unspecified.
            Class payloadClass = Class.forName(payloadClassName);
            Method payloadMethod = null;
            for(Method m : payloadClass.getDeclaredMethods()) {
                if(m.getName().equals(payloadMethodName)) {
                    payloadMethod = m;
                    break;
                }
            }

            if (payloadMethod == null) {
                throw new IllegalArgumentException("Method " + payloadMethodName + " not found in class " + payloadClassName);
            }
            List<Object> params = Lists.newArrayList();
            // Names come from class debug info; either a thrown error or a null result leaves
            // parameterNames null, and then every String parameter is treated as unnamed.
            String[] parameterNames = null;
            try {
                final LocalVariableTableParameterNameDiscoverer parameterNameDiscoverer =
                        new LocalVariableTableParameterNameDiscoverer();
                parameterNames = parameterNameDiscoverer.getParameterNames(payloadMethod);
            }catch (Throwable t2) {
                logger.info("Cannot get method parameter names", t2);
            }
            assert payloadMethod != null;
            // Each parameter gets a value chosen by its type; types not handled here, and
            // unmatched cases, get null, and a null for a primitive parameter makes invoke throw
            // IllegalArgumentException.
            for(int i = 0; i < payloadMethod.getParameterTypes().length; i++) {
                Class parameterType = payloadMethod.getParameterTypes()[i];
                String parameterName = parameterNames != null ? parameterNames[i] : "";
                logger.info("param " + parameterName + " of type " + parameterType.getCanonicalName());
                Object param = null;
                // Dataset is matched exactly and gets a random dataset of the project, or null
                // when the project has none.
                if(parameterType == Dataset.class) {
                    List<SerializedDataset> datasets = datasetsDAO.listUnsafe(projectKey);
                    if(datasets.size() > 0) {
                        SerializedDataset sd = datasets.get(random.nextInt(datasets.size()));
                        param = Dataset.fromSerialized(sd);
                    }
                } else if(parameterType.isAssignableFrom(FutureThread.class)) {
                    FuturePayload fakePayload = new FuturePayload();
                    fakePayload.displayName = "fake in fake";
                    param = new FakeFutureThread(authCtx, fakePayload);
                } else if(parameterType == ExportInput.class) {
                    List<SerializedDataset> datasets = datasetsDAO.listUnsafe(projectKey);
                    if(datasets.size() > 0) {
                        SerializedDataset sd = datasets.get(random.nextInt(datasets.size()));
                        param = new ExportDataset(authCtx, sd);
                    } else {
                        param = new BindableExportInput("bin", 100L);
                    }
                } else if (parameterType == SQLNotebookQuery.class) {
                    SQLNotebookQuery query = new SQLNotebookQuery();
                    query.mode = SQLNotebookQuery.QueryMode.SQL;
                    param = query;
                } else if(parameterType == String.class) {
                    if("projectKey".equals(parameterName)) {
                        param = projectKey;
                    } else if ("notebookName".equals(parameterName)) {
                        param = "a notebook";
                    } else if ("notebookId".equals(parameterName)) {
                        // notebookId stays null when the project has no SQL notebooks.
                        List<SQLNotebook> notebooks = sqlNotebooksDAO.listUnsafe(projectKey);
                        if(notebooks.size() > 0) {
                            SQLNotebook notebook = notebooks.get(random.nextInt(notebooks.size()));
                            param = notebook.id;
                        }
                    } else if("exportId".equals(parameterName)) {
                        param = "an id of an export";
                    }
                }
                params.add(param);
            }

            // The method is invoked with a null receiver, so it must be static; an instance method
            // makes invoke throw NullPointerException, and the result must be a FuturePayload or
            // the cast fails.
            payload = (FuturePayload) payloadMethod.invoke(null, params.toArray(new Object[]{}));
        }


        // The future is started after the read transaction closes, and its FutureResponse is
        // written back as JSON.
        FakeFutureThread ft = new FakeFutureThread(authCtx, payload);
        FutureResponse<String> fr = futureService.runFuture(ft, 100, new TypeToken<FutureResponse<String>>(){});

        writeJSON(resp, fr);
    }

    /**
     * A FutureThread with a fixed "done" result and zero dangerosity that only carries the payload
     * given to it and emits nested progress from execute.
     */
    private static class FakeFutureThread extends FutureThread<String> {
        private final FuturePayload payload;

        FakeFutureThread(DSSAuthCtx authCtx, FuturePayload payload) {
            super(authCtx);
            this.payload = payload;
        }

        public FuturePayload getPayload() {
            return payload;
        }

        public double getDangerosity() {
            return 0;
        }

        @Override
        public String getResult() {
            return "done";
        }

        public void execute() throws Exception {
            // Four nested progress levels of 5 steps each give 5×5×5×5 = 625 sleeps of 50 ms,
            // about 31 seconds in all; try-with-resources closes each state in reverse order even
            // if a sleep throws.
            try (FutureProgress.AutocloseableFutureProgressState level0 =
                    FutureProgress.pushAutoCloseableState("level 0", 5, FutureProgressState.StateUnit.FILES)) {
                // generate some progress
                for (int i0 = 0; i0 < 5; i0++) {
                    try (FutureProgress.AutocloseableFutureProgressState level1 =
                            FutureProgress.pushAutoCloseableState("level 1", 5, FutureProgressState.StateUnit.RECORDS)) {
                        for (int i1 = 0; i1 < 5; i1++) {
                            try (FutureProgress.AutocloseableFutureProgressState level2 =
                                    FutureProgress.pushAutoCloseableState("level 2", 5000, FutureProgressState.StateUnit.SIZE)) {
                                for (int i2 = 0; i2 < 5; i2++) {
                                    try (FutureProgress.AutocloseableFutureProgressState level3 =
                                            FutureProgress.pushAutoCloseableState("level 3", 5, FutureProgressState.StateUnit.NONE)) {
                                        for (int i3 = 0; i3 < 5; i3++) {
                                            // Each level 3 step waits 50 ms, so one level 3 state
                                            // takes about 250 ms to reach its total of 5.
                                            Thread.sleep(50);
                                            level3.increment(1);
                                        }
                                    }
                                    // Level 2 is declared with a total of 5000 SIZE units and gets
                                    // 1000 per iteration, so its 5 iterations reach exactly 5000.
                                    level2.increment(1000);
                                }
                            }
                            // Each level advances by one only after its inner state has closed.
                            level1.increment(1);
                        }
                    }
                    level0.increment(1);
                }
            }
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/send-offline-queues")
    public void sendOfflineQueues(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // The endpoint returns once sendAll returns and writes no body.
        userOfflineQueueService.sendAll();
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/send-digests")
    public void sendDigests(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Same shape as the offline-queue endpoint, for notification digests.
        notificationsDigestsService.sendAll();
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/build-usage-summary-reports")
    public void buildUsageSummaryReports(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // saveAll runs on the request thread, so the call returns only after it finishes.
        genericUsageSummaryReportsService.saveAll();
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/flood-websocket")
    public void floodWebsocket(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // Publishes 1000 identical scenario-done events with fixed placeholder identifiers in a
        // loop with no pause between them.
        for(int i = 0; i < 1000; i++) {
            pubSubService.publish(new ScenarioStateChangeEvent("fakeproject", "fakeScenario",
                    "fakeRun", ScenarioStateChangeEvent.State.DONE, "fakeUser", "fakeScenarioName"));
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/invalidate-flow-cache")
    public void invalidateFlowCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Invalidates the flow graph cache without opening a transaction, unlike the graph
        // endpoints below.
        SpringUtils.getBean(FlowGraphService.class).invalidateCache();
    }

    @ResponseBody
    @RequestMapping("/api/debugging/invalidate-eda-caches")
    public void clearResultsCache(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // Clears the compute service's caches after the debug access check.
        computeService.clearCaches();
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-global-graph")
    public void getFlowGlobalGraph(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            // The global graph is computed inside a read transaction and then discarded; the
            // response body is empty.
            SpringUtils.getBean(FlowGraphService.class).getGlobalGraph(true);
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-global-graph-unsafe")
    public void getFlowGlobalGraphUnsafe(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            // Same as the previous endpoint but through getGlobalGraphUnsafe.
            SpringUtils.getBean(FlowGraphService.class).getGlobalGraphUnsafe(true);
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-project-graph")
    public void getFlowProjectGraph(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            // Builds one project's graph for the given key and discards it.
            SpringUtils.getBean(FlowGraphService.class).getProjectGraph(projectKey, true);
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-project-graph-unsafe")
    public void getFlowProjectGraphUnsafe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            // getProjectGraphUnsafe takes only the key, without the boolean passed to the other
            // graph calls.
            SpringUtils.getBean(FlowGraphService.class).getProjectGraphUnsafe(projectKey);
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/datacatalog-index-all")
    public void dataCatalogIndexAll(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("Queuing index all");
        // Only queues the event on the indexer queue and returns at once, without waiting for
        // indexing.
        SpringUtils.getBean(InternalDataCatalogService.class).debugOnlyGetIndexerQueue().add(new DebugForceIndexAllEvent());
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/datacatalog-index-all-external")
    public void dataCatalogIndexAllExternal(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String action) throws Exception {
        // action is validated before any auth check and is case-sensitive, so "index" or a missing
        // value gets 400 with this message.
        if (action == null || (!action.equals("INDEX") && !action.equals("SCAN"))) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().write("Missing parameter action: [INDEX, SCAN]");
            return;
        }
        // Admin is required before the user context is read and connections are listed.
        uiAuthService.failIfNotAdmin(req);
        AuthCtx user = uiAuthService.getMandatoryUser(req);
        ConnectionsIndexingService indexingService = SpringUtils.getBean(ConnectionsIndexingService.class);
        ConnectionsIndexingService.ListIndexableConnectionsResponse connections = indexingService.getIndexableConnections_NT(user);
        FutureResponse<InfoMessage.InfoMessages> futureResponse = null;
        Set<String> selectedConnections = null;
        // SCAN starts scan-and-index on the scannable connections; INDEX starts indexing on the
        // indexable ones.
        if (action.equals("SCAN")) {
            selectedConnections = connections.scannableConnections;
            futureResponse = indexingService.startScanAndIndex(selectedConnections, user);
        } else if (action.equals("INDEX")) {
            selectedConnections = connections.indexableConnections;
            futureResponse = indexingService.startIndex(selectedConnections, user);
        }
        // The request thread blocks until the job's final response, then looks up metadata for
        // each selected connection; a connection with no entry adds a null element to the JSON
        // list.
        if (futureResponse != null && selectedConnections != null) {
            futureService.waitForFinalResponse(futureResponse.jobId);
            Map<String, ConnectionMetadataDAO.ConnectionMetadata> all = SpringUtils.getBean(ConnectionMetadataDAO.class).getAll();
            List<ConnectionMetadataDAO.ConnectionMetadata> result = new ArrayList<>();
            for (String selectedConnection : selectedConnections ) {
                result.add(all.get(selectedConnection));
            }
            writeJSON(resp, result);
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/clear-shaker-table-cache")
    public void clearShakerTableCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("Clearing table cache");
        // The cache clear goes out as a pub-sub event rather than a direct call.
        SpringUtils.getBean(PubSubService.class).publish(new DebugClearShakerTableCache());
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/set-global-log-level")
    public void setGlobalLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Sets the root logger level; log4j's toLevel maps an unknown string such as "verbose" to
        // DEBUG.
        Logger.getRootLogger().setLevel(Level.toLevel(level));
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/set-logger-log-level")
    public void setLoggerLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String logger, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // The String parameter named logger shadows the static field, so getLogger receives the
        // requested name; log4j creates that logger if it does not yet exist.
        Logger.getLogger(logger).setLevel(Level.toLevel(level));
    }

    @AuditedCall({"msgType", "scenario-debug"})
    @RequestMapping("/api/debugging/get-trigger-queueing-info")
    public void getTriggerQueueingInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Writes the trigger queueing info as JSON, using the injected service.
        writeJSON(resp, scenariosTriggerService.getTriggerQueueingInfo());
    }

    @AuditedCall({"msgType", "resync-project-folders"})
    @RequestMapping("/api/debugging/resync-project-folders")
    public void resyncProjectFolders(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Calls the project folder clean-up with false and writes no body.
        projectFoldersService.cleanUpProjectFolders_NT(false);
    }

}
