/*
 * Exposes public API endpoints that enable or disable an agent, shut down or wake up its kernels,
 * and report the status of its running kernels. Each endpoint first resolves the agent location
 * from the project key and agent id. Inside a transaction it then runs checkAgentAccess and loads
 * the saved model, and ensureIsAgent rejects any saved model that is not an agent. Enable and
 * disable change the stored model under a write transaction and bump its version tag. Shutdown,
 * wakeup and status read the model in a read transaction and act on the kernel pool only after
 * that transaction has closed. Shutdown and wakeup emit their own success and failure audit
 * events, while the other endpoints are declared with an audited-call annotation.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PublicAPIAgentsController extends PublicAPIControllerBase {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private PythonLLMServerKernelPool agentPool;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ProjectsService projectsService;

    /**
     * Checks privileges on the requesting project: write configuration when needWrite is set, read
     * configuration otherwise. When the agent lives in another project, it must also be exposed to
     * the requesting project, and a write also needs write configuration on the agent's own
     * project. For example, writing agent X of project B through project A needs WRITE_CONF on A,
     * X shared to A, and WRITE_CONF on B.
     */
    private void checkAgentAccess(
        AuthCtx authCtx,
        String projectKey,
        AnyLoc agentRef,
        boolean needWrite
    ) throws IOException, DKUSecurityException {
        var privilege = needWrite
            ? Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            : Privileges.ProjectLevelPrivilegeType.READ_CONF;
        permissionsService.checkProjectPrivileges(authCtx, projectKey, privilege);

        if (!Objects.equals(agentRef.getProjectKey(), projectKey)) {
            // the agent is shared from another project
            if (!projectsService.hasExposedObjectAccess(
                ITaggingService.TaggableType.SAVED_MODEL,
                authCtx,
                agentRef,
                projectKey
            )) {
                // Reached when the caller holds privileges on projectKey but the agent is not
                // exposed to it, so privileges on the consuming project alone do not grant access
                // to a foreign agent.
                throw new ForbiddenObjectException("Agent %s from project %s is not shared to project %s.".formatted(
                    agentRef.getId(),
                    agentRef.getProjectKey(),
                    projectKey
                ));
            }

            if (needWrite) {
                // writing also requires write access on the project the agent comes from
                permissionsService.checkProjectPrivileges(
                    authCtx,
                    agentRef.getProjectKey(),
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF
                );
            }
        }
    }

    /**
     * Body of the shutdown call: a null versionId targets the model's active version, and force is
     * passed as is to the kernel pool.
     */
    public static class ShutdownRequest {
        String versionId;
        boolean force;
    }

    @AuditedCall(value = {"msgType", "agent-disable", "projectKey", "${projectKey}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/actions/disable", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void disableAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId) throws Exception {
        setAgentDisabled(req, projectKey, agentId, true);
    }

    @AuditedCall(value = {"msgType", "agent-enable", "projectKey", "${projectKey}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/actions/enable", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void enableAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId)  throws Exception {
        setAgentDisabled(req, projectKey, agentId, false);
    }

    /**
     * Shared by enable and disable. Inside a write transaction it checks write access, loads and
     * validates the agent, then saves the new flag with a version tag incremented under the
     * caller's identifier. It commits with a message such as "Disabled agent <full name>".
     */
    private void setAgentDisabled(HttpServletRequest req, String projectKey, String agentId, boolean disabled) throws Exception {
        try (var t = transactionService.beginWriteForAPI(req)) {
            var authCtx = authService.getTicketOrKey(req);
            var loc = AnyLoc.resolveSmart(projectKey, agentId);
            checkAgentAccess(authCtx, projectKey, loc, true);
            var agent = (SavedModel) savedModelsDAO.getMandatoryUnsafe(loc);
            ensureIsAgent(agent);

            // Already in the requested state: returns without saving or committing, so repeated
            // calls do not bump the version tag, and try-with-resources closes the transaction
            // uncommitted.
            if (agent.disabled == disabled) {
                return;
            }

            agent.disabled = disabled;
            agent.versionTag = VersionTag.increment(agent.versionTag, authCtx.getIdentifier());
            savedModelsDAO.save(agent);

            t.commit((disabled ? "Disabled" : "Enabled") + " agent " + agent.getFullName());
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/actions/shutdown", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void shutdownAgentKernel(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody ShutdownRequest body) throws Exception {
        // Wraps the whole call so that any failure, including an access denial, a non-agent model
        // or an unknown version, is recorded as an agent-shutdown failure audit event before being
        // rethrown.
        try {
            var loc = AnyLoc.resolveSmart(projectKey, agentId);
            SavedModel model;
            // Only the access check and the model load run inside the read transaction; the kernel
            // shutdown happens after it closes.
            try (var t = transactionService.beginRead()) {
                var authCtx = authService.getTicketOrKey(req);
                // Shutdown needs write configuration privileges, while status and wakeup only need
                // read.
                checkAgentAccess(authCtx, projectKey, loc, true);
                model = (SavedModel) savedModelsDAO.getMandatoryUnsafe(loc);
            }
            ensureIsAgent(model);

            // A null versionId falls back to the active version, so a body of {} shuts down
            // kernels of the active version.
            var parsedVersionId = body.versionId == null
                                ? model.activeVersion
                                : body.versionId;

            // Fails with NotFoundException before touching the pool if the version does not exist;
            // the returned version itself is not used.
            model.getVersion(parsedVersionId).orElseThrow(() -> new NotFoundException("Agent version '%s' does not exist".formatted(parsedVersionId)));

            // Uses the agent's own project key from the resolved location, which differs from the
            // path projectKey when the agent is shared from another project.
            agentPool.shutdownKernels(loc.getProjectKey(), loc.getId(), parsedVersionId, body.force);
            // The audit records versionId as sent, so it is null when the active version was used.
            auditTrailService.generic("agent-shutdown")
                .with("projectKey", projectKey)
                .with("agentId", agentId)
                .with("versionId", body.versionId)
                .emit();
        } catch (Exception e) {
            auditTrailService.failure("agent-shutdown", e)
                .with("projectKey", projectKey)
                .with("agentId", agentId)
                .with("versionId", body.versionId)
                .emit();
            throw e;
        }
    }

    /**
     * Optional body of the status call; a null versionId selects the active version.
     */
    public static class StatusRequest {
        String versionId;
    }

    /**
     * Result of getAgentStatus: the model id, the version that was resolved, and one KernelStatus
     * per matching non-dead kernel.
     */
    public static class StatusResponse {
        public String agentId;
        public String agentVersionId;
        public List<KernelStatus> kernels;

        private StatusResponse() {};

        public StatusResponse(String agentId, String agentVersionId, List<KernelStatus> kernels) {
            this.agentId = agentId;
            this.agentVersionId = agentVersionId;
            this.kernels = kernels;
        }

        /**
         * startedOn and readyOn are epoch milliseconds and are null when the kernel dump has no
         * matching instant; the request counters are copied from the dump.
         */
        public static class KernelStatus {
            public Long startedOn;
            public Long readyOn;
            public long nbActiveRequests;
            public int nbCancelledRequests;
            public int nbFailedRequests;
            public int nbSuccessfulRequests;
            public int nbTimedOutRequests;

            private KernelStatus() {}
            public KernelStatus(Long startedOn,
                                Long readyOn,
                                long nbActiveRequests,
                                int nbCancelledRequests,
                                int nbFailedRequests,
                                int nbSuccessfulRequests,
                                int nbTimedOutRequests) {
                this.startedOn              = startedOn;
                this.readyOn                = readyOn;
                this.nbActiveRequests       = nbActiveRequests;
                this.nbCancelledRequests    = nbCancelledRequests;
                this.nbFailedRequests       = nbFailedRequests;
                this.nbSuccessfulRequests   = nbSuccessfulRequests;
                this.nbTimedOutRequests     = nbTimedOutRequests;
            }
        }
    }

    /**
     * Needs only read access. The body is optional, so a missing body and a null versionId both
     * select the active version.
     */
    @AuditedCall(value = {"msgType", "agent-status", "projectKey", "${projectKey}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/status", method = RequestMethod.GET)
    @ResponseBody
    public StatusResponse getAgentStatus(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody(required = false) StatusRequest body) throws Exception {
        var loc = AnyLoc.resolveSmart(projectKey, agentId);
        SavedModel model;
        try (var t = transactionService.beginRead()) {
            var authCtx = authService.getTicketOrKey(req);
            checkAgentAccess(authCtx, projectKey, loc, false);
            model = (SavedModel) savedModelsDAO.getMandatoryUnsafe(loc);
        }
        ensureIsAgent(model);

        var parsedVersionId = body == null || body.versionId == null
                            ? model.activeVersion
                            : body.versionId;
        model.getVersion(parsedVersionId).orElseThrow(() -> new NotFoundException("Agent version '%s' does not exist".formatted(parsedVersionId)));

        // Scans every kernel in the pool's dump and keeps those that are not DEAD and whose
        // descriptor is a Python LLM server descriptor for this exact project, saved model id and
        // version. Any other descriptor type is dropped, and an empty list means no such kernel
        // was found.
        var kernels = agentPool.getKernelDump().streamKernels()
                .filter(dump -> {
                    if (dump.state == KernelPool.KernelState.DEAD) {
                        return false;
                    }

                    var kernelDesc = dump.kernelDesc;
                    if (kernelDesc instanceof PythonLLMServerKernelPool.KernelDesc desc) {
                        return Objects.equals(loc.getProjectKey(),          desc.getProjectKey())
                            && Objects.equals(loc.getId(),                  desc.getSavedModelId())
                            && Objects.equals(parsedVersionId,              desc.getSavedModelVersionId());
                    }

                    return false;
                })
                .map(dump -> new StatusResponse.KernelStatus(
                    toEpochMillis(dump.startInstant),
                    toEpochMillis(dump.readyInstant),
                    dump.nbActiveRequests,
                    dump.nbCancelledRequests,
                    dump.nbFailedRequests,
                    dump.nbSuccessfulRequests,
                    dump.nbTimedOutRequests
                ))
                .toList();

        // Returns the model's id rather than the raw agentId path value, and the resolved version
        // rather than the requested one.
        return new StatusResponse(
            model.getId(),
            parsedVersionId,
            kernels
        );
    }

    /**
     * Keeps null as null so that a kernel without a start or ready instant reports null instead of
     * throwing.
     */
    private static @Nullable Long toEpochMillis(@Nullable Instant instant) {
        if (instant == null) {
          return null;
        }

        return instant.toEpochMilli();
    }

    /**
     * Body of the wakeup call; a null versionId selects the active version.
     */
    public static class WakeUpRequest {
        String versionId;
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/actions/wakeup", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void wakeUpAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String agentId, @RequestBody WakeUpRequest body) throws Exception {
        // Uses the same audit wrapping as shutdown but needs only read access. It keeps authCtx
        // past the transaction because the kernel pool's wakeUp takes it.
        try {
            var loc = AnyLoc.resolveSmart(projectKey, agentId);
            AuthCtx authCtx;
            SavedModel model;
            try (var t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                checkAgentAccess(authCtx, projectKey, loc, false);
                model = (SavedModel) savedModelsDAO.getMandatoryUnsafe(loc);
            }
            ensureIsAgent(model);

            var parsedVersionId = body.versionId == null
                                ? model.activeVersion
                                : body.versionId;

            // The found version is cast to an inline version, the type the pool's wakeUp takes.
            var smiv = (SavedModel.SavedModelInlineVersion) model.getVersion(parsedVersionId).orElseThrow(() -> new NotFoundException("Agent version '%s' does not exist".formatted(parsedVersionId)));

            // Passes the agent's own project key and the cast auth context.
            agentPool.wakeUp((DSSAuthCtx) authCtx, loc.getProjectKey(), model, smiv);
            auditTrailService.generic("agent-wakeup")
                .with("projectKey", projectKey)
                .with("agentId", agentId)
                .with("versionId", body.versionId)
                .emit();
        } catch (Exception e) {
            auditTrailService.failure("agent-wakeup", e)
                .with("projectKey", projectKey)
                .with("agentId", agentId)
                .with("versionId", body.versionId)
                .emit();
            throw e;
        }
    }

    /**
     * Throws a malformed-request error naming the type found; each endpoint calls it on the model
     * already loaded, after the access check.
     */
    private void ensureIsAgent(SavedModel sm) {
        if (!sm.savedModelType.isAgent()) {
            throw new DKUControllerBase.MalformedRequestException("Saved model is not an agent, found type %s".formatted(sm.savedModelType));
        }
    }
}
