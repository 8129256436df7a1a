/*
 * Declares permission queries over an EffectivePermissionsItem for artifacts, their fields,
 * blueprints and blueprint versions, plus a gate for the blueprint designer. Most permissions come
 * as a has* method that returns a boolean and a check* method that throws DKUSecurityException
 * instead. Methods that take an AuthCtx sit beside _NoLicenseCheck methods that take only the
 * permissions item. Only the two designer checks and checkArtifactCreatePermission declare
 * LicenseLimitException.
 */
package com.daltetra.gh.core.services.roles;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

public interface IGovernPermissionsService {

    /**
     * Non-throwing query about the blueprint designer; the two check methods after it report
     * through LicenseLimitException instead.
     */
    boolean isGovernBlueprintDesignerAllowed();
    void checkGovernBlueprintDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException;
    /**
     * Creation variant of the designer check, which also receives a context string.
     */
    void checkGovernBlueprintDesignerAllowedInCreation(String context) throws LimitsStatusComputer.LicenseLimitException;


    // ARTIFACT READ PERMISSION
    boolean hasArtifactReadPermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem);
    /**
     * Takes no AuthCtx, so the caller supplies nothing but the permissions item.
     */
    boolean hasArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);
    /**
     * Throwing form of the read query: refusal surfaces as DKUSecurityException, and the context
     * string is the only extra input.
     */
    void checkArtifactReadPermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String context) throws DKUSecurityException;
    void checkArtifactReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String context) throws DKUSecurityException;


    // ARTIFACT WRITE PERMISSION
    boolean hasArtifactWritePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem);
    boolean hasArtifactWritePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);
    void checkArtifactWritePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String context) throws DKUSecurityException;


    // ARTIFACT CREATE PERMISSION
    boolean hasArtifactCreatePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem);
    boolean hasArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);
    /**
     * Unlike the AuthCtx read, write and delete checks, this one may also throw
     * LicenseLimitException.
     */
    void checkArtifactCreatePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String context) throws DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    void checkArtifactCreatePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String context) throws DKUSecurityException;


    // ARTIFACT DELETE PERMISSION
    boolean hasArtifactDeletePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem);
    /**
     * Delete has no _NoLicenseCheck form, so a caller needs an AuthCtx to ask about it.
     */
    void checkArtifactDeletePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String context) throws DKUSecurityException;


    // FIELD READ PERMISSION
    boolean hasFieldReadPermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String fieldId);
    /**
     * Field queries take a field id besides the item, so answers can differ between fields of the
     * same artifact.
     */
    boolean hasFieldReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldId);
    /**
     * Field checks throw only DKUSecurityException and take the field id where artifact checks
     * take a context string.
     */
    void checkFieldReadPermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String fieldId) throws DKUSecurityException;


    // FIELD WRITE PERMISSION
    boolean hasFieldWritePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String fieldId);
    boolean hasFieldWritePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldId);
    void checkFieldWritePermission(AuthCtx applicationAuthCtx, EffectivePermissionsItem effectivePermissionsItem, String fieldId) throws DKUSecurityException;
    void checkFieldWritePermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String context) throws DKUSecurityException;
    /**
     * ForWrite pair, throwing and boolean, kept apart from the ForCreate check declared next.
     */
    void checkFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldId) throws DKUSecurityException;
    boolean hasFieldWritePermissionForWrite_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldId);

    /**
     * Writing a field of an artifact being created needs the create permission, not the write one.
     */
    void checkFieldWritePermissionForCreate_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String fieldId) throws DKUSecurityException;

    /**
     * Admin of an artifact: every artifact permission.
     */
    boolean hasArtifactAdminPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem);

    /**
     * A blueprint, or one of its versions, may be read by whoever may read its artifacts.
     */
    void checkBlueprintReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, String blueprintId) throws DKUSecurityException;
    /**
     * Takes a BlueprintVersionId rather than the blueprint's string id.
     */
    void checkBlueprintVersionReadPermission_NoLicenseCheck(EffectivePermissionsItem effectivePermissionsItem, BlueprintVersionId blueprintVersionId) throws DKUSecurityException;

}
