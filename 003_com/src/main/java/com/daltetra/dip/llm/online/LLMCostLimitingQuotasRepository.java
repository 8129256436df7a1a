/*
 * Holds the current custom quota list and fallback quota, loads them once in init inside a read
 * transaction, and replaces them whenever a settings-changed event carries different cost-limiting
 * settings. Callers ask for quotas by id, for the quotas a user may see (full or basic-access
 * views), or for the quotas that apply to one call context. Matching evaluates each custom quota's
 * filter expression against the context's fields, and each matching quota gets a counter identity
 * built from its scope dimensions. Custom quotas are considered only while the license allows
 * advanced LLM Mesh; otherwise only the fallback quota is used.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.analysis.ml.prediction.overrides.ReadOnlyColumnFactory;
import com.daltetra.dip.analysis.ml.prediction.overrides.ReadOnlyRowObservation;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.CustomLLMCostLimitingQuota;
import com.daltetra.dip.dao.GeneralSettingsDAO.FallbackLLMCostLimitingQuota;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingPermission;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingQuota;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingScopeDimension;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingScopeType;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingSettings;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.base.MoreObjects;
import com.daltetra.scoring.util.RawObservation;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Repository providing access to the configured LLM cost-limiting quotas,
 * evaluating the filter expression of the configured custom quota.
 */
@Service
public class LLMCostLimitingQuotasRepository {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private IPubSubService pubSubService;

    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Both fields are replaced together by updateSettings; the list is stored and returned as
     * received, not copied.
     */
    private List<CustomLLMCostLimitingQuota> customQuotas;
    private FallbackLLMCostLimitingQuota fallbackQuota;

    /**
     * The license service arrives through the constructor, while the other services are
     * field-injected and only usable once init runs after injection.
     */
    public LLMCostLimitingQuotasRepository(
            @Autowired LicenseEnforcementService licenseEnforcementService) {
        this.licenseEnforcementService = licenseEnforcementService;
    }

    @PostConstruct
    public void init() throws IOException {
        // Loads the initial settings before subscribing, so the quota fields are set from startup
        // onward.
        try (Transaction t = transactionService.beginRead()) {
            updateSettings(
                    generalSettingsDAO.read().generativeAISettings.costLimitingSettings
            );
        }

        // The cast assumes this channel only delivers GeneralSettingsChangedEvent; the JSON
        // comparison means changes to unrelated general settings leave the current quota
        // references untouched.
        pubSubService.subscribe("general-settings-changed", evt -> {
            GeneralSettingsChangedEvent settingsChangedEvent = (GeneralSettingsChangedEvent)evt;
            boolean costLimitingSettingsChanged = !JSON.jsonEquals(settingsChangedEvent.previousSettings.generativeAISettings.costLimitingSettings, settingsChangedEvent.newSettings.generativeAISettings.costLimitingSettings);
            if (costLimitingSettingsChanged) {
                updateSettings(
                        settingsChangedEvent.newSettings.generativeAISettings.costLimitingSettings
                );
            }
        });
    }

    @VisibleForTesting
    synchronized void updateSettings(LLMCostLimitingSettings newSettings) {
        customQuotas = newSettings.quotas;
        fallbackQuota = newSettings.fallbackQuota;
    }

    public synchronized @Nullable LLMCostLimitingQuota getQuota(String quotaId) {
        // The reserved fallback id is answered before the license check, so the fallback is
        // returned even when custom quotas are not allowed.
        if ("DKU-FALLBACK-QUOTA".equals(quotaId)) {
            return fallbackQuota;
        }

        // A configured custom quota is invisible by id while the license disallows custom quotas.
        if (!areCustomQuotaEnabled()) {
            return null;
        }

        // Returns the first quota with an equal id, so a later duplicate id is never found;
        // Objects.equals lets a null quotaId match a quota whose id is null.
        return customQuotas.stream()
                .filter(q -> Objects.equals(quotaId, q.getId()))
                .findFirst()
                .orElse(null);
    }

    public synchronized List<CustomLLMCostLimitingQuota> getCustomQuotas() {
        return customQuotas;
    }

    public synchronized List<LLMCostLimitingQuota> getAllQuotas() {
        // Unlike getAvailableQuotas this ignores the license flag; the new list lets callers
        // modify the result without touching the stored list, and the fallback is always appended
        // last.
        List<LLMCostLimitingQuota> allQuotas = new ArrayList<>(customQuotas);
        allQuotas.add(fallbackQuota);
        return allQuotas;
    }

    /**
     * Returns quotas authorized to a specific user.
     */
    public synchronized List<LLMCostLimitingQuota> getAuthorizedQuotas(
            AuthCtx authCtx, boolean keepCostLimit
    ) throws DKUSecurityException {
        // The fallback is appended only when non-null, which getAuthorizedSettings produces when
        // the user lacks permission on it.
        LLMCostLimitingSettings authorizedSettings = getAuthorizedSettings(authCtx, keepCostLimit);
        List<LLMCostLimitingQuota> authorizedQuotas = new ArrayList<>(
                authorizedSettings.quotas
        );

        if (authorizedSettings.fallbackQuota != null) {
            authorizedQuotas.add(authorizedSettings.fallbackQuota);
        }

        return authorizedQuotas;
    }

    /**
     * Projection of the quota settings to what the given user is authorized
     * to see: users without "read full data" rights get basic access quotas.
     */
    public synchronized LLMCostLimitingSettings getAuthorizedSettings(
            AuthCtx authCtx, boolean keepCostLimit) throws DKUSecurityException {

        // The quotas field is only assigned when custom quotas are licensed; otherwise it keeps
        // whatever the new settings object starts with.
        LLMCostLimitingSettings authorizedSettings = new LLMCostLimitingSettings();
        Set<String> groups = authCtx.getGroups();

        if (areCustomQuotaEnabled()) {
            // Two stages: drop quotas the user has no permission entry for, then give full-data
            // readers the stored quota and others a basic-access copy. Example: a non-admin in
            // group g whose only entry is {group=g, readFullData=false} gets the basic-access
            // copy, with keepCostLimit passed through.
            authorizedSettings.quotas = customQuotas.stream()
                    .filter(quota -> matchesQuotaPermission(
                            authCtx.isAdmin(), authCtx.getAssociatedDSSUser(), groups, quota
                    ))
                    .map(quota -> {
                        if (canReadFullData(
                                authCtx.isAdmin(), authCtx.getAssociatedDSSUser(), groups, quota
                        )) {
                            return quota;
                        } else {
                            return CustomLLMCostLimitingQuota.asBasicAccessQuota(
                                    quota, keepCostLimit
                            );
                        }
                    })
                    .toList();
        }

        // The fallback follows the same two stages, but a user without permission gets null
        // instead of an omitted entry.
        if (matchesQuotaPermission(
                authCtx.isAdmin(), authCtx.getAssociatedDSSUser(), groups, fallbackQuota
        )) {
            if (canReadFullData(
                    authCtx.isAdmin(), authCtx.getAssociatedDSSUser(), groups, fallbackQuota
            )) {
                authorizedSettings.fallbackQuota = fallbackQuota;
            } else {
                authorizedSettings.fallbackQuota = FallbackLLMCostLimitingQuota.asBasicAccessQuota(
                        fallbackQuota, keepCostLimit
                );
            }
        } else {
            authorizedSettings.fallbackQuota = null;
        }

        return authorizedSettings;
    }

    /**
     * Returns the list of quotas applicable to the given context, i.e. the
     * custom quotas whose filter matches the context, or the fallback quota if
     * no custom quota matches the context.
     */
    public List<ApplicableQuota> getApplicableQuotas(LLMCostLimitingService.LLMCostLimitingContext context) {
        // Custom matches take precedence: if two custom quotas match, both are returned and the
        // fallback is not; the fallback applies only when none match or custom quotas are not
        // licensed.
        if (areCustomQuotaEnabled()) {
            List<ApplicableQuota> matchingQuotas = getMatchingCustomQuotas(context);
            if (!matchingQuotas.isEmpty()) {
                return matchingQuotas;
            }
        }

        // The fallback always counts on one global counter, whatever its scope type.
        return List.of(
                new ApplicableQuota(
                        fallbackQuota,
                        LLMCostLimitingCounterIdentity.global(
                                fallbackQuota.getId()
                        )
                )
        );
    }

    /**
     * Returns the list of custom quotas whose filter matches the given context.
     */
    private List<ApplicableQuota> getMatchingCustomQuotas(LLMCostLimitingService.LLMCostLimitingContext context) {
        // Each matching quota yields one applicable quota, in configured order.
        return getCustomQuotas()
                .stream()
                .filter(quota -> matches(context, quota))
                .map(quota -> toApplicableQuota(context, quota))
                .toList();
    }

    private static ApplicableQuota toApplicableQuota(
            LLMCostLimitingService.LLMCostLimitingContext context,
            LLMCostLimitingQuota quota
    ) {
        // A GLOBAL quota ignores its scope dimensions, so every caller shares one counter per
        // quota id.
        if (quota.scopeType == LLMCostLimitingScopeType.GLOBAL) {
            return new ApplicableQuota(
                    quota,
                    LLMCostLimitingCounterIdentity.global(quota.getId())
            );
        }

        // Values are normalised to empty strings below because the identity constructor copies the
        // map with Map.copyOf, which rejects null values. Example: quota q1 scoped by USER with
        // context.user "alice" gives {q1, {USER=alice}}; with a null user it gives {USER=""}, so
        // all user-less calls share one counter.
        Map<LLMCostLimitingScopeDimension, String> dimensions = new EnumMap<>(
                LLMCostLimitingScopeDimension.class
        );
        for (LLMCostLimitingScopeDimension dimension : quota.scopeDimensions) {
            // The switch expression has no default, so it must cover every dimension constant to
            // compile.
            String value = switch (dimension) {
                case USER -> context.user;
                case PROJECT -> context.projectKey;
                case ON_BEHALF_OF -> context.onBehalfOf;
                case ON_BEHALF_OF_OR_USER -> context.onBehalfOfOrUser;
            };
            dimensions.put(dimension, Strings.nullToEmpty(value));
        }
        return new ApplicableQuota(
                quota,
                new LLMCostLimitingCounterIdentity(quota.getId(), dimensions)
        );
    }

    /**
     * Read on every call, so a license change takes effect without reloading settings.
     */
    private boolean areCustomQuotaEnabled() {
        return licenseEnforcementService.getFeaturesStatus().advancedLLMMeshAllowed;
    }

    /**
     * Same as getAllQuotas except that custom quotas are included only when licensed.
     */
    public List<LLMCostLimitingQuota> getAvailableQuotas() {
        List<LLMCostLimitingQuota> allQuotas = new ArrayList<>();

        if (areCustomQuotaEnabled()) {
            allQuotas.addAll(customQuotas);
        }
        allQuotas.add(fallbackQuota);

        return allQuotas;
    }

    public record ApplicableQuota(
            LLMCostLimitingQuota quota,
            LLMCostLimitingCounterIdentity counterIdentity
    ) {
        /**
         * Dimensions are sorted by key so the same identity always logs the same text, e.g. the
         * quota's log identifier followed by a bracketed list of key="value" pairs joined by
         * commas.
         */
        public String getLogIdentifier() {
            String quotaIdentifier = quota.getLogIdentifier();
            if (quota.scopeType == LLMCostLimitingScopeType.GLOBAL) {
                return quotaIdentifier;
            }

            String dimensionsIdentifier = counterIdentity.dimensions().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(entry -> entry.getKey() + "=\"" + entry.getValue() + "\"")
                    .collect(Collectors.joining(", "));
            return quotaIdentifier + " [" + dimensionsIdentifier + "]";
        }
    }

    /**
     * Tests if the given context matches the filter of the given quota.
     */
    @SuppressWarnings("unchecked")
    private static boolean matches(
            LLMCostLimitingService.LLMCostLimitingContext context,
            CustomLLMCostLimitingQuota quota
    ) {
        // A quota with no filter, or a disabled one, matches every context.
        if (quota.filter == null || !quota.filter.enabled) {
            return true;
        }

        // The project key is exposed both as "projectKey" and "project"
        RawObservation observation = new RawObservation(
                ImmutableMap.builder()
                        .put("projectKey", MoreObjects.firstNonNull(context.projectKey, ""))
                        .put("project", MoreObjects.firstNonNull(context.projectKey, ""))
                        .put("user", MoreObjects.firstNonNull(context.user, ""))
                        .put("endUser", MoreObjects.firstNonNull(context.onBehalfOf, ""))
                        .put("endUserOrUser", MoreObjects.firstNonNull(context.onBehalfOfOrUser, ""))
                        .put("onBehalfOfOrUserLogin", MoreObjects.firstNonNull(context.onBehalfOfOrUser, ""))
                        .put("groups", List.copyOf(context.groups))
                        .put("userLogin", MoreObjects.firstNonNull(context.user, ""))
                        .put("onBehalfOf", MoreObjects.firstNonNull(context.onBehalfOf, ""))
                        .put("provider", MoreObjects.firstNonNull(context.provider, ""))
                        .put("connection", MoreObjects.firstNonNull(context.connectionName, ""))
                        .put("connectionName", MoreObjects.firstNonNull(context.connectionName, ""))
                        .put("llmId", MoreObjects.firstNonNull(context.llmId, ""))
                        .build()
        );

        // The expression is rebuilt on each call; the column factory declares the observation's
        // keys as the available columns. Any parse or setup failure is rethrown unchecked, so a
        // malformed filter fails the whole lookup instead of skipping that quota.
        com.daltetra.dip.expressions.Expression expression;
        try {
            expression = new com.daltetra.dip.expressions.Expression(FilterDescUtils.getGrelExpression(quota.filter));
            expression.setColumnFactory(
                    new ReadOnlyColumnFactory(observation.keys().toArray(new String[0]))
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return expression.isTrueish(new ReadOnlyRowObservation(observation));
    }

    private static @NonNull Predicate<LLMCostLimitingPermission> getCostLimitingPermissionPredicate(
            String user, Set<String> groups
    ) {
       // An entry grants access by exact login match or by a non-null group the user belongs to;
       // user must be non-null or equals throws.
       return (LLMCostLimitingPermission p) ->
               user.equals(p.user)
                       || (p.group != null && groups.contains(p.group));
    }

    /**
     * Evaluates if a user has access to make calls contributing to the cost limit.
     */
    @VisibleForTesting
    static boolean matchesQuotaPermission(
            boolean isAdmin, String user, Set<String> groups, LLMCostLimitingQuota quota) {
        // Admins pass every quota; a quota with no permission list admits no one else.
        if (isAdmin) {
            return true;
        }

        if (quota.permissions == null) {
            return false;
        }

        // One applicable entry suffices.
        return quota.permissions.stream().anyMatch(
                getCostLimitingPermissionPredicate(user, groups)
        );
    }

    /**
     * Evaluates if a user has "read full data" rights.
     */
    @VisibleForTesting
    static boolean canReadFullData(
            boolean isAdmin, String user, Set<String> groups, LLMCostLimitingQuota quota) {
        // Admins always read full data; otherwise a null permission list denies it.
        if (isAdmin) {
            return true;
        }

        if (quota.permissions == null) {
            return false;
        }

        // Requires a single entry that both applies to the user and grants readFullData. Example:
        // a user-entry without it plus a matching group-entry with it yields true.
        return quota.permissions.stream()
                .filter(getCostLimitingPermissionPredicate(user, groups))
                .anyMatch(p -> p.readFullData);
    }

}
