/*
 * Exposes DAM infrastructure listing, reading, creation, settings update and deletion under the
 * /publicapi path, with each endpoint first checking the Mira feature flag and then authenticating
 * the caller's ticket or key. Read endpoints open a read transaction, load the infra through
 * MiraInfrasDAO, check rights through MiraPermissionsService and build the output through
 * MiraInfrasService. Mutating endpoints run in two passes: a read-transaction pass that rejects
 * early or reports a conflict without locking, then a pass under the per-infra operation lock and
 * a write transaction that repeats the checks before changing anything and committing. Conflicts
 * are returned as PublicMiraRequestUtils.Conflict bodies with status 409 rather than thrown.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraExecutionConcurrencyService;
import com.daltetra.dip.mira.MiraInfraSummary;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.AutoCloseableLock;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIMiraInfrasController extends PublicAPIControllerBase {
    /**
     * Ids are 1 to 120 characters: a lowercase letter or digit, then up to 119 of lowercase
     * letters, digits, underscores or hyphens. Because matches() needs the whole string to fit,
     * "prod-east_1" passes while "Prod", "-x" and "a.b" fail.
     */
    private static final Pattern INFRA_ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,119}");

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;
    @Autowired
    private MiraSchedulerService schedulerService;
    /**
     * Supplies the per-infra-id operation lock that create, save and delete hold around their
     * write transaction. The lock is declared first in each try-with-resources, so it is taken
     * before the transaction opens and released only after the transaction has closed.
     */
    @Autowired
    private MiraExecutionConcurrencyService concurrencyService;
    @Autowired
    private MiraInfrasService miraInfrasService;

    @AuditedCall({"msgType", "publicapi-dam-infras-list"})
    @RequestMapping(value = "/dam/infras", method = RequestMethod.GET)
    public @ResponseBody List<MiraInfrasService.InfraStatus> listInfras(HttpServletRequest req) throws Exception {
        // Every endpoint here calls this before reading credentials or touching data.
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (var ignored = transactionService.beginRead()) {
            List<MiraInfrasService.InfraStatus> statuses = new ArrayList<>();
            // The result has one status per summary that toInfraSummaries returns for this caller.
            // Each status reloads the infra by the summary name to get its next scheduled runs and
            // the operational-metrics flag.
            for (MiraInfraSummary summary : permissionsService.toInfraSummaries(authCtx, infrasDAO.listUnsafe())) {
                AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(summary.name);
                statuses.add(miraInfrasService.toPublicStatus(
                                summary,
                                infra,
                                schedulerService.getNextScheduledRuns(summary.name),
                                agentsDAO.listForInfraUnsafe(summary.name).stream()
                                        .anyMatch(infra::canStartOperationalMetricsFetchForAgent)));
            }
            return statuses;
        }
    }

    @AuditedCall({"msgType", "publicapi-dam-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/dam/infras/{infraId}", method = RequestMethod.GET)
    public @ResponseBody MiraInfrasService.InfraStatus getInfra(HttpServletRequest req,
                                                                @PathVariable String infraId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (var ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            // Read rights are checked before the summary is built, so a caller without them never
            // gets the infra's status.
            permissionsService.checkInfraRead(authCtx, infra);
            // The summary list is built for a one-element input, and its first entry is used
            // directly.
            MiraInfraSummary summary = permissionsService.toInfraSummaries(authCtx, List.of(infra)).get(0);
            return miraInfrasService.toPublicStatus(
                    summary,
                    infra,
                    schedulerService.getNextScheduledRuns(infraId),
                    agentsDAO.listForInfraUnsafe(infraId).stream()
                            .anyMatch(infra::canStartOperationalMetricsFetchForAgent));
        }
    }

    @AuditedCall({"msgType", "publicapi-dam-infra-settings-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/settings", method = RequestMethod.GET)
    public @ResponseBody MiraInfrasService.InfraSettings getInfraSettings(HttpServletRequest req,
                                                                          @PathVariable String infraId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (var ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            // Settings need admin rights on the infra, a higher bar than the read check used by
            // getInfra.
            permissionsService.checkInfraAdmin(authCtx, infra);
            return miraInfrasService.toPublicSettings(infra);
        }
    }

    @AuditedCall({"msgType", "publicapi-dam-infra-create"})
    @RequestMapping(value = "/dam/infras", method = RequestMethod.POST)
    public @ResponseBody Object createInfra(HttpServletRequest req,
                                            HttpServletResponse resp,
                                            @RequestBody MiraInfrasService.InfraCreationRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // A null id is turned into "" by defaultString. The empty string fails the pattern because
        // it needs at least one character, so a missing id gets the same message as a malformed
        // one.
        if (request == null || !INFRA_ID_PATTERN.matcher(StringUtils.defaultString(request.id)).matches()) {
            throw new IllegalArgumentException("Infrastructure ID must contain only lowercase letters, digits, underscores and hyphens");
        }
        if (StringUtils.isBlank(request.displayName)) {
            throw new IllegalArgumentException("Infrastructure display name is required");
        }
        // The caller may either name an existing project as the default or ask for one to be
        // created, but not both at once.
        if (request.createDataStorageProject && StringUtils.isNotBlank(request.defaultProjectKey)) {
            throw new IllegalArgumentException("A data storage project cannot be selected and created automatically at the same time");
        }

        // The cast to DSSAuthCtx is what allows the getPermissions().mayCreateProjects() check
        // below.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (var ignored = transactionService.beginRead()) {
            if (!permissionsService.canCreateInfra(authCtx)) {
                throw new UnauthorizedException("You may not create new DAM infrastructures", "dam-infra-create-denied");
            }
            if (request.createDataStorageProject && !authCtx.getPermissions().mayCreateProjects()) {
                throw new UnauthorizedException("You may not create projects", "dam-data-storage-project-create-denied");
            }
            // An id that is already taken gives 409 INFRA_ALREADY_EXISTS. The current revision is
            // only added to that response after checkInfraAdmin on the existing infra has
            // returned.
            AbstractMiraInfra existing = infrasDAO.getOrNullUnsafe(request.id);
            if (existing != null) {
                permissionsService.checkInfraAdmin(authCtx, existing);
                MiraInfrasService.InfraSettings existingSettings = miraInfrasService.toPublicSettings(existing);
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict<Void> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "INFRA_ALREADY_EXISTS";
                conflict.message = "A DAM infrastructure with this ID already exists";
                conflict.currentRevision = existingSettings.revision;
                return conflict;
            }
        }

        AbstractMiraInfra created;
        try (AutoCloseableLock ignored = concurrencyService.acquireInfraOperationLock(request.id);
             var t = transactionService.beginWriteForAPI(req)) {
            // Checks are repeated under the lock, as the state may have changed since the read
            authCtx = (DSSAuthCtx) t.getUser();
            if (!permissionsService.canCreateInfra(authCtx)) {
                throw new UnauthorizedException("You may not create new DAM infrastructures", "dam-infra-create-denied");
            }
            if (request.createDataStorageProject && !authCtx.getPermissions().mayCreateProjects()) {
                throw new UnauthorizedException("You may not create projects", "dam-data-storage-project-create-denied");
            }
            List<BasePermissions.PermissionItem> permissionItems =
                    permissionsService.toInfraPermissionItems(request.permissions);
            List<KnownAgentPermissions.KnownAgentPermissionItem> defaultAgentPermissionItems =
                    permissionsService.toAgentPermissionItems(request.defaultAgentPermissions);
            // Both permission lists are converted and validated before the second existence check,
            // so malformed permissions are reported even when the id has just been taken.
            permissionsService.validatePermissionItems(authCtx, permissionItems);
            permissionsService.validatePermissionItems(authCtx, defaultAgentPermissionItems);
            // This catches an infra created by a request that committed between the read pass and
            // taking the lock.
            AbstractMiraInfra concurrentlyCreated = infrasDAO.getOrNullUnsafe(request.id);
            if (concurrentlyCreated != null) {
                permissionsService.checkInfraAdmin(authCtx, concurrentlyCreated);
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict<Void> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "INFRA_ALREADY_EXISTS";
                conflict.message = "A DAM infrastructure with this ID already exists";
                conflict.currentRevision = miraInfrasService.toPublicSettings(concurrentlyCreated).revision;
                return conflict;
            }
            created = miraInfrasService.create(
                    authCtx,
                    miraInfrasService.toInternalInfra(
                            request.id, request.displayName, request.defaultProjectKey, request.configuration),
                    permissionItems,
                    defaultAgentPermissionItems,
                    request.createDataStorageProject,
                    t);
            // Nothing is persisted until this commit. An exception thrown earlier in the block
            // leaves the transaction uncommitted.
            t.commit("Create DAM infrastructure " + request.id);
        }
        // The 201 status is set only after the write transaction has committed and closed, and the
        // response body is then built in a fresh read transaction.
        resp.setStatus(HttpServletResponse.SC_CREATED);
        try (var ignored = transactionService.beginRead()) {
            MiraInfraSummary summary = permissionsService.toInfraSummaries(authCtx, java.util.List.of(created)).get(0);
            return miraInfrasService.toPublicStatus(summary,
                    created,
                    schedulerService.getNextScheduledRuns(created.name),
                    false);
        }
    }

    @AuditedCall({"msgType", "publicapi-dam-infra-settings-save", "infraId", "${infraId}"})
    @RequestMapping(value = "/dam/infras/{infraId}/settings", method = RequestMethod.PUT)
    public @ResponseBody Object saveInfraSettings(HttpServletRequest req,
                                                  HttpServletResponse resp,
                                                  @PathVariable String infraId,
                                                  @RequestBody MiraInfrasService.InfraSettingsUpdate update) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // A null body is rejected before authentication, so it gives an argument error even for
        // unauthenticated calls.
        if (update == null) {
            throw new IllegalArgumentException("DAM infrastructure settings are required");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (var ignored = transactionService.beginRead()) {
            AbstractMiraInfra existing = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkInfraAdmin(authCtx, existing);
            MiraInfrasService.InfraSettings current = miraInfrasService.toPublicSettings(existing);
            // The expected revision comes from PublicMiraRequestUtils.getExpectedRevision, given
            // the request and the body's expectedRevision. StringUtils.equals treats two nulls as
            // equal and null against a non-null value as different.
            String expectedRevision = PublicMiraRequestUtils.getExpectedRevision(req, update.expectedRevision);
            // If the settings were read at revision r1 and someone has since saved r2, the
            // comparison fails and the caller gets 409 STALE_REVISION with r2, which it can use to
            // re-read and retry.
            if (!StringUtils.equals(expectedRevision, current.revision)) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict<Void> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = "DAM infrastructure settings changed since they were read";
                conflict.currentRevision = current.revision;
                return conflict;
            }
        }

        AbstractMiraInfra saved;
        try (AutoCloseableLock ignored = concurrencyService.acquireInfraOperationLock(infraId);
             var t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra existing = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkInfraAdmin(authCtx, existing);
            MiraInfrasService.InfraSettings current = miraInfrasService.toPublicSettings(existing);
            // The revision is checked again under the lock, because another save may have
            // committed between the read pass and this point.
            String expectedRevision = PublicMiraRequestUtils.getExpectedRevision(req, update.expectedRevision);
            if (!StringUtils.equals(expectedRevision, current.revision)) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict<Void> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = "DAM infrastructure settings changed since they were read";
                conflict.currentRevision = current.revision;
                return conflict;
            }
            // A blank or missing display name falls back to the infra id. For example, a save of
            // infra "prod" with displayName " " stores the display name "prod".
            AbstractMiraInfra parsed = miraInfrasService.applyPublicConfiguration(
                    existing,
                    StringUtils.defaultIfBlank(update.displayName, infraId),
                    update.defaultProjectKey,
                    update.configuration);
            // Normalization runs on the parsed result before permissions are set, so scope errors
            // are raised before any permission validation.
            normalizeDaltetraScope(parsed);
            // Both permission lists are replaced from the update, not merged with the existing
            // ones.
            parsed.permissions = permissionsService.toInfraPermissionItems(update.permissions);
            parsed.defaultAgentPermissions = permissionsService.toAgentPermissionItems(update.defaultAgentPermissions);
            permissionsService.validatePermissionItems(authCtx, parsed.permissions);
            permissionsService.validatePermissionItems(authCtx, parsed.defaultAgentPermissions);
            // The new infra permissions must contain at least one item with admin set. A list that
            // only grants non-admin rights is rejected before anything is saved.
            if (parsed.permissions.stream().noneMatch(permission -> permission.admin)) {
                throw new IllegalArgumentException("A DAM infrastructure must have at least one administrator");
            }
            // save receives both the stored and the parsed infra. The returned infra is the one
            // whose settings, including the new revision, are sent back.
            saved = miraInfrasService.save(existing, parsed, t);
            t.commit("Save DAM infrastructure " + infraId);
        }
        // The response is built after the write transaction has closed, from the saved object
        // rather than by reading it again.
        return miraInfrasService.toPublicSettings(saved);
    }

    @AuditedCall({"msgType", "publicapi-dam-infra-delete", "infraId", "${infraId}", "force", "${force}"})
    @RequestMapping(value = "/dam/infras/{infraId}", method = RequestMethod.DELETE)
    public @ResponseBody Object deleteInfra(HttpServletRequest req,
                                            HttpServletResponse resp,
                                            @PathVariable String infraId,
                                            @RequestParam(required = false, defaultValue = "false") boolean force) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (var ignored = transactionService.beginRead()) {
            // The admin check runs before the lock is taken, so callers without admin rights are
            // turned away without waiting on the infra's operation lock.
            permissionsService.checkInfraAdmin(authCtx, infrasDAO.getMandatoryUnsafe(infraId));
        }
        try (AutoCloseableLock ignored = concurrencyService.acquireInfraOperationLock(infraId);
             var t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkInfraAdmin(authCtx, infra);
            // Only non-null agents in DISCOVERED or MANAGED state block deletion. For example,
            // agents a1 in MANAGED and a2 in any other state give the list [a1].
            List<String> blockingAgents = agentsDAO.listForInfraUnsafe(infraId).stream()
                    .filter(agent -> agent != null && (agent.state == KnownAgent.State.DISCOVERED
                            || agent.state == KnownAgent.State.MANAGED))
                    .map(agent -> agent.id)
                    .toList();
            // force=true skips the agent check, and the infra is deleted even while blocking
            // agents remain. Without force, the 409 response lists their ids in details.agents.
            if (!force && !blockingAgents.isEmpty()) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict<PublicMiraRequestUtils.AgentReferencesConflictDetails> conflict =
                        new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "INFRA_HAS_MANAGED_AGENTS";
                conflict.message = "The DAM infrastructure still has discovered or managed agents";
                conflict.details = new PublicMiraRequestUtils.AgentReferencesConflictDetails();
                conflict.details.agents = blockingAgents;
                return conflict;
            }
            // The write transaction's user is passed to delete, and nothing is removed until the
            // commit on the next line.
            miraInfrasService.delete(authCtx, infra, t);
            t.commit("Delete DAM infrastructure " + infraId);
        }
        return new ResponseMessage("Deleted DAM infrastructure " + infraId);
    }

    /**
     * Only DaltetraDamInfra is touched; other infrastructure types pass through unchanged. Blank
     * tags are rejected before trimming, and only when tag selection is on. Both lists are then
     * trimmed, stripped of blank or null entries and de-duplicated in first-seen order, and a null
     * list becomes an empty unmodifiable list. Example: keys [" K1 ", "", "K1"] become ["K1"].
     */
    private static void normalizeDaltetraScope(AbstractMiraInfra infra) {
        if (infra instanceof DaltetraDamInfra) {
            DaltetraDamInfra daltetraInfra = (DaltetraDamInfra) infra;
            // A tag list holding " " with tag selection on fails here. With tag selection off, the
            // same entry is just dropped by the trimming below.
            if (daltetraInfra.selectProjectTagsToScan
                    && daltetraInfra.projectTagsToScan != null
                    && daltetraInfra.projectTagsToScan.stream().anyMatch(StringUtils::isBlank)) {
                throw new IllegalArgumentException("Project tags cannot be blank");
            }
            daltetraInfra.projectKeysToScan = daltetraInfra.projectKeysToScan == null
                    ? java.util.List.of()
                    : daltetraInfra.projectKeysToScan.stream()
                            .map(StringUtils::trimToNull)
                            .filter(Objects::nonNull)
                            .distinct()
                            .toList();
            daltetraInfra.projectTagsToScan = daltetraInfra.projectTagsToScan == null
                    ? java.util.List.of()
                    : daltetraInfra.projectTagsToScan.stream()
                            .map(StringUtils::trimToNull)
                            .filter(Objects::nonNull)
                            .distinct()
                            .toList();
            // Keys are validated after trimming, so " K1 " is checked as "K1". When
            // selectProjectsToScan is off, keys are stored without this check.
            if (daltetraInfra.selectProjectsToScan
                    && daltetraInfra.projectKeysToScan.stream().anyMatch(key -> !ProjectsService.isValidProjectKey(key))) {
                throw new IllegalArgumentException("Project keys may only contain letters, digits and underscores");
            }
        }
    }
}
