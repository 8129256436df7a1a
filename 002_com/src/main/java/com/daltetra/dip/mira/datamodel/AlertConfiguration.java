/*
 * Holds the stored definition of an alert: the subject it watches, whether it is enabled, how
 * breaches are evaluated, and which reporters raise tickets, mails or webhook calls when it fires.
 * Evaluation settings are polymorphic, serialized with a type tag that selects either
 * time-bucketed metric settings or agent review settings, and each variant checks its own
 * consistency in validate(). The time-bucketed variant also derives how many consecutive breaching
 * buckets each severity needs from its detection policy. Two static helpers recognise agent review
 * subject IDs by prefix and split them into a project key and a review ID.
 */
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

@UIModel
@PartOfPublicAPI
public class AlertConfiguration {
    /**
     * Subject IDs starting with this prefix mark agent review subjects; both static helpers below
     * test it, and the parser uses its length as the start of the project key.
     */
    @UIData
    public static final String AGENT_REVIEW_SUBJECT_PREFIX = "agent_review.";

    public String id;
    @UINullable public @Nullable String name;
    @UINullable public @Nullable String description;
    public String subjectId;
    public boolean enabled = true;
    /**
     * New configurations default to metric evaluation; agent review alerts must replace this with
     * AgentReviewEvaluationSettings, which accepts only immediate or NONE closure.
     */
    public EvaluationSettings evaluationSettings = new TimeBucketedMetricEvaluationSettings();
    public boolean requireAcknowledgement;
    @JSON.IgnoreForHash public List<AssociatedMitigation> associatedMitigations = new ArrayList<>();
    public List<Reporter> reporters = new ArrayList<>();
    public List<String> globalReporterIds = new ArrayList<>();

    @UIModel
    @PartOfPublicAPI
    public static class AssociatedMitigation {
        public String infraName;
        public String agentId;
        public String riskId;
        public String controlId;
    }

    @UIModel
    @PartOfPublicAPI
    public static class Reporter {
        public String id;
        public String name;
        @UINullable public @Nullable String actionLabel;
        public boolean manual;
        public boolean grouped;
        public Type type = Type.SERVICENOW;

        public String channelId;
        public String title;
        @UINullable public @Nullable String description;
        public Map<String, String> fieldValues = new HashMap<>();

        @UINullable public @Nullable MailSettings mail;

        @UINullable public AbstractWebhookIntegrationParams.@Nullable WebhookIntegrationParams webhook;

        @UIModel @PartOfPublicAPI
        public enum Type {
            SERVICENOW, MAIL, WEBHOOK
        }
    }

    @UIModel
    public record ReporterHead(String id, String name, @UINullable @Nullable String actionLabel, boolean manual,
            Reporter.Type type, boolean ownerRecipient) {
        /**
         * ownerRecipient is true only for a MAIL reporter whose mail settings exist and target the
         * OWNER; a MAIL reporter with null mail, or any non-mail reporter, gives false.
         */
        public ReporterHead(Reporter reporter) {
            this(reporter.id, reporter.name, reporter.actionLabel, reporter.manual, reporter.type,
                    reporter.type == Reporter.Type.MAIL && reporter.mail != null
                            && reporter.mail.recipientType == MailSettings.RecipientType.OWNER);
        }
    }

    @UIModel
    @PartOfPublicAPI
    public static class MailSettings extends TemplatedContent {
        public SenderType senderType = SenderType.MANUAL;
        public RecipientType recipientType = RecipientType.MANUAL;
        public String sender;
        public String recipient;
        @UINullable public @Nullable String fallbackRecipient;
        @UINullable public @Nullable String ccRecipient;
        @UINullable public @Nullable String bccRecipient;
        public boolean sendAsHTML;

        @UIModel
        @PartOfPublicAPI
        public enum RecipientType {
            USER, GROUP, MANUAL, OWNER
        }

        @UIModel
        @PartOfPublicAPI
        public enum SenderType {
            USER, MANUAL
        }
    }

    /**
     * A null ID gives false rather than throwing, so callers can pass subject IDs that were never
     * set.
     */
    public static boolean isAgentReviewSubject(@Nullable String evaluationSubjectId) {
        return evaluationSubjectId != null && evaluationSubjectId.startsWith(AGENT_REVIEW_SUBJECT_PREFIX);
    }

    // Subject IDs have the form "agent_review.<projectKey>.<agentReviewId>"
    public static KnownAgent.@Nullable AgentReviewReference agentReviewReference(@Nullable String evaluationSubjectId) {
        // IDs lacking the prefix, and null, return null instead of failing; only IDs that claim
        // the prefix but are malformed throw IllegalArgumentException.
        if (evaluationSubjectId == null || !evaluationSubjectId.startsWith(AGENT_REVIEW_SUBJECT_PREFIX)) return null;
        // Only the first dot after the prefix separates the parts, so the review ID may itself
        // contain dots: "agent_review.PROJ.a.b" gives project "PROJ" and review "a.b".
        int separator = evaluationSubjectId.indexOf('.', AGENT_REVIEW_SUBJECT_PREFIX.length());
        // Rejects a missing separator (indexOf returns -1, as in "agent_review.PROJ"), an empty
        // project ("agent_review..x", separator equals the prefix length 13) and an empty review
        // ID (dot as last character).
        Preconditions.checkArgument(separator > AGENT_REVIEW_SUBJECT_PREFIX.length()
                && separator < evaluationSubjectId.length() - 1, "Invalid agent review subject ID: %s",
                evaluationSubjectId);
        KnownAgent.AgentReviewReference reference = new KnownAgent.AgentReviewReference();
        reference.projectKey = evaluationSubjectId.substring(AGENT_REVIEW_SUBJECT_PREFIX.length(), separator);
        reference.agentReviewId = evaluationSubjectId.substring(separator + 1);
        // The index checks only guarantee non-empty parts; this also rejects whitespace-only parts
        // such as "agent_review. .x".
        Preconditions.checkArgument(StringUtils.isNotBlank(reference.projectKey)
                && StringUtils.isNotBlank(reference.agentReviewId), "An agent review project and ID are required");
        return reference;
    }

    @PolyJSON({ @Mapping(value = TimeBucketedMetricEvaluationSettings.class, type = TimeBucketedMetricEvaluationSettings.TYPE),
            @Mapping(value = AgentReviewEvaluationSettings.class, type = AgentReviewEvaluationSettings.TYPE) })
    @UIModel
    @PartOfPublicAPI
    public abstract static class EvaluationSettings {
        public AutoCloseMode autoCloseMode = AutoCloseMode.IMMEDIATE_UPON_BACK_TO_NORMAL;

        public abstract void validate();
    }

    @UIModel
    @PartOfPublicAPI
    public static final class TimeBucketedMetricEvaluationSettings extends EvaluationSettings {
        public static final String TYPE = "TIME_BUCKETED_METRIC";
        private static final String MAX_CONSECUTIVE_BREACHES_DIP_PROPERTY =
                "dku.mira.alerting.maxConsecutiveBreaches";
        private static final int DEFAULT_MAX_CONSECUTIVE_BREACHES = 10_000;

        /**
         * Without a configured app the default of 10,000 is returned; otherwise the property is
         * read with the same default and clamped so that a configured 0 or negative value becomes
         * 1.
         */
        public static int maxConsecutiveBreaches() {
            if (!DKUApp.isConfigured()) return DEFAULT_MAX_CONSECUTIVE_BREACHES;
            return Math.max(1, DKUApp.getParams().getIntParam(MAX_CONSECUTIVE_BREACHES_DIP_PROPERTY,
                    DEFAULT_MAX_CONSECUTIVE_BREACHES));
        }

        @UINullable public @Nullable TimeBucket granularity;
        public boolean includeCurrentBucket;
        public AlertDetectionPolicy detectionPolicy = new AlertDetectionPolicy.FixedThreshold();
        /**
         * Only checked when autoCloseMode is SUSTAINED_BACK_TO_NORMAL, where it must be at least
         * 1; other modes ignore it.
         */
        public int sustainedBackToNormalCloseDurationInBuckets = 3;
        /**
         * Used only with BACK_TO_NORMAL_WITH_HYSTERESIS, where it must be non-null, finite and on
         * the healthy side of every set threshold.
         */
        @UINullable public @Nullable Double hysteresisCloseThreshold;

        @Override
        public void validate() {
            // The policy is null-checked before detectionPolicy.validate() is called, so a missing
            // policy yields the argument error rather than a NullPointerException.
            Preconditions.checkArgument(detectionPolicy != null, "Alert detection policy is required");
            detectionPolicy.validate();
            Preconditions.checkArgument(autoCloseMode != null, "Alert closure mode is required");
            if (autoCloseMode == AutoCloseMode.SUSTAINED_BACK_TO_NORMAL) {
                Preconditions.checkArgument(sustainedBackToNormalCloseDurationInBuckets >= 1,
                        "Required healthy bucket count must be at least 1");
            }
            if (autoCloseMode == AutoCloseMode.BACK_TO_NORMAL_WITH_HYSTERESIS) {
                Preconditions.checkArgument(
                        detectionPolicy instanceof AlertDetectionPolicy.FixedThreshold
                                || detectionPolicy instanceof AlertDetectionPolicy.SustainedThreshold,
                        "Hysteresis requires single-bucket thresholds");
                Preconditions.checkArgument(hysteresisCloseThreshold != null
                            && Double.isFinite(hysteresisCloseThreshold),
                        "A finite closure threshold is required");
                // The cast relies on the check above having restricted the policy to
                // FixedThreshold or SustainedThreshold.
                AlertDetectionPolicy.ValueThreshold thresholds =
                        (AlertDetectionPolicy.ValueThreshold) detectionPolicy;
                // Null thresholds are skipped, so only active levels constrain the closure value;
                // hysteresisCloseThreshold is unboxed safely because it was checked non-null
                // above.
                for (Double threshold : new Double[] { thresholds.warningThreshold, thresholds.criticalThreshold }) {
                    if (threshold != null) {
                        // For AT_OR_ABOVE the closure value must lie strictly below each
                        // threshold, otherwise strictly above: with warning 80 and critical 95, a
                        // closure value of 70 passes, while 85 fails against 80, as does exactly
                        // 80.
                        Preconditions.checkArgument(thresholds.breachDirection
                                        == ThresholdBreachDirection.AT_OR_ABOVE
                                ? hysteresisCloseThreshold < threshold
                                : hysteresisCloseThreshold > threshold,
                                "The closure threshold must be strictly within the healthy range of every active threshold");
                    }
                }
            }
        }

        /**
         * Any policy other than SustainedThreshold breaches on a single bucket, hence the fallback
         * of 1; the critical variant below follows the same rule.
         */
        public int warningConsecutiveBreaches() {
            return detectionPolicy instanceof AlertDetectionPolicy.SustainedThreshold policy
                    ? policy.warningConsecutiveBreaches : 1;
        }

        public int criticalConsecutiveBreaches() {
            return detectionPolicy instanceof AlertDetectionPolicy.SustainedThreshold policy
                    ? policy.criticalConsecutiveBreaches : 1;
        }

        /**
         * Disabled levels count as 0 so they never lengthen the streak: a sustained policy with
         * warning 3 and critical 5 needs 5 observations, 3 if critical is disabled, and 0 if both
         * are disabled.
         */
        public int requiredStreakObservationCount() {
            return Math.max(detectionPolicy.isWarningEnabled() ? warningConsecutiveBreaches() : 0,
                    detectionPolicy.isCriticalEnabled() ? criticalConsecutiveBreaches() : 0);
        }

        /**
         * Equality covers every field of this class plus the inherited autoCloseMode, and hashCode
         * uses the same six values so equal settings hash alike.
         */
        @Override
        public boolean equals(Object object) {
            return object instanceof TimeBucketedMetricEvaluationSettings other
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

    @UIModel @PartOfPublicAPI
    public static final class AgentReviewEvaluationSettings extends EvaluationSettings {
        public static final String TYPE = "AGENT_REVIEW";
        /**
         * Upper bound on consecutiveFailedRuns enforced by validate(); the lower bound is 1.
         */
        public @UIData static final int MAX_CONSECUTIVE_FAILED_RUNS = 10;

        public int consecutiveFailedRuns = 1;

        @Override
        public void validate() {
            // Sustained and hysteresis closure are rejected here because they depend on bucket
            // counts and thresholds this variant does not have.
            Preconditions.checkArgument(autoCloseMode == AutoCloseMode.IMMEDIATE_UPON_BACK_TO_NORMAL
                            || autoCloseMode == AutoCloseMode.NONE,
                    "Agent Review alerts support immediate or manual closure only");
            Preconditions.checkArgument(consecutiveFailedRuns >= 1
                            && consecutiveFailedRuns <= MAX_CONSECUTIVE_FAILED_RUNS,
                    "Required failed run count must be between 1 and %s", MAX_CONSECUTIVE_FAILED_RUNS);
        }

        @Override
        public boolean equals(Object object) {
            // Compares the inherited autoCloseMode as well as the run count, matching the fields
            // hashed below.
            return object instanceof AgentReviewEvaluationSettings other
                    && consecutiveFailedRuns == other.consecutiveFailedRuns
                    && autoCloseMode == other.autoCloseMode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(consecutiveFailedRuns, autoCloseMode);
        }
    }

    @UIModel
    @PartOfPublicAPI
    public enum AutoCloseMode {
        /**
         * validate() in AgentReviewEvaluationSettings treats NONE as manual closure; hysteresis
         * closure additionally requires a single-bucket threshold policy and a finite closure
         * threshold.
         */
        IMMEDIATE_UPON_BACK_TO_NORMAL, SUSTAINED_BACK_TO_NORMAL, BACK_TO_NORMAL_WITH_HYSTERESIS, NONE
    }
}
