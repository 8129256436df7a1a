/*
 * Exposes internal HTTP endpoints under /api/debugging that inspect and perturb a running backend.
 * They dump stacks, locks, transactions, sessions, metrics, caches and LLM kernel pools; inject
 * delays, failures and hangs; flood logs, audit events and websocket messages; clear caches; and
 * run fake scenarios and futures. Access is checked near the start of each handler: most use
 * metaAuthService.verifyDebugAccess_NT, and restartHtmlBackends, markSlowCodeInTxn, fakeFuture and
 * dataCatalogIndexAllExternal use uiAuthService admin checks. Configuration is read inside
 * transactionService.beginRead() try-with-resources blocks, while longer actions such as
 * restarting backends or running a future start after that block closes. Several endpoints change
 * process-wide state that outlives the request: static fields of SlowAndFailInterceptor, the
 * SlowFailHang registry, log4j levels, and the Gson factory registered when the class loads.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.tools.PythonAgentToolServerPool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryToolServerPool;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.docextraction.DocExtractionKernelPool;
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
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.custom.CustomPythonLLMKernelPool;
import com.daltetra.dip.llm.evaluation.TestCustomMetricKernelPool;
import com.daltetra.dip.llm.governance.custom.PythonGuardrailServerPool;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.llm.pii.PIIKernelPool;
import com.daltetra.dip.llm.retrieval.RAGKernelPool;
import com.daltetra.dip.maintainance.GenericUsageSummaryReportsService;
import com.daltetra.dip.mec.drift.DriftService;
import com.daltetra.dip.projects.TutorialsService;
import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.security.trust.FingerprintService;
import com.daltetra.dip.server.SlowAndFailInterceptor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.cobuild.CobuildConversationGrantRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation;
import com.daltetra.dip.server.cobuild.runtime.CobuildTraceService;
import com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.notifications.backend.DebugClearShakerTableCache;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexAllEvent;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexProjectEvent;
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
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.NamedRWLock;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class DebugController extends DIPInternalControllerBase  {
    /**
     * Logger named "debugging". The request handlers, the SlowClass adapter in the static block
     * and the worker tasks of the log and audit floods all share it.
     */
    private static DKULogger log = DKULogger.getLogger("debugging");

	@Autowired
	private MetaAuthService metaAuthService;

	@Autowired
	private UIAuthService uiAuthService;

	@Autowired
	private TransactionService transactionService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private ScenarioReportsService scenarioReportsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * This pool, the ones declared after it down to pythonGuardrailServerPool, and
     * pythonLLMServerKernelPool and customPythonLLMKernelPool further down make up the ten pools
     * that dumpLLMMesh reports, one field each.
     */
    @Autowired
    private PIIKernelPool piiKernelPool;

    @Autowired
    private HuggingFaceKernelPool hfKernelPool;

    @Autowired
    private RAGKernelPool ragKernelPool;

    @Autowired
    private TestCustomMetricKernelPool testCustomMetricKernelPool;

    @Autowired
    private DocExtractionKernelPool docExtractionKernelPool;

    @Autowired
    private VectorStoreQueryToolServerPool vectorStoreQueryToolServerPool;

    @Autowired
    private PythonAgentToolServerPool pythonAgentToolServerPool;

    @Autowired
    private PythonGuardrailServerPool pythonGuardrailServerPool;

    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;

    @Autowired
    private UserOfflineQueueService userOfflineQueueService;

    @Autowired
    private NotificationsDigestsService notificationsDigestsService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Read by getTriggerQueueingInfo. runScenarioTriggers looks up its own instance from Spring
     * under the same name instead of using this field.
     */
    @Autowired
    private ScenariosTriggerService scenariosTriggerService;

    @Autowired
    private GenericUsageSummaryReportsService genericUsageSummaryReportsService;

    @Autowired
    private ProjectFoldersService projectFoldersService;

    @Autowired
    private ComputeService computeService;

    @Autowired
    private FingerprintService fingerprintService;

    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    @Autowired
    private DriftService driftService;

    @Autowired
    private TutorialsService tutorialsService;

    @Autowired
    private PythonLLMServerKernelPool pythonLLMServerKernelPool;

    /**
     * Holds the LLM cost-limit counters that dumpLLMCostLimitCounters returns and
     * clearLLMCostLimitCounters empties.
     */
    @Autowired
    private LLMCostLimitingCountersRepository countersRepository;

    @Autowired
    private CustomPythonLLMKernelPool customPythonLLMKernelPool;

    @Autowired
    private SanityCheckService sanityCheckService;

    @Autowired
    private CobuildTraceService cobuildTraceService;

    /**
     * Source of the conversation records, runtime state, grant records, zip import/export and
     * cache operations used by the cobuild conversation and cache endpoints at the end of the
     * class.
     */
    @Autowired
    private CobuildDAO cobuildDAO;

    // Makes (de)serialization of SlowClass deliberately slow, to test slow JSON handling
    static {
        // Registered in a static initializer, so the factory is added once, when the class is
        // first loaded, rather than once per request.
        JSON.registerFactory(new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
                // Returning null tells Gson this factory does not handle the type, so every type
                // other than SlowClass falls through to the next factory unchanged. The comparison
                // is on the exact Type, so a subclass of SlowClass is not slowed.
                if (typeToken.getType() != SlowClass.class) {
                    return null;
                }
                // getDelegateAdapter skips this factory and returns the adapter Gson would
                // otherwise have chosen. Asking gson.getAdapter for the same type would resolve
                // back to this factory instead of the normal reflective adapter.
                TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter jsonWriter, T t) throws IOException {
                        log.info("Will write SlowClass, starting to sleep");
                        try {
                            // The pause comes before delegating, so writing one SlowClass takes at
                            // least 2000 ms before any of its JSON is produced.
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            // TypeAdapter.write may only throw IOException, so an interruption
                            // during the pause is rethrown as an unchecked RuntimeException that
                            // wraps the InterruptedException.
                            throw new RuntimeException(e);
                        }
                        log.info("Done writing SlowClass");
                        delegate.write(jsonWriter, t);
                    }

                    @Override
                    public T read(JsonReader jsonReader) throws IOException {
                        log.info("Will read SlowClass, starting to sleep");
                        try {
                            // Same 2000 ms pause before parsing. An exchange that both reads and
                            // writes a SlowClass through this adapter therefore spends at least
                            // 4000 ms in it.
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        log.info("Done reading SlowClass");
                        return delegate.read(jsonReader);
                    }
                };
            }
        });
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/kill-backend")
    public void killBackend(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // System.exit(1) terminates the whole JVM with status 1 and does not return, so nothing
        // after it runs for this or any other request.
        metaAuthService.verifyDebugAccess_NT(req, true);
        System.err.println("********** Exiting on forced request");
        System.exit(1);
    }


    @AuditedCall({ "msgType", "slow-transaction-simulate" })
    @RequestMapping(value = "/api/debugging/slow-transaction")
    public void slowTransaction(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam(defaultValue = "20000") int durationMs,
                                @RequestParam(defaultValue = "false") boolean rw) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // With rw true the request holds a write transaction opened as DSS for durationMs;
        // otherwise it holds a read transaction. The default of 20000 keeps it open for 20
        // seconds. try-with-resources closes it after the sleep, even if the sleep is interrupted.
        // A negative durationMs makes Thread.sleep throw IllegalArgumentException straight away.
        if (rw) {
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                Thread.sleep(durationMs);
            }
        } else {
            try (Transaction t = transactionService.beginRead()) {
                Thread.sleep(durationMs);
            }
        }

        // The status is set only after the transaction has closed, so the reply marks the end of
        // the hold.
        resp.setStatus(200);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-backend-stacks")
    public void getBackendStacks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/set-cobuild-debug-level", method = RequestMethod.POST)
    public void setCobuildDebugLevel(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // valueOf needs the exact constant name of CobuildDebugLevel, case included. Any other
        // string throws IllegalArgumentException before setLevel runs, so the current level stays
        // unchanged.
        CobuildDebugUtils.CobuildDebugLevel debugLevel = CobuildDebugUtils.CobuildDebugLevel.valueOf(level);
        CobuildDebugUtils.setLevel(debugLevel);
        resp.getWriter().write("Cobuild debug level set to " + debugLevel);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/restart-all-html-backends")
    public void restartHtmlBackends(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = null;
        WebAppsService webAppsService = SpringUtils.getBean(WebAppsService.class);
        Collection<WebApp> webApps;
        // The caller's identity, the admin check and the list of registered backends are all taken
        // inside one read transaction. The authCtx captured here is reused for the restart below.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            uiAuthService.failIfNotAdminNoXSRF(req);
            webApps = webAppsService.listRegisteredBackends();
        }

        // Restarting runs after the read transaction has closed and works on the collection
        // captured inside it, so a backend registered in between is not included.
        webAppsService.restartBackends_NT(webApps, authCtx);
    }

    @AuditedCall({ "msgType", "fake-slow-code" })
    @RequestMapping(value = "/api/debugging/fake-slow-code")
    public void markSlowCodeInTxn(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The admin check comes first, so a non-admin caller fails before markSlowCode runs.
            // Both calls sit inside the open read transaction.
            uiAuthService.failIfNotAdminNoXSRF(req);
            PerfUtils.markSlowCode();
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/run-scenario-triggers")
    public void runScenarioTriggers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        try (Transaction t = transactionService.beginRead()) {
            // This local variable shadows the injected field of the same name. The instance is
            // fetched from Spring on each call.
            ScenariosTriggerService scenariosTriggerService = SpringUtils.getBean(ScenariosTriggerService.class);
            scenariosTriggerService.forceTriggerThreadExecution();
            resp.getWriter().write("Triggers are running; scenarios triggered will execute without delay.");
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-transactions-state")
    public void dumpTransactionsState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        log.info("HTTP: requesting transactions state dump");
        // The registry is fetched from Spring per call. The same dump text goes to the log and,
        // after a header line, to the response.
        DebugTransactionRegistry dtr = SpringUtils.getBean(DebugTransactionRegistry.class);
        String dump = dtr.getTransactionStateDump();
        log.info(dump);

        resp.getWriter().write("Currently running transactions\n");
        resp.getWriter().write(dump);
    }


    @AuditNotNeeded
    @RequestMapping(value = "/api/debugging/slow-fail-calls")
    public void slowFailCalls(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(value = "fail", defaultValue = "false", required = false) boolean fail,
            @RequestParam(value = "delay", defaultValue = "0", required = false) int delay
    ) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        // Both static fields are overwritten on every call. A call with the defaults fail=false
        // and delay=0 resets the interceptor, and a later call replaces an earlier delay rather
        // than adding to it.
        SlowAndFailInterceptor.callsDelay = delay;
        SlowAndFailInterceptor.failCalls = fail;
        // The message is chosen with fail checked first. With fail=true and delay=500 both
        // settings are stored, but only the 503 text is returned. The delay text appears only when
        // fail is false and delay is positive.
        if (fail) {
            resp.getWriter().write("From now on, all backend calls will return an HTTP 503 error.");

        } else if (delay > 0) {
            resp.getWriter().write("From now on, all backend calls will be slower. Delay: " + delay + " msec");
        } else {
            resp.getWriter().write("From now on, all backend calls will behave as normal (no additional delay or failure).");
        }
        // Flushing commits the message to the client before the handler returns.
        resp.getWriter().flush();
    }

    /**
     * Each slow-fail-hang endpoint keys its effect by the caller-supplied id in the SlowFailHang
     * registry. hang, fail and slow register an id, remove drops one id, and clear-all drops them
     * all.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/debugging/slow-fail-hang/hang")
    public void slowFailHangHang(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        SlowFailHang.addHang(id);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/debugging/slow-fail-hang/fail")
    public void slowFailHangFail(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        SlowFailHang.addFail(id);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/debugging/slow-fail-hang/slow")
    public void slowFailHangSlow(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id, @RequestParam(defaultValue = "1000", required = false) long delayMS) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // delayMS defaults to 1000 when absent and is stored with the id as given.
        SlowFailHang.addSlow(id, delayMS);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/debugging/slow-fail-hang/remove")
    public void slowFailHangRemove(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        SlowFailHang.remove(id);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/debugging/slow-fail-hang/clear-all")
    public void slowFailHangClear(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        SlowFailHang.clearAll();
    }

    /**
     * Payload type for the slow-serialization test. The adapter in the static block matches
     * exactly this class.
     */
    public static class SlowClass {
        /**
         * The single field gives the serializer something to write, so the default reflective
         * serialization produces {"x":4} once the two-second pause is over.
         */
        int x = 4;
    }

    @RequestMapping("/api/debugging/read-and-write-slow-serialization")
    @ResponseBody
    public SlowClass testSlowReadWrite(@RequestParam(defaultValue = "{}") SlowClass input, HttpServletRequest req) throws DKUSecurityException {
        // The bound input and the returned object both have type SlowClass, so any conversion of
        // either through the JSON adapters passes through the two-second pause. The input is
        // otherwise ignored, and a new instance is returned.
        metaAuthService.verifyDebugAccess_NT(req, false);
        log.info("Testing slow read write");
        return new SlowClass();
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-sessions")
    public void dumpTrackingSessions(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        log.info("HTTP: requesting tracking sessions dump");
        TrackingService svc = SpringUtils.getBean(TrackingService.class);
        WebSocketController wsc = WebSocketController.getInstance();

        // This list supplies the count in the session header. The row loop below asks listSessions
        // for its own list.
        List<TrackingService.TrackingSession> list = svc.listSessions();

        resp.getWriter().write("Active websockets:  " + wsc.getNbActiveSockets() + "\n");
        resp.getWriter().write("\n");
        // getCurrentlyLoggedInUsers(true) supplies the user section, printed one identifier per
        // line under a count header.
        Collection<AuthCtx> authCtxs = wsc.getCurrentlyLoggedInUsers(true);
        resp.getWriter().write("Currently connected users (" + authCtxs.size() + ")\n");
        resp.getWriter().write("--------------------------------\n");
        for (AuthCtx authCtx : authCtxs) {
            resp.getWriter().write(authCtx.getIdentifier() + "\n");
        }
        resp.getWriter().write("\n");
        resp.getWriter().write("Currently active tracking sessions (" + list.size() + ")\n");
        resp.getWriter().write("--------------------------------------------\n");
        for (TrackingService.TrackingSession ts : svc.listSessions()) {
            Map<String, Object> stateParams = ts.getStateParams();
            // A session without state parameters prints "null" as its project instead of failing
            // on get. When the map exists but has no projectKey entry, String.valueOf also yields
            // "null".
            String projectKey = stateParams == null ? "null" : String.valueOf(stateParams.get("projectKey"));
            // Fields are tab-separated so each session stays on one line in both the log and the
            // response. The refresh time is formatted as local ISO, and stateParams are rendered
            // as JSON.
            String dbg = String.format("Session id=%s\tuser=%s\tproject=%s\tidle=%s\tlastRefresh=%s\tstate=%s\tstateParams=%s",
                    ts.getSessionId(),
                    ts.getUser().login,
                    projectKey,
                    ts.isIdle(),
                    DKUDateUtils.isoFormatLocal(ts.getLastRefreshed()),
                    ts.getState(),
                    JSON.json(stateParams));
            log.info(dbg);
            resp.getWriter().write(dbg + "\n");
        }
    }
    /**
     * Response body for dumpLLMMesh: one PoolDump per kernel or server pool, each filled from that
     * pool's own dump call.
     */
    public static class LLMMeshDump {
        public KernelPool.PoolDump piiPool;
        public KernelPool.PoolDump hfPool;
        public KernelPool.PoolDump ragPool;
        public KernelPool.PoolDump testCustomMetricPool;
        public KernelPool.PoolDump docExtractionKernelPool;
        public KernelPool.PoolDump pythonLLMPool;
        public KernelPool.PoolDump vectorStoreQueryToolsPool;
        public KernelPool.PoolDump pythonAgentToolsPool;
        public KernelPool.PoolDump pythonGuardrailsPool;
        public KernelPool.PoolDump customPythonLLMPool;
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-llm-mesh")
    @ResponseBody
    public LLMMeshDump dumpLLMMesh(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "false") boolean full) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, false);
        // Pools are dumped one after another with the same full flag. If one dump throws, the
        // request fails and no partial result is returned.
        LLMMeshDump dump = new LLMMeshDump();
        dump.piiPool = piiKernelPool.dump(full);
        dump.hfPool = hfKernelPool.dump(full);
        dump.ragPool = ragKernelPool.dump(full);
        dump.testCustomMetricPool = testCustomMetricKernelPool.dump(full);
        dump.docExtractionKernelPool = docExtractionKernelPool.dump(full);
        dump.pythonLLMPool = pythonLLMServerKernelPool.dump(full);
        dump.vectorStoreQueryToolsPool = vectorStoreQueryToolServerPool.dump(full);
        dump.pythonAgentToolsPool = pythonAgentToolServerPool.dump(full);
        dump.pythonGuardrailsPool = pythonGuardrailServerPool.dump(full);
        dump.customPythonLLMPool = customPythonLLMKernelPool.dump(full);
        return dump;
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-llm-cost-limit-counters")
    @ResponseBody
    public Map<String, LLMCostLimitingCountersRepository.AggregatedDataWithDetails> dumpLLMCostLimitCounters(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "false") boolean full) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, false);
        // The full flag is passed through, and the returned map is serialized as the response
        // body.
        return countersRepository.getAllAggregatedData(full);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/clear-llm-cost-limit-counters")
    public void clearLLMCostLimitCounters(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        countersRepository.clearAllCounters();
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/kill-llm-kernels")
    public void killLLMKernels(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // The listed pools are told in turn to kill their kernels with DeathReason.DEBUG. An
        // exception from one of them stops the calls after it.
        piiKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        hfKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        ragKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        testCustomMetricKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        docExtractionKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        pythonLLMServerKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        vectorStoreQueryToolServerPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        pythonAgentToolServerPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        customPythonLLMKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
   }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/kill-llm-requests")
    @ResponseBody
    public void killLLMRequests(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // killAllRequests is called pool by pool in the same order as the kernel kill above. An
        // exception from one pool leaves the later pools untouched.
        piiKernelPool.killAllRequests();
        hfKernelPool.killAllRequests();
        ragKernelPool.killAllRequests();
        testCustomMetricKernelPool.killAllRequests();
        docExtractionKernelPool.killAllRequests();
        pythonLLMServerKernelPool.killAllRequests();
        vectorStoreQueryToolServerPool.killAllRequests();
        pythonAgentToolServerPool.killAllRequests();
        customPythonLLMKernelPool.killAllRequests();
    }


    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/generate-logs")
    @ResponseBody
    public Long generateLotsOfLogs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("Starting log dump...");
        // With these constants the flood emits 100 × 500 = 50,000 debug lines. Each line follows a
        // random sleep of 0 to 19 ms, about 9.5 ms on average, so one thread runs roughly 4.75 s
        // plus logging time.
        int nbThreads = 100;
        int nbLogsByThread = 500;
        int maxLogDelayMs = 20;
        // A fresh pool of exactly nbThreads threads gives each submitted task its own thread, so
        // all 100 tasks run at once.
        ExecutorService executor = Executors.newFixedThreadPool(nbThreads);

        Stopwatch counter = Stopwatch.createStarted();

        for (int t=0; t< nbThreads; t++) {
            executor.submit(() -> {
                try {
                    for (int i=1; i<=nbLogsByThread; i++) {
                        Thread.sleep(ThreadLocalRandom.current().nextInt(0, maxLogDelayMs));
                        // Lines go out at debug level, so whether they reach an appender depends
                        // on the configured level of the debugging logger.
                        log.debug("Mass generating logs " + i + "/" + nbLogsByThread);
                    }
                } catch (InterruptedException e) {
                    // An interruption ends that thread's loop early and restores the interrupt
                    // flag instead of clearing it.
                    Thread.currentThread().interrupt();
                }
            });
        }

        // shutdown stops new submissions but lets the submitted tasks finish. awaitTermination
        // then blocks the request for up to an hour, and its boolean result is not checked, so the
        // elapsed time is returned either way.
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.HOURS);

        log.info("Log dump took " + counter.elapsed());

        // The reply is in whole seconds, truncated: a run of 4.9 s returns 4.
        return counter.elapsed(TimeUnit.SECONDS);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/generate-audit")
    @ResponseBody
    public Long generateLotsOfAudit(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam(defaultValue = "40") int nbThreads,
        @RequestParam(defaultValue = "5000") int nbEventsPerThread,
        @RequestParam(defaultValue = "2") int maxDelayBetweenEvents) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("Starting audit flood with " + nbThreads + " threads");
        // nbThreads comes from the request. Zero or a negative value makes newFixedThreadPool
        // throw IllegalArgumentException before any event is emitted. With the defaults, 40
        // threads × 5000 events give 200,000 audit events.
        ExecutorService executor = Executors.newFixedThreadPool(nbThreads);

        Stopwatch counter = Stopwatch.createStarted();
        AuditTrailService ats = SpringUtils.getBean(AuditTrailService.class);

        for (int t=0; t< nbThreads; t++) {
            // t is copied into a final local because the lambda may only capture effectively final
            // variables, and the loop counter changes.
            final int tf = t;
            executor.submit(() -> {

                log.info("Thread " + tf + " starting to emit audit");
                try {
                    for (int i = 1; i <= nbEventsPerThread; i++) {
                        // The guard is needed because nextInt(0, 0) throws
                        // IllegalArgumentException. With the default of 2, each pause is 0 or 1
                        // ms, and a value of 0 or below disables pausing.
                        if (maxDelayBetweenEvents > 0) {
                            Thread.sleep(ThreadLocalRandom.current().nextInt(0, maxDelayBetweenEvents));
                        }

                        // Even i goes through the generic builder and odd i through the emittable
                        // "allcalls" channel, so each thread splits its events evenly: 2500 of
                        // each with the default 5000.
                        if (i % 2 == 0) {
                            ats
                                .generic("fake-flooding-audit")
                                .with("projectKey", "A project")
                                .with("authCtx", "some-authctx")
                                .emit();
                        } else {
                            ats
                                .emittable("allcalls", null)
                                .with("msgType", "fake-flooding-audit")
                                .with("projectKey", "A project")
                                .with("authCtx", "some-authctx")
                                .emit();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                log.info("Thread " + tf + " done emitting audit");

            });
        }

        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.HOURS);

        log.info("Audit generation took " + counter.elapsed(TimeUnit.MILLISECONDS) + "ms");
        // The time is logged in milliseconds but returned in whole seconds, so a 1.8 s run replies
        // 1.
        return counter.elapsed(TimeUnit.SECONDS);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-named-locks")
    public void dumpNamedLocks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("HTTP: requesting named locks dump");

        // The snapshot maps each lock name to its info. Each entry produces one line, or a line
        // plus a stack, written to both the response and the log.
        Map<String, NamedLock.LockInfo> map = NamedLock.dumpAcquiredLocksInfo();

        for (Map.Entry<String, NamedLock.LockInfo> entry : map.entrySet()) {
            String name = entry.getKey();
            NamedLock.LockInfo info = entry.getValue();
            String x = "";
            // For a held lock the owner prints as name(id), for example worker-3(57), or as "null"
            // when no owner thread is recorded.
            if (info.isLocked) {
                x = "[LOCK] " + name;
                Thread t = info.owner;
                x += " owner=" + (t == null ? null : (t.getName() + "(" + t.getId() + ")"));
                if (t != null) {
                    x+="\n";
                    // The owner's stack is sampled now with getStackTrace. It shows where that
                    // thread is at dump time, not where it took the lock. Each frame is indented
                    // by one tab.
                    for (StackTraceElement elt : t.getStackTrace()) {
                        x += "\t" + elt.toString() + "\n";
                    }
                }
            } else {
                x += "[FREE] " + name;
            }
            resp.getWriter().write(x + "\n");
            log.info(x);
        }

        Map<String, NamedRWLock.RWLockInfo> map1 = NamedRWLock.dumpAcquiredLocksInfo();
        for (Map.Entry<String, NamedRWLock.RWLockInfo> entry : map1.entrySet()) {
            String x = "[RWLOCK] " + entry.getKey();
            NamedRWLock.RWLockInfo info = entry.getValue();
            // info.owner here is the write owner only. Readers are reported as a count and waiting
            // threads as queueLength.
            Thread t = info.owner;
            x += " writeOwner=" + (t == null ? null : (t.getName() + "(" + t.getId() + ")"));
            x += " readersCount=" + info.readLockCount;
            x += " queueLength=" + info.queueLength;
            if (t != null) {
                x+="\n";
                for (StackTraceElement elt : t.getStackTrace()) {
                    x += "\t" + elt.toString()+"\n";
                }
            } else {
                // Here (FREE) means only that no thread holds the write side. A line such as
                // readersCount=3 (FREE) can appear while readers still hold the lock.
                x += " (FREE)";
            }
            resp.getWriter().write(x + "\n");
            log.info(x);
        }

    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-metrics")
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(required = false) boolean gc) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("HTTP: requesting metrics dump");
        // gc is passed through along with the output stream. The dump is written as bytes to
        // getOutputStream rather than through the writer the other dump endpoints use.
        DKUDebugUtils.printMetrics(resp.getOutputStream(), gc);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/clear-clearable-metrics")
    public void clearClearableMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("HTTP: clearing metrics");
        // The reset is delegated entirely to DSSMetrics.clearAllTimersAndMeters, and nothing is
        // written to the response.
        DSSMetrics.clearAllTimersAndMeters();
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-file-cache-inspection")
    public void dumpFileCacheInspection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("HTTP: requesting file cache inspection");

        // The cache comes from transactionService, and its inspection data is written straight
        // into the response writer.
        transactionService.getCache().inspectionData(resp.getWriter());
    }

    /**
     * Same handler name as the endpoint above but a separate mapping and signature. It writes only
     * the full dump of the single cache item at path.
     */
    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-file-cache-item")
    public void dumpFileCacheInspection(HttpServletRequest req, HttpServletResponse resp, @RequestParam String path) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("HTTP: requesting file cache inspection");

        resp.getWriter().write(transactionService.getCache().fullDumpItem(path));
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/dump-api-tickets")
    public void dumpTickets(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        log.info("HTTP: requesting API tickets dump");

        BackendAPITicketService ticketService = SpringUtils.getBean(BackendAPITicketService.class);

        // Output is a tab-separated table with one header row and one row per active ticket: id,
        // local ISO creation time, and the original user's toString.
        resp.getWriter().write("Id\tCreation\tAuthCtx\n");
        for (APITicketService.Ticket ti : ticketService.getAllActiveTickets()) {
            resp.getWriter().write(ti.id);
            resp.getWriter().write("\t");
            resp.getWriter().write(DKUDateUtils.isoFormatLocal(ti.creationTime));
            resp.getWriter().write("\t");
            resp.getWriter().write(ti.getOriginalUser().toString());
            resp.getWriter().write("\n");
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/run-fake-scenario")
    public void fakeScenarioRun(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String scenarioId,
                                @RequestParam String date, @RequestParam String outcome) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        try (Transaction t = transactionService.beginRead()) {
            // The caller must resolve to a DSSAuthCtx, and the cast throws ClassCastException for
            // any other AuthCtx type. date and outcome are handed to fakeRun as raw strings while
            // the read transaction is open.
            DSSAuthCtx user = (DSSAuthCtx) uiAuthService.getMandatoryUser(req);
            scenariosService.fakeRun(user, projectKey, scenarioId, date, outcome);
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/clear-scenario-report-caches")
    public void clearScenarioReportsCaches(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        try (Transaction t = transactionService.beginRead()) {
            scenarioReportsService.invalidateCachedReports();
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/run-fake-future")
    public void fakeFuture(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String payloadClassName,
                           @RequestParam String payloadMethodName, @RequestParam boolean randomUser) throws Exception {


        // One Random drives every random choice below: the user, the dataset and the notebook.
        Random random = new Random();

        DSSAuthCtx authCtx;
        FuturePayload payload;

        try (Transaction t = transactionService.beginRead()) {
            // Access here is checked with failIfNotAdmin rather than verifyDebugAccess_NT, and the
            // check runs inside the read transaction.
            uiAuthService.failIfNotAdmin(req);
            authCtx = (DSSAuthCtx) uiAuthService.getMandatoryUser(req);
            if (randomUser) {
                // With randomUser set, the future runs as a uniformly picked enabled user instead
                // of the caller. An empty user list makes nextInt(0) throw
                // IllegalArgumentException.
                List<UsersDAO.User> users = usersService.listUsersInternalUnsafeEnabledOnly();
                int picked = random.nextInt(users.size());
                authCtx = DSSAuthCtx.forUserLogin(users.get(picked));
            }
            // The payload factory is found by reflection. Class.forName loads payloadClassName,
            // and ClassNotFoundException propagates when no such class exists.
            Class<?> payloadClass = Class.forName(payloadClassName);
            Method payloadMethod = null;

            // The first declared method with a matching name wins. With overloads, the choice
            // depends on the order of getDeclaredMethods, which Java does not specify. Inherited
            // methods are not searched.
            for (Method method : payloadClass.getDeclaredMethods()) {
                if (method.getName().equals(payloadMethodName)) {
                    payloadMethod = method;
                    break;
                }
            }
            if (payloadMethod == null) {
                throw new IllegalArgumentException("Method " + payloadMethodName + " not found in class " + payloadClassName);
            }
            List<Object> params = Lists.newArrayList();

            String[] parameterNames = null;
            // Parameter names matter only for telling String parameters apart. If discovery throws
            // or returns null, every name becomes an empty string, and every String parameter then
            // gets null.
            try {
                StandardReflectionParameterNameDiscoverer discoverer = new StandardReflectionParameterNameDiscoverer();
                parameterNames = discoverer.getParameterNames(payloadMethod);
            } catch (Throwable e) {
                log.info("Cannot get method parameter names", e);
            }
            Class<?>[] parameterTypes = payloadMethod.getParameterTypes();
            // Each parameter gets a value built from its type, and from its name for Strings; a
            // type not listed below gets null. For example, a method taking a Dataset and a String
            // projectKey receives a random dataset of the project and the projectKey request
            // parameter.
            for (int i=0; i<parameterTypes.length; i++) {
                Class<?> parameterType = parameterTypes[i];
                String parameterName = parameterNames != null ? parameterNames[i] : "";

                log.info("param " + parameterName  + " of type " + parameterType.getCanonicalName());

                Object param = null;
                // A random dataset of projectKey is chosen when the project has any; otherwise
                // null is passed.
                if (parameterType == Dataset.class) {
                    List<SerializedDataset> datasets = datasetsDAO.listUnsafe(projectKey);
                    if (datasets.size() > 0) {
                        param = Dataset.fromSerialized(datasets.get(random.nextInt(datasets.size())));
                    }
                } else if (parameterType.isAssignableFrom(FutureThread.class)) {
                    FuturePayload fakePayload = new FuturePayload();
                    fakePayload.displayName = "fake in fake";
                    param = new FakeFutureThread(authCtx, fakePayload);
                } else if (parameterType == ExportInput.class) {
                    List<SerializedDataset> datasets = datasetsDAO.listUnsafe(projectKey);
                    if (datasets.size() > 0) {
                        param = new ExportDataset(authCtx, datasets.get(random.nextInt(datasets.size())));
                    } else {
                        param = new BindableExportInput("bin", 100L);
                    }
                } else if (parameterType == SQLNotebookQuery.class) {
                    // A new query with only its mode set to SQL; its other fields keep their
                    // defaults.
                    SQLNotebookQuery query = new SQLNotebookQuery();
                    query.mode = SQLNotebookQuery.QueryMode.SQL;
                    param = query;
                } else if (parameterType == String.class) {
                    // String parameters are matched by name: projectKey, notebookName, notebookId
                    // and exportId get values, and any other name gets null. notebookId also gets
                    // null when the project has no notebooks.
                    if ("projectKey".equals(parameterName)) {
                        param = projectKey;
                    } else if ("notebookName".equals(parameterName)) {
                        param = "a notebook";
                    } else if ("notebookId".equals(parameterName)) {
                        List<SQLNotebook> notebooks = sqlNotebooksDAO.listUnsafe(projectKey);
                        if (notebooks.size() > 0) {
                            param = notebooks.get(random.nextInt(notebooks.size())).id;
                        }
                    } else if ("exportId".equals(parameterName)) {
                        param = "an id of an export";
                    }
                }
                // A value is added for every parameter, null included, so params lines up by
                // position with parameterTypes. A null for a primitive parameter makes invoke
                // throw IllegalArgumentException.
                params.add(param);
            }
            // invoke receives null as its target, so the matched method must be static. Its result
            // is cast to FuturePayload, and a result of another type throws ClassCastException.
            payload = (FuturePayload)payloadMethod.invoke(null, params.toArray(new Object[0]));
        }
        // The future is created and started after the read transaction has closed, using the
        // authCtx chosen above.
        FakeFutureThread ft = new FakeFutureThread(authCtx, payload);

        // runFuture is given the thread, the value 100L and a TypeToken for
        // FutureResponse<String>, and the response it returns is written back as JSON.
        FutureResponse<String> fr = futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<String>>() {});

        writeJSON(resp, fr);
    }

    /**
     * Minimal FutureThread used by fakeFuture. It carries the given payload, reports 0.0 from
     * getDangerosity, returns "done" as its result and spends its execution on nested progress
     * states.
     */
    @SuppressWarnings("serial")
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
            return 0.0;
        }

        @Override
        public String getResult() {
            return "done";
        }

        public void execute() throws Exception {
            // Four nested progress levels of five steps each: level 0 counts FILES, level 1
            // RECORDS, level 2 SIZE with a total of 5000 advanced by 1000 per step, and level 3
            // has no unit. The innermost body runs 5^4 = 625 times with a 50 ms sleep, so one run
            // takes at least 31.25 s.
            try (FutureProgress.AutocloseableFutureProgressState state0 = FutureProgress.pushAutoCloseableState("level 0", 5.0, FutureProgressState.StateUnit.FILES)) {
                for (int i0 = 0; i0 < 5; i0++) {
                    try (FutureProgress.AutocloseableFutureProgressState state1 = FutureProgress.pushAutoCloseableState("level 1", 5.0, FutureProgressState.StateUnit.RECORDS)) {
                        for (int i1 = 0; i1 < 5; i1++) {
                            try (FutureProgress.AutocloseableFutureProgressState state2 = FutureProgress.pushAutoCloseableState("level 2", 5000.0, FutureProgressState.StateUnit.SIZE)) {
                                for (int i2 = 0; i2 < 5; i2++) {
                                    try (FutureProgress.AutocloseableFutureProgressState state3 = FutureProgress.pushAutoCloseableState("level 3", 5.0, FutureProgressState.StateUnit.NONE)) {
                                        for (int i3 = 0; i3 < 5; i3++) {
                                            Thread.sleep(50);
                                            state3.increment(1);
                                        }
                                    }
                                    // Each child state is closed by its try-with-resources before
                                    // the parent advances. For example, state2 moves by 1000 only
                                    // after all five level 3 steps are done, reaching 5000 after
                                    // five rounds.
                                    state2.increment(1000.0);
                                }
                            }
                            state1.increment(1.0);
                        }
                    }
                    state0.increment(1.0);
                }
            }
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/send-offline-queues")
    public void sendOfflineQueues(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // The queues are sent with the calling user's auth context, resolved after the debug
        // check; sendDigests below follows the same pattern.
        AuthCtx authCtx = uiAuthService.getMandatoryUser(req);

        userOfflineQueueService.sendAll(authCtx);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/send-digests")
    public void sendDigests(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        AuthCtx authCtx = uiAuthService.getMandatoryUser(req);

        notificationsDigestsService.sendAll(authCtx);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/build-usage-summary-reports")
    public void buildUsageSummaryReports(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        this.genericUsageSummaryReportsService.saveAll();
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/flood-websocket")
    public void floodWebsocket(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // Publishes 1000 identical ScenarioStateChangeEvent messages with fixed fake names and
        // state DONE, one after another on the request thread.
        for (int i=0; i<1000; i++) {
            pubSubService.publish(new ScenarioStateChangeEvent("fakeproject", "fakeScenario", "fakeRun", ScenarioStateChangeEvent.State.DONE, "fakeUser", "fakeScenarioName"));
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/invalidate-flow-cache")
    public void invalidateFlowCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // FlowGraphService is fetched from Spring per call, and only its cache is invalidated;
        // nothing is written back.
        SpringUtils.getBean(FlowGraphService.class).invalidateCache();
    }

    @RequestMapping(value = "/api/debugging/invalidate-eda-caches")
    @ResponseBody
    public void clearResultsCache(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // These cache and key endpoints each delegate to one service method. With a void return
        // and @ResponseBody, the reply body is empty.
        computeService.clearCaches();
    }

    @RequestMapping(value = "/api/debugging/invalidate-fingerprint-cache")
    @ResponseBody
    public void clearFingerprintCache(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        fingerprintService.clearCache();
    }

    @RequestMapping(value = "/api/debugging/invalidate-drift-caches")
    @ResponseBody
    public void clearDriftCaches(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        driftService.clearCaches();
    }

    @RequestMapping(value = "/api/debugging/invalidate-in-memory-keys")
    @ResponseBody
    public void clearInMemoryKeys(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        publicAPIKeysService.invalidateInMemoryAPIKeys();
    }

    @RequestMapping(value = "/api/debugging/list-in-memory-keys")
    @ResponseBody
    public List<LegacyGlobalScopePublicAPIKey> listInMemoryKeys(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // The service's list of legacy global-scope keys held in memory is returned as the
        // response body.
        return publicAPIKeysService.listInMemoryAPIKeys();

    }

    @RequestMapping(value = "/api/debugging/put-in-memory-key-in-the-past")
    @ResponseBody
    public void putInMemoryKeyInThePast(HttpServletRequest req, HttpServletResponse resp, @RequestParam String keyId) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // keyId is passed unchanged to putInMemoryAPIKeyInThePast.
        publicAPIKeysService.putInMemoryAPIKeyInThePast(keyId);

    }

    /**
     * This endpoint and the three after it compute a global or project flow graph inside a read
     * transaction and discard the result. Nothing is written to the response.
     */
    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/get-flow-global-graph")
    public void getFlowGlobalGraph(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            SpringUtils.getBean(FlowGraphService.class).getGlobalGraph(true);
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/get-flow-global-graph-unsafe")
    public void getFlowGlobalGraphUnsafe(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            SpringUtils.getBean(FlowGraphService.class).getGlobalGraphUnsafe(true);
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/get-flow-project-graph")
    public void getFlowProjectGraph(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            SpringUtils.getBean(FlowGraphService.class).getProjectGraph(projectKey, true);
        }
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/get-flow-project-graph-unsafe")
    public void getFlowProjectGraphUnsafe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            SpringUtils.getBean(FlowGraphService.class).getProjectGraphUnsafe(projectKey);
        }
    }



    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/datacatalog-index-all")
    public void dataCatalogIndexAll(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        log.info("Queuing index all");
        // The event is queued on the indexer queue, and the request returns at once, before any
        // indexing happens.
        SpringUtils.getBean(InternalDataCatalogService.class)
            .debugOnlyGetIndexerQueue()
            .add(new DebugForceIndexAllEvent());
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/datacatalog-index-project")
    public void dataCatalogIndexAll(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        log.info("Queuing index project");
        DebugForceIndexProjectEvent evt = new DebugForceIndexProjectEvent();
        // projectKey is set on the event before it is queued. The raw BlockingQueue cast below
        // drops the queue's generic element type for this add. BlockingQueue.add throws
        // IllegalStateException if the queue has no room.
        evt.projectKey = projectKey;
        ((BlockingQueue) SpringUtils.getBean(InternalDataCatalogService.class)
            .debugOnlyGetIndexerQueue())
            .add(evt);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/datacatalog-index-all-external")
    public void dataCatalogIndexAllExternal(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String action) throws Exception {
        // action is checked before authentication, and the check is case-sensitive. A missing
        // value or anything other than INDEX or SCAN, such as scan, gets HTTP 400 with a short
        // message.
        if (action == null ||
            !(action.equals("INDEX") || action.equals("SCAN"))) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().write("Missing parameter action: [INDEX, SCAN]");
            return;
        }

        uiAuthService.failIfNotAdmin(req);
        AuthCtx user = uiAuthService.getMandatoryUser(req);

        ConnectionsIndexingService indexingService = SpringUtils.getBean(ConnectionsIndexingService.class);
        // The service reports two sets of connections. SCAN uses the scannable set with
        // startScanAndIndex, and INDEX uses the indexable set with startIndex.
        ConnectionsIndexingService.ListIndexableConnectionsResponse connections = indexingService.getIndexableConnections_NT(user);

        FutureResponse<InfoMessage.InfoMessages> futureResponse = null;
        Set<String> selectedConnections = null;

        if (action.equals("SCAN")) {
            selectedConnections = connections.scannableConnections;
            futureResponse = indexingService.startScanAndIndex(selectedConnections, user);
        } else if (action.equals("INDEX")) {
            selectedConnections = connections.indexableConnections;
            futureResponse = indexingService.startIndex(selectedConnections, user);
        }

        // If the service returned no future or no connection set, the handler ends with an empty
        // body.
        if (futureResponse == null || selectedConnections == null) return;

        // The request blocks until the job has its final response, and only then reads all
        // connection metadata.
        futureService.waitForFinalResponse(futureResponse.jobId);
        Map<String, ConnectionMetadataDAO.ConnectionMetadata> all = SpringUtils.getBean(ConnectionMetadataDAO.class).getAll();
        List<ConnectionMetadataDAO.ConnectionMetadata> result = new ArrayList<>();
        for (String selectedConnection : selectedConnections) {
            // Map.get returns null for a selected connection with no metadata. The result list
            // therefore holds one entry per selected connection, possibly null, in set iteration
            // order.
            result.add(all.get(selectedConnection));
        }

        writeJSON(resp, result);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/clear-shaker-table-cache")
    public void clearShakerTableCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        log.info("Clearing table cache");
        // The table cache is cleared by publishing DebugClearShakerTableCache on the pub-sub
        // service rather than by a direct call.
        SpringUtils.getBean(PubSubService.class).publish(new DebugClearShakerTableCache());
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/set-global-log-level")
    public void setGlobalLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // log4j's Level.toLevel falls back to DEBUG for a name it does not recognize, so a typo
        // such as WARNN sets the root logger to DEBUG.
        Logger.getRootLogger().setLevel(Level.toLevel(level));
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/set-logger-log-level")
    public void setLoggerLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String logger, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // Logger.getLogger creates the named logger if it does not exist yet, so any name is
        // accepted. The same DEBUG fallback applies to an unknown level.
        Logger.getLogger(logger).setLevel(Level.toLevel(level));
    }

    @AuditedCall({ "msgType", "scenario-debug" })
    @RequestMapping(value = "/api/debugging/get-trigger-queueing-info")
    public void getTriggerQueueingInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // The queueing info from the injected scenariosTriggerService is serialized straight into
        // the response as JSON.
        writeJSON(resp, this.scenariosTriggerService.getTriggerQueueingInfo());
    }

    @AuditedCall({ "msgType", "resync-project-folders" })
    @RequestMapping(value = "/api/debugging/resync-project-folders")
    public void resyncProjectFolders(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        this.projectFoldersService.cleanUpProjectFolders_NT(false);
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/reloadTutorials")
    public void reloadTutorials(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        this.tutorialsService.fetchNow();
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/api/debugging/run-sanity-check", method = RequestMethod.POST)
    public void runSanityCheck(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // The check runs under DSSAuthCtx.internalAdminAuth() rather than the caller's identity,
        // with an empty set as its second argument. The request then waits for the job to complete
        // before replying 200.
        FutureResponse<InfoMessage.InfoMessages> f = sanityCheckService.run(DSSAuthCtx.internalAdminAuth(), new HashSet<>());
        futureService.waitForCompletion(f.jobId);

        resp.setStatus(200);
    }

    @AuditedCall({"msgType", "cobuild-debug"})
    @RequestMapping(value = "/api/debugging/cobuild/traces/export", method = RequestMethod.GET)
    public void exportTrace(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String conversationId,
                            @RequestParam String runId) throws Exception {
        // The AuthCtx returned by the access check is passed to the trace service. A null payload
        // becomes HTTP 404 with an empty body.
        AuthCtx authCtx = metaAuthService.verifyDebugAccess_NT(req, false);
        JsonObject trace = cobuildTraceService.getTraceExplorerPayload(authCtx, projectKey, conversationId, runId);
        if (trace == null) {
            resp.setStatus(404);
            return;
        }
        writeJSON(resp, trace);
    }

    @AuditedCall({"msgType", "cobuild-debug"})
    @RequestMapping(value = "/api/debugging/cobuild/traces/export_conversation", method = RequestMethod.GET)
    public void exportConversationTrace(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String conversationId,
                                        @RequestParam(required = false) Integer maxRuns) throws Exception {
        AuthCtx authCtx = metaAuthService.verifyDebugAccess_NT(req, false);
        // maxRuns is optional and is passed as null when absent. The lookup and the 404 handling
        // otherwise match exportTrace.
        JsonObject trace = cobuildTraceService.getConversationTraceExplorerPayload(authCtx, projectKey, conversationId, maxRuns);
        if (trace == null) {
            resp.setStatus(404);
            return;
        }
        writeJSON(resp, trace);
    }

    @AuditedCall({"msgType", "cobuild-debug"})
    @RequestMapping(value = "/api/debugging/cobuild/conversations/state", method = RequestMethod.GET)
    @ResponseBody
    public CobuildConversationStateDebugPayload getCobuildConversationState(HttpServletRequest req,
                                                                            @RequestParam String projectKey,
                                                                            @RequestParam String conversationId) throws Exception {
        AuthCtx authCtx = metaAuthService.verifyDebugAccess_NT(req, false);
        // A missing record yields a null body rather than a 404.
        CobuildConversationRecord uiRecord = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
        if (uiRecord == null) {
            return null;
        }
        // Ownership is enforced only when both the owner login and the caller identifier are
        // present. An owner u1 requested by caller u2 throws DKUSecurityException, while a record
        // with no owner login is returned to any caller who passed the debug check.
        if (uiRecord.ownerLogin != null && authCtx.getIdentifier() != null && !uiRecord.ownerLogin.equals(authCtx.getIdentifier())) {
            throw new DKUSecurityException("You may not access another user's conversation");
        }
        CobuildConversationStateDebugPayload payload = new CobuildConversationStateDebugPayload();
        payload.ui = uiRecord;
        // The UI record is combined with the runtime conversation and the grant record read for
        // the same projectKey and conversationId.
        payload.runtime = cobuildDAO.getCobuildRuntimeConversation(projectKey, conversationId);
        payload.grant = cobuildDAO.getCobuildConversationGrantRecord(projectKey, conversationId);
        return payload;
    }

    /**
     * Response body for getCobuildConversationState, grouping three stored views of one
     * conversation.
     */
    public static class CobuildConversationStateDebugPayload {
        public CobuildConversationRecord ui;
        public CobuildRuntimeConversation runtime;
        public CobuildConversationGrantRecord grant;
    }

    @AuditedCall({"msgType", "cobuild-debug"})
    @RequestMapping(value = "/api/debugging/cobuild/conversations/export", method = RequestMethod.GET)
    public void exportCobuildConversationFolder(HttpServletRequest req, HttpServletResponse resp,
                                                @RequestParam String projectKey,
                                                @RequestParam String conversationId) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, false);
        // Existence is checked first, so a missing conversation gets 404 before any zip header is
        // set.
        if (cobuildDAO.getCobuildConversation(projectKey, conversationId, true) == null) {
            resp.setStatus(404);
            return;
        }
        // Headers must be set before the body is streamed. The download name is built from
        // conversationId: id c42 gives cobuild-conversation-c42.zip.
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachment; filename=\"cobuild-conversation-" + conversationId + ".zip\"");
        cobuildDAO.exportCobuildConversationFolder(projectKey, conversationId, resp.getOutputStream());
    }

    @AuditedCall({"msgType", "cobuild-debug"})
    @RequestMapping(value = "/api/debugging/cobuild/conversations/import", method = RequestMethod.POST)
    public void importCobuildConversationFolder(HttpServletRequest req, HttpServletResponse resp,
                                                @RequestParam String projectKey,
                                                @RequestParam("file") MultipartFile filePart) throws Exception {
        AuthCtx authCtx = metaAuthService.verifyDebugAccess_NT(req, false);
        // The imported conversation is attributed to the caller's identifier from the access
        // check, and the DAO's result is written back as JSON.
        writeJSON(resp, cobuildDAO.importCobuildConversationFolder(projectKey, authCtx.getIdentifier(), filePart.getInputStream()));
    }

    @AuditedCall({"msgType", "cobuild-debug"})
    @RequestMapping(value = "/api/debugging/cobuild/cache/flush", method = RequestMethod.POST)
    public void flushCobuildCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, false);
        // flushCache here and clearCache below are separate DAO operations behind separate
        // endpoints. Both reply 200 with an empty body.
        cobuildDAO.flushCache();
        resp.setStatus(200);
    }

    @AuditedCall({"msgType", "cobuild-debug"})
    @RequestMapping(value = "/api/debugging/cobuild/cache/clear", method = RequestMethod.POST)
    public void clearCobuildCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, false);
        cobuildDAO.clearCache();
        resp.setStatus(200);
    }
}
