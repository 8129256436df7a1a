/*
 * Visitor that checks the shape of an artifact search filter tree, failing through
 * ValidatorUtils.validateThat at the first broken rule. Both shouldVisit hooks return true, which
 * asks the traversal to descend into nested artifact filters and field logics; the field logic
 * checks are inherited from FieldLogicValidator. Each visit method handles one filter kind.
 * Identifier lists are checked item by item for format, single-condition filters require their
 * condition, conditionType or status, and the typed-field-or filter requires each present
 * sub-filter to match its expected field type and the root fieldId.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.util.Objects;

public class ArtifactFilterValidator extends FieldLogicValidator implements ArtifactFilter.IArtifactFilterVisitor{

  @Override
  public boolean shouldVisitChildrenArtifactFilters() {
    return true;
  }

  @Override
  public boolean shouldVisitChildrenFieldLogics() {
    return true;
  }

  /**
   * Checks every ID in the list, so an empty list passes, and the message names the first invalid
   * ID found.
   */
  @Override
  public void visit(ArtifactFilter.BlueprintsArtifactFilter blueprintsArtifactFilter) {
    for (String blueprintId : blueprintsArtifactFilter.blueprintIds) {
      ValidatorUtils.validateThat(
          IdentifiersUtils.isValidBlueprintId(blueprintId),
          "Invalid blueprintId: " + blueprintId + " provided in 'blueprintIds' on filter of type 'blueprints'"
      );
    }
  }

  /**
   * An indexed loop lets the message point at the failing entry; for example, an invalid versionId
   * in entry 2 reports 'blueprintVersionIds.2.versionId'. In each entry, blueprintId is checked
   * before versionId.
   */
  @Override
  public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {
    for (int i = 0; i < blueprintVersionArtifactFilter.blueprintVersionIds.size(); i++) {
      BlueprintVersionId bpId = blueprintVersionArtifactFilter.blueprintVersionIds.get(i);
      ValidatorUtils.validateThat(
          IdentifiersUtils.isValidBlueprintId(bpId.blueprintId),
          "Field invalid: 'blueprintVersionIds." + i + ".blueprintId: " + bpId.blueprintId + ", on filter of type 'blueprintVersions'"
      );
      ValidatorUtils.validateThat(
          IdentifiersUtils.isValidBlueprintVersionId(bpId.versionId),
          "Field invalid: 'blueprintVersionIds." + i + ".versionId: " + bpId.versionId + ", on filter of type 'blueprintVersions'"
      );
    }
  }

  /**
   * Applies the same per-item check as the blueprints filter, but uses the artifact ID format
   * rule.
   */
  @Override
  public void visit(ArtifactFilter.ArtifactsArtifactFilter artifactsArtifactFilter) {
    for (String artifactId : artifactsArtifactFilter.artifactIds) {
      ValidatorUtils.validateThat(
          IdentifiersUtils.isValidArtifactId(artifactId),
          "Invalid artifactId: " + artifactId + " provided in 'artifactIds' on filter of type 'artifacts'"
      );
    }
  }

  /**
   * Only the presence of the condition is checked; its content is not inspected by this method.
   */
  @Override
  public void visit(ArtifactFilter.ArtifactIdFilter artifactIdFilter) {
    ValidatorUtils.validateThat(
        artifactIdFilter.condition != null,
        "Field required: 'condition', on filter of type 'id-as-text'"
    );
  }

  @Override
  public void visit(ArtifactFilter.ArtifactNameFilter artifactNameFilter) {
    ValidatorUtils.validateThat(
        artifactNameFilter.condition != null,
        "Field required: 'condition', on filter of type 'name'"
    );
  }

  /**
   * Only conditionType is required; the other fields of this filter are not checked by this
   * method.
   */
  @Override
  public void visit(ArtifactFilter.FieldValueArtifactFilter fieldValueArtifactFilter) {
    ValidatorUtils.validateThat(
        fieldValueArtifactFilter.conditionType != null,
        "Field required: 'conditionType', on filter of type 'field'"
    );
  }

  /**
   * Both fieldId and fieldLogic are required, and fieldId is checked first.
   */
  @Override
  public void visit(ArtifactFilter.TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {
    ValidatorUtils.validateThat(
        typedFieldValueArtifactFilter.fieldId != null,
        "Field required: 'fieldId', on filter of type 'typed-field'"
    );
    ValidatorUtils.validateThat(
        typedFieldValueArtifactFilter.fieldLogic != null,
        "Field required: 'fieldLogic', on filter of type 'typed-field'"
    );
  }

  @Override
  public void visit(ArtifactFilter.WorkflowStepArtifactFilter workflowStepArtifactFilter) {
    ValidatorUtils.validateThat(
        workflowStepArtifactFilter.status != null,
        "Field required: 'status', on filter of type 'workflow-step'"
    );
  }

  @Override
  public void visit(ArtifactFilter.SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
    ValidatorUtils.validateThat(
        signoffStatusArtifactFilter.status != null,
        "Field required: 'status', on filter of type 'signoff'"
    );
  }

  /**
   * fieldId is required. Each sub-filter is optional, but any present one must declare its
   * expected FieldType and repeat the root fieldId. For example, with root fieldId f1, a
   * numberFilter whose field type is TEXT fails the type check before its fieldId is compared.
   */
  @Override
  public void visit(ArtifactFilter.TypedFieldOrArtifactFilter typedFieldOrArtifactFilter) {
    ValidatorUtils.validateThat(
        typedFieldOrArtifactFilter.fieldId != null,
        "Field required: 'fieldId', on filter of type 'typed-field-or'"
    );

    // Sub-filters are checked in a fixed order (text, number, category, date, reference, boolean,
    // plaintext), so the first failing one in that order supplies the error.
    if (typedFieldOrArtifactFilter.textFilter != null) {
      ValidatorUtils.validateThat(typedFieldOrArtifactFilter.textFilter.getFieldType() == FieldType.TEXT, "'textFilter' must only contain Text field logic");
      // Because the root fieldId is already known to be non-null, Objects.equals fails here for a
      // null sub-filter fieldId.
      ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.textFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'textFilter' must have same fieldId as root fieldId");
    }
    if (typedFieldOrArtifactFilter.numberFilter != null) {
      ValidatorUtils.validateThat(typedFieldOrArtifactFilter.numberFilter.getFieldType() == FieldType.NUMBER, "'numberFilter' must only contain Number field logic");
      ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.numberFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'numberFilter' must have same fieldId as root fieldId");
    }
    if (typedFieldOrArtifactFilter.categoryFilter != null) {
      ValidatorUtils.validateThat(typedFieldOrArtifactFilter.categoryFilter.getFieldType() == FieldType.CATEGORY, "'categoryFilter' must only contain Category field logic");
      ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.categoryFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'categoryFilter' must have same fieldId as root fieldId");
    }
    if (typedFieldOrArtifactFilter.dateFilter != null) {
      ValidatorUtils.validateThat(typedFieldOrArtifactFilter.dateFilter.getFieldType() == FieldType.DATE, "'dateFilter' must only contain Date field logic");
      ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.dateFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'dateFilter' must have same fieldId as root fieldId");
    }
    if (typedFieldOrArtifactFilter.referenceFilter != null) {
      ValidatorUtils.validateThat(typedFieldOrArtifactFilter.referenceFilter.getFieldType() == FieldType.REFERENCE, "'referenceFilter' must only contain Reference field logic");
      ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.referenceFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'referenceFilter' must have same fieldId as root fieldId");
    }
    if (typedFieldOrArtifactFilter.booleanFilter != null) {
      ValidatorUtils.validateThat(typedFieldOrArtifactFilter.booleanFilter.getFieldType() == FieldType.BOOLEAN, "'booleanFilter' must only contain Boolean field logic");
      ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.booleanFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'booleanFilter' must have same fieldId as root fieldId");
    }
    if (typedFieldOrArtifactFilter.plaintextFilter != null) {
      // only the fieldId is checked for the plaintext filter
      ValidatorUtils.validateThat(Objects.equals(typedFieldOrArtifactFilter.plaintextFilter.fieldId, typedFieldOrArtifactFilter.fieldId), "'plaintextFilter' must have same fieldId as root fieldId");
    }
  }
}
