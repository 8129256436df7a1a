package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatusImportOptions;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Admin operations on blueprints and blueprint versions. Methods that take an AuthCtx declare
 * DKUSecurityException. Write paths also declare LicenseLimitException, and reads and exports do
 * not.
 */
public interface IAdminBlueprintsService {

    UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String identifier) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * pluginId may be null. upsert is passed on unchanged to the import logic.
     */
    String importBlueprint(AuthCtx authCtx, Blueprint blueprint, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * Unlike importBlueprint, this variant takes no AuthCtx and declares neither
     * DKUSecurityException nor LicenseLimitException.
     */
    String importBlueprint_NoCheck(Blueprint blueprint, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException;
    MultiExportContainer exportBlueprintWithVersions(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;
    UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;
    List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException;

    /**
     * The checked variant takes a blueprintId. importBlueprintVersion_NoCheck takes a nullable
     * pluginId in its place, so one cannot simply be swapped for the other.
     */
    BlueprintVersionId importBlueprintVersion(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean enableRecipes, UsersContainersValidationConfig.ValidationBehavior validationBehavior, BlueprintVersionStatusImportOptions blueprintVersionStatusImportOptions, ImportSource importSource, String blueprintId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * This variant still takes an AuthCtx and declares DKUSecurityException and
     * LicenseLimitException, even though it is named _NoCheck.
     */
    BlueprintVersionId importBlueprintVersion_NoCheck(AuthCtx authCtx, BlueprintVersionExport blueprintVersionExport, boolean enableRecipes, UsersContainersValidationConfig.ValidationBehavior validationBehavior, BlueprintVersionStatusImportOptions blueprintVersionStatusImportOptions, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    MultiExportContainer exportBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;
    /**
     * description, InitiatedFromBlueprintVersion and iconSettings may all be null. The label is
     * required.
     */
    UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx, String blueprintId, String label, @Nullable String description, @Nullable String InitiatedFromBlueprintVersion, BlueprintVersion.@Nullable IconSettings iconSettings) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * isImportPurpose lets the same save path serve both editing and import.
     */
    UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean isImportPurpose) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;
    List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException;
    List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException;
    /**
     * Returns a count for one version as a long.
     */
    long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * Batch form of countBlueprintVersionExistingArtifacts. It returns one Long per requested
     * BlueprintVersionId.
     */
    Map<BlueprintVersionId, Long> countExistingArtifactsByBlueprintVersion(AuthCtx authCtx, List<BlueprintVersionId> blueprintVersionIds) throws IOException, DKUSecurityException;

}
