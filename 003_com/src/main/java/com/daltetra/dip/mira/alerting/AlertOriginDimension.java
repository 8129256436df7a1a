package com.daltetra.dip.mira.alerting;

import com.google.common.base.Preconditions;

import org.jspecify.annotations.NonNull;

/**
 * Business origin dimension for metrics that need one in addition to rule and target to identify one condition.
 *
 * <p>Presence of the dimension depends on the metrics definition: qualified metrics have one origin dimension of their
 * respective kind, while unqualified metrics have none.</p>
 */
public record AlertOriginDimension(
    @NonNull Kind kind,
    @NonNull String stableId) {

    public AlertOriginDimension {
        // Checked before the switch, which would otherwise throw a NullPointerException with no
        // message on a null kind.
        Preconditions.checkNotNull(kind, "Alert origin dimension kind is required");
        Preconditions.checkNotNull(stableId, "Alert origin dimension stable ID is required");

        switch (kind) {
            // NONE accepts only the empty string; even whitespace-only IDs are rejected, so there
            // is exactly one unqualified dimension per rule and target.
            case NONE -> Preconditions.checkArgument(
                stableId.isEmpty(),
                "An unqualified alert metric must use the empty dimension stable ID"
            );
            case BUSINESS_KPI, TOOL, AGENT_REVIEW_TRAIT -> {
                // Blank IDs such as " " are rejected. The strip check also rejects " a" and "a ",
                // so IDs must be exact and cannot differ only by padding.
                Preconditions.checkArgument(
                    !stableId.isBlank(),
                    "A qualified alert metric must use a nonblank dimension stable ID"
                );
                Preconditions.checkArgument(
                    stableId.equals(stableId.strip()),
                    "An alert dimension stable ID must not contain surrounding whitespace"
                );
            }
        }
    }

    /// Builds the special origin dimension value used by metrics without a dimension.
    public static AlertOriginDimension none() {
        // An empty ID rather than null keeps the condition key fully non-null, so all unqualified
        // keys for one rule and target compare equal.
        return new AlertOriginDimension(Kind.NONE, "");
    }

    public static AlertOriginDimension businessKPI(@NonNull String businessKPIId) {
        return new AlertOriginDimension(Kind.BUSINESS_KPI, businessKPIId);
    }

    public static AlertOriginDimension tool(@NonNull String toolId) {
        return new AlertOriginDimension(Kind.TOOL, toolId);
    }

    public static AlertOriginDimension agentReviewTrait(@NonNull String agentReviewTraitId) {
        return new AlertOriginDimension(Kind.AGENT_REVIEW_TRAIT, agentReviewTraitId);
    }

    /**
     * Business catalogue that owns the stable dimension ID.
     */
    public enum Kind {
        NONE,
        BUSINESS_KPI,
        TOOL,
        AGENT_REVIEW_TRAIT
    }
}
