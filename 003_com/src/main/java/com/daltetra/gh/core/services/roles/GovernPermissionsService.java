/*
 * Answers license and role-permission questions for artifacts, their fields and blueprints. Most
 * questions come in paired forms: a has method that turns any denial into false, a check method
 * that throws UnauthorizedException or lets the license exception propagate, and _NoLicenseCheck
 * variants that consult only the EffectivePermissionsItem. Read-type operations use the read
 * license check; write, create and delete use the write license check, and creation also checks
 * the user quota inside a short read transaction. Field answers combine the artifact-level bit
 * with the per-field entry, and a field absent from the map is denied.
 */
package com.daltetra.gh.core.services.roles;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernPermissionsService implements IGovernPermissionsService {

  @Autowired
  private LicenseEnforcementService licenseEnforcementService;

  /**
   * Used only to open the read transactions that the user quota checks run inside.
   */
  @Autowired
  private TransactionService transactionService;

  // Blueprint Designer

  @Override
  public boolean isGovernBlueprintDesignerAllowed() {
    return licenseEnforcementService.isGovernBlueprintDesignerAllowed();
  }

  @Override
  public void checkGovernBlueprintDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException {
    licenseEnforcementService.checkGovernBlueprintDesignerAllowed();
  }

  /**
   * Same designer check as above, plus a user quota check for creation; explanation is handed to
   * the quota check as its description.
   */
  @Override
  public void checkGovernBlueprintDesignerAllowedInCreation(String explanation) throws LimitsStatusComputer.LicenseLimitException {
    licenseEnforcementService.checkGovernBlueprintDesignerAllowed();
    // The quota check runs inside its own read transaction, closed by try-with-resources as soon
    // as the check returns or throws.
    try (Transaction t = transactionService.beginRead()) {
      licenseEnforcementService.checkUsersOverQuota(explanation);
    }
  }

  // Artifact List

  @Override
  public boolean hasArtifactReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
    // First, a quick check on license
    try {
      // A license refusal is swallowed and reported as false, so has methods never throw
      // DKUSecurityException.
      licenseEnforcementService.checkReadGovernAllowed(authCtx);
    } catch (DKUSecurityException e) {
      return false;
    }

    return epi.artifactPermissionsItem.hasReadPermission();
  }

  @Override
  public boolean hasArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem epi) {
    return epi.artifactPermissionsItem.hasReadPermission();
  }

  @Override
  public void checkArtifactReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
    // The license check comes first, so an unlicensed caller gets the license exception rather
    // than the artifact-read-denied one.
    licenseEnforcementService.checkReadGovernAllowed(authCtx);

    if (!epi.artifactPermissionsItem.hasReadPermission()) {
      throw new UnauthorizedException("Permission denied: unable to read item: " + artifactId, "artifact-read-denied");
    }
  }

  @Override
  public void checkArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
    if (!epi.artifactPermissionsItem.hasReadPermission()) {
      throw new UnauthorizedException("Permission denied: unable to read item: " + artifactId, "artifact-read-denied");
    }
  }

  @Override
  public boolean hasArtifactWritePermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
    // First, a quick check on license
    try {
      // Write access is gated by the write license, not the read one.
      licenseEnforcementService.checkWriteGovernAllowed(authCtx);
    } catch (DKUSecurityException e) {
      return false;
    }
    
    return epi.artifactPermissionsItem.hasWritePermission();
  }

  @Override
  public boolean hasArtifactWritePermission_NoLicenseCheck(EffectivePermissionsItem epi) {
    return epi.artifactPermissionsItem.hasWritePermission();
  }

  @Override
  public void checkArtifactWritePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
    licenseEnforcementService.checkWriteGovernAllowed(authCtx);

    if (!epi.artifactPermissionsItem.hasWritePermission()) {
      throw new UnauthorizedException("Permission denied: unable to write item: " + artifactId, "artifact-write-denied");
    }
  }

  @Override
  public boolean hasArtifactCreatePermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
    // First, a quick check on licence
    try {
      // Create uses the write license check and then the user quota check; either failure makes
      // the answer false.
      licenseEnforcementService.checkWriteGovernAllowed(authCtx);

      // Then check number of users over licence quota
      try (Transaction t = transactionService.beginRead()) {
        licenseEnforcementService.checkUsersOverQuota("create item");
      }
    } catch (DKUSecurityException | LimitsStatusComputer.LicenseLimitException e) {
      // Both the license exception and the quota exception are caught, so this method only ever
      // returns a boolean.
      return false;
    }

    return epi.artifactPermissionsItem.hasCreatePermission();
  }

  @Override
  public boolean hasArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem epi) {
    return epi.artifactPermissionsItem.hasCreatePermission();
  }

  /**
   * Same steps as hasArtifactCreatePermission, but failures propagate: the license and quota
   * exceptions from the enforcement service, then UnauthorizedException naming the blueprint.
   */
  @Override
  public void checkArtifactCreatePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String blueprintId) throws DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
    licenseEnforcementService.checkWriteGovernAllowed(authCtx);

    try (Transaction t = transactionService.beginRead()) {
      licenseEnforcementService.checkUsersOverQuota("create item");
    }

    // The role check is last, so a caller over quota is refused even when the role would allow
    // creation.
    if (!epi.artifactPermissionsItem.hasCreatePermission()) {
      throw new UnauthorizedException("Permission denied: unable to create item of type: " + blueprintId, "artifact-create-denied");
    }
  }

  @Override
  public void checkArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem epi, String blueprintId) throws DKUSecurityException {
    if (!epi.artifactPermissionsItem.hasCreatePermission()) {
      throw new UnauthorizedException("Permission denied: unable to create item of type: " + blueprintId, "artifact-create-denied");
    }
  }

  @Override
  public boolean hasArtifactDeletePermission(AuthCtx authCtx, EffectivePermissionsItem epi) {
    // First, a quick check on license
    try {
      licenseEnforcementService.checkWriteGovernAllowed(authCtx);
    } catch (DKUSecurityException e) {
      return false;
    }

    return epi.artifactPermissionsItem.hasDeletePermission();
  }

  /**
   * Deletion is gated by the write license; there is no separate delete license check.
   */
  @Override
  public void checkArtifactDeletePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String artifactId) throws DKUSecurityException {
    licenseEnforcementService.checkWriteGovernAllowed(authCtx);

    if (!epi.artifactPermissionsItem.hasDeletePermission()) {
      throw new UnauthorizedException("Permission denied: unable to delete item " + artifactId, "artifact-delete-denied");
    }
  }

  // Artifact - Field permissions

  @Override
  public boolean hasFieldReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) {
    // First, a quick check on licence
    try {
      licenseEnforcementService.checkReadGovernAllowed(authCtx);
    } catch (DKUSecurityException e) {
      return false;
    }

    // Field read goes through the private helper, which also requires read on the whole artifact.
    return hasFieldReadPermissionNoLicenseCheck(epi, fieldId);
  }

  @Override
  public boolean hasFieldReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
    return hasFieldReadPermissionNoLicenseCheck(epi, fieldId);
  }

  @Override
  public void checkFieldReadPermission(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
    licenseEnforcementService.checkReadGovernAllowed(authCtx);

    if (!hasFieldReadPermissionNoLicenseCheck(epi, fieldId)) {
      throw new UnauthorizedException("Permission denied: unable to read field " + fieldId, "artifact-field-read-denied");
    }
  }

  /**
   * Field read needs both artifact-level read and a field entry that grants read; for example,
   * artifact read true but no entry for fieldId gives false.
   */
  private boolean hasFieldReadPermissionNoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
    if (!epi.artifactPermissionsItem.hasReadPermission()) {
      return false;
    }

    FieldPermissionsItem field = epi.fieldPermissionsItems.get(fieldId);
    // A field missing from fieldPermissionsItems is denied rather than inheriting the artifact
    // permission.
    return field != null && field.hasReadPermission();
  }

  @Override
  public boolean hasFieldWritePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) {
    // First, a quick check on licence
    try {
      licenseEnforcementService.checkWriteGovernAllowed(authCtx);
    } catch (DKUSecurityException e) {
      return false;
    }

    // Field write shares the helper below, which requires artifact-level write as well as field
    // write.
    return hasFieldWritePermissionNoLicenseCheck(epi, fieldId);
  }

  @Override
  public boolean hasFieldWritePermission_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
    return hasFieldWritePermissionNoLicenseCheck(epi, fieldId);
  }

  @Override
  public void checkFieldWritePermission(AuthCtx authCtx, EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
    licenseEnforcementService.checkWriteGovernAllowed(authCtx);

    if (!hasFieldWritePermissionNoLicenseCheck(epi, fieldId)) {
      throw new UnauthorizedException("Permission denied: unable to write field " + fieldId, "artifact-field-write-denied");
    }
  }

  @Override
  public void checkFieldWritePermission_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
    if (!hasFieldWritePermissionNoLicenseCheck(epi, fieldId)) {
      throw new UnauthorizedException("Permission denied: unable to write field " + fieldId, "artifact-field-write-denied");
    }
  }

  /**
   * For writing into an existing artifact this is the plain field write check: artifact write plus
   * field write.
   */
  @Override
  public void checkFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
    checkFieldWritePermission_NoLicenseCheck(epi, fieldId);
  }

  @Override
  public boolean hasFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
    return hasFieldWritePermissionNoLicenseCheck(epi, fieldId);
  }

  /**
   * Unlike the write variant, creation needs the artifact create bit instead of artifact write,
   * still combined with write on the field entry; a field absent from the map is denied.
   */
  @Override
  public void checkFieldWritePermissionForCreate_NoLicenseCheck(EffectivePermissionsItem epi, String fieldId) throws DKUSecurityException {
    FieldPermissionsItem field = epi.fieldPermissionsItems.get(fieldId);
    if (!epi.artifactPermissionsItem.hasCreatePermission() || field == null || !field.hasWritePermission()) {
      throw new UnauthorizedException("Permission denied: unable to write field " + fieldId, "artifact-field-write-denied");
    }
  }

  /**
   * Admin permission on an artifact means every artifact permission is granted.
   */
  @Override
  public boolean hasArtifactAdminPermission_NoLicenseCheck(EffectivePermissionsItem epi) {
    return epi.artifactPermissionsItem.hasAllPermissions();
  }

  /**
   * Blueprint read reuses the artifact read bit of the EffectivePermissionsItem, checked without
   * any license check.
   */
  @Override
  public void checkBlueprintReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, String blueprintId) throws DKUSecurityException {
    if (!epi.artifactPermissionsItem.hasReadPermission()) {
      throw new UnauthorizedException("Permission denied: unable to read blueprint: " + blueprintId, "blueprint-read-denied");
    }
  }

  /**
   * Same rule as blueprint read, applied to one blueprint version; the version id is only used in
   * the error message.
   */
  @Override
  public void checkBlueprintVersionReadPermission_NoLicenseCheck(EffectivePermissionsItem epi, BlueprintVersionId blueprintVersionId) throws DKUSecurityException {
    if (!epi.artifactPermissionsItem.hasReadPermission()) {
      throw new UnauthorizedException("Permission denied: unable to read blueprint version: " + blueprintVersionId, "blueprint-version-read-denied");
    }
  }

  /**
   * Public helper shared by every field write method above except the creation variant; it answers
   * false when the artifact itself is not writable.
   */
  public boolean hasFieldWritePermissionNoLicenseCheck(EffectivePermissionsItem epi, String fieldId) {
    if (!epi.artifactPermissionsItem.hasWritePermission()) {
      return false;
    }

    // As with reads, a missing field entry means no write permission.
    FieldPermissionsItem field = epi.fieldPermissionsItems.get(fieldId);
    return field != null && field.hasWritePermission();
  }
}
