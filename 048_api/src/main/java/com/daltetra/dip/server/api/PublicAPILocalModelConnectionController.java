/*
 * Exposes HTTP endpoints to read the status of a locally hosted model on a connection, wake it up,
 * shut it down, and tail a kernel's log. Each handler first resolves the caller's AuthCtx inside a
 * short read transaction and runs its access check there, then does the pool or status work after
 * that transaction has closed. Status is built from the connection's status dump: the model's
 * kernels are kept, and each KernelDump becomes a KernelStatus with a mapped public state and
 * millisecond timestamps. Model ids arrive through a catch-all path segment and lose their leading
 * slash before use.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.kernel.KernelPool.DeathReason;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool.HFStatusDump;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool.HFStatusDump.KernelDump;
import com.daltetra.dip.llm.local.LocalModelState;
import com.daltetra.dip.llm.local.LocalModelStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.SmartLogTail;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PublicAPILocalModelConnectionController extends PublicAPIControllerBase {

    @Autowired
    private HuggingFaceKernelPool huggingFaceKernelPool;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService metaAuthService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private LocalModelStatusService localModelStatusService;

    @Autowired
    private ConnectionsService connectionsService;

    /**
     * Public view of one kernel built from a KernelDump, where startedOn and stoppedOn are epoch
     * milliseconds, or null when the dump has no timestamp.
     */
    public static class KernelStatus {
        public String kernelId;
        public String modelId;
        public LocalModelState state;
        public Map<String, Float> metrics;
        public Long startedOn;
        public Long stoppedOn;

        /**
         * metrics is stored as given, so a kernel missing from the caller's map keeps null here,
         * while state and timestamps come from the static helpers below.
         */
        public KernelStatus(KernelDump k, Map<String, Float> metrics) {
            this.kernelId = k.id;
            this.modelId = k.modelId;
            this.state = mapPublicState(k);
            this.startedOn = toEpochMillis(k.startingAtTime);
            this.stoppedOn = toEpochMillis(k.diedAtTime);

            this.metrics = metrics;
        }
    }

    /**
     * Converts an ISO-8601 instant text into epoch milliseconds; null maps to null, and text
     * Instant.parse cannot read throws DateTimeParseException.
     */
    private static Long toEpochMillis(String timestamp) {
        return timestamp == null ? null : Instant.parse(timestamp).toEpochMilli();
    }

    /**
     * Collapses pool kernel states into the public LocalModelState. SENTENCED and DYING both read
     * as STOPPING. A DEAD kernel reads as ERROR only when its death reason is FAIL_START or
     * FAIL_RUNNING, so a USER_REQUEST shutdown ends as STOPPED. Any other state reaches the
     * default branch and throws IncompatibleClassChangeError.
     */
    private static LocalModelState mapPublicState(KernelDump k) {
        switch (k.state) {
            case READY:
                return LocalModelState.READY;
            case STARTING:
                return LocalModelState.STARTING;
            case SENTENCED:
            case DYING:
                return LocalModelState.STOPPING;
            case DEAD:
                if (k.deathReason == DeathReason.FAIL_START || k.deathReason == DeathReason.FAIL_RUNNING) {
                    return LocalModelState.ERROR;
                }
                return LocalModelState.STOPPED;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Status response holding the normalized model id, one KernelStatus per kernel of that model,
     * and the overall state computed across those same kernels.
     */
    public static class ModelStatus {
        public String modelId;
        public List<KernelStatus> kernels;
        public LocalModelState state;

        public ModelStatus(String modelId, List<KernelStatus> kernels, LocalModelState state) {
            this.modelId = modelId;
            this.kernels = kernels;
            this.state = state;
        }
    }

    /**
     * The {*modelId} catch-all path variable captures the rest of the path including its leading
     * slash, so '/org/model' becomes 'org/model'. Only that first slash is removed, so slashes
     * inside the id stay intact; an id without a leading slash is returned unchanged.
     */
    private static String normalizeModelId(String modelId) {
        if (modelId == null) {
            return null;
        }
        return modelId.startsWith("/") ? modelId.substring(1) : modelId;
    }

    @AuditedCall({"msgType", "local-model-status", "connectionName", "${connectionName}", "modelId", "${modelId}"})
    @RequestMapping(value = "/publicapi/connections/{connectionName}/local-models/status/{*modelId}", method = RequestMethod.GET)
    public @ResponseBody ModelStatus getModelStatus(HttpServletRequest req,
                                                    @PathVariable String connectionName,
                                                    @PathVariable String modelId) throws Exception {
        // Normalize first so the access check and the status lookups below all use the id without
        // its slash.
        modelId = normalizeModelId(modelId);
        AuthCtx authCtx;
        // The read transaction covers only authentication and the connection access check, and it
        // closes before the pool is consulted.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = metaAuthService.getTicketOrKey(req);
            connectionsService.checkUserForConnection(authCtx, connectionName);
        }

        huggingFaceKernelPool.checkConnectionAndModel(authCtx, connectionName, modelId);

        HFStatusDump statusDump = localModelStatusService.getConnectionStatusDump(connectionName);
        // Narrows the connection-wide dump to this model's kernels; the state, metrics and kernel
        // list below all derive from this one list, so they describe the same snapshot.
        List<KernelDump> modelKernels = localModelStatusService.getModelKernels(statusDump, modelId);
        LocalModelState state = LocalModelStatusService.computeState(modelKernels);
        Map<String, Map<String, Float>> metricsByKernel = localModelStatusService.getMetricsByReadyKernel(modelKernels);
        // Map.get yields null for a kernel id absent from metricsByKernel, and that null becomes
        // the kernel's metrics.
        List<KernelStatus> kernels = modelKernels.stream().map(k -> new KernelStatus(k, metricsByKernel.get(k.id))).toList();

        return new ModelStatus(modelId, kernels, state);
    }

    @AuditedCall({"msgType", "local-model-wakeup", "connectionName", "${connectionName}", "modelId", "${modelId}"})
    @RequestMapping(value = "/publicapi/connections/{connectionName}/local-models/actions/wakeup/{*modelId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void wakeupModel(HttpServletRequest req,
                            @PathVariable String connectionName,
                            @PathVariable String modelId) throws Exception {
        modelId = normalizeModelId(modelId);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = metaAuthService.getTicketOrKey(req);
            connectionsService.checkUserForConnection(authCtx, connectionName);
        }

        // Waking a model is guarded only by the connection access check above, unlike shutdown,
        // which requires admin.
        huggingFaceKernelPool.wakeUp(authCtx, connectionName, modelId);
    }

    @AuditedCall({"msgType", "local-model-shutdown", "connectionName", "${connectionName}", "modelId", "${modelId}", "force", "${force}"})
    @RequestMapping(value = "/publicapi/connections/{connectionName}/local-models/actions/shutdown/{*modelId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void shutdownModel(HttpServletRequest req,
                              @PathVariable String connectionName,
                              @PathVariable String modelId,
                              @RequestParam boolean force) throws Exception {
        modelId = normalizeModelId(modelId);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = metaAuthService.getTicketOrKey(req);
            // Shutdown requires admin rights instead of the per-connection user check used by the
            // other endpoints. The death reason is recorded as USER_REQUEST, which mapPublicState
            // later reports as STOPPED, and force is passed on as given.
            permissionsService.checkAdmin(authCtx);
        }

        huggingFaceKernelPool.shutdownModel(authCtx, connectionName, modelId, DeathReason.USER_REQUEST, force);
    }

    @AuditedCall({"msgType", "local-model-get-kernel-logs", "connectionName", "${connectionName}", "kernelId", "${kernelId}"})
    @RequestMapping(value = "/publicapi/connections/{connectionName}/local-models/kernels/{kernelId}/log-tail",
            method = RequestMethod.GET)
    public @ResponseBody SmartLogTail getKernelLogs(HttpServletRequest req,
                                                    @PathVariable String connectionName,
                                                    @PathVariable String kernelId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = metaAuthService.getTicketOrKey(req);
            connectionsService.checkUserForConnection(authCtx, connectionName);
        }

        // Logs are fetched by kernel id alone, so the id is first matched against the kernels in
        // this connection's dump. An id from another connection, or one absent from the dump,
        // yields NotFoundException instead of logs.
        HFStatusDump statusDump = huggingFaceKernelPool.dumpConnection(connectionName);
        boolean kernelBelongsToConnection = statusDump.kernels.stream().anyMatch(kernel -> kernelId.equals(kernel.id));
        if (!kernelBelongsToConnection) {
            throw new NotFoundException(String.format("No kernel '%s' found in connection '%s'", kernelId, connectionName));
        }
        return huggingFaceKernelPool.getKernelLogs(kernelId);
    }
}
