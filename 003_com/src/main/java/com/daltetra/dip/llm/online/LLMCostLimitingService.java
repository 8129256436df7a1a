/*
 * Enforces and reports LLM spending quotas: it decides whether a call may run, adds each call's
 * cost to the matching quota counters, and emails recipients when a spending threshold is crossed.
 * checkQuery and reportCost both get their quotas for a call context from a cache that is filled
 * from the quotas repository. The cache is emptied when the cost limiting settings change.
 * reportCost publishes a threshold event, and the subscriber registered in init receives it, looks
 * the quota up again and builds the email from a template. init must run before events arrive,
 * since it registers both subscriptions.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingQuota;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingScopeDimension;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository.AggregatedData;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository.AggregatedDataWithDetails;
import com.daltetra.dip.llm.online.LLMCostLimitingQuotasRepository.ApplicableQuota;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.LlmCostLimitingThresholdReachedEvent;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder.ExpandedTemplate;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheLoader;
import com.daltetra.dss.shadelib.com.google.common.cache.LoadingCache;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMCostLimitingService {

    /**
     * Injected collaborators: the counters repository holds accrued cost, call counts and blocked
     * counts per quota and counter identity, and the quotas repository resolves which quotas apply
     * to a context.
     */
    @Autowired private LLMCostLimitingCountersRepository countersRepository;
    @Autowired private LLMCostLimitingQuotasRepository quotasRepository;
    @Autowired private IPubSubService pubSubService;
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsService generalSettingsService;


    /**
     * Maps a call context to its applicable quotas, using the context's equals and hashCode as the
     * key. An entry is dropped after an hour without access, so quota changes also reach contexts
     * that are never invalidated explicitly.
     */
    private final LoadingCache<LLMCostLimitingContext, List<ApplicableQuota>> applicableQuotasCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build(new CacheLoader<LLMCostLimitingContext, List<ApplicableQuota>>() {
                @Override
                public List<ApplicableQuota> load(LLMCostLimitingContext context) {
                    // Runs on a cache miss. getUnchecked wraps any checked exception thrown here
                    // in an unchecked one.
                    return quotasRepository.getApplicableQuotas(context);
                }
            });

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.costlimiting");

    /**
     * Called once after injection. Both handlers run whenever the pub/sub service delivers an
     * event, not on the caller's thread of checkQuery or reportCost.
     */
    @PostConstruct
    public void init() {
        pubSubService.subscribe("general-settings-changed", event -> {
            GeneralSettingsChangedEvent evt = (GeneralSettingsChangedEvent) event;
            // Only the cost limiting part of the settings is compared as JSON, so other settings
            // changes keep the cache.
            boolean costLimitingSettingsChanged = !JSON.jsonEquals(
                    evt.previousSettings.generativeAISettings.costLimitingSettings,
                    evt.newSettings.generativeAISettings.costLimitingSettings
            );
            if (costLimitingSettingsChanged) {
                // Clears every context at once, because one quota edit can change the result for
                // any context.
                applicableQuotasCache.invalidateAll();
            }
        });

        pubSubService.subscribe("costlimitingthreshold-reached", event -> {
            LlmCostLimitingThresholdReachedEvent evt = (LlmCostLimitingThresholdReachedEvent) event;
            // The quota is read again by id, because it may have been removed between publishing
            // and delivery.
            LLMCostLimitingQuota quota = quotasRepository.getQuota(evt.counterIdentity.quotaId());
            if (quota == null) {
                logger.warn("Unknown cost limiting quota: " + evt.counterIdentity.quotaId());
                return;
            }
            // Exceptions from sending propagate to the pub/sub handler.
            sendThresholdReachedNotification(evt, quota);
        });
    }

    /**
     * Checks whether a query can proceed.
     * NB: this only increments the number of blocked queries for all applicable quotas, but doesn't increment the number of calls, because the call
     *     will be accounted in the reportCost function.
     * @param context the context in which the LLM would be called
     * @throws LLMCostLimitingBlockedException if at least one quota needs to block the query
     */
    public void checkQuery(LLMCostLimitingContext context) throws LLMCostLimitingBlockedException {
        // Uses the same cached quotas as reportCost, so both methods agree on which counters a
        // context touches.
        List<ApplicableQuota> applicableQuotas = applicableQuotasCache.getUnchecked(context);
        // collect only quotas that exceed the blocking threshold
        List<ApplicableQuota> exceededQuotas = new ArrayList<>();
        for (ApplicableQuota applicableQuota : applicableQuotas) {
            LLMCostLimitingQuota quota = applicableQuota.quota();
            // Quotas without a blocking limit never stop a call here, however much they have
            // accrued.
            if (quota.blockingLimit) {
                // Reads the accrued total of the counter for the current period. A limit of 0
                // blocks every call, since any total is at least 0.
                LLMCostLimitingCountersRepository.AggregatedData aggregatedData = countersRepository.getAggregatedData(quota, applicableQuota.counterIdentity());
                if (aggregatedData.accruedCost >= quota.costLimit) {
                    // increment the number of blocked queries (only for the blocking limit cases)
                    countersRepository.increment(quota, applicableQuota.counterIdentity(), 0., 0, 1);
                    // Every exceeded quota records a blocked query before the throw, not only the
                    // first, so each quota's blocked count stays accurate.
                    exceededQuotas.add(applicableQuota);
                }
            }
        }
        // if any of them should block the query, throw exception
        if (!exceededQuotas.isEmpty()) {
            // The message lists every exceeded quota, joined by ", ".
            String exceededQuotaIdentifiers = exceededQuotas.stream().map(q -> q.getLogIdentifier()).collect(Collectors.joining(", "));
            throw new LLMCostLimitingBlockedException("Request blocked by cost limiter because of exceeded quotas: " + exceededQuotaIdentifiers);
        }
    }

    /**
     * Adds the estimated cost and call count of completed calls to every applicable quota, then
     * publishes one event per threshold that this increment pushed the total past. Any failure,
     * including a cache load failure, is rethrown as LLMCostLimitingReportingException.
     */
    public void reportCost(LLMCostLimitingContext context, double estimatedCost, int nbQueries) {
        try {
            // With zero queries nothing is recorded, even if a cost is given.
            if (nbQueries == 0) {
                return;
            }
            // Negative costs are clamped so that a counter can never go down.
            if (estimatedCost < 0.0) {
                logger.warn("Negative cost provided, reporting 0");
                estimatedCost = 0.0;
            }
            List<ApplicableQuota> applicableQuotas = applicableQuotasCache.getUnchecked(context);
            for (ApplicableQuota applicableQuota : applicableQuotas) {
                LLMCostLimitingQuota quota = applicableQuota.quota();

                // The bucket id is computed from the current time and is used only in the log
                // line.
                String currentBucket = quota.periodicity.aggregationType.generateAggregationId(LocalDateTime.now());

                // increment cost and counters in the current bucket
                AggregatedData aggregatedData = countersRepository.increment(quota, applicableQuota.counterIdentity(), estimatedCost, nbQueries, 0);
                logger.info("Bucket " + currentBucket + " incremented for quota " + applicableQuota.getLogIdentifier() + ", new value: " + aggregatedData.accruedCost);

                // check thresholds
                double previousCost = aggregatedData.accruedCost - estimatedCost;
                // Copied so that the implicit 100% action can be added without changing the
                // quota's own list.
                List<GeneralSettingsDAO.ReportingAction> thresholdsToCheck = new ArrayList<>(quota.reportingActions);
                // A blocking quota with no 100% action still gets one, so recipients are told when
                // blocking starts.
                if (requiresAdditionalBlockedQueriesEmailAlert(quota)) {
                    thresholdsToCheck.add(new GeneralSettingsDAO.ReportingAction(100.0));
                }
                // With a limit of 0 every threshold amount is 0, so any positive cost would cross
                // all of them. Alerts are skipped, and the message is logged only while the
                // counter's earlier total was still 0.
                if (quota.costLimit == 0.) {
                    if (previousCost == 0.) {
                        logger.info("Ignoring reporting alerts for quota " + applicableQuota.getLogIdentifier() + " because cost limit is set to 0.0");
                    }
                    continue;
                }

                for (GeneralSettingsDAO.ReportingAction reportingAction : thresholdsToCheck) {
                    // Thresholds are percentages of the limit. Negative ones are skipped one by
                    // one, and the other actions are still checked.
                    if (reportingAction.threshold < 0) {
                        logger.warn("Ignoring reporting alert for quota " + applicableQuota.getLogIdentifier() + " because of negative threshold of " + reportingAction.threshold);
                        continue;
                    }
                    // For example, a limit of 50 and a threshold of 80 give 40.
                    double thresholdCostLimitUsd = quota.costLimit * reportingAction.threshold / 100;
                    // did we just cross the threshold ? Several thresholds can be crossed at once if the query cost is very high
                    boolean thresholdJustCrossed = aggregatedData.accruedCost > thresholdCostLimitUsd && previousCost <= thresholdCostLimitUsd;
                    if (thresholdJustCrossed) {
                        logger.warn("Reporting threshold exceeded: quotaId=" + applicableQuota.getLogIdentifier() + ", threshold=" + reportingAction.threshold);
                        pubSubService.publish(new LlmCostLimitingThresholdReachedEvent(
                                applicableQuota.counterIdentity(),
                                quota.costLimit,
                                reportingAction.threshold,
                                aggregatedData.accruedCost
                        ));
                    }
                }
            }
        } catch (Exception e) {
            // Wraps every failure, including those from the repositories and publishing, keeping
            // the cause.
            throw new LLMCostLimitingReportingException(e);
        }
    }

    /**
     * True only for blocking quotas whose own actions have no threshold exactly equal to 100.
     */
    private boolean requiresAdditionalBlockedQueriesEmailAlert(LLMCostLimitingQuota quota) {
        if (!quota.blockingLimit) { // the quota has no blocking limit
            return false;
        }
        boolean alreadyHas100PctAlert = quota.reportingActions.stream().anyMatch(a -> a.threshold == 100.);
        return !alreadyHas100PctAlert;
    }

    /**
     * Sends one email per reporting target that has a non-empty address, all with the same subject
     * and body and sent under the internal admin auth. Nothing is sent if the quota has no targets
     * or no email channel id.
     */
    private void sendThresholdReachedNotification(LlmCostLimitingThresholdReachedEvent event, LLMCostLimitingQuota quota) throws Exception {
        String quotaLogIdentifier = new ApplicableQuota(quota, event.counterIdentity).getLogIdentifier();

        if (CollectionUtils.isEmpty(quota.reportingTargets)) {
            logger.warn("Bypassing cost limiting alerting because no recipients defined for quota: " + quotaLogIdentifier);
            return;
        }
        if (Strings.isNullOrEmpty(quota.emailChannelId)) {
            logger.warn("Bypassing cost limiting alerting for quota " + quotaLogIdentifier + " because notification emails channel is not configured");
            return;
        }

        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        // The subject is built once, before the loop, so every recipient gets the same text.
        params.subject = buildNotificationSubject(event, quota);
        String body = makeBody(event);

        EmailNotificationsSender sender = new EmailNotificationsSender(quota.emailChannelId);
        for (GeneralSettingsDAO.ReportingTarget target : quota.reportingTargets) {
            if (!Strings.isNullOrEmpty(target.email)) {
                logger.info("Sending quota reached email for " + quotaLogIdentifier + " to " + target.email);
                sender.sendToUser(DSSAuthCtx.internalAdminAuth(), target.email, params, body);
            }
        }
    }

    /**
     * Example: Daltetra • LLM quota "Q": 80% reached for project "P". The entity suffix is used
     * only for per-dimension quotas.
     */
    static String buildNotificationSubject(LlmCostLimitingThresholdReachedEvent event, LLMCostLimitingQuota quota) {
        // The entity suffix applies only to per-dimension quotas. For other scope types it stays
        // empty.
        boolean perDimensionQuota = quota.scopeType == GeneralSettingsDAO.LLMCostLimitingScopeType.PER_DIMENSION;
        String entityDescription = perDimensionQuota ? getEntityDescription(event.counterIdentity.dimensions()) : "";
        String entitySuffix = entityDescription.isEmpty() ? "" : " for " + entityDescription;
        String quotaPrefix = "Daltetra • LLM quota \"" + quota.getName() + "\"";

        // Blocking wording replaces the percentage once a blocking quota reaches a threshold of
        // 100 or more.
        if (isBlockingNotification(event, quota)) {
            return quotaPrefix + (perDimensionQuota ? ": allocation blocked" + entitySuffix : ": blocked");
        }

        // intValue truncates, so a threshold of 87.5 reads "87% reached".
        return quotaPrefix + ": " + event.reportingThreshold.intValue() + "% reached" + entitySuffix;
    }

    private static boolean isBlockingNotification(LlmCostLimitingThresholdReachedEvent event, LLMCostLimitingQuota quota) {
        // Shared with makeBody, so the subject and the queriesBlocked template variable always
        // agree.
        return quota.blockingLimit && event.reportingThreshold >= 100;
    }

    /**
     * Builds text such as: project "P" and user "U". Entries are sorted by the enum's declaration
     * order, so the wording does not depend on map order. A null map gives an empty string.
     */
    private static String getEntityDescription(Map<LLMCostLimitingScopeDimension, String> dimensions) {
        if (dimensions == null) {
            return "";
        }
        List<String> entityDescriptions = dimensions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(dimension ->
                        getDimensionLabel(dimension.getKey()).toLowerCase(java.util.Locale.ROOT)
                        + " \"" + dimension.getValue() + "\"")
                .toList();

        return formatList(entityDescriptions);
    }

    /**
     * Joins values in English list style: none or one value gives "" or the value itself, two give
     * "a and b", and three give "a, b, and c".
     */
    static String formatList(List<String> values) {
        if (values.size() < 2) {
            return String.join("", values);
        }
        if (values.size() == 2) {
            return String.join(" and ", values);
        }
        return String.join(", ", values.subList(0, values.size() - 1)) + ", and " + values.get(values.size() - 1);
    }

    /**
     * Turns an enum constant name into a sentence-case label, for example FOO_BAR becomes "Foo
     * bar".
     */
    private static String getDimensionLabel(LLMCostLimitingScopeDimension dimension) {
        String name = dimension.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Gives the template one map per dimension with "label" and "value" keys, in the same sorted
     * order as the subject. A null map gives an empty list.
     */
    private static List<Map<String, String>> getTemplateDimensions(Map<LLMCostLimitingScopeDimension, String> dimensions) {
        if (dimensions == null) {
            return List.of();
        }
        return dimensions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(dimension -> Map.of(
                        "label", getDimensionLabel(dimension.getKey()),
                        "value", dimension.getValue()
                ))
                .toList();
    }

    /**
     * Fills the template variables inside a read transaction, then expands the email template
     * after the transaction has closed.
     */
    private String makeBody(LlmCostLimitingThresholdReachedEvent event) throws Exception {
        VariableLookup lookup =  new VariableLookup();
        try (Transaction tx = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
            GeneralSettingsDAO.LLMCostLimitingQuota quota = quotasRepository.getQuota(event.counterIdentity.quotaId());
            // A blank external URL is passed as null, so the template can tell that it is missing.
            lookup.addVariable("studioExternalUrl", StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
            lookup.addVariable("quotaAdminLink", settings.studioExternalUrl + "/admin/general/genai/#cost-control");
            lookup.addVariable("currentYear", String.valueOf(Year.now().getValue()));
            lookup.addVariable("threshold", event.reportingThreshold);
            lookup.addVariable("consumedAmount", event.reachedValue);
            // The reached value as a percentage of the quota amount, for example 45 of 50 gives
            // 90.0. It is null when the amount is 0, which avoids dividing by zero.
            lookup.addVariable("consumedPercent", event.quotaAmount.doubleValue() != 0 ? event.reachedValue.doubleValue() * 100. / event.quotaAmount.doubleValue() : null);
            lookup.addVariable("quotaId", quota.getId());
            lookup.addVariable("quotaName", quota.getName());
            lookup.addVariable("quotaResetPeriod", quota.periodicity.toDisplayLabel(quota.rollingPeriods));
            // Lists only the configured actions, as whole percentages, for example "50%, 80%". The
            // implicit 100% alert added in reportCost is not shown here.
            lookup.addVariable("quotaThresholds", quota.reportingActions.stream().map(a -> ((int)a.threshold) + "%").collect(Collectors.joining(", ")));
            lookup.addVariable("quotaBlocking", quota.blockingLimit);
            lookup.addVariable("quotaAmount", quota.costLimit);
            lookup.addVariable("queriesBlocked", isBlockingNotification(event, quota));
            lookup.addVariable("quotaType", quota.scopeType.name());
            boolean perDimensionQuota = quota.scopeType == GeneralSettingsDAO.LLMCostLimitingScopeType.PER_DIMENSION;
            List<Map<String, String>> quotaDimensions = perDimensionQuota ? getTemplateDimensions(event.counterIdentity.dimensions()) : List.of();
            lookup.addVariable("quotaDimensions", quotaDimensions);
            if (perDimensionQuota) {
                // Per-dimension quotas also get totals across all of the quota's counters: how
                // many exist, how many have reached the limit, and the combined cost.
                AggregatedDataWithDetails quotaStatus = countersRepository.getAggregatedDataWithDetails(quota, false);
                lookup.addVariable("counterCount", quotaStatus.counterCount);
                lookup.addVariable("reachedCounterCount", quotaStatus.reachedCounterCount);
                lookup.addVariable("cumulativeConsumedAmount", quotaStatus.accruedCost);
            }
        }

        File templateFile = DKUApp.getResourceFile("notifications", "costlimiting-quota-exceeded-email.ftl");
        ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }


    /**
     * Checks if the cost limiting feature is enabled, from the `dku.llm.costLimiting.enabled` setting
     */
    public static boolean isFeatureEnabled() {
        // The feature is on when the parameter is not set.
        return DKUApp.getParams().getBoolParam("dku.llm.costLimiting.enabled", true);
    }

    /**
     * Identifies who and what is calling an LLM. It is also the cache key, so its fields must not
     * be changed after the context is used for a lookup.
     */
    public static class LLMCostLimitingContext {
        public String projectKey;
        public String user;
        public String onBehalfOf;
        public String onBehalfOfOrUser;
        /**
         * Defaults to an empty set, so that equals and hashCode do not meet a null for callers
         * that set no groups.
         */
        public Set<String> groups = Set.of();
        public String provider;
        public String connectionName;
        public String llmId;

        /**
         * Compares all eight fields, so two calls share cached quotas only when every field
         * matches.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LLMCostLimitingContext that = (LLMCostLimitingContext) o;
            return Objects.equals(projectKey, that.projectKey)
                    && Objects.equals(user, that.user)
                    && Objects.equals(onBehalfOf, that.onBehalfOf)
                    && Objects.equals(onBehalfOfOrUser, that.onBehalfOfOrUser)
                    && Objects.equals(groups, that.groups)
                    && Objects.equals(provider, that.provider)
                    && Objects.equals(connectionName, that.connectionName)
                    && Objects.equals(llmId, that.llmId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, user, onBehalfOf, onBehalfOfOrUser, groups, provider, connectionName, llmId);
        }
    }

    /**
     * Unchecked, so it passes through callers that do not declare it. It carries the list of
     * exceeded quotas in its message.
     */
    public static class LLMCostLimitingBlockedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public LLMCostLimitingBlockedException(String message) {
            super(message);
        }
    }

    public static class LLMCostLimitingReportingException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public LLMCostLimitingReportingException(Throwable cause) {
            // The cause's message is copied into this message, and the cause is kept for its stack
            // trace.
            super("Error while reporting llm cost: " + cause.getMessage(), cause);
        }
    }
}
