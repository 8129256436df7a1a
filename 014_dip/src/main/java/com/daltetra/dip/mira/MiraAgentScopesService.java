/*
 * Manages agent scopes, which are named criteria that select agents and can carry alert
 * configurations. Every write reads the whole scope list from the DAO, edits it in memory and
 * saves the full list back, so validation and the save work on the same list. Drafts need a
 * trimmed, non-reserved name that is unique ignoring case, and criteria the matcher can compile.
 * Scopes compile to predicates over agent contexts, used to count or filter agents. Deletion is
 * refused while the scope has alert configurations or any reference checker reports a reference,
 * and error text goes through message so it is translated when a translation service is present.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentScopesService {
    /**
     * Compared ignoring case, and its en and fr translations are reserved too.
     */
    public static final String ALL_AGENTS_RESERVED_NAME = "All agents";
    private static final List<String> ALL_AGENTS_LABEL_LANGUAGES = List.of("en", "fr");

    /**
     * Optional; without it, messages fall back to substituted English and only the English
     * reserved name is checked.
     */
    @Autowired(required = false)
    private TranslationService translations;
    @Autowired
    private MiraAgentScopesDAO scopesDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraAgentScopeMatcher matcher;
    @Autowired
    private AlertConfigurationService alertConfigurationService;
    @Autowired
    private MiraRiskAlertAssociationService riskAlertAssociationService;
    /**
     * Starts empty, so describeReferences loops zero times when no checkers are registered.
     */
    @Autowired(required = false)
    private List<MiraAgentScopeReferenceChecker> referenceCheckers = new ArrayList<>();

    /**
     * Sorts the DAO's list in place by name, ignoring case, so the list must be mutable and every
     * name non-null.
     */
    public List<MiraAgentScope> list() throws Exception {
        List<MiraAgentScope> scopes = scopesDAO.list();
        scopes.sort(Comparator.comparing((MiraAgentScope scope) -> scope.name, String.CASE_INSENSITIVE_ORDER));
        return scopes;
    }

    public List<MiraAgentScope> listUnsafe() throws Exception {
        // Copies before sorting, so this works even if listUnsafe returns an unmodifiable list.
        List<MiraAgentScope> scopes = new ArrayList<>(scopesDAO.listUnsafe());
        scopes.sort(Comparator.comparing((MiraAgentScope scope) -> scope.name, String.CASE_INSENSITIVE_ORDER));
        return scopes;
    }

    public MiraAgentScope get(String scopeId) throws Exception {
        // Linear search by id over a fresh DAO read; a miss throws NotFoundException with a
        // translated message.
        return scopesDAO.list().stream()
                .filter(scope -> Objects.equals(scope.id, scopeId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(message(
                        "NOT_FOUND",
                        "Agent Management agent scope does not exist: {{id}}",
                        "id", scopeId)));
    }

    public MiraAgentScope getUnsafe(String scopeId) throws Exception {
        // Same search as get, over listUnsafe; describeReferences and compileMatcher use this one.
        return scopesDAO.listUnsafe().stream()
                .filter(scope -> Objects.equals(scope.id, scopeId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(message(
                        "NOT_FOUND",
                        "Agent Management agent scope does not exist: {{id}}",
                        "id", scopeId)));
    }

    public MiraAgentScope create(AuthCtx actor, MiraAgentScope draft) throws Exception {
        List<MiraAgentScope> scopes = scopesDAO.list();
        // A null edited id means no existing scope is skipped, so any existing name counts as a
        // duplicate.
        validateDraft(draft, scopes, null);
        // Only editable fields are copied, so an id or tags in the draft are ignored and set
        // below.
        MiraAgentScope scope = copyEditableFields(draft, new MiraAgentScope());
        scope.id = UUID.randomUUID().toString();
        scope.creationTag = new VersionTag(actor.getIdentifier());
        // Deep copy makes the version tag a separate object from the creation tag, so later
        // increments leave creationTag alone.
        scope.versionTag = JSON.deepCopy(scope.creationTag);
        scopes.add(scope);
        scopesDAO.save(scopes);
        return scope;
    }

    public MiraAgentScope update(AuthCtx actor, String scopeId, MiraAgentScope draft) throws Exception {
        List<MiraAgentScope> scopes = scopesDAO.list();
        MiraAgentScope existing = scopes.stream()
                .filter(scope -> Objects.equals(scope.id, scopeId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(message(
                        "NOT_FOUND",
                        "Agent Management agent scope does not exist: {{id}}",
                        "id", scopeId)));
        // Passing scopeId skips this scope in the duplicate check, so renaming 'Prod' to 'prod'
        // passes.
        validateDraft(draft, scopes, scopeId);
        copyEditableFields(draft, existing);
        existing.versionTag = VersionTag.increment(existing.versionTag, actor.getIdentifier());
        // Saved before alerts are processed, so the edit stays stored even if an unlink throws;
        // the second save stores whatever unlink changed on the configurations.
        scopesDAO.save(scopes);
        if (existing.alertConfigurations != null) {
            for (AlertConfiguration configuration : existing.alertConfigurations) {
                riskAlertAssociationService.unlink(actor, configuration, null, true);
            }
            scopesDAO.save(scopes);
        }
        return existing;
    }

    public void delete(String scopeId) throws Exception {
        List<MiraAgentScope> scopes = scopesDAO.list();
        MiraAgentScope existing = scopes.stream()
                .filter(scope -> Objects.equals(scope.id, scopeId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(message(
                        "NOT_FOUND",
                        "Agent Management agent scope does not exist: {{id}}",
                        "id", scopeId)));
        // Run after the existence check, so an unknown id fails as not found rather than as
        // referenced.
        List<String> references = describeReferences(scopeId);
        if (!references.isEmpty()) {
            // Lists every reference in one message, joined with commas.
            throw new IllegalArgumentException(message(
                    "REFERENCED",
                    "Scope '{{name}}' is referenced by: {{references}}",
                    "name", existing.name,
                    "references", String.join(", ", references)));
        }
        scopes.remove(existing);
        scopesDAO.save(scopes);
    }

    public List<AlertConfiguration> listAlertConfigurations(String scopeId) throws Exception {
        MiraAgentScope scope = get(scopeId);
        // Returned as stored on the scope, so it can be null, as update and describeReferences
        // allow.
        return scope.alertConfigurations;
    }

    public AlertConfiguration getAlertConfiguration(String scopeId, String configurationId) throws Exception {
        MiraAgentScope scope = get(scopeId);
        return AlertConfigurationService.get(scope.alertConfigurations, configurationId);
    }

    public AlertConfiguration saveAlertConfiguration(AuthCtx actor, String scopeId, String configurationId,
            AlertConfiguration configuration, boolean replace) throws Exception {
        // Agent-review subjects are rejected before anything is read, since they need an agent
        // target rather than a scope.
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(configuration.subjectId),
                "Agent review alerts require an agent target");
        List<MiraAgentScope> scopes = scopesDAO.list();
        // Must search this same list, because it is the one saved below with the edited
        // configurations.
        MiraAgentScope scope = getUnsafe(scopes, scopeId);
        // Three modes: a null id creates; replace unlinks the old stored configuration and swaps
        // it out; otherwise the stored one is updated and the passed configuration is unlinked
        // with the flag true.
        if (configurationId == null) {
            alertConfigurationService.create(scope.alertConfigurations, configuration);
        } else if (replace) {
            // The old configuration is looked up before replace, while it can still be found by
            // id.
            riskAlertAssociationService.unlink(actor, AlertConfigurationService.get(scope.alertConfigurations, configurationId), null, false);
            alertConfigurationService.replace(scope.alertConfigurations, configurationId, configuration);
        } else {
            alertConfigurationService.update(scope.alertConfigurations, configurationId, configuration);
            riskAlertAssociationService.unlink(actor, configuration, null, true);
        }
        scope.versionTag = VersionTag.increment(scope.versionTag, actor.getIdentifier());
        scopesDAO.save(scopes);
        // Returns the passed-in configuration object.
        return configuration;
    }

    public void deleteAlertConfiguration(AuthCtx actor, String scopeId, String configurationId) throws Exception {
        List<MiraAgentScope> scopes = scopesDAO.list();
        MiraAgentScope scope = getUnsafe(scopes, scopeId);
        // Unlinks first, since once deleted the configuration can no longer be looked up by id.
        riskAlertAssociationService.unlink(actor, AlertConfigurationService.get(scope.alertConfigurations, configurationId), null, false);
        alertConfigurationService.delete(scope.alertConfigurations, configurationId);
        scope.versionTag = VersionTag.increment(scope.versionTag, actor.getIdentifier());
        scopesDAO.save(scopes);
    }

    /**
     * Searches a list the caller already holds; unlike the public lookups, its not-found text is
     * plain English.
     */
    private MiraAgentScope getUnsafe(List<MiraAgentScope> scopes, String scopeId) throws Exception {
        return scopes.stream()
                .filter(scope -> Objects.equals(scope.id, scopeId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Agent Management agent scope does not exist: " + scopeId));
    }

    /**
     * Returns readable labels, empty when nothing refers to the scope: the alert-configuration
     * label first, then each checker's results in list order; an unknown id throws
     * NotFoundException.
     */
    public List<String> describeReferences(String scopeId) throws Exception {
        List<String> references = new ArrayList<>();
        MiraAgentScope scope = getUnsafe(scopeId);
        if (scope.alertConfigurations != null && !scope.alertConfigurations.isEmpty()) {
            references.add("alert configurations");
        }
        for (MiraAgentScopeReferenceChecker checker : referenceCheckers) {
            references.addAll(checker.describeReferences(scopeId));
        }
        return references;
    }

    public void validateDraft(MiraAgentScope draft) throws Exception {
        // Uses the draft's own id so an existing scope isn't flagged as its own duplicate; a null
        // draft reaches the null check inside.
        validateDraft(draft, scopesDAO.listUnsafe(), draft == null ? null : draft.id);
    }

    public MiraAgentScopeMatcher getMatcher() {
        return matcher;
    }

    /**
     * Returns one entry per scope, in the same order; an entry is null when that scope's criteria
     * fail to compile.
     */
    public List<@Nullable Integer> countReadableAgents(
            List<MiraAgentScope>               scopes,
            List<MiraAgentScopeMatcher.AgentContext> readableAgents
    ) throws Exception {
        List<@Nullable Integer> counts = new ArrayList<>(scopes.size());
        for (MiraAgentScope scope : scopes) {
            Predicate<MiraAgentScopeMatcher.AgentContext> scopeMatcher;
            try {
                scopeMatcher = matcher.compile(scope.criteria);
            } catch (IllegalArgumentException invalidScope) {
                logger.warnV(
                        invalidScope,
                        "Agent Management agent scope %s (%s) is invalid: %s",
                        scope.name,
                        scope.id,
                        invalidScope.getMessage()
                );
                counts.add(null);
                continue;
            }
            // Math.toIntExact throws if a count exceeds the int range.
            counts.add(Math.toIntExact(
                    readableAgents.stream()
                            .filter(scopeMatcher)
                            .count()
            ));
        }
        return counts;
    }

    public Predicate<MiraAgentScopeMatcher.AgentContext> compileMatcherForScopes(List<String> scopeIds) throws Exception {
        // Null or empty means no filter, so every agent matches.
        if (scopeIds == null || scopeIds.isEmpty()) {
            return ignored -> true;
        }
        List<Predicate<MiraAgentScopeMatcher.AgentContext>> matchers = new ArrayList<>();
        // All lookups share one read transaction, reusing one already open; it is closed before
        // the predicate is used, which needs only the compiled matchers.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // Duplicates compile once, in first-seen order; a blank id fails the whole call, while
            // compileMatcher treats blank as match-all.
            for (String scopeId : new LinkedHashSet<>(scopeIds)) {
                if (StringUtils.isBlank(scopeId)) {
                    throw new IllegalArgumentException("A scope ID must not be blank");
                }
                matchers.add(compileMatcher(scopeId));
            }
        }
        // True if any scope matches: for ids [a, b], an agent matched only by b passes.
        return context -> matchers.stream().anyMatch(matcher -> matcher.test(context));
    }

    public Predicate<MiraAgentScopeMatcher.AgentContext> compileMatcher(String scopeId) throws Exception {
        // A blank id means no scope filter, so every agent matches.
        if (StringUtils.isBlank(scopeId)) {
            return ignored -> true;
        }
        MiraAgentScope scope = getUnsafe(scopeId);
        try {
            return matcher.compile(scope.criteria);
        } catch (IllegalArgumentException invalidScope) {
            logger.warnV(
                    invalidScope,
                    "Agent Management agent scope %s (%s) is invalid: %s",
                    scope.name,
                    scope.id,
                    invalidScope.getMessage()
            );
            // An invalid stored scope is logged, then rethrown with a translated message and the
            // original as cause.
            throw new IllegalArgumentException(message(
                    "INVALID",
                    "Agent Management agent scope '{{name}}' is invalid: {{reason}}",
                    "name", scope.name,
                    "reason", invalidScope.getMessage()
            ), invalidScope);
        }
    }

    /**
     * Reads args as key/value pairs and replaces each {{key}} in the English text with its value;
     * a trailing unpaired arg is ignored.
     */
    private String message(String key, String english, Object... args) {
        String fallback = english;
        for (int i = 0; i + 1 < args.length; i += 2) {
            // For example, with ("id", "x1"), "does not exist: {{id}}" becomes "does not exist:
            // x1".
            fallback = fallback.replace("{{" + args[i] + "}}", String.valueOf(args[i + 1]));
        }
        // With a translation service, the key gets the MIRA.SCOPES.ERROR. prefix and the raw args
        // are passed along with the substituted fallback.
        return translations == null ? fallback : translations.translate("MIRA.SCOPES.ERROR." + key, fallback, args);
    }

    /**
     * Checks run in this order and stop at the first failure: draft present, name not blank, name
     * not reserved, name unique, criteria present, criteria compile.
     */
    private void validateDraft(MiraAgentScope draft, List<MiraAgentScope> existing, String editedId) throws Exception {
        if (draft == null) {
            throw new IllegalArgumentException(message("REQUIRED", "Scope is required"));
        }
        String name = StringUtils.trimToEmpty(draft.name);
        if (name.isEmpty()) {
            throw new IllegalArgumentException(message("NAME_REQUIRED", "Scope name is required"));
        }
        String normalizedName = name.toLowerCase(Locale.ROOT);
        if (isReservedScopeName(name)) {
            throw new IllegalArgumentException(message(
                    "RESERVED_NAME",
                    "'{{name}}' is reserved",
                    "name", name
            ));
        }
        // Both sides are trimmed and lowercased with Locale.ROOT, so ' Prod ' clashes with 'prod';
        // a scope whose id equals editedId is skipped, and a null editedId skips any scope with a
        // null id.
        boolean duplicate = existing.stream()
                .anyMatch(scope -> !Objects.equals(scope.id, editedId)
                        && normalizedName.equals(StringUtils.trimToEmpty(scope.name).toLowerCase(Locale.ROOT)));
        if (duplicate) {
            throw new IllegalArgumentException(message(
                    "DUPLICATE_NAME",
                    "A scope named '{{name}}' already exists",
                    "name", name
            ));
        }
        if (draft.criteria == null) {
            throw new IllegalArgumentException(message("CRITERIA_REQUIRED", "Scope criteria are required"));
        }
        // Compiled only to validate; any exception from compile reaches the caller.
        matcher.compile(draft.criteria);
    }

    private boolean isReservedScopeName(String name) {
        if (ALL_AGENTS_RESERVED_NAME.equalsIgnoreCase(name)) {
            return true;
        }
        // When a translation service exists, its en and fr labels for the reserved name are
        // checked as well.
        return translations != null && ALL_AGENTS_LABEL_LANGUAGES.stream()
                .map(language -> translations.translateNoContext(
                        language,
                        "MIRA.SCOPES.ALL_AGENTS",
                        ALL_AGENTS_RESERVED_NAME
                ))
                .anyMatch(label -> label.equalsIgnoreCase(name));
    }

    /**
     * The name is trimmed and a blank description becomes null; criteria and AI settings are
     * copied by reference. Callers run validateDraft first, which ensures name is not null.
     */
    private MiraAgentScope copyEditableFields(MiraAgentScope source, MiraAgentScope target) {
        target.name = source.name.trim();
        target.description = StringUtils.trimToNull(source.description);
        target.criteria = source.criteria;
        target.aiFactsEnabled = source.aiFactsEnabled;
        target.aiFactsAdditionalInstructions = source.aiFactsAdditionalInstructions;
        target.aiAlertsEnabled = source.aiAlertsEnabled;
        target.aiAlertsAdditionalInstructions = source.aiAlertsAdditionalInstructions;
        return target;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agent-scopes");
}
