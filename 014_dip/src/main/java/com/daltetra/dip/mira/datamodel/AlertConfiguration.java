package com.daltetra.dip.mira.datamodel;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.integrations.webhook.AbstractWebhookIntegrationParams;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.ThresholdBreachDirection;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Defines how a subject is evaluated as an alert and which reporters are notified.
 * The configured subject is either a time-bucketed metric or an Agent Review.
 */
@UIModel
@PartOfPublicAPI
public class AlertConfiguration {

    /**
     * Identifies subjects backed by Agent Reviews.
     */
    @UIData
    public static final String AGENT_REVIEW_SUBJECT_PREFIX = "agent_review.";

    /**
     * Returns whether the evaluation subject points to an agent-backed alert.
     *
     * @param evaluationSubjectId the subject to inspect
     * @return whether the subject references an Agent Review
     */
    public static boolean isAgentReviewSubject(@Nullable String evaluationSubjectId) {
        // A null subject is not an Agent Review subject, so this returns false rather than
        // throwing.
        return evaluationSubjectId != null && evaluationSubjectId.startsWith(AGENT_REVIEW_SUBJECT_PREFIX);
    }

    /**
     * Returns typed coordinates from an agent-backed subject identifier.
     *
     * @param evaluationSubjectId the subject to inspect
     * @return the decoded reference, or {@code null} when the subject is not an Agent Review
     */
    public static KnownAgent.@Nullable AgentReviewReference agentReviewReference(
            @Nullable String evaluationSubjectId) {
        // Non-agent subjects, including null, give null here rather than an error. Only a subject
        // that has the prefix but is malformed throws.
        if (evaluationSubjectId == null || !evaluationSubjectId.startsWith(AGENT_REVIEW_SUBJECT_PREFIX)) {
            return null;
        }
        // The search starts after the prefix, so the first dot after it splits the ID. The project
        // key therefore holds no dot, while the review ID may, e.g. "agent_review.PROJ.rev.1"
        // gives project "PROJ" and review "rev.1".
        int separator = evaluationSubjectId.indexOf('.', AGENT_REVIEW_SUBJECT_PREFIX.length());
        // Rejects a missing dot (indexOf gives -1), an empty project key such as
        // "agent_review..r1", and a trailing dot such as "agent_review.PROJ." with
        // IllegalArgumentException.
        Preconditions.checkArgument(separator > AGENT_REVIEW_SUBJECT_PREFIX.length()
                && separator < evaluationSubjectId.length() - 1, "Invalid agent review subject ID: %s", evaluationSubjectId);
        KnownAgent.AgentReviewReference reference = new KnownAgent.AgentReviewReference();
        reference.projectKey = evaluationSubjectId.substring(AGENT_REVIEW_SUBJECT_PREFIX.length(), separator);
        reference.agentReviewId = evaluationSubjectId.substring(separator + 1);
        // The position checks allow whitespace-only parts, e.g. "agent_review. .r1". This check
        // rejects them.
        Preconditions.checkArgument(StringUtils.isNotBlank(reference.projectKey)
                && StringUtils.isNotBlank(reference.agentReviewId), "An agent review project and ID are required");
        return reference;
    }

    public String id;
    @UINullable
    public @Nullable String name;
    @UINullable
    public @Nullable String description;
    public String subjectId;
    public boolean enabled = true;
    /**
     * New configurations default to a time-bucketed metric. An Agent Review alert needs these
     * settings replaced.
     */
    public EvaluationSettings evaluationSettings = new TimeBucketedMetricEvaluationSettings();
    public boolean requireAcknowledgement;
    @JSON.IgnoreForHash
    public List<AssociatedMitigation> associatedMitigations = new ArrayList<>();

    public List<Reporter> reporters = new ArrayList<>();
    public List<String> globalReporterIds = new ArrayList<>();
    
    @PartOfPublicAPI
    @UIModel
    public static class AssociatedMitigation {
        public String infraName;
        public String agentId;
        public String riskId;
        public String controlId;
    }
    
    @PartOfPublicAPI
    @UIModel
    public static class Reporter {
        @UIModel
        @PartOfPublicAPI
        public enum Type {SERVICENOW, MAIL, WEBHOOK}
        public String id;
        public String name;

        @UINullable
        public @Nullable String actionLabel;
        /** Whether this reporter is triggered manually. */
        public boolean manual;
        /** Whether this reporter batches its notifications. */
        public boolean grouped;

        public Type type = Type.SERVICENOW;
        public String channelId;
        public String title;
        @UINullable
        public @Nullable String description;
        public Map<String, String> fieldValues = new HashMap<>();

        @UINullable
        public @Nullable MailSettings mail;
        @UINullable
        public AbstractWebhookIntegrationParams.@Nullable WebhookIntegrationParams webhook;
    }

    /**
     * Compact listing representation for a reporter.
     *
     * @param id the reporter identifier
     * @param name the reporter name
     * @param actionLabel the label shown for a manually triggerable reporter
     * @param manual whether this reporter can be triggered from an alert
     * @param type the destination configured for the reporter
     */
    @UIModel
    public record ReporterHead(
            String id,
            String name,
            @UINullable @Nullable String actionLabel,
            boolean manual,
            Reporter.Type type) {
        public ReporterHead(AlertConfiguration.Reporter reporter) {
            // Keeps only the fields needed for listing. The channel, field values, mail and
            // webhook settings are left out.
            this(reporter.id, reporter.name, reporter.actionLabel, reporter.manual, reporter.type);
        }
    }

    @PartOfPublicAPI
    @UIModel
    public static class MailSettings extends TemplatedContent {
        public SenderType senderType = SenderType.MANUAL;
        public RecipientType recipientType = RecipientType.MANUAL;
        public String sender;
        public String recipient;
        public @UINullable @Nullable String fallbackRecipient;
        public @UINullable @Nullable String ccRecipient;
        public @UINullable @Nullable String bccRecipient;
        public boolean sendAsHTML;

        @PartOfPublicAPI
        @UIModel
        public enum RecipientType {
            USER, GROUP, MANUAL, OWNER
        }

        @PartOfPublicAPI
        @UIModel
        public enum SenderType {
            USER, MANUAL
        }
    }

    /**
     * Defines how a subject is evaluated to produce alert state.
     *
     * <p>Implementations are serialized with an explicit {@code type}
     * discriminator.</p>
     */
    @PartOfPublicAPI
    @UIModel
    @PolyJSON({
            @Mapping(value = TimeBucketedMetricEvaluationSettings.class, type = TimeBucketedMetricEvaluationSettings.TYPE),
            @Mapping(value = AgentReviewEvaluationSettings.class, type = AgentReviewEvaluationSettings.TYPE)
    })
    public static abstract class EvaluationSettings {
        /**
         * The criteria used to close active alerts.
         */
        public AutoCloseMode autoCloseMode = AutoCloseMode.IMMEDIATE_UPON_BACK_TO_NORMAL;

        /** Validates the configuration before it is persisted or used for evaluation. */
        public abstract void validate();
    }

    /**
     * Configures the detection of time-bucketed metric-threshold breaches.
     */
    @PartOfPublicAPI
    @UIModel
    public static final class TimeBucketedMetricEvaluationSettings extends EvaluationSettings {
        public static final String TYPE = "TIME_BUCKETED_METRIC";
        /**
         * The configuration property that bounds consecutive-breach policies.
         */
        private static final String MAX_CONSECUTIVE_BREACHES_DIP_PROPERTY = "dku.mira.alerting.maxConsecutiveBreaches";

        /**
         * The default number of recent time buckets that a consecutive-breach
         * policy may require.
         */
        private static final int DEFAULT_MAX_CONSECUTIVE_BREACHES = 10_000;

        /**
         * If set, the bucket granularity used for evaluation.
         */
        public @UINullable @Nullable TimeBucket granularity;
        /**
         * Whether to include the most recent time bucket when evaluating the
         * metric.
         */
        public boolean includeCurrentBucket;

        /**
         * Resolves the configured maximum consecutive-breach history length.
         */
        public static int maxConsecutiveBreaches() {
            // Without a configured app, for example outside a running server, the default is used
            // and no parameters are read.
            if (!DKUApp.isConfigured()) {
                return DEFAULT_MAX_CONSECUTIVE_BREACHES;
            }
            // A zero or negative property value is raised to 1, so a consecutive-breach policy can
            // always require at least one bucket.
            return Math.max(1, DKUApp.getParams().getIntParam(
                    MAX_CONSECUTIVE_BREACHES_DIP_PROPERTY, DEFAULT_MAX_CONSECUTIVE_BREACHES));
        }

        /**
         * The complete detection policy, including any aggregation window and warning/critical
         * semantics.
         */
        public AlertDetectionPolicy detectionPolicy = new AlertDetectionPolicy.FixedThreshold();

        /**
         * The number of consecutive healthy buckets required to close an alert using
         * {@link AutoCloseMode#SUSTAINED_BACK_TO_NORMAL}.
         */
        public int sustainedBackToNormalCloseDurationInBuckets = 3;

        /**
         * The buffered closure threshold used by {@link AutoCloseMode#BACK_TO_NORMAL_WITH_HYSTERESIS}.
         */
        public @UINullable @Nullable Double hysteresisCloseThreshold;

        @Override
        public void validate() {
            // Checked before the next call, which would otherwise fail with NullPointerException
            // on a missing policy.
            Preconditions.checkArgument(detectionPolicy != null, "Alert detection policy is required");
            detectionPolicy.validate();
            Preconditions.checkArgument(autoCloseMode != null, "Alert closure mode is required");
            if (autoCloseMode == AutoCloseMode.SUSTAINED_BACK_TO_NORMAL) {
                // Only enforced for the sustained mode. Other modes ignore this count, so it may
                // hold any value there.
                Preconditions.checkArgument(sustainedBackToNormalCloseDurationInBuckets >= 1,
                        "Required healthy bucket count must be at least 1");
            }
            if (autoCloseMode == AutoCloseMode.BACK_TO_NORMAL_WITH_HYSTERESIS) {
                // Only single-bucket value thresholds qualify. RollingThreshold is also a
                // ValueThreshold but is rejected, and so is BaselineDeviation. This check is what
                // makes the cast below safe.
                Preconditions.checkArgument(
                        detectionPolicy instanceof AlertDetectionPolicy.FixedThreshold
                                || detectionPolicy instanceof AlertDetectionPolicy.SustainedThreshold,
                        "Hysteresis requires single-bucket thresholds");
                // Must precede the loop below, which unboxes the closure threshold in its
                // comparisons.
                Preconditions.checkArgument(hysteresisCloseThreshold != null && Double.isFinite(hysteresisCloseThreshold),
                        "A finite closure threshold is required");
                var thresholdPolicy = (AlertDetectionPolicy.ValueThreshold) detectionPolicy;
                for (Double threshold : new Double[]{
                        thresholdPolicy.warningThreshold, thresholdPolicy.criticalThreshold}) {
                    if (threshold != null) {
                        // A disabled (null) threshold is skipped. For example, with AT_OR_ABOVE,
                        // warning 80 and critical 95, a closure threshold of 70 passes, and 80 or
                        // 85 fails. For the other direction it must lie strictly above every set
                        // threshold.
                        Preconditions.checkArgument(
                                thresholdPolicy.breachDirection == ThresholdBreachDirection.AT_OR_ABOVE
                                        ? hysteresisCloseThreshold < threshold
                                        : hysteresisCloseThreshold > threshold,
                                "The closure threshold must be strictly within the healthy range of every active threshold");
                    }
                }
            }
        }

        /**
         * The consecutive warning breaches required by the detection policy.
         */
        public int warningConsecutiveBreaches() {
            // Policies other than SustainedThreshold open on the first breach, so they count as
            // one.
            return detectionPolicy instanceof AlertDetectionPolicy.SustainedThreshold policy
                    ? policy.warningConsecutiveBreaches : 1;
        }

        /**
         * The consecutive critical breaches required by the detection policy.
         */
        public int criticalConsecutiveBreaches() {
            // Same rule as for warnings: one breach unless the policy is a SustainedThreshold.
            return detectionPolicy instanceof AlertDetectionPolicy.SustainedThreshold policy
                    ? policy.criticalConsecutiveBreaches : 1;
        }

        /**
         * The number of consecutive breach observations sufficient to open any enabled severity.
         */
        public int requiredStreakObservationCount() {
            // A disabled severity contributes 0. With warning 3 and critical 5, 5 observations
            // suffice. With only critical enabled at 2, the answer is 2.
            return Math.max(
                    detectionPolicy.isWarningEnabled() ? warningConsecutiveBreaches() : 0,
                    detectionPolicy.isCriticalEnabled() ? criticalConsecutiveBreaches() : 0);
        }

        @Override
        public boolean equals(Object obj) {
            // Compares every evaluation field, including the inherited closure mode. The detection
            // policy is compared through its own equals.
            return obj instanceof TimeBucketedMetricEvaluationSettings other
                    && granularity == other.granularity
                    && includeCurrentBucket == other.includeCurrentBucket
                    && Objects.equals(detectionPolicy, other.detectionPolicy)
                    && autoCloseMode == other.autoCloseMode
                    && sustainedBackToNormalCloseDurationInBuckets == other.sustainedBackToNormalCloseDurationInBuckets
                    && Objects.equals(hysteresisCloseThreshold, other.hysteresisCloseThreshold);
        }

        @Override
        public int hashCode() {
            return Objects.hash(granularity, includeCurrentBucket, detectionPolicy, autoCloseMode,
                    sustainedBackToNormalCloseDurationInBuckets, hysteresisCloseThreshold);
        }
    }

    /**
     * Configures an alert on the outcomes of an Agent Review.
     */
    @PartOfPublicAPI
    @UIModel
    public static final class AgentReviewEvaluationSettings extends EvaluationSettings {
        public static final String TYPE = "AGENT_REVIEW";

        /**
         * The maximum number of consecutive failed runs that may be required to trigger an alert.
         */
        @UIData
        public static final int MAX_CONSECUTIVE_FAILED_RUNS = 10;

        /**
         * The number of consecutive failed runs required to trigger an alert.
         */
        public int consecutiveFailedRuns = 1;

        @Override
        public void validate() {
            // Bucket-count and hysteresis closure do not apply to run outcomes. A null closure
            // mode is rejected here too.
            Preconditions.checkArgument(
                    autoCloseMode == AutoCloseMode.IMMEDIATE_UPON_BACK_TO_NORMAL
                            || autoCloseMode == AutoCloseMode.NONE,
                    "Agent Review alerts support immediate or manual closure only");
            // Inclusive range, so 1 to 10 consecutive failed runs.
            Preconditions.checkArgument(consecutiveFailedRuns >= 1 && consecutiveFailedRuns <= MAX_CONSECUTIVE_FAILED_RUNS,
                    "Required failed run count must be between 1 and %s", MAX_CONSECUTIVE_FAILED_RUNS);
        }

        @Override
        public boolean equals(Object obj) {
            // The closure mode is part of equality, so two settings that differ only in closure
            // mode are not equal.
            return obj instanceof AgentReviewEvaluationSettings other
                    && consecutiveFailedRuns == other.consecutiveFailedRuns
                    && autoCloseMode == other.autoCloseMode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(consecutiveFailedRuns, autoCloseMode);
        }
    }

    /**
     * The criterion used to close an alert.
     */
    @UIModel
    @PartOfPublicAPI
    public enum AutoCloseMode {
        /** Close the alert as soon as it is back to normal. */
        IMMEDIATE_UPON_BACK_TO_NORMAL,
        /**
         * Close only after a configured number of consecutive healthy buckets.
         */
        SUSTAINED_BACK_TO_NORMAL,
        /** Use a finite closure threshold inside the healthy side of the active thresholds. */
        BACK_TO_NORMAL_WITH_HYSTERESIS,
        /** Close the alert manually only. */
        NONE
    }
}
