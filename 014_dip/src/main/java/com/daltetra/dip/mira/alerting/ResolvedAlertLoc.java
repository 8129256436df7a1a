package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Location of an alert resource within a configuration scope.
 *
 * @param configurationId effective alert configuration ID, or null for synthetic AI alerts
 * @param type alert category
 * @param origin origin of the configuration that created the alert
 * @param subjectId evaluation subject, or null for synthetic AI alerts
 * @param scopeId MIRA child scope ID, or null when the alert does not belong to a scope
 * @param infraName infrastructure name, or null when the alert is not tied to an infrastructure
 * @param agentId agent ID, or null when the alert targets the infrastructure or scope as a whole
 */
@UIModel
@PartOfPublicAPI
public final class ResolvedAlertLoc {
    public final @Nullable String configurationId;
    public final AlertType type;
    public final AlertConfigurationOriginType origin;
    // null for AI alerts
    public final @Nullable String subjectId;
    public final @Nullable String infraName;
    public final @Nullable String agentId;
    /** MIRA child scope ID. Null when the alert does not belong to a scope. */
    public final @Nullable String scopeId;

    /**
     * Derives the type from the subject: agent-review subjects give AGENT_REVIEW and all others
     * give METRIC. It never gives AI, so a configuration ID and a subject are required.
     */
    public ResolvedAlertLoc(
            @NonNull String configurationId,
            @NonNull AlertConfigurationOriginType origin,
            @NonNull String evaluationSubjectId,
            @Nullable String scopeId,
            @Nullable String infraName,
            @Nullable String agentId
            ) {
        this(configurationId, (AlertConfiguration.isAgentReviewSubject(evaluationSubjectId) ? AlertType.AGENT_REVIEW : AlertType.METRIC), origin, evaluationSubjectId, scopeId, infraName, agentId);
    }

    public ResolvedAlertLoc(
            @Nullable String configurationId,
            @NonNull AlertType type,
            @NonNull AlertConfigurationOriginType origin,
            @Nullable String evaluationSubjectId,
            @Nullable String scopeId,
            @Nullable String infraName,
            @Nullable String agentId
    ) {
        this.configurationId = configurationId;
        this.type = type;
        this.origin = origin;
        this.subjectId = evaluationSubjectId;
        this.scopeId = scopeId;
        this.infraName = infraName;
        this.agentId = agentId;
        // Runs after every field is assigned, so no inconsistent instance escapes the constructor.
        validate();
    }

    /**
     * @throws IllegalArgumentException if the location is internally inconsistent
     */
    void validate() {
        Objects.requireNonNull(type, "Alert type is required");
        Objects.requireNonNull(origin, "Alert configuration origin is required");
        if (type == AlertType.AI) {
            if (configurationId != null || subjectId != null || scopeId != null) {
                throw new IllegalArgumentException("AI alerts have no configuration, evaluation subject or scope ID");
            }
            Objects.requireNonNull(agentId, "AI alerts require an agent");
        } else {
            Objects.requireNonNull(configurationId, "Alert configuration ID is required");
            Objects.requireNonNull(subjectId, "Alert evaluation subject ID is required");
        }
        if (agentId != null) {
            Objects.requireNonNull(infraName, "An alert targeting an agent requires its infrastructure");
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares all seven fields, the same ones hashCode() uses.
        return o instanceof ResolvedAlertLoc that &&
                Objects.equals(configurationId, that.configurationId) &&
                type == that.type &&
                origin == that.origin &&
                Objects.equals(subjectId, that.subjectId) &&
                Objects.equals(scopeId, that.scopeId) &&
                Objects.equals(infraName, that.infraName) &&
                Objects.equals(agentId, that.agentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configurationId, type, origin, subjectId, scopeId, infraName, agentId);
    }

    @Override
    public @NonNull String toString() {
        return "<configurationId=%s, type=%s, origin=%s, subjectId=%s, scopeId=%s, infraName=%s, agentId=%s>".formatted(configurationId, type, origin, subjectId, scopeId, infraName, agentId);
    }
}
