/*
 * Checks an enriched artifact against its blueprint version by acting as a visitor: each visit
 * method throws ValidationException on the first broken rule and otherwise returns normally. Each
 * field visit reads the raw value for its field ID from the artifact's field map. It passes that
 * value to validateField, which applies the shared required, list-shape and cardinality checks and
 * runs a per-type FieldValidator that accepts only the Java type matching the definition. Workflow
 * checks also use the artifact's previous state and a workflow service, and are skipped entirely
 * when the service is absent, as with the one-argument constructor.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.artifacts.ArtifactStatus;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ArtifactValidator implements IEnrichedArtifactVisitor {
    /**
     * Artifact being validated; field values, its ID and name, and the blueprint version's
     * workflow and UI definitions are all read from here.
     */
    private final EnrichedArtifact enrichedArtifact;
    /**
     * Null when not supplied; only used to tell whether a workflow step was already ongoing before
     * this change.
     */
    private final @Nullable EnrichedArtifact previousEnrichedArtifact;
    /**
     * When null, visit(ArtifactWorkflow) returns without checking anything.
     */
    private final @Nullable IArtifactWorkflowService artifactWorkflowService;

    /**
     * Leaves both optional collaborators null, so workflow validation is skipped for artifacts
     * checked through this constructor.
     */
    public ArtifactValidator(EnrichedArtifact enrichedArtifact) {
        this(enrichedArtifact, null, null);
    }

    public ArtifactValidator(EnrichedArtifact enrichedArtifact, @Nullable EnrichedArtifact previousEnrichedArtifact, @Nullable IArtifactWorkflowService artifactWorkflowService) {
        this.enrichedArtifact = enrichedArtifact;
        this.previousEnrichedArtifact = previousEnrichedArtifact;
        this.artifactWorkflowService = artifactWorkflowService;
    }

    /**
     * A workflow holds only steps of the blueprint version's workflow definition, and at most one
     * of them is ongoing; a step that was not ongoing before cannot become ongoing while hidden.
     */
    @Override
    public void visit(ArtifactWorkflow workflow) {
        // A null workflow or a missing service skips all three workflow rules, including the
        // blueprint-definition check, which itself needs no service.
        if (workflow == null || artifactWorkflowService == null) {
            return;
        }
        // Step IDs are the workflow map's keys; each must resolve in the blueprint version's
        // workflow definition, so an unknown key fails before any status rule runs.
        for (String stepId : workflow.steps.keySet()) {
            if (enrichedArtifact.blueprintVersion.workflowDefinition.findStepDefinitionById(stepId).isEmpty()) {
                throw new ValidationException("Workflow step '" + stepId + "' is not defined in the blueprint version");
            }
        }
        // Two ongoing steps fail here even if both were already ongoing in the previous artifact.
        if (workflow.steps.values().stream().filter(ArtifactWorkflowStep::isOngoing).count() > 1) {
            throw new ValidationException("Only one workflow step can be ongoing");
        }
        // Visible step IDs are computed once for the whole artifact, not once per step.
        final Set<String> visibleStepIds = artifactWorkflowService.computeVisibleArtifactWorkflowStepIds(enrichedArtifact);
        workflow.steps.forEach((stepId, step) -> {
            // Without a previous artifact, every ongoing step counts as newly started and so must
            // be visible.
            final boolean wasOngoing = previousEnrichedArtifact != null && previousEnrichedArtifact.artifact.getStepStatus(stepId) == ArtifactWorkflowStep.StepStatus.ONGOING;
            // Example: a step that is ongoing now, was not ongoing before and is missing from the
            // visible set throws; the same step already ongoing in the previous artifact passes
            // even while hidden.
            if (step.isOngoing() && !wasOngoing && !visibleStepIds.contains(stepId)) {
                throw new ValidationException("Workflow step '" + stepId + "' is not visible and cannot be started");
            }
        });
    }

    /**
     * The visited blueprint version is not read; this hook checks that the artifact's own ID has a
     * valid format and that its name is not blank.
     */
    @Override
    public void visit(BlueprintVersion blueprintVersion) {
        if (!IdentifiersUtils.isValidArtifactId(enrichedArtifact.artifact.id)) {
            throw new ValidationException("Invalid artifact ID: " + enrichedArtifact.artifact.id);
        }
        if (StringUtils.isBlank(enrichedArtifact.artifact.name)) {
            throw new ValidationException("Artifact name is required");
        }
    }

    @Override
    public void visit(StoredBooleanFieldDefinition fieldDefinition, String fieldId) {
        // A null result is treated by validateField as an unset value.
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        // Only Boolean values are accepted; a Double or String reaches the FieldValidator defaults
        // and throws an invalid-type error.
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(Boolean fieldValue) {
                // Nothing to validate
            }
        });
    }

    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(String fieldValue) {
                // Blank values, and definitions without a category list, pass; otherwise the value
                // must equal one of the listed categories.
                if (StringUtils.isNotBlank(fieldValue) && (fieldDefinition.categories != null) && !fieldDefinition.categories.contains(fieldValue)) {
                    throw new ValidationException("'" + fieldValue + "' for field ID '" + fieldId + "' is not a valid category");
                }
            }
        });
    }

    @Override
    public void visit(StoredDateFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            // The parser is chosen by shape: exactly 10 characters means a plain ISO local date, a
            // '[' means a zoned date-time with a bracketed region, and anything else must be an
            // offset date-time, such as one ending in Z or +02:00.
            @Override
            public void visit(String fieldValue) {
                // ISO date format validation
                if (fieldValue != null) {
                    try {
                        if (fieldValue.length() == 10) { // Only date
                            LocalDate.parse(fieldValue);
                        } else if (fieldValue.contains("[")) {
                            ZonedDateTime.parse(fieldValue);
                        } else {
                            OffsetDateTime.parse(fieldValue);
                        }
                    } catch (DateTimeParseException e) {
                        // The parse error is kept as the cause, so the parser's detail on where
                        // the text failed stays available.
                        throw new ValidationException("Field ID '" + fieldId + "' has incorrect ISO date format : " + fieldValue, e);
                    }
                }
            }
        });
    }

    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            // Bounds are optional and inclusive: with min 0 and max 10, a value of 10 passes, 10.5
            // fails the max check and -1 fails the min check.
            @Override
            public void visit(Double fieldValue) {
                // Min/Max value validation
                if ((fieldDefinition.min != null) && (fieldValue != null) && (fieldValue < fieldDefinition.min)) {
                    throw new ValidationException("Input value is below min: " + fieldDefinition.min);
                }
                if ((fieldDefinition.max != null) && (fieldValue != null) && (fieldValue > fieldDefinition.max)) {
                    throw new ValidationException("Input value is above max: " + fieldDefinition.max);
                }
            }
        });
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        // Any String passes; only the shared required, list and type checks apply.
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(String fieldValue) {
                // Nothing to validate
            }
        });
    }

    @Override
    public void visit(StoredTextFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(String fieldValue) {
                // Nothing to validate except required
                if (fieldDefinition.required && StringUtils.isBlank(fieldValue)) {
                    // validateField rejects only a null value for required fields, so this catches
                    // required text that is empty or whitespace only.
                    throw new ValidationException("Field ID '" + fieldId + "' is required");
                }
            }
        });
    }

    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        // Any String passes; only the shared required, list and type checks apply.
        validateField(fieldId, fieldValue, fieldDefinition, new FieldValidator() {
            @Override
            public void visit(String filename) {
                // Nothing to validate
            }
        });
    }

    @Override
    public void visit(ArtifactStatus artifactStatus) {
        // With no workflow definition or an empty step list, the status must not name a step; a
        // blank stepId is accepted.
        if (!(enrichedArtifact.blueprintVersion.workflowDefinition != null && enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.size() != 0) && StringUtils.isNotBlank(artifactStatus.stepId)) {
            throw new ValidationException("Invalid artifact status: stepId is set while there is no steps in the blueprintVersion." + "  artifactId: " + enrichedArtifact.artifact.id + " stepId: " + artifactStatus.stepId);
        }
        // With at least one step defined, the stepId must be non-blank and must be a key of the UI
        // definition's step map, which is checked instead of the workflow definition.
        if ((enrichedArtifact.blueprintVersion.workflowDefinition != null && enrichedArtifact.blueprintVersion.workflowDefinition.stepDefinitions.size() != 0) &&
                (StringUtils.isBlank(artifactStatus.stepId) || !enrichedArtifact.blueprintVersion.uiDefinition.uiStepDefinitions.containsKey(artifactStatus.stepId))) {
            throw new ValidationException("Invalid artifact status: stepId is not a valid step." + "  artifactId: " + enrichedArtifact.artifact.id + " stepId: " + artifactStatus.stepId);
        }
    }

    /**
     * Checks run in a fixed order: required-null first, then scalar-versus-list shape, then the
     * per-type validator, then list cardinality; the first failure stops the rest.
     */
    private void validateField(String fieldId, Object fieldValue, FieldDefinition fieldDefinition, FieldValidator fieldValidator) {
        // Required validation
        if (fieldDefinition.required && fieldValue == null) {
            throw new ValidationException("Field ID '" + fieldId + "' is required");
        }
        if (fieldValue != null) {
            // A non-list value for a field that has a list configuration is rejected, for example
            // a single string where a list of strings is configured.
            if (!(fieldValue instanceof List)) {
                FieldDefinition.ListConfig listConfig = fieldDefinition.listConfig;
                if (listConfig != null) {
                    throw new ValidationException("Field `" + fieldId + "` is a list. ");
                }
            }
            // Runs the field-specific validator; a value type that validator does not override
            // ends in FieldValidator's invalid-type exception.
            fieldValidator.visit(fieldValue);
        }

        // Only the List case is overridden here: a list value requires a list configuration, and
        // its size must sit inside the configured bounds.
        new IFieldAndListValueVisitor() {
            @Override
            public void visit(List<Object> fieldValue) {
                // Cardinality bounds are inclusive: with cardinalityMin 1 and cardinalityMax 3, an
                // empty list and a four-element list both fail, while one to three elements pass.
                int size = fieldValue.size();
                FieldDefinition.ListConfig listConfig = fieldDefinition.listConfig;
                if (listConfig == null) {
                    throw new ValidationException("Field `" + fieldId + "` is not a list. ");
                } else {
                    // Cardinality min/max validation: if the field value is a list, verify min/max cardinality
                    if (listConfig.cardinalityMin != null && size < listConfig.cardinalityMin) {
                        throw new ValidationException("Field `" + fieldId + "` size is lower than the minimum allowed: " + listConfig.cardinalityMin);
                    }

                    if (listConfig.cardinalityMax != null && size > listConfig.cardinalityMax) {
                        throw new ValidationException("Field `" + fieldId + "` size is greater than the maximum allowed: " + listConfig.cardinalityMax);
                    }
                }
            }
        }.visit(fieldValue);
    }

    /**
     * Base validator that rejects every scalar type. Each field visit subclasses it and overrides
     * only the type its definition stores, so any other type fails with a message naming the type
     * received.
     */
    private static class FieldValidator implements IFieldAndListValueVisitor {
        @Override
        public void visit(Boolean fieldValue) {
            throw new ValidationException("Invalid type for field value: boolean");
        }

        @Override
        public void visit(Double fieldValue) {
            throw new ValidationException("Invalid type for field value: double");
        }

        @Override
        public void visit(String fieldValue) {
            throw new ValidationException("Invalid type for field value: string");
        }
    }
}
