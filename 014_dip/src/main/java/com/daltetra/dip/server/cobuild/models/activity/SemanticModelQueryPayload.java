package com.daltetra.dip.server.cobuild.models.activity;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Payload attached to the Ended activity of a semantic model query.
 *
 * <p>All fields are optional.
 */
public final class SemanticModelQueryPayload extends ActivityPayload {
    /**
     * Must match the tag registered for this class in ActivityPayload's mapping.
     */
    public static final String TYPE = "semantic-model-query";

    /**
     * Free-text filter values resolved to entity attributes.
     */
    private @Nullable List<ResolvedValue> resolvedValues;

    /**
     * Glossary terms applied to the query.
     */
    private @Nullable List<AppliedGlossaryTerm> appliedGlossaryTerms;

    /**
     * Free-text issues surfaced while interpreting the query against the model.
     */
    private @Nullable List<String> definitionIssues;

    /**
     * The generated SQL, if any.
     */
    private @Nullable String sql;

    /**
     * Whether the query succeeded; {@code null} when unknown.
     */
    private @Nullable Boolean success;

    /**
     * Error message, when the query failed.
     */
    private @Nullable String error;

    /**
     * Leaves every field null, which isValid reports as invalid.
     */
    public SemanticModelQueryPayload() {}

    /**
     * The lists are copied with List.copyOf. The stored lists cannot be modified, later changes to
     * the caller's lists do not show here, and a null element throws NullPointerException. Null
     * lists stay null.
     */
    public SemanticModelQueryPayload(@Nullable List<ResolvedValue> resolvedValues, @Nullable List<AppliedGlossaryTerm> appliedGlossaryTerms, @Nullable List<String> definitionIssues, @Nullable String sql, @Nullable Boolean success, @Nullable String error) {
        this.resolvedValues = resolvedValues == null ? null : List.copyOf(resolvedValues);
        this.appliedGlossaryTerms = appliedGlossaryTerms == null ? null : List.copyOf(appliedGlossaryTerms);
        this.definitionIssues = definitionIssues == null ? null : List.copyOf(definitionIssues);
        this.sql = sql;
        this.success = success;
        this.error = error;
    }

    public @Nullable String getSql() {
        return sql;
    }

    public @Nullable Boolean getSuccess() {
        return success;
    }

    public @Nullable String getError() {
        return error;
    }

    /**
     * Valid when any list is non-empty, or when SQL is present together with a success flag.
     */
    @Override
    public boolean isValid() {
        return (resolvedValues != null && !resolvedValues.isEmpty()) ||
            (appliedGlossaryTerms != null && !appliedGlossaryTerms.isEmpty()) ||
            (definitionIssues != null && !definitionIssues.isEmpty()) ||
            (StringUtils.isNotBlank(sql) && success != null);
    }

    // -- Nested types -------------------------------------------------------------------------

    /** A free-text filter value matched to a concrete entity attribute. */
    @UIModel
    public static class ResolvedValue {
        /** The value the user wrote. */
        public String original;

        /** The resolved (matched) value in the data. */
        public String resolved;

        /** ID of the entity it resolved to. */
        public String entityId;

        /** Attribute ID within the entity. */
        public String attribute;

        /**
         * Leaves all fields null.
         */
        public ResolvedValue() {}

        public ResolvedValue(String original, String resolved, String entityId, String attribute) {
            this.original = original;
            this.resolved = resolved;
            this.entityId = entityId;
            this.attribute = attribute;
        }
    }

    /** A glossary term applied to a query. */
    @UIModel
    public static class AppliedGlossaryTerm {
        /** The glossary term. */
        public String term;

        /** Optional description of the term. */
        public @Nullable String description;

        /**
         * Leaves term and description null.
         */
        public AppliedGlossaryTerm() {}

        public AppliedGlossaryTerm(String term, @Nullable String description) {
            this.term = term;
            this.description = description;
        }
    }
}
