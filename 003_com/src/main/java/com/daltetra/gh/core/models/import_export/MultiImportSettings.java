/*
 * Options that steer how an imported bundle is applied: role validation, custom page visibility,
 * migration path handling, origin version errors and the status given to imported blueprint
 * versions and migration paths. Every field has an initial value, so a bare instance, such as
 * DEFAULT, carries exactly these values.
 */
package com.daltetra.gh.core.models.import_export;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatusImportOptions;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatusImportOptions;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class MultiImportSettings {
  /**
   * Shared by every container whose settings are null, since getSettingsOrDefault hands out this
   * same instance.
   */
  public static MultiImportSettings DEFAULT = new MultiImportSettings(); // Used when a container has no settings
  @UINullable
  public UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior = UsersContainersValidationConfig.ValidationBehavior.EXISTING;
  @UINullable
  public CustomPageVisibilityImportBehavior customPagesVisibility = CustomPageVisibilityImportBehavior.HIDDEN;
  @UINullable
  public BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior = BlueprintVersionExport.MigrationPathImportBehavior.IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION;
  /**
   * Being a primitive boolean, this field holds false unless set and cannot itself be null in
   * Java.
   */
  @UINullable
  public boolean ignoreOriginVersionErrors = false;
  @UINullable
  public BlueprintVersionStatusImportOptions blueprintVersionStatus = BlueprintVersionStatusImportOptions.IMPORTED;
  @UINullable
  public BlueprintVersionMigrationPathStatusImportOptions migrationPathStatus = BlueprintVersionMigrationPathStatusImportOptions.IMPORTED;
}
