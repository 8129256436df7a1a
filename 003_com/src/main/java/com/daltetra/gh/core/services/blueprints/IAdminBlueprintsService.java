/*
 * Declares the admin operations on blueprints and their versions: create, save, delete, read and
 * list, several import paths, and a count of a version's artifacts. Most non-void results are
 * UI-side models (UIBlueprint, UIBlueprintVersion) rather than stored ones. The _NoCheck import
 * variants take the same parameters as their checked counterparts, except that
 * importBlueprint_NoCheck drops the AuthCtx. importBlueprintVersion_NoCheck keeps the AuthCtx and
 * still declares DKUSecurityException.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatusImportOptions;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionWithOriginVersionIdAndSignoffConfigurations;
import com.daltetra.gh.core.models.blueprints.BlueprintWithVersions;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Admin operations on blueprints and blueprint versions. Write paths also declare
 * LicenseLimitException, and reads do not.
 */
public interface IAdminBlueprintsService {

    /**
     * The identifier for the new blueprint comes from newIdentifier, passed separately from the
     * blueprint object.
     */
    UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String newIdentifier) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Imports a blueprint together with its versions in one call; rolesImportValidationBehavior is
     * the validation behavior passed in for role references during that import.
     */
    UIBlueprint importBlueprintWithVersions(AuthCtx authCtx, BlueprintWithVersions blueprintWithVersions, ValidationBehavior rolesImportValidationBehavior) throws DKUSecurityException, IOException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Takes a whole Blueprint object; unlike createBlueprint, there is no separate identifier
     * argument.
     */
    UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, UnauthorizedException;

    /**
     * This overload takes a version bundled with its origin version id and sign-off
     * configurations, and returns the imported version as a UI model.
     */
    UIBlueprintVersion importBlueprintVersion(AuthCtx authCtx, BlueprintVersionWithOriginVersionIdAndSignoffConfigurations blueprintVersionWithOriginVersionIdAndSignoffConfigurations, boolean ignoreOriginVersionErrors, ValidationBehavior rolesImportValidationBehavior) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * pluginId may be null and is passed together with importSource; upsert selects whether an
     * existing blueprint may be written over rather than only created.
     */
    void importBlueprint(AuthCtx authCtx, Blueprint blueprint, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException;

    /**
     * Same parameters as importBlueprint minus the AuthCtx, and only IOException is declared.
     */
    void importBlueprint_NoCheck(Blueprint blueprint, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException;

    /**
     * The export-based overload takes status import options, an import source, an optional plugin
     * id and an upsert flag, and returns nothing.
     */
    void importBlueprintVersion(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean ignoreOriginVersionErrors, ValidationBehavior rolesImportValidationBehavior,
            BlueprintVersionStatusImportOptions blueprintVersionStatus, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    void importBlueprintVersion_NoCheck(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean ignoreOriginVersionErrors, ValidationBehavior rolesImportValidationBehavior,
            BlueprintVersionStatusImportOptions blueprintVersionStatus, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Both name and originVersionId may be null; newIdentifier supplies the new version's
     * identifier under blueprintId.
     */
    UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx, String blueprintId, String newIdentifier, @Nullable String name, @Nullable String originVersionId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * dangerZoneAccepted is a caller-supplied flag passed along with the version being saved.
     */
    UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Changes only the status, addressing the version by BlueprintVersionId rather than passing a
     * full version object.
     */
    UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, UnauthorizedException;

    /**
     * Lists versions across all blueprints; the next method narrows the list to one blueprint id.
     */
    List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, UnauthorizedException;

    List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;

    /**
     * The number of artifacts, archived ones included, on this blueprint version.
     */
    long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, UnauthorizedException;
}
