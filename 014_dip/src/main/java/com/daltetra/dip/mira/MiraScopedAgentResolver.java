/*
 * Lists the agents across all infrastructures that fall within a named scope and that the caller
 * may read. The scopes service compiles the scope id into a predicate over infrastructure and
 * agent pairs. resolveReadable tests every listed agent against that predicate, then an optional
 * extra predicate, then the caller's permissions. resolveReadableAndSelected narrows that result
 * to explicit references. matchAuthorizedCandidates applies only the scope predicate to candidates
 * the caller supplies.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraScopedAgentResolver {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraAgentScopesService scopesService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;

    public List<ResolvedAgent> resolveReadable(AuthCtx authCtx, String scopeId) throws Exception {
        return resolveReadable(authCtx, scopeId, null);
    }

    /**
     * Permissions are computed only for agents that pass both predicates. Null or blank-named
     * infrastructures and null agents are skipped. Results keep the order in which the DAOs list
     * them.
     */
    public List<ResolvedAgent> resolveReadable(AuthCtx authCtx, String scopeId,
                                               @Nullable Predicate<MiraAgentScopeMatcher.AgentContext> additionalMatcher) throws Exception {
        var resolved = new ArrayList<ResolvedAgent>();
        // Compiling the matcher and all listings share this single read transaction.
        try (var ignored = transactionService.beginRead()) {
            var matcher = compile(scopeId);
            for (var infrastructure : infrasDAO.listUnsafe()) {
                if (infrastructure == null || StringUtils.isBlank(infrastructure.name)) {
                    continue;
                }
                for (var agent : agentsDAO.listForInfraUnsafe(infrastructure.name)) {
                    if (agent == null) {
                        continue;
                    }
                    var context = new MiraAgentScopeMatcher.AgentContext(infrastructure, agent);
                    if (!matcher.test(context)) {
                        continue;
                    }
                    if (additionalMatcher != null && !additionalMatcher.test(context)) {
                        continue;
                    }
                    var permissions = permissionsService.getAgentPermissions(authCtx, infrastructure, agent);
                    if (permissions.read) {
                        resolved.add(new ResolvedAgent(infrastructure, agent, permissions));
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * A null selection applies no filter, while an empty list removes every agent. Each resolved
     * agent scans the whole selection, so duplicate references change nothing.
     */
    public List<ResolvedAgent> resolveReadableAndSelected(AuthCtx authCtx, String scopeId, List<AgentRef> selected) throws Exception {
        var resolved = resolveReadable(authCtx, scopeId);
        if (selected == null) {
            return resolved;
        }
        // An agent is kept only when some reference matches both its infrastructure name and its
        // id; a null field matches only null.
        resolved.removeIf(agent -> selected.stream().noneMatch(ref -> Objects.equals(ref.infrastructureName, agent.infrastructure.name)
                && Objects.equals(ref.agentId, agent.agent.id)));
        return resolved;
    }

    /**
     * No permission check happens here; the candidates are returned as given if they match the
     * scope. Only compiling the matcher runs in the read transaction, and filtering happens after
     * it closes.
     */
    public List<MiraAgentScopeMatcher.AgentContext> matchAuthorizedCandidates(String scopeId, List<MiraAgentScopeMatcher.AgentContext> authorizedCandidates) throws Exception {
        Predicate<MiraAgentScopeMatcher.AgentContext> matcher;
        try (var ignored = transactionService.beginRead()) {
            matcher = compile(scopeId);
        }
        return authorizedCandidates.stream().filter(matcher).toList();
    }

    private Predicate<MiraAgentScopeMatcher.AgentContext> compile(String scopeId) throws Exception {
        return scopesService.compileMatcher(scopeId);
    }

    public static class AgentRef {
        public String infrastructureName;
        public String agentId;
    }

    /**
     * Carries the permissions that granted read access, so callers need not compute them again.
     */
    public record ResolvedAgent(AbstractMiraInfra infrastructure, KnownAgent agent,
                                KnownAgentPermissions permissions) {
    }
}
