/*
 * Holds the severity to report when an item is missing, the severity for a definition mismatch,
 * and a hint, with value-based equality and hashing over all three fields.
 */
package com.daltetra.gh.core.models.analysis;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class AnalysisDefinition {

    public InfoMessage.@Nullable Severity missing;

    public InfoMessage.@Nullable Severity definitionMismatch;

    public @Nullable String hint;

    /**
     * The parameters are not annotated nullable, although the fields are.
     */
    public static AnalysisDefinition build(InfoMessage.Severity missing, InfoMessage.Severity definitionMismatch, String hint) {
        AnalysisDefinition def = new AnalysisDefinition();
        def.hint = hint;
        def.missing = missing;
        def.definitionMismatch = definitionMismatch;
        return def;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnalysisDefinition that = (AnalysisDefinition) o;
        // Severities are enum constants, so == is enough; the hint needs null-safe comparison.
        return missing == that.missing &&
                definitionMismatch == that.definitionMismatch &&
                Objects.equals(hint, that.hint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(missing, definitionMismatch, hint);
    }
}
