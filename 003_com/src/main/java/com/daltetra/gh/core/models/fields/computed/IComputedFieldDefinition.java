package com.daltetra.gh.core.models.fields.computed;

/**
 * Marks the field definitions whose values are computed (source type COMPUTE) instead of
 * stored on the artifact.
 */
public interface IComputedFieldDefinition {
}
