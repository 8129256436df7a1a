/*
 * Serves the agent scope HTTP API under /api/mira/scopes: listing, reading, creating, updating,
 * deleting and previewing scopes. Each endpoint first calls
 * AgentManagementUtils.failIfNotAgentManagement and then resolves the mandatory user inside a
 * transaction. Reads use read transactions and writes use a UI write transaction. Follow-up work,
 * such as facts reconciliation and audit events, runs after the transaction block closes, so it
 * happens only when commit has not thrown. Management endpoints go through requireManage, and each
 * full scope returned passes through visibleScope, which fills in the mitigations the caller may
 * read; agent resolution for counts and previews runs outside any transaction.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.i18n.UserLocaleAware;
import com.daltetra.dip.mira.MiraAgentScopeMatcher;
import com.daltetra.dip.mira.MiraAgentScopesService;
import com.daltetra.dip.mira.MiraAgentSummary;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraRiskAlertAssociationService;
import com.daltetra.dip.mira.MiraScopedAgentResolver;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.facts.AIFactsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/api/mira/scopes")
public class MiraAgentScopesController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private MiraAgentScopesService scopesService;
    @Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;
    @Autowired private MiraScopedAgentResolver scopedAgentResolver;
    @Autowired private MiraAgentsService agentsService;
    @Autowired private AlertConfigurationReconciliationService reconciliationService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TranslationService translations;
    @Autowired private AIFactsService factsService;

    /**
     * Light catalog view of a scope; agentCount stays null unless list is asked for counts, and it
     * can still be null where the counts list holds null for that scope.
     */
    @UIModel
    public static class ScopeSummary {
        public String id;
        public String name;
        @UINullable public @Nullable String description;
        @UINullable public @Nullable Integer agentCount;

        /**
         * Copies only id, name and description; list fills agentCount later, matched by position.
         */
        private static ScopeSummary from(MiraAgentScope scope) {
            final ScopeSummary summary = new ScopeSummary();
            summary.id = scope.id;
            summary.name = scope.name;
            summary.description = scope.description;
            return summary;
        }
    }

    /**
     * mayManage comes from the caller's permissions, read in the same transaction as the scope
     * list.
     */
    @UIModel
    public static class ScopeCatalogResponse {
        public List<ScopeSummary> scopes = new ArrayList<>();
        public boolean mayManage;
    }

    /**
     * Full scopes with readable mitigations plus the matcher's field catalog, returned only to
     * callers who pass requireManage.
     */
    @UIModel
    public static class ScopeManagementCatalogResponse {
        public List<MiraAgentScope> scopes = new ArrayList<>();
        public List<MiraAgentScopeMatcher.ScopeField> fields = new ArrayList<>();
    }

    /**
     * One page of matching agents; totalCount is the match count before paging, and page and
     * pageSize echo the normalized values, not the raw request parameters.
     */
    @UIModel
    public static class ScopePreviewResponse {
        public List<MiraAgentSummary> agents = new ArrayList<>();
        public int totalCount;
        public int page;
        public int pageSize;
    }

    /**
     * Returns the scopes from listUnsafe as summaries, optionally with per-scope counts of agents
     * the caller can read.
     */
    @AuditedCall({"msgType", "agent-management-scopes-list"})
    @UserLocaleAware
    @RequestMapping(value = "/list")
    public @ResponseBody ScopeCatalogResponse list(
            HttpServletRequest request,
            @RequestParam(defaultValue = "false") boolean includeAgentCounts) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        final ScopeCatalogResponse response = new ScopeCatalogResponse();
        final DSSAuthCtx authCtx;
        final List<MiraAgentScope> scopes;
        try (var ignored = transactionService.beginRead()) {
            // authCtx and scopes are kept outside the block because the count step below needs
            // them after this transaction has closed.
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(request);
            scopes = scopesService.listUnsafe();
            // Summaries are added in the same order as scopes, and the index loop below depends on
            // that.
            response.scopes.addAll(scopes.stream().map(ScopeSummary::from).toList());
            response.mayManage = authCtx.getPermissions().mayManageAgentManagementScopes();
        }
        // An empty scope list skips agent resolution entirely, since there is nothing to count.
        if (includeAgentCounts && !scopes.isEmpty()) {
            // Resolves the caller's readable agents once, passing null where preview passes a
            // scope id, and wraps each one as an AgentContext so every scope is counted against
            // the same set.
            final var readableAgents = scopedAgentResolver.resolveReadable(authCtx, null).stream()
                    .map(agent -> new MiraAgentScopeMatcher.AgentContext(agent.infrastructure(), agent.agent()))
                    .toList();
            try (var ignored = transactionService.beginRead()) {
                // counts is read by position, so counts.get(i) belongs to scopes.get(i); the
                // service must return one entry per scope in the same order, or get(index) throws
                // IndexOutOfBoundsException.
                final List<@Nullable Integer> counts = scopesService.countReadableAgents(scopes, readableAgents);
                for (int index = 0; index < scopes.size(); index++) {
                    response.scopes.get(index).agentCount = counts.get(index);
                }
            }
        }
        return response;
    }

    /**
     * Requires manage permission and returns the scopes from list() with readable mitigations
     * filled in, plus the field catalog.
     */
    @AuditedCall({"msgType", "agent-management-scopes-list"})
    @UserLocaleAware
    @RequestMapping(value = "/list-for-management")
    public @ResponseBody ScopeManagementCatalogResponse listForManagement(HttpServletRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            final DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(request);
            requireManage(authCtx);
            final ScopeManagementCatalogResponse response = new ScopeManagementCatalogResponse();
            for (MiraAgentScope scope : scopesService.list()) {
                response.scopes.add(visibleScope(authCtx, scope));
            }
            response.fields.addAll(scopesService.getMatcher().getFieldCatalog());
            return response;
        }
    }

    /**
     * Returns the matcher's field catalog to any caller who gets past getMandatoryUser; unlike
     * listForManagement, it does not call requireManage.
     */
    @RequestMapping(value = "/fields")
    public @ResponseBody List<MiraAgentScopeMatcher.ScopeField> fields(HttpServletRequest request) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(request);
            return scopesService.getMatcher().getFieldCatalog();
        }
    }

    /**
     * Reads a single scope without requireManage, but its mitigations are still filtered through
     * visibleScope for this caller.
     */
    @AuditedCall({"msgType", "agent-management-scope-get", "scopeId", "${scopeId}"})
    @UserLocaleAware
    @RequestMapping(value = "/get")
    public @ResponseBody MiraAgentScope get(
            HttpServletRequest request,
            @RequestParam String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(request);
            return visibleScope(authCtx, scopesService.get(scopeId));
        }
    }

    /**
     * Returns describeReferences for a scope, and only to callers who pass requireManage.
     */
    @AuditNotNeeded
    @UserLocaleAware
    @RequestMapping(value = "/deletion-references")
    public @ResponseBody List<String> deletionReferences(
            HttpServletRequest request,
            @RequestParam String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            final DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(request);
            requireManage(authCtx);
            // The return value is discarded, so this lookup runs first and any failure it raises
            // for the id comes before references are described.
            scopesService.getUnsafe(scopeId);
            return scopesService.describeReferences(scopeId);
        }
    }

    /**
     * Parses the scope JSON, creates the scope and commits, then emits the create audit event; an
     * exception anywhere in the transaction block skips the audit.
     */
    @UserLocaleAware
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public @ResponseBody MiraAgentScope create(
            HttpServletRequest request,
            @RequestParam String scope) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();

        MiraAgentScope created;
        try (var transaction = transactionService.beginWriteForUI(request)) {
            final DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(request);
            requireManage(authCtx);
            final MiraAgentScope draft = JSON.parse(scope, MiraAgentScope.class);
            created = scopesService.create(authCtx, draft);
            // Mitigations are loaded while the write transaction is still open, before commit.
            created = visibleScope(authCtx, created);
            // The commit message uses the name from the created scope, not from the draft.
            transaction.commit("Created Agent Management agent scope " + created.name);
        }
        auditTrailService.generic("agent-management-scope-create")
            .with("scopeId", created.id)
            .with("scopeName", created.name)
            .emit();
        return created;
    }

    /**
     * Same flow as create, with two extra steps: configuration reconciliation as a post-commit
     * hook, and facts reconciliation once the transaction has closed.
     */
    @UserLocaleAware
    @RequestMapping(value = "/update", method = RequestMethod.POST)
    public @ResponseBody MiraAgentScope update(
            HttpServletRequest request,
            @RequestParam String scopeId,
            @RequestParam String scope) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();

        MiraAgentScope updated;
        try (var transaction = transactionService.beginWriteForUI(request)) {
            final DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(request);
            requireManage(authCtx);
            final MiraAgentScope draft = JSON.parse(scope, MiraAgentScope.class);
            updated = scopesService.update(authCtx, scopeId, draft);
            updated = visibleScope(authCtx, updated);
            // Registered before commit, so configuration reconciliation runs as this transaction's
            // post-commit hook, unlike the facts reconciliation after the try block.
            transaction.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
            transaction.commit("Updated Agent Management agent scope " + updated.name);
        }
        // Runs outside the transaction, and only once commit has returned without throwing.
        factsService.reconcileScope(scopeId);
        auditTrailService.generic("agent-management-scope-save")
            .with("scopeId", updated.id)
            .with("scopeName", updated.name)
            .emit();
        return updated;
    }

    /**
     * Mutates the given scope in place and returns the same object. Each alert configuration's
     * associatedMitigations is replaced with what loadReadableAssociatedMitigations yields for
     * this caller, and a null alertConfigurations list is left unchanged. Every call site invokes
     * it inside an open transaction.
     */
    private MiraAgentScope visibleScope(AuthCtx authCtx, MiraAgentScope scope) throws Exception {
        if (scope.alertConfigurations != null) {
            for (var configuration : scope.alertConfigurations) {
                configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
            }
        }
        return scope;
    }

    /**
     * Deletes by id with manage permission, then reconciles facts and audits after commit.
     */
    @UserLocaleAware
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public @ResponseBody void delete(
            HttpServletRequest request,
            @RequestParam String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var transaction = transactionService.beginWriteForUI(request)) {
            final DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(request);
            requireManage(authCtx);
            scopesService.delete(scopeId);
            // The scope is never loaded here, so the commit message carries the id instead of a
            // name.
            transaction.commit("Deleted Agent Management agent scope " + scopeId);
        }
        // Facts reconciliation for the id runs after the deletion has committed.
        factsService.reconcileScope(scopeId);
        auditTrailService.generic("agent-management-scope-delete")
            .with("scopeId", scopeId)
            .emit();
    }

    /**
     * Lists one page of agents matched either by a saved scope id or by an unsaved draft, and
     * reports timing through a Server-Timing header.
     */
    @AuditNotNeeded
    @UserLocaleAware
    @RequestMapping(value = "/preview", method = {RequestMethod.GET, RequestMethod.POST})
    public @ResponseBody ScopePreviewResponse preview(
            HttpServletRequest request,
            HttpServletResponse httpResponse,
            @RequestParam(required = false) String scopeId,
            @RequestParam(required = false) String draft,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int pageSize) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();

        final Predicate<MiraAgentScopeMatcher.AgentContext> draftMatcher;
        final DSSAuthCtx authCtx;
        try (var ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(request);
            // A draft needs manage permission and must pass validateDraft, and its criteria are
            // compiled into a predicate; without a draft the predicate stays null.
            if (draft != null) {
                requireManage(authCtx);
                final MiraAgentScope draftScope = JSON.parse(draft, MiraAgentScope.class);
                scopesService.validateDraft(draftScope);
                draftMatcher = scopesService.getMatcher().compile(draftScope.criteria);
            } else {
                draftMatcher = null;
            }
        }

        final long resolveStartedAt = System.nanoTime();
        // scopeId is passed only when no draft is given, so a request carrying both is matched
        // with the draft predicate and a null scope id.
        final List<MiraScopedAgentResolver.ResolvedAgent> matches = scopedAgentResolver.resolveReadable(
                authCtx,
                draft == null ? scopeId : null,
                draftMatcher);
        final long resolveFinishedAt = System.nanoTime();

        // Page size is clamped to 1..100 and page to at least 0; for example, page=2 and
        // pageSize=20 over 45 matches gives from=40 and to=45, and pageSize=500 becomes 100.
        final int normalizedPageSize = Math.min(100, Math.max(1, pageSize));
        final int normalizedPage = Math.max(0, page);
        // The product is computed as a long so a very large page cannot overflow int; a page past
        // the end gives from=to=size and an empty subList, while totalCount still counts every
        // match.
        final int from = (int) Math.min(matches.size(), normalizedPage * (long) normalizedPageSize);
        final int to = Math.min(matches.size(), from + normalizedPageSize);
        final ScopePreviewResponse response = new ScopePreviewResponse();
        response.totalCount = matches.size();
        response.page = normalizedPage;
        response.pageSize = normalizedPageSize;

        final long summariesStartedAt = System.nanoTime();
        final var batches = new ArrayList<MiraAgentsService.ResolvedAgentSummaryBatch>();
        // Summaries are built inside a read transaction, but the status enrichment below runs
        // after that transaction has closed.
        try (var ignored = transactionService.beginRead()) {
            batches.addAll(agentsService.buildResolvedSummaryBatches(authCtx, matches.subList(from, to)));
        }
        for (var batch : batches) {
            agentsService.enrichGlobalStatuses(batch.infrastructure(), batch.summaries());
            response.agents.addAll(batch.summaries());
        }
        // Reports both phases in milliseconds with one decimal place, using Locale.ROOT so the
        // separator is always a dot; the summaries figure covers both batch building and status
        // enrichment.
        httpResponse.setHeader("Server-Timing", String.format(
                Locale.ROOT,
                "scope-resolve;dur=%.1f, scope-summaries;dur=%.1f",
                (resolveFinishedAt - resolveStartedAt) / 1_000_000.0,
                (System.nanoTime() - summariesStartedAt) / 1_000_000.0));
        return response;
    }

    /**
     * Throws UnauthorizedException with a translated message (English fallback) and a fixed error
     * code when the caller lacks scope-management permission.
     */
    private void requireManage(DSSAuthCtx authCtx) throws UnauthorizedException {
        if (!authCtx.getPermissions().mayManageAgentManagementScopes()) {
            throw new UnauthorizedException(translations.translate(
                    "MIRA.SCOPES.ERROR.MANAGE_DENIED",
                    "You may not manage Agent Management agent scopes"), "agent-management-scope-manage-denied");
        }
    }
}
