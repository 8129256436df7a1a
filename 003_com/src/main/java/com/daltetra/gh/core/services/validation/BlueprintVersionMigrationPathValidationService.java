/*
 * Checks a blueprint version migration path in three stages: required fields and identifier
 * formats, then that both referenced blueprint versions exist in storage, then that both belong to
 * the same blueprint. Each rule goes through ValidatorUtils.validateThat, which the catch below
 * shows signals failure with a ValidationException, so the first failing rule ends the call with
 * its message. Existence failures are rethrown as MissingReferenceException with the original
 * message and cause.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.validation.errors.MissingReferenceException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionMigrationPathValidationService implements IBlueprintVersionMigrationPathValidationService {
  @Autowired
  private IBlueprintVersionDAO blueprintVersionDAO;

  @Override
  public void validateMigrationPath(BlueprintVersionMigrationPath blueprintVersionMigrationPath)
      throws IOException {
    ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionMigrationPath.id),
        "blueprintVersionMigrationPath.id is required");
    ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintVersionMigrationPathId(blueprintVersionMigrationPath.id),
        "Invalid migration path ID: " + blueprintVersionMigrationPath.id);
    ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionMigrationPath.name),
        "blueprintVersionMigrationPath.name is required");
    ValidatorUtils.validateThat(blueprintVersionMigrationPath.status != null,
        "blueprintVersionMigrationPath.status is required");
    ValidatorUtils.validateThat(blueprintVersionMigrationPath.blueprintVersionIdTo != null,
        "Target blueprint version ID is required");
    ValidatorUtils.validateThat(blueprintVersionMigrationPath.blueprintVersionIdFrom != null,
        "Source blueprint version ID is required");

    // The null checks above must stay first, because validateBlueprintVersionId dereferences both
    // IDs and would otherwise turn a missing ID into a NullPointerException.
    validateBlueprintVersionId(blueprintVersionMigrationPath.blueprintVersionIdTo);
    validateBlueprintVersionId(blueprintVersionMigrationPath.blueprintVersionIdFrom);

    // Storage is queried only after both IDs have passed the format checks, and the source version
    // is looked up before the target.
    try {
      ValidatorUtils.validateThat(blueprintVersionDAO.exists(blueprintVersionMigrationPath.blueprintVersionIdFrom),
          "Source blueprint version target does not exists");
      ValidatorUtils.validateThat(blueprintVersionDAO.exists(blueprintVersionMigrationPath.blueprintVersionIdTo),
          "Target blueprint version target does not exists");
    } catch (ValidationException e) {
      // Only the ValidationException from these two checks is converted; an IOException from
      // exists propagates unchanged, as the method declares.
      throw new MissingReferenceException(e.getMessage(), e);
    }
    // Runs last and compares only the blueprintId parts, so a path between any two versions of one
    // blueprint passes this rule.
    ValidatorUtils.validateThat(Objects.equals(blueprintVersionMigrationPath.blueprintVersionIdTo.blueprintId,
        blueprintVersionMigrationPath.blueprintVersionIdFrom.blueprintId),
        "Cannot create a migration path between different blueprints");
  }

  /**
   * Checks the version part before the blueprint part of one ID, and the message names whichever
   * part failed along with its value.
   */
  private void validateBlueprintVersionId(BlueprintVersionId blueprintVersionId) {
    ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintVersionId(blueprintVersionId.versionId),
        "Invalid referenced blueprint version ID: " + blueprintVersionId.versionId
    );
    ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintId(blueprintVersionId.blueprintId),
        "Invalid referenced blueprint ID: " + blueprintVersionId.blueprintId
    );
  }
}
