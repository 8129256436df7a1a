/*
 * Checks license limits, feature flags, collection rules and required fields, then hands
 * enterprise assets to the EnterpriseAssetLibraryDAO for writing, listing or deletion. Public
 * methods that take a collection id and an AuthCtx build a CollectionKey and delegate to
 * package-private or overloaded variants. Most publish paths first make a deep copy of the asset
 * stamped with version tags (prepareForPublication), so the caller's object stays unchanged.
 * Listing code samples branches on the kind of collection and then drops types hidden by the Julia
 * flag or by streaming being off. Deleting a code sample, a starter code template or a collection
 * registers cleanup with the engagement service after the DAO call.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.enterpriseassetlibrary.CollectionKey;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryDAO;
import com.daltetra.dip.enterpriseassetlibrary.FilesBasedEnterpriseAssetLibraryDAO;
import com.daltetra.dip.enterpriseassetlibrary.StarterCodeTemplateWriter;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.enterpriseassetlibrary.UIEnterpriseAssetCollection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.samples.SnippetType;
import com.daltetra.dip.server.samples.SnippetsDAO;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates one shared instance and injects the three fields below; an instance built with
 * new has them all null.
 */
@Service
public class EnterpriseAssetLibraryCoreOperations {
    /**
     * Both Julia availability checks read this flag, and the Julia error messages quote its name.
     */
    public static final String JULIA_FEATURE_FLAG = "julia";

    /**
     * Every read and write of collections and assets in this class goes through this DAO.
     */
    @Autowired
    private EnterpriseAssetLibraryDAO dao;
    /**
     * Read only by validateCollectionPermissions, for the instance's user and group visibility
     * setting.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    /**
     * Receives cleanup registrations for deleted code samples, starter code templates and
     * collections.
     */
    @Autowired
    private EnterpriseAssetEngagementService enterpriseAssetEngagementService;

    /**
     * Only the JULIA type is gated. Any other type, including null, returns true without reading
     * the flag. The method is static so that stream filters can reference it.
     */
    public static boolean isJuliaCodeSampleTypeAvailable(SnippetType snippetType) {
        return snippetType != SnippetType.JULIA || FeatureFlags.isEnabled(JULIA_FEATURE_FLAG);
    }

    /**
     * Unlike the code sample check, this one matches the template's subtype name against the
     * literal "julia". A template with any other subtype passes whatever the flag's value.
     */
    public static boolean isJuliaStarterCodeTemplateTypeAvailable(EnterpriseStarterCodeTemplate starterCodeTemplate) {
        return !starterCodeTemplate.hasTemplateSubTypeName("julia") || FeatureFlags.isEnabled(JULIA_FEATURE_FLAG);
    }

    /**
     * Calls getCollectionOrNull with true, the same argument getCollectionForMutationChecks uses.
     * A missing collection raises ERR_ENTERPRISE_ASSET_NOT_FOUND here, while the mutation checks
     * raise ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND.
     */
    public void checkCollectionExists(CollectionKey collectionKey) throws IOException, CodedException {
        if (dao.getCollectionOrNull(collectionKey, true) == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND,
                    String.format("Collection %s not found", collectionKey)
            );
        }
    }

    /**
     * With a limit of 3 and 2 existing custom collections, adding 1 gives 3 > 3, which is false,
     * so it passes; adding 2 gives 4 > 3 and throws. A null or negative limit means no limit, and
     * short-circuiting then skips listing the collections. A limit of 0 rejects any request that
     * adds at least one collection.
     */
    public void checkCollectionCreationLimitOrThrow(
            int additionalCollectionsCount,
            LicenseFeaturesStatus licenseFeaturesStatus
    ) throws IOException, LicenseRestrictionException {
        Integer maxNumCollections = licenseFeaturesStatus.enterpriseAssetLibraryMaxNumCollections;
        if (
                maxNumCollections != null
                        && maxNumCollections >= 0
                        && listCustomCollections().size() + additionalCollectionsCount > maxNumCollections
        ) {
            throw new LicenseRestrictionException(String.format(
                    "Your license is limited to %d Enterprise Asset Collection(s)",
                    maxNumCollections
            ));
        }
    }

    /**
     * Only custom collections are counted, so built-in ones never count toward the license limit.
     */
    public List<EnterpriseAssetCollection> listCustomCollections() throws IOException {
        return dao.listCustomCollections(true);
    }

    /**
     * The display name must be non-blank: null, empty or whitespace-only fails with
     * IllegalArgumentException. The other three fields only have to be non-null, so empty values
     * are accepted; a null one throws NullPointerException.
     */
    public void validateCollectionMetadata(UIEnterpriseAssetCollection.MetadataInfo metadataInfo) {
        Preconditions.checkArgument(StringUtils.isNotBlank(metadataInfo.displayName), "Collection name cannot be empty");
        Preconditions.checkNotNull(metadataInfo.description, "Collection description cannot be null");
        Preconditions.checkNotNull(metadataInfo.color, "Collection color cannot be null");
        Preconditions.checkNotNull(metadataInfo.tags, "Collection tags cannot be null");
    }

    /**
     * At least one entry must name a user or a group and also be admin. An admin entry with
     * neither does not count, and an empty list always throws. When the instance restricts
     * visibility, any entry for the all-users group is rejected, even one without admin rights.
     */
    public void validateCollectionPermissions(List<BasePermissions.PermissionItem> permissions)
            throws IOException, DKUSecurityException {
        if (permissions.stream().noneMatch(
                permission -> (permission.user != null || permission.group != null) && permission.admin
        )) {
            throw new ApplicativeException(
                    "Configuration error", "A Collection must have at least one administrator.");
        }
        // The settings are read only after the administrator rule has passed.
        GeneralSettings gs = generalSettingsDAO.getUnsafe();
        if (gs.security.restrictUsersAndGroupsVisibility && permissions.stream().anyMatch(
                p -> "$$ALL_USERS$$".equals(p.group))) {
            throw new DKUSecurityException("You cannot add the 'All users' group due to the general settings of your instance.");
        }
    }

    /**
     * Convenience overload that builds the key from the id and the caller.
     */
    public Map<String, EnterpriseProject> getProjects(
            String collectionId,
            AuthCtx user,
            LicenseFeaturesStatus licenseFeaturesStatus
    ) throws IOException, CodedException, LicenseRestrictionException {
        return getProjects(CollectionKey.newCollectionKey(collectionId, user), licenseFeaturesStatus);
    }

    /**
     * The license is checked first, so an unlicensed caller gets LicenseRestrictionException even
     * for an unknown collection. A collection kind that does not support projects returns an empty
     * map without an existence check. My assets also skips that check; every other collection must
     * exist or ERR_ENTERPRISE_ASSET_NOT_FOUND is thrown.
     */
    public Map<String, EnterpriseProject> getProjects(
            CollectionKey collectionKey,
            LicenseFeaturesStatus licenseFeaturesStatus
    ) throws IOException, CodedException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow(licenseFeaturesStatus);

        if (!EnterpriseAssetCollection.getSupportedAssetTypes(collectionKey).contains(SupportedEnterpriseAssetType.PROJECT)) {
            return Map.of();
        }

        if (!collectionKey.isMyAssetsCollection()) {
            checkCollectionExists(collectionKey);
        }

        return dao.listProjects(collectionKey, true);
    }

    /**
     * The copy is made while the arguments are evaluated, so it is built before the license check
     * in the inner overload runs.
     */
    public void publishProject(
            String collectionId,
            AuthCtx user,
            EnterpriseProject project,
            LicenseFeaturesStatus licenseFeaturesStatus
    ) throws IOException, LicenseRestrictionException {
        publishProject(
                CollectionKey.newCollectionKey(collectionId, user), prepareForPublication(project, user),
                licenseFeaturesStatus
        );
    }

    /**
     * Only the license is checked before the DAO write; the project's fields reach the DAO as
     * given.
     */
    void publishProject(
            CollectionKey collectionKey,
            EnterpriseProject project,
            LicenseFeaturesStatus licenseFeaturesStatus
    ) throws IOException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow(licenseFeaturesStatus);
        dao.publishProject(
                collectionKey,
                project
        );
    }

    /**
     * The caller's prompt is not modified; only the tagged copy is validated and written.
     */
    public void publishPrompt(String collectionId, AuthCtx user, EnterprisePrompt prompt) throws IOException, CodedException {
        publishPrompt(CollectionKey.newCollectionKey(collectionId, user), prepareForPublication(prompt, user));
    }

    /**
     * Fields are checked before any write, so a prompt missing id, name or content is never
     * stored.
     */
    void publishPrompt(CollectionKey collectionKey, EnterprisePrompt prompt) throws IOException, CodedException {
        checkMandatoryPromptFields(prompt);
        dao.publishPrompt(
                collectionKey,
                prompt
        );
    }

    /**
     * Same flow as publishPrompt: copy and tag the template, then validate and write the copy.
     */
    public void publishPromptTemplate(
            String collectionId,
            AuthCtx user,
            EnterprisePromptTemplate promptTemplate
    ) throws IOException, CodedException {
        publishPromptTemplate(
                CollectionKey.newCollectionKey(collectionId, user),
                prepareForPublication(promptTemplate, user)
        );
    }

    /**
     * A prompt template needs only id and name; unlike a prompt, its content may be blank.
     */
    void publishPromptTemplate(CollectionKey collectionKey, EnterprisePromptTemplate promptTemplate) throws IOException,
            CodedException {
        checkMandatoryPromptTemplateFields(promptTemplate);
        dao.publishPromptTemplate(collectionKey, promptTemplate);
    }

    /**
     * Unlike the other publish paths, this one changes the caller's object before copying it. A
     * blank version becomes "0", and a blank id gets a generated key and is written as a new
     * template. A non-blank id must already exist in the collection: it goes through the update
     * path, which keeps the stored version.
     */
    public void publishStarterCodeTemplate(
            String collectionId,
            EnterpriseStarterCodeTemplate starterCodeTemplate,
            AuthCtx user
    ) throws IOException, CodedException {
        // A null collection id fails here, before validation and before the key is built.
        Preconditions.checkNotNull(collectionId);
        validateStarterCodeTemplateForPublication(starterCodeTemplate);
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);

        // Set on the caller's object, so the copy carries it. The update path later overwrites it
        // with the stored version.
        if (StringUtils.isBlank(starterCodeTemplate.version)) {
            starterCodeTemplate.version = "0";
        }
        // A blank id means a new template: no lookup is done, and the generated id also stays on
        // the caller's object.
        if (StringUtils.isBlank(starterCodeTemplate.id)) {
            starterCodeTemplate.id = SecretKeyGenerator.generate(10);
            dao.publishStarterCodeTemplate(collectionKey, prepareForPublication(starterCodeTemplate, user));
            return;
        }

        // An unknown id is an error here, not a create; copyStarterCodeTemplate creates in that
        // case instead.
        EnterpriseStarterCodeTemplate existingStarterCodeTemplate = findStarterCodeTemplate(collectionKey,
                starterCodeTemplate.id
        )
                .orElseThrow(() -> new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND,
                        "Starter code template with id " + starterCodeTemplate.id + " not found"
                ));
        publishStarterCodeTemplate(collectionKey, prepareForPublication(starterCodeTemplate, user), existingStarterCodeTemplate);
    }

    /**
     * Copies a template into a collection under its current id. If a template with that id exists
     * there, the update path applies: type, subtype and kind must match, and the stored version is
     * kept. Otherwise it is written as new. Unlike publishStarterCodeTemplate, a blank id or
     * version is not filled in.
     */
    public void copyStarterCodeTemplate(
            String collectionId,
            EnterpriseStarterCodeTemplate starterCodeTemplate,
            AuthCtx user
    ) throws IOException, CodedException {
        Preconditions.checkNotNull(collectionId);
        validateStarterCodeTemplateForPublication(starterCodeTemplate);
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        EnterpriseStarterCodeTemplate starterCodeTemplateToPublish = prepareForPublication(starterCodeTemplate, user);
        Optional<EnterpriseStarterCodeTemplate> existingStarterCodeTemplate = findStarterCodeTemplate(collectionKey,
                starterCodeTemplate.id
        );

        if (existingStarterCodeTemplate.isPresent()) {
            publishStarterCodeTemplate(collectionKey, starterCodeTemplateToPublish,
                    existingStarterCodeTemplate.get()
            );
            return;
        }

        dao.publishStarterCodeTemplate(collectionKey, starterCodeTemplateToPublish);
    }

    /**
     * The order matters. The required-field check guarantees templateType is non-null before
     * forTemplateType uses it. The Julia check then runs before the writer-specific
     * validateForWrite.
     */
    void validateStarterCodeTemplateForPublication(EnterpriseStarterCodeTemplate starterCodeTemplate)
            throws CodedException {
        checkMandatoryStarterCodeTemplateFields(starterCodeTemplate);
        checkStarterCodeTemplateTypeAvailable(starterCodeTemplate);
        StarterCodeTemplateWriter.forTemplateType(starterCodeTemplate.templateType)
                .validateForWrite(starterCodeTemplate);
    }

    /**
     * Callers pass the prepared copy as starterCodeTemplate, so setting its version changes only
     * the copy. Any version sent by the caller is replaced by the stored one, so an update never
     * changes the version.
     */
    void publishStarterCodeTemplate(
            CollectionKey collectionKey,
            EnterpriseStarterCodeTemplate starterCodeTemplate,
            EnterpriseStarterCodeTemplate existingStarterCodeTemplate
    ) throws IOException, CodedException {
        if (hasChangedTemplateTypeSubtypeOrKind(existingStarterCodeTemplate, starterCodeTemplate)) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD,
                    "Cannot change starter code template type, subtype or kind on update"
            );
        }

        starterCodeTemplate.version = existingStarterCodeTemplate.version;
        dao.publishStarterCodeTemplate(collectionKey, starterCodeTemplate);
    }

    /**
     * Same flow as publishPrompt: copy and tag the template, then validate and write the copy.
     */
    public void publishEmailTemplate(
            String collectionId,
            AuthCtx user,
            EnterpriseEmailTemplate emailTemplate
    ) throws IOException, CodedException {
        publishEmailTemplate(CollectionKey.newCollectionKey(collectionId, user),
                prepareForPublication(emailTemplate, user));
    }

    /**
     * An email template needs id, name and content, checked in that order.
     */
    void publishEmailTemplate(
            CollectionKey collectionKey,
            EnterpriseEmailTemplate emailTemplate
    ) throws IOException, CodedException {
        checkMandatoryEmailTemplateFields(emailTemplate);
        dao.publishEmailTemplate(
                collectionKey,
                emailTemplate
        );
    }

    /**
     * JSON.deepCopy makes a round-trip copy, so initializeVersionTags never touches the caller's
     * object. A null copy throws NullPointerException here rather than later in the DAO.
     */
    private static <T extends EnterpriseAsset> T prepareForPublication(T asset, AuthCtx user) {
        T assetToPublish = Objects.requireNonNull(JSON.deepCopy(asset));
        assetToPublish.initializeVersionTags(user);
        return assetToPublish;
    }

    /**
     * Convenience overload that builds the key from the id and the caller.
     */
    public List<EnterpriseCodeSample> getCodeSamples(String collectionId, AuthCtx user)
            throws IOException, CodedException {
        return getCodeSamples(CollectionKey.newCollectionKey(collectionId, user), user);
    }

    /**
     * Branches on the kind of collection in a fixed order: Daltetra built-ins, unsupported kinds,
     * My assets, shared samples, and then custom collections, which must exist. Every non-empty
     * result then goes through filterAvailableCodeSamples, built-ins included.
     */
    public List<EnterpriseCodeSample> getCodeSamples(CollectionKey collectionKey, AuthCtx user)
            throws IOException, CodedException {
        List<EnterpriseCodeSample> codeSamples;
        if (collectionKey.isDaltetraCollection()) {
            // The built-in list is copied because filterAssets removes excluded entries in place.
            // The Daltetra collection is handled before the supported-types check, so that check
            // never hides its samples.
            codeSamples = new ArrayList<>(dao.listBuiltinCodeSamples());
            // Removes built-in samples whose ids are listed in this property. Only the Daltetra
            // collection applies these exclusions.
            filterAssets(codeSamples, "dku.enterpriseassetlibrary.code-samples.excludes");
        } else if (!EnterpriseAssetCollection.getSupportedAssetTypes(collectionKey).contains(SupportedEnterpriseAssetType.CODE_SAMPLE)) {
            // Returns an empty list before any DAO call, and without checking whether the
            // collection exists.
            return List.of();
        } else if (collectionKey.isMyAssetsCollection()) {
            codeSamples = dao.listMyAssetsCodeSamples(user);
        } else if (collectionKey.isSharedCodeSamplesCollection()) {
            codeSamples = dao.listSharedCodeSamples(user);
        } else {
            checkCollectionExists(collectionKey);
            // The map's values become an unmodifiable list, in the map's iteration order.
            codeSamples = dao.listCodeSamples(collectionKey).values().stream().toList();
        }

        // Hides Julia samples when the flag is off and KSQL samples when streaming is off,
        // whatever the collection.
        return filterAvailableCodeSamples(codeSamples);
    }

    /**
     * Creates or updates a code sample in place on the caller's object, with no deep copy. Type,
     * category, collection id and title must be non-null. The type must be available before any
     * lookup is made. The existing sample is found through getCodeSamples, so a non-blank id that
     * is not visible there is saved as a new sample under that id.
     */
    public void saveCodeSample(
            String collectionId,
            EnterpriseCodeSample codeSample,
            String codeSampleType,
            String category,
            AuthCtx user
    ) throws IOException, CodedException {
        Preconditions.checkNotNull(codeSampleType);
        Preconditions.checkNotNull(category);
        Preconditions.checkNotNull(collectionId);
        Preconditions.checkArgument(codeSample.title != null, "Sample title is required");

        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        SnippetType type = SnippetType.getSnippetTypeByName(codeSampleType);
        checkCodeSampleTypeAvailable(type);
        boolean updatingExistingCodeSample = false;
        EnterpriseCodeSample existingCodeSample = null;
        // A blank id skips the lookup, so the sample is always treated as new.
        if (StringUtils.isNotBlank(codeSample.id)) {
            Optional<EnterpriseCodeSample> existingCodeSampleOptional = findCodeSample(collectionKey, user,
                    codeSample.id
            );
            if (existingCodeSampleOptional.isPresent()) {
                updatingExistingCodeSample = true;
                existingCodeSample = existingCodeSampleOptional.get();
                // The snippet type cannot change on update; only the category, content and other
                // fields can.
                if (!Objects.equals(existingCodeSample.snippetType, type.getName())) {
                    throw new CodedException(
                            EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD,
                            "Cannot change code sample type on update"
                    );
                }
            }
        }

        // Runs before the id is generated. For a new sample the existing sample passed in is null.
        codeSample.initializeVersionTagsForSave(user, existingCodeSample);

        // On update, delete the old code sample before writing it again with the given category
        if (updatingExistingCodeSample) {
            // The type passed equals the stored sample's type, as checked above, so the delete
            // targets the same sample that updateCodeSample then writes again.
            dao.deleteCodeSample(user, collectionKey, codeSample.id, type);
        }
        // Set after the delete and used by both the update and the publish calls below.
        codeSample.category = category;

        // Complete id and variation ids if necessary
        if (StringUtils.isBlank(codeSample.id)) {
            // Only blank ids are generated, so an update keeps the sample's id.
            codeSample.id = SecretKeyGenerator.generate(10);
        }
        // Each variation without an id gets its own generated id; variation ids that are already
        // set are kept.
        for (SnippetsDAO.SnippetVariation variation : codeSample.variations) {
            if (StringUtils.isBlank(variation.id)) {
                variation.id = SecretKeyGenerator.generate(10);
            }
        }

        // The DAO call depends on whether the lookup above found a stored sample, not on whether
        // the id was blank.
        if (updatingExistingCodeSample) {
            dao.updateCodeSample(user, collectionKey, codeSample, type);
        } else {
            dao.publishCodeSample(user, collectionKey, codeSample, type);
        }
    }

    /**
     * There is no existence or permission check here. Cleanup is registered only after the DAO
     * delete returns, so a delete that throws registers nothing.
     */
    public void deleteCodeSample(String collectionId, AuthCtx user, String codeSampleId, String codeSampleType)
            throws IOException, CodedException {
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        dao.deleteCodeSample(
                user,
                collectionKey,
                codeSampleId,
                SnippetType.getSnippetTypeByName(codeSampleType)
        );
        enterpriseAssetEngagementService.registerAssetCleanupAfterCommit(
                SupportedEnterpriseAssetType.CODE_SAMPLE,
                collectionKey,
                codeSampleId
        );
    }

    /**
     * Same order as deleteCodeSample: delete through the DAO first, then register the template's
     * cleanup.
     */
    public void deleteStarterCodeTemplate(String collectionId, AuthCtx user, String starterCodeId)
            throws IOException, CodedException {
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        dao.deleteStarterCodeTemplate(collectionKey, starterCodeId);
        enterpriseAssetEngagementService.registerAssetCleanupAfterCommit(
                SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE,
                collectionKey,
                starterCodeId
        );
    }

    /**
     * Convenience overload that builds the key from the id and the caller.
     */
    public void deleteCollection(String collectionId, AuthCtx user) throws IOException {
        deleteCollection(CollectionKey.newCollectionKey(collectionId, user));
    }

    /**
     * The DAO deletion runs first. Removing the data folder is best-effort: a missing or
     * non-directory path is skipped, and any failure is only logged. This lets the deletion and
     * the cleanup registration go ahead even when the folder cannot be removed.
     */
    public void deleteCollection(CollectionKey collectionKey) throws IOException {
        TransactionContext.retrieveWrite();
        dao.deleteCollection(collectionKey);
        try {
            // The path comes from the files-based DAO's folder layout, whatever the injected DAO
            // implementation is.
            File collectionDataFolder = getCollectionDataFolder(collectionKey);
            if (collectionDataFolder.exists() && collectionDataFolder.isDirectory()) {
                DKUFileUtils.forceDelete(collectionDataFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete data dir for collection " + collectionKey, e);
        }

        enterpriseAssetEngagementService.registerCollectionCleanupAfterCommit(collectionKey);
    }

    /**
     * Only the license is checked before the DAO call. Unlike the other deletions, no engagement
     * cleanup is registered here.
     */
    public void deleteProjectVersion(
            String collectionId,
            AuthCtx user,
            String projectId,
            String projectVersion,
            LicenseFeaturesStatus licenseFeaturesStatus
    ) throws CodedException, IOException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow(licenseFeaturesStatus);
        dao.deleteProjectDefinitionFileVersion(
                CollectionKey.newCollectionKey(collectionId, user),
                projectId,
                projectVersion
        );
    }

    /**
     * Builds only a path and does not check whether the file or the collection exists. Blank keys
     * and blank versions fail with different codes. For example, version "3" gives a file named
     * 3.zip inside the project's data folder.
     */
    public @NonNull File getProjectArchiveFile(String collectionId, AuthCtx authCtx, String projectKey, String version,
        LicenseFeaturesStatus licenseFeaturesStatus) throws CodedException, LicenseRestrictionException {
        checkCanUseProjectsOrThrow(licenseFeaturesStatus);
        if (StringUtils.isBlank(projectKey)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_ID_NULL,
                            "Project key cannot be empty");
        }
        if (StringUtils.isBlank(version)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_VERSION_NULL,
                            "Project version cannot be empty");
        }
        return new File(getProjectDataFolder(CollectionKey.newCollectionKey(collectionId, authCtx), projectKey),
                version + ".zip");
    }

    /**
     * Resolves built-in or stored collections alike, then applies the assets-update flag.
     */
    public void checkCollectionAllowsAssetsUpdate(String collectionId, AuthCtx user)
            throws IOException, CodedException {
        checkCollectionAllowsAssetsUpdate(getCollectionForMutationChecks(collectionId, user));
    }

    /**
     * Resolves the collection the same way, then applies the deletion flag.
     */
    public void checkCollectionAllowsDeletion(String collectionId, AuthCtx user) throws IOException, CodedException {
        checkCollectionAllowsDeletion(getCollectionForMutationChecks(collectionId, user));
    }

    /**
     * A Daltetra built-in descriptor always fails here, while shared samples and My assets always
     * pass.
     */
    public void checkCollectionAllowsAssetsUpdate(EnterpriseAssetCollection collection) throws CodedException {
        if (!collection.allowCollectionAssetsUpdate) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_COLLECTION_MODIFICATION_FORBIDDEN,
                    "Enterprise Asset Collection " + collection.key.collectionId + " doesn't allow assets update"
            );
        }
    }

    /**
     * Relies only on the flag carried by the resolved collection.
     */
    public void checkCollectionAllowsDeletion(EnterpriseAssetCollection collection) throws CodedException {
        if (!collection.allowCollectionDeletion) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_COLLECTION_MODIFICATION_FORBIDDEN,
                    "Enterprise Asset Collection " + collection.key.collectionId + " can't be deleted"
            );
        }
    }

    /**
     * KSQL is gated on streaming being enabled; any other type, including null, passes.
     */
    public boolean isKSQLCodeSampleTypeAvailable(SnippetType snippetType) {
        return snippetType != SnippetType.KSQL || StreamingEndpointService.isStreamingEnabled();
    }

    /**
     * A sample is kept only when both checks pass. Order is preserved, and the result is
     * unmodifiable.
     */
    public List<EnterpriseCodeSample> filterAvailableCodeSamples(List<EnterpriseCodeSample> codeSamples) {
        return codeSamples.stream()
                .filter(codeSample -> isJuliaCodeSampleTypeAvailable(SnippetType.getSnippetTypeByName(
                        codeSample.snippetType)))
                .filter(codeSample ->
                        isKSQLCodeSampleTypeAvailable(SnippetType.getSnippetTypeByName(codeSample.snippetType)))
                .toList();
    }

    /**
     * Only the Julia rule applies to starter code templates; there is no KSQL check.
     */
    public List<EnterpriseStarterCodeTemplate> filterAvailableStarterCodeTemplates(List<EnterpriseStarterCodeTemplate> starterCodeTemplates) {
        return starterCodeTemplates.stream()
                .filter(EnterpriseAssetLibraryCoreOperations::isJuliaStarterCodeTemplateTypeAvailable)
                .toList();
    }

    /**
     * Julia is checked first, so a type failing both checks reports the feature-flag message.
     */
    public void checkCodeSampleTypeAvailable(SnippetType snippetType) throws CodedException {
        if (!isJuliaCodeSampleTypeAvailable(snippetType)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD, "Julia code samples are not "
                    + "available because the " + JULIA_FEATURE_FLAG + " feature flag is disabled");
        }
        if (!isKSQLCodeSampleTypeAvailable(snippetType)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD,
                    "KSQL code samples are not available because streaming sources and sinks are not allowed");
        }
    }

    /**
     * Throws ERR_INVALID_FIELD when the template's subtype is julia and the flag is off.
     */
    public void checkStarterCodeTemplateTypeAvailable(EnterpriseStarterCodeTemplate starterCodeTemplate) throws CodedException {
        if (!isJuliaStarterCodeTemplateTypeAvailable(starterCodeTemplate)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD, "Julia starter code templates are not available because the " + JULIA_FEATURE_FLAG + " feature flag is disabled");
        }
    }

    /**
     * Edits the given list in place, so it must support removal. This is why getCodeSamples passes
     * a mutable copy of the built-in list.
     */
    public static void filterAssets(List<? extends EnterpriseAsset> assetsById, String dipExcludeProperty) {
        // A missing property reads as null and, like a blank value, leaves the list unchanged.
        String excludes = DKUApp.getProperty(dipExcludeProperty, null);
        if (StringUtils.isBlank(excludes)) {
            return;
        }

        // An id listed twice in the property counts once. Ids are matched exactly as written,
        // without trimming: "a,b" excludes "a" and "b", while "a, b" excludes "a" and " b".
        Set<String> excludedAssetIds = Set.copyOf(Arrays.asList(excludes.split(",")));
        assetsById.removeIf(asset -> excludedAssetIds.contains(asset.getId()));
    }

    /**
     * Searches only what getCodeSamples returns, after availability filtering and built-in
     * exclusions, and takes the first sample whose id matches.
     */
    private Optional<EnterpriseCodeSample> findCodeSample(
            CollectionKey collectionKey,
            AuthCtx user,
            String codeSampleId
    ) throws IOException, CodedException {
        return getCodeSamples(collectionKey, user).stream().filter(
                codeSample -> Objects.equals(codeSample.id, codeSampleId)).findFirst();
    }

    /**
     * Unlike findCodeSample, this reads all templates straight from the DAO, with no availability
     * filter and no existence check, and returns the first id match.
     */
    public Optional<EnterpriseStarterCodeTemplate> findStarterCodeTemplate(
            CollectionKey collectionKey,
            String starterCodeId
    ) throws IOException, CodedException {
        return dao.listStarterCodeTemplates(collectionKey).values().stream()
                .filter(starterCodeTemplate -> Objects.equals(starterCodeTemplate.id, starterCodeId))
                .findFirst();
    }

    /**
     * Returns true when the type differs or the subtype names differ; StringUtils.equals treats
     * two nulls as equal. The kind is compared only when both templates are notebook templates.
     */
    private static boolean hasChangedTemplateTypeSubtypeOrKind(
            EnterpriseStarterCodeTemplate existingTemplate,
            EnterpriseStarterCodeTemplate updatedTemplate
    ) {
        if (
                existingTemplate.templateType != updatedTemplate.templateType
                        || !StringUtils.equals(
                        existingTemplate.getTemplateSubTypeName(),
                        updatedTemplate.getTemplateSubTypeName()
                )
        ) {
            return true;
        }
        return existingTemplate instanceof EnterpriseNotebookStarterCodeTemplate existingNotebookTemplate
                && updatedTemplate instanceof EnterpriseNotebookStarterCodeTemplate updatedNotebookTemplate
                && existingNotebookTemplate.templateKind != updatedNotebookTemplate.templateKind;
    }

    /**
     * Built-in collections get descriptors built here. A custom collection that is not found
     * raises ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND.
     */
    private EnterpriseAssetCollection getCollectionForMutationChecks(String collectionId, AuthCtx user) throws
            IOException, CodedException {
        CollectionKey collectionKey = CollectionKey.newCollectionKey(collectionId, user);
        // Built-in collections are not read from the DAO. A descriptor is built here instead: the
        // Daltetra collection never allows asset updates, while shared code samples and My assets
        // always do.
        if (collectionKey.isDaltetraCollection()) {
            return builtinCollection(collectionKey, false);
        }
        if (collectionKey.isSharedCodeSamplesCollection() || collectionKey.isMyAssetsCollection()) {
            return builtinCollection(collectionKey, true);
        }
        EnterpriseAssetCollection collection = dao.getCollectionOrNull(collectionKey, true);
        if (collection == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND,
                    "Enterprise Asset Collection " + collectionId + " does not exist"
            );
        }
        return collection;
    }

    /**
     * Builds an unsaved descriptor: the display name is the collection id, description and color
     * are empty, and there are no permissions. Only the assets-update flag varies between callers.
     */
    private static EnterpriseAssetCollection builtinCollection(
            CollectionKey collectionKey,
            boolean allowCollectionAssetsUpdate
    ) {
        UIEnterpriseAssetCollection.CreationInfo creationInfo = new UIEnterpriseAssetCollection.CreationInfo();
        creationInfo.displayName = collectionKey.collectionId;
        creationInfo.description = "";
        creationInfo.color = "";
        creationInfo.permissions = List.of();
        return new EnterpriseAssetCollection(creationInfo, collectionKey, allowCollectionAssetsUpdate);
    }

    /**
     * Shared by every project operation: listing, publishing, version deletion and archive lookup.
     */
    private static void checkCanUseProjectsOrThrow(LicenseFeaturesStatus licenseFeaturesStatus)
            throws LicenseRestrictionException {
        if (!licenseFeaturesStatus.enterpriseProjectsAllowed) {
            throw new LicenseRestrictionException("Your license does not allow to use projects in the Enterprise Asset Library");
        }
    }

    /**
     * Turns the files-based DAO's folder path elements into a File through DKUApp.getFile; only
     * deleteCollection uses it.
     */
    private static File getCollectionDataFolder(CollectionKey collectionKey) {
        return DKUApp.getFile(FilesBasedEnterpriseAssetLibraryDAO.getCollectionFolder(collectionKey).getElements());
    }

    /**
     * Used by getProjectArchiveFile; the archive's file name is added to this folder.
     */
    private static File getProjectDataFolder(CollectionKey collectionKey, String projectId) {
        return DKUApp.getFile(
                FilesBasedEnterpriseAssetLibraryDAO.getProjectFolder(collectionKey, projectId).getElements()
        );
    }

    /**
     * Fields are checked in the order id, name, content, and the first blank one throws. For
     * example, a prompt with an id but a blank name gets "Prompt is missing the required field
     * name". Null, empty and whitespace-only all count as blank.
     */
    private static void checkMandatoryPromptFields(EnterprisePrompt prompt) throws CodedException {
        String errorMessage = "Prompt is missing the required field %s";
        if (StringUtils.isBlank(prompt.id)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "id"));
        }
        if (StringUtils.isBlank(prompt.name)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "name"));
        }
        if (StringUtils.isBlank(prompt.content)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "content"));
        }
    }

    /**
     * Only id and name are required, in that order; content is not checked.
     */
    private static void checkMandatoryPromptTemplateFields(EnterprisePromptTemplate promptTemplate)
            throws CodedException {
        String errorMessage = "Prompt template is missing the required field %s";
        if (StringUtils.isBlank(promptTemplate.id)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "id"));
        }
        if (StringUtils.isBlank(promptTemplate.name)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "name"));
        }
    }

    /**
     * The null and type checks come first so that the supports call below never meets a null
     * template or type. The subtype must be non-blank and accepted by the type. For example, an
     * unsupported subtype gives the message "Invalid starter code template subtype" followed by
     * that subtype and the type's name.
     */
    private static void checkMandatoryStarterCodeTemplateFields(EnterpriseStarterCodeTemplate starterCodeTemplate)
            throws CodedException {
        if (starterCodeTemplate == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NULL,
                    "Enterprise starter code template is null");
        }
        if (starterCodeTemplate.templateType == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    "Starter code template is missing the required field templateType");
        }
        if (StringUtils.isBlank(starterCodeTemplate.getTemplateSubTypeName())) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    "Starter code template is missing the required field templateSubType");
        }
        if (!starterCodeTemplate.templateType.supports(starterCodeTemplate.getTemplateSubTypeName())) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD,
                    String.format("Invalid starter code template subtype %s for template type %s", starterCodeTemplate.getTemplateSubTypeName(), starterCodeTemplate.templateType.getName()));
        }
    }

    /**
     * Same rules as prompts: id, name and content, checked in that order, must be non-blank.
     */
    private static void checkMandatoryEmailTemplateFields(EnterpriseEmailTemplate emailTemplate) throws CodedException {
        String errorMessage = "Email template is missing the required field %s";
        if (StringUtils.isBlank(emailTemplate.id)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "id"));
        }
        if (StringUtils.isBlank(emailTemplate.name)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "name"));
        }
        if (StringUtils.isBlank(emailTemplate.content)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format(errorMessage, "content"));
        }
    }

    /**
     * Used only for the warning when a collection's data folder cannot be deleted.
     */
    private static final Logger logger = Logger.getLogger(
            "dku.enterpriseassetlibrary"
    );
}
