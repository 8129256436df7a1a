/*
 * Serves admin REST endpoints under /publicapi/dam/settings that read and update the global DAM
 * settings and that create, read, replace and delete business KPIs and topic families. Each
 * handler checks the feature flag, opens a read or write transaction and resolves the caller; most
 * handlers also require admin rights. Write handlers load the settings, change them, persist them
 * through the dynamic fields service and commit, and only after the transaction closes do they
 * invalidate the settings service cache. Expected clashes come back as 409 bodies rather than
 * exceptions. Saving settings can also purge platform metrics in the SQLite store, and replacing a
 * KPI can queue a background refresh of monitoring statuses.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.MiraAgentMonitoringStatusSnapshotService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraBusinessMonitoringConfiguration;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsTable;
import com.daltetra.dip.mira.storage.MiraSQLiteStore;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.AsyncTasksService;
import com.daltetra.dip.server.services.MiraDynamicFieldsService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIMiraSettingsController extends PublicAPIControllerBase {

    /**
     * Supplies plain read transactions for GET handlers and request-bound write transactions for
     * mutations; the write transaction also yields the authenticated user.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Used only by read handlers to resolve the caller; write handlers take the user from the
     * write transaction.
     */
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Reads the settings, converts between internal and public shapes and computes the revision;
     * its cache must be invalidated after every committed write.
     */
    @Autowired
    private MiraSettingsService miraSettingsService;

    /**
     * Every write path persists through its saveSettings; the global settings save also runs its
     * normalization first.
     */
    @Autowired
    private MiraDynamicFieldsService miraDynamicFieldsService;

    /**
     * Called only from the background task that saveBusinessKPI queues after KPI definitions
     * change.
     */
    @Autowired
    private MiraAgentMonitoringStatusSnapshotService miraAgentMonitoringStatusSnapshotService;

    @Autowired
    private AsyncTasksService asyncTasksService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    /**
     * Holds the platform operational metrics, separate from the transactional settings; deletions
     * there run under its write lock on their own connection.
     */
    @Autowired
    private MiraSQLiteStore miraSQLiteStore;

    @Autowired
    private MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;

    /**
     * Returns the public view of the settings as produced by the dynamic fields service, for
     * admins only.
     */
    @AuditedCall({"msgType", "publicapi-dam-settings-get"})
    @RequestMapping(value = "/dam/settings", method = RequestMethod.GET)
    public @ResponseBody
    MiraSettingsService.GlobalSettings getSettings(final HttpServletRequest req) throws Exception {
        // The flag check comes before authentication, so with the feature off every caller is
        // rejected the same way.
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return miraSettingsService.toPublicSettings(miraDynamicFieldsService.getSettings());
        }
    }

    /**
     * Replaces the global settings with optimistic concurrency: a stale revision or an unconfirmed
     * metric reset yields a 409 body and nothing is written.
     */
    @AuditedCall({"msgType", "publicapi-dam-settings-save"})
    @RequestMapping(value = "/dam/settings", method = RequestMethod.PUT)
    public @ResponseBody
    Object saveSettings(final HttpServletRequest req,
                        final HttpServletResponse resp,
                        @RequestBody final MiraSettingsService.GlobalSettingsUpdate update) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Rejected before any transaction opens, so an empty body never reaches the permission
        // check.
        if (update == null) {
            throw new IllegalArgumentException("DAM settings are required");
        }
        // Declared outside the try block because the metric purge after the commit needs these
        // values once the transaction is closed.
        final MiraSettings saved;
        final boolean deleteAllPlatformMetrics;
        final boolean deleteWeeklyPlatformMetrics;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            MiraSettings previous = miraSettingsService.getSettings();
            // The revision is derived from the public form of the stored settings, so it is the
            // same value a client got from getSettings.
            String currentRevision = miraSettingsService.toPublicSettings(previous).revision;
            String expectedRevision = PublicMiraRequestUtils.getExpectedRevision(req, update.expectedRevision);
            // StringUtils.equals is null-safe, so two null revisions match; on mismatch the method
            // returns early and the transaction closes without a commit.
            if (!StringUtils.equals(expectedRevision, currentRevision)) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict<Object> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "STALE_REVISION";
                conflict.message = "DAM settings changed since they were read";
                conflict.currentRevision = currentRevision;
                return conflict;
            }

            // Works on a deep copy so that previous keeps the stored values for the timezone and
            // week start comparisons below.
            MiraSettings submitted = JSON.deepCopy(previous);
            submitted.metricsComputationTimezone = update.metricsComputationTimezone;
            // DayOfWeek.valueOf is case-sensitive: "SUNDAY" parses, while "Sunday" throws
            // IllegalArgumentException and aborts the save.
            submitted.metricsWeekStartDay = update.metricsWeekStartDay == null ? null : DayOfWeek.valueOf(update.metricsWeekStartDay);
            submitted.logFetchManagedDatasetConnectionName = update.logFetchManagedDatasetConnectionName;
            // Dynamic fields count as enabled only when enabled is explicitly true; a missing
            // dynamicAgentFields block disables them.
            submitted.dynamicAgentFieldsEnabled = update.dynamicAgentFields != null && Boolean.TRUE.equals(update.dynamicAgentFields.enabled);
            submitted.dynamicAgentFieldsConfigJson = update.dynamicAgentFields != null && update.dynamicAgentFields.configJson != null ? update.dynamicAgentFields.configJson : "";
            // A custom environment is kept only when envMode is given; without one the built-in
            // selection replaces whatever was stored. An unknown envMode name throws from valueOf.
            if (update.dynamicAgentFields != null && update.dynamicAgentFields.codeEnvSelection != null && update.dynamicAgentFields.codeEnvSelection.envMode != null) {
                submitted.dynamicAgentFieldsCodeEnvSelection = new CodeEnvSelection();
                submitted.dynamicAgentFieldsCodeEnvSelection.envMode = CodeEnvSelection.EnvMode.valueOf(update.dynamicAgentFields.codeEnvSelection.envMode);
                submitted.dynamicAgentFieldsCodeEnvSelection.envName = update.dynamicAgentFields.codeEnvSelection.envName;
            } else {
                submitted.dynamicAgentFieldsCodeEnvSelection = CodeEnvSelection.builtInEnvSelection();
            }

            // Comparisons below use the normalized result, so a submitted value that normalization
            // turns back into the stored one triggers no reset.
            MiraSettings normalized = miraDynamicFieldsService.normalizeSettingsForSave(submitted);
            // A timezone change invalidates every stored metric. A week start change matters only
            // when the timezone stays the same, because the full purge already covers weekly rows.
            // Example: UTC to Europe/Paris with MONDAY to SUNDAY gives all=true and weekly=false.
            deleteAllPlatformMetrics = !StringUtils.equals(previous.metricsComputationTimezone, normalized.metricsComputationTimezone);
            deleteWeeklyPlatformMetrics = !deleteAllPlatformMetrics && previous.metricsWeekStartDay != normalized.metricsWeekStartDay;
            // A destructive change must be confirmed through confirmMetricReset; otherwise the
            // client gets a 409 describing what would be deleted, plus the current revision for
            // the retry.
            if ((deleteAllPlatformMetrics || deleteWeeklyPlatformMetrics) && !update.confirmMetricReset) {
                resp.setStatus(409);
                MiraSettingsService.MetricResetImpact impact = new MiraSettingsService.MetricResetImpact();
                impact.confirmationRequired = true;
                impact.deleteAllPlatformMetrics = deleteAllPlatformMetrics;
                impact.deleteWeeklyPlatformMetrics = deleteWeeklyPlatformMetrics;
                impact.currentRevision = currentRevision;
                return impact;
            }

            // The value returned by saveSettings, not the submitted copy, drives the purge and the
            // response.
            saved = miraDynamicFieldsService.saveSettings(authCtx, normalized);
            t.commit("Save DAM public API settings");
        }
        // Cache invalidation runs after the transaction has closed, so it follows the committed
        // state.
        miraSettingsService.invalidateCache();
        // The purge runs after the settings commit, so an exception here reaches the caller while
        // the new settings stay saved.
        if (deleteAllPlatformMetrics || deleteWeeklyPlatformMetrics) {
            SQLConnectionProvider.SQLConnectionWrapper connection = null;
            // The write lock is taken before the connection opens and is released when the try
            // block ends, after the delete has committed or rolled back.
            try (AutoCloseable ignored = miraSQLiteStore.lockWrites()) {
                connection = miraSQLiteStore.openConnection();
                if (deleteAllPlatformMetrics) {
                    // Passes the saved timezone, so the delete keys on the value that was actually
                    // stored.
                    platformOperationalMetricsTable.deleteMetricsWithDifferentTimezone(connection, saved.metricsComputationTimezone);
                } else {
                    // Passes the enum constant name, for example "SUNDAY".
                    platformOperationalMetricsTable.deleteWeeklyMetricsWithDifferentWeekStartDay(connection, saved.metricsWeekStartDay.name());
                }
                connection.commit();
            } catch (Exception e) {
                SQLUtils.unsafeRollbackAndClose(connection);
                connection = null;
                throw e;
            } finally {
                // Only reached with a live connection after a successful commit.
                if (connection != null) {
                    connection.close();
                }
            }
        }
        return miraSettingsService.toPublicSettings(saved);
    }

    /**
     * Lists every stored business KPI in stored order, each converted to its public shape, for
     * admins only.
     */
    @AuditedCall({"msgType", "publicapi-dam-business-kpis-list"})
    @RequestMapping(value = "/dam/settings/business-kpis", method = RequestMethod.GET)
    public @ResponseBody
    List<MiraSettingsService.BusinessKPI> listBusinessKPIs(final HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return miraSettingsService.getSettings().businessKPIs.stream()
                    .map(miraSettingsService::toPublicBusinessKPI)
                    .toList();
        }
    }

    /**
     * Scans the stored KPIs and returns the first whose id matches; no match raises
     * NotFoundException.
     */
    @AuditedCall({"msgType", "publicapi-dam-business-kpi-get", "kpiId", "${kpiId}"})
    @RequestMapping(value = "/dam/settings/business-kpis/{kpiId}", method = RequestMethod.GET)
    public @ResponseBody
    MiraSettingsService.BusinessKPI getBusinessKPI(final HttpServletRequest req, @PathVariable final String kpiId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return miraSettingsService.getSettings().businessKPIs.stream()
                    .filter(kpi -> StringUtils.equals(kpi.id, kpiId))
                    .findFirst()
                    .map(miraSettingsService::toPublicBusinessKPI)
                    .orElseThrow(() -> new NotFoundException("Unknown DAM business KPI: " + kpiId));
        }
    }

    /**
     * Creates a business KPI idempotently. Repeating the same body for an existing id returns the
     * stored KPI with the default status, a different body with that id gets a 409, and a new id
     * is appended and answered with 201.
     */
    @AuditedCall({"msgType", "publicapi-dam-business-kpi-create"})
    @RequestMapping(value = "/dam/settings/business-kpis", method = RequestMethod.POST)
    public @ResponseBody
    Object createBusinessKPI(final HttpServletRequest req,
                             final HttpServletResponse resp,
                             @RequestBody final MiraSettingsService.BusinessKPI kpi) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // A blank id such as "   " is rejected, as is a missing body, before any transaction
        // opens.
        if (kpi == null || StringUtils.isBlank(kpi.id)) {
            throw new IllegalArgumentException("Business KPI ID is required");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            MiraSettings settings = miraSettingsService.getSettings();
            BusinessKPI existing = settings.businessKPIs.stream()
                    .filter(candidate -> StringUtils.equals(candidate.id, kpi.id))
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                MiraSettingsService.BusinessKPI publicExisting = miraSettingsService.toPublicBusinessKPI(existing);
                // Compares JSON forms of the stored KPI, converted to its public shape, and the
                // request, so a retry that matches field for field counts as the same create.
                if (!JSON.jsonEquals(publicExisting, kpi)) {
                    resp.setStatus(409);
                    PublicMiraRequestUtils.Conflict<Object> conflict = new PublicMiraRequestUtils.Conflict<>();
                    conflict.code = "BUSINESS_KPI_ALREADY_EXISTS";
                    conflict.message = "A business KPI with this ID already exists";
                    return conflict;
                }
                // Returns without saving or committing; the transaction closes and the status
                // stays at its default.
                return publicExisting;
            }
            // New KPIs go at the end of the list, after the existing ones.
            settings.businessKPIs.add(miraSettingsService.toInternalBusinessKPI(kpi));
            miraDynamicFieldsService.saveSettings(authCtx, settings);
            t.commit("Create DAM business KPI " + kpi.id);
        }
        miraSettingsService.invalidateCache();
        resp.setStatus(HttpServletResponse.SC_CREATED);
        // Echoes the request body as received rather than re-reading what was stored.
        return kpi;
    }

    /**
     * Replaces an existing KPI at its current position and queues a monitoring status refresh for
     * the KPI ids whose definitions changed.
     */
    @AuditedCall({"msgType", "publicapi-dam-business-kpi-save", "kpiId", "${kpiId}"})
    @RequestMapping(value = "/dam/settings/business-kpis/{kpiId}", method = RequestMethod.PUT)
    public @ResponseBody
    MiraSettingsService.BusinessKPI saveBusinessKPI(final HttpServletRequest req,
                                                    @PathVariable final String kpiId,
                                                    @RequestBody final MiraSettingsService.BusinessKPI kpi) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        if (kpi == null) {
            throw new IllegalArgumentException("Business KPI definition is required");
        }
        final Set<String> changedBusinessKPIIds;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            MiraSettings settings = miraSettingsService.getSettings();
            // Read before the list is changed and used as the baseline for the changed-id
            // comparison after the save.
            MiraSettings previous = miraSettingsService.getSettingsUnsafe();
            int index = -1;
            for (int i = 0; i < settings.businessKPIs.size(); i++) {
                if (StringUtils.equals(settings.businessKPIs.get(i).id, kpiId)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                throw new NotFoundException("Unknown DAM business KPI: " + kpiId);
            }
            // The path id overrides any id in the body, so the body cannot rename or move a KPI.
            kpi.id = kpiId;
            settings.businessKPIs.set(index, miraSettingsService.toInternalBusinessKPI(kpi));
            MiraSettings saved = miraDynamicFieldsService.saveSettings(authCtx, settings);
            // Compares the baseline KPI list with the saved list to find the ids whose definitions
            // differ.
            changedBusinessKPIIds = MiraBusinessMonitoringConfiguration.getChangedGlobalKPIIds(previous.businessKPIs, saved.businessKPIs);
            t.commit("Save DAM business KPI " + kpiId);
        }
        miraSettingsService.invalidateCache();
        // The refresh is queued only after the commit and the cache invalidation, and only when at
        // least one id changed; the lambda captures the final set computed inside the transaction.
        if (!changedBusinessKPIIds.isEmpty()) {
            asyncTasksService.enqueue(
                    "mira-monitoring-status-refresh",
                    "Refresh DAM business monitoring statuses after global KPI update",
                    () -> miraAgentMonitoringStatusSnapshotService.refreshBusinessMonitoringStatusesForGlobalKPIIds(changedBusinessKPIIds));
        }
        // Returns the request body with its id forced to the path id.
        return kpi;
    }

    /**
     * Deletes a business KPI unless an agent still references it, either as its main KPI or in its
     * own KPI list.
     */
    @AuditedCall({"msgType", "publicapi-dam-business-kpi-delete", "kpiId", "${kpiId}"})
    @RequestMapping(value = "/dam/settings/business-kpis/{kpiId}", method = RequestMethod.DELETE)
    public @ResponseBody
    Object deleteBusinessKPI(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String kpiId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            List<String> usages = new ArrayList<>();
            // Walks every agent of every infrastructure; an agent matching both conditions is
            // listed once.
            for (KnownAgent agent : listAllAgentsUnsafe()) {
                if (StringUtils.equals(agent.mainBusinessKPIId, kpiId)
                        || (agent.businessKPIs != null && agent.businessKPIs.stream().anyMatch(candidate -> candidate != null && StringUtils.equals(candidate.id, kpiId)))) {
                    // Each usage is recorded as "infrastructureName/agentId", for example
                    // "prod/chatbot", so the client can locate the blocking agents.
                    usages.add(agent.infrastructureName + "/" + agent.id);
                }
            }
            // Any reference blocks the delete with a 409 listing the agents, and nothing is saved.
            if (!usages.isEmpty()) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict<PublicMiraRequestUtils.AgentReferencesConflictDetails> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "BUSINESS_KPI_IN_USE";
                conflict.message = "The business KPI is still assigned to agents";
                conflict.details = new PublicMiraRequestUtils.AgentReferencesConflictDetails();
                conflict.details.agents = usages;
                return conflict;
            }
            MiraSettings settings = miraSettingsService.getSettings();
            // removeIf drops every entry with the id and returns false when none matched, which
            // becomes a not-found error.
            if (!settings.businessKPIs.removeIf(kpi -> StringUtils.equals(kpi.id, kpiId))) {
                throw new NotFoundException("Unknown DAM business KPI: " + kpiId);
            }
            miraDynamicFieldsService.saveSettings(authCtx, settings);
            t.commit("Delete DAM business KPI " + kpiId);
        }
        miraSettingsService.invalidateCache();
        return new ResponseMessage("Deleted DAM business KPI " + kpiId);
    }

    /**
     * Lists topic families for any caller that authenticates; unlike the KPI and settings
     * endpoints there is no admin check.
     */
    @AuditedCall({"msgType", "publicapi-dam-topic-families-list"})
    @RequestMapping(value = "/dam/settings/topic-families", method = RequestMethod.GET)
    public @ResponseBody
    List<MiraSettingsService.TopicFamily> listTopicFamilies(final HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            // The result is discarded; the call serves to authenticate the caller before anything
            // is read.
            authService.getTicketOrKey(req);
            return miraSettingsService.listTopicModelingFamilies().stream()
                    .map(miraSettingsService::toPublicTopicFamily)
                    .toList();
        }
    }

    /**
     * Returns one topic family by id for any authenticated caller, with NotFoundException when the
     * id is unknown.
     */
    @AuditedCall({"msgType", "publicapi-dam-topic-family-get", "familyId", "${familyId}"})
    @RequestMapping(value = "/dam/settings/topic-families/{familyId}", method = RequestMethod.GET)
    public @ResponseBody
    MiraSettingsService.TopicFamily getTopicFamily(final HttpServletRequest req, @PathVariable final String familyId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction ignored = transactionService.beginRead()) {
            authService.getTicketOrKey(req);
            // Looks up families through listTopicModelingFamilies, the same source as the list
            // endpoint, not through the stored settings list.
            TopicModelingFamily family = miraSettingsService.listTopicModelingFamilies().stream()
                    .filter(candidate -> StringUtils.equals(candidate.id, familyId))
                    .findFirst()
                    .orElseThrow(() -> new NotFoundException("Unknown DAM topic family: " + familyId));
            return miraSettingsService.toPublicTopicFamily(family);
        }
    }

    /**
     * Creates a topic family with the same idempotent rules as createBusinessKPI: an identical
     * retry returns the stored family, a different body gets a 409, and a new id is appended and
     * answered with 201.
     */
    @AuditedCall({"msgType", "publicapi-dam-topic-family-create"})
    @RequestMapping(value = "/dam/settings/topic-families", method = RequestMethod.POST)
    public @ResponseBody
    Object createTopicFamily(final HttpServletRequest req,
                             final HttpServletResponse resp,
                             @RequestBody final MiraSettingsService.TopicFamily family) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        if (family == null || StringUtils.isBlank(family.id)) {
            throw new IllegalArgumentException("Topic family ID is required");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            MiraSettings settings = miraSettingsService.getSettings();
            TopicModelingFamily existing = settings.topicModelingFamilies.stream()
                    .filter(candidate -> StringUtils.equals(candidate.id, family.id))
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                MiraSettingsService.TopicFamily publicExisting = miraSettingsService.toPublicTopicFamily(existing);
                // Compares the stored family, converted to its public shape, with the request body
                // by their JSON forms.
                if (!JSON.jsonEquals(publicExisting, family)) {
                    resp.setStatus(409);
                    PublicMiraRequestUtils.Conflict<Object> conflict = new PublicMiraRequestUtils.Conflict<>();
                    conflict.code = "TOPIC_FAMILY_ALREADY_EXISTS";
                    conflict.message = "A topic family with this ID already exists";
                    return conflict;
                }
                return publicExisting;
            }
            settings.topicModelingFamilies.add(miraSettingsService.toInternalTopicFamily(family));
            miraDynamicFieldsService.saveSettings(authCtx, settings);
            t.commit("Create DAM topic family " + family.id);
        }
        miraSettingsService.invalidateCache();
        resp.setStatus(HttpServletResponse.SC_CREATED);
        return family;
    }

    /**
     * Replaces a topic family in place, keeping its position, with the path id forced onto the
     * body; unlike KPI updates, nothing is queued afterwards.
     */
    @AuditedCall({"msgType", "publicapi-dam-topic-family-save", "familyId", "${familyId}"})
    @RequestMapping(value = "/dam/settings/topic-families/{familyId}", method = RequestMethod.PUT)
    public @ResponseBody
    MiraSettingsService.TopicFamily saveTopicFamily(final HttpServletRequest req,
                                                    @PathVariable final String familyId,
                                                    @RequestBody final MiraSettingsService.TopicFamily family) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        if (family == null) {
            throw new IllegalArgumentException("Topic family definition is required");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            MiraSettings settings = miraSettingsService.getSettings();
            int index = -1;
            for (int i = 0; i < settings.topicModelingFamilies.size(); i++) {
                if (StringUtils.equals(settings.topicModelingFamilies.get(i).id, familyId)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                throw new NotFoundException("Unknown DAM topic family: " + familyId);
            }
            family.id = familyId;
            settings.topicModelingFamilies.set(index, miraSettingsService.toInternalTopicFamily(family));
            miraDynamicFieldsService.saveSettings(authCtx, settings);
            t.commit("Save DAM topic family " + familyId);
        }
        miraSettingsService.invalidateCache();
        return family;
    }

    /**
     * Deletes a topic family unless an agent with topic modeling enabled still names it.
     */
    @AuditedCall({"msgType", "publicapi-dam-topic-family-delete", "familyId", "${familyId}"})
    @RequestMapping(value = "/dam/settings/topic-families/{familyId}", method = RequestMethod.DELETE)
    public @ResponseBody
    Object deleteTopicFamily(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String familyId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            List<String> usages = new ArrayList<>();
            for (KnownAgent agent : listAllAgentsUnsafe()) {
                // An agent that names the family but has topic modeling disabled does not block
                // the delete.
                if (agent.enableTopicModeling && StringUtils.equals(agent.topicModelingFamily, familyId)) {
                    usages.add(agent.infrastructureName + "/" + agent.id);
                }
            }
            if (!usages.isEmpty()) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict<PublicMiraRequestUtils.AgentReferencesConflictDetails> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "TOPIC_FAMILY_IN_USE";
                conflict.message = "The topic family is still assigned to agents";
                conflict.details = new PublicMiraRequestUtils.AgentReferencesConflictDetails();
                conflict.details.agents = usages;
                return conflict;
            }
            MiraSettings settings = miraSettingsService.getSettings();
            // Removes every entry with the id; false means none matched, which becomes a not-found
            // error.
            if (!settings.topicModelingFamilies.removeIf(family -> StringUtils.equals(family.id, familyId))) {
                throw new NotFoundException("Unknown DAM topic family: " + familyId);
            }
            miraDynamicFieldsService.saveSettings(authCtx, settings);
            t.commit("Delete DAM topic family " + familyId);
        }
        miraSettingsService.invalidateCache();
        return new ResponseMessage("Deleted DAM topic family " + familyId);
    }

    /**
     * Gathers the agents of every infrastructure into one list, grouped by infrastructure in the
     * order the DAO returns them; used by both delete handlers for reference checks.
     */
    private List<KnownAgent> listAllAgentsUnsafe() throws Exception {
        List<KnownAgent> agents = new ArrayList<>();
        for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
            agents.addAll(agentsDAO.listForInfraUnsafe(infra.name));
        }
        return agents;
    }
}
