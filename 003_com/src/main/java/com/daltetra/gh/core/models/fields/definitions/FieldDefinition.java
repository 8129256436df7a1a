/*
 * Abstract base for field definitions: label, description, required flag, list bounds and an
 * optional analysis definition. Type and source are fixed at construction. Subclasses supply
 * accept, which hands the definition to a visitor together with a project key. Equality covers
 * every field but also requires the exact same runtime class, and JSON is read and written through
 * the serializer named in the annotation.
 */
package com.daltetra.gh.core.models.fields.definitions;

import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.serializers.field_definitions.FieldDefinitionSerializer;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Gson uses FieldDefinitionSerializer for this type instead of its reflective field mapping.
 */
@JsonAdapter(FieldDefinitionSerializer.class)
@UIModel
public abstract class FieldDefinition {
    public String                     label;
    public @Nullable String                   description;
    /**
     * fieldType and sourceType are final and assigned only by the constructor, so they cannot
     * change after creation.
     */
    public final FieldType            fieldType;
    public final SourceType           sourceType;
    public boolean                    required;
    public @Nullable ListConfig               listConfig; // only relevant for list types
    public @Nullable AnalysisDefinition       analysisDefinition;

    protected FieldDefinition(FieldType fieldType, SourceType sourceType) {
        this.fieldType = fieldType;
        this.sourceType = sourceType;
    }

    /**
     * Subclasses dispatch to the matching visitor method; projectKey is passed through to the
     * visitor.
     */
    public abstract void accept(IFieldDefinitionVisitor visitor, String projectKey);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Since getClass must match, two different concrete subclasses with identical field values
        // are never equal.
        if (o != null && getClass() == o.getClass()) {
            FieldDefinition that = (FieldDefinition) o;
            return required == that.required && Objects.equals(label, that.label)
                    && Objects.equals(description, that.description) && fieldType == that.fieldType
                    && sourceType == that.sourceType && Objects.equals(listConfig, that.listConfig)
                    && Objects.equals(analysisDefinition, that.analysisDefinition);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, description, fieldType, sourceType, required, listConfig, analysisDefinition);
    }

    /**
     * Either bound may be null; equality and hashing treat two nulls as equal.
     */
    public static class ListConfig {
        public @Nullable Integer cardinalityMin;
        public @Nullable Integer cardinalityMax;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                ListConfig that = (ListConfig) o;
                return Objects.equals(cardinalityMin, that.cardinalityMin)
                        && Objects.equals(cardinalityMax, that.cardinalityMax);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(cardinalityMin, cardinalityMax);
        }
    }
}
