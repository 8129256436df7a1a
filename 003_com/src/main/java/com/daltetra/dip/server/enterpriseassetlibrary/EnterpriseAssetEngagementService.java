/*
 * Attaches per-user engagement data (starred flag, ratings and usage) to enterprise asset lists,
 * and schedules removal of that data when assets or collections are deleted. Public enrich methods
 * either group a mixed list by collectionId and enrich each group in place, or deep-copy a single
 * collection's list and enrich only the copies. Every path ends in enrichAssets, which maps the
 * asset type to a TaggableType, reads the user's interests for one collection and sets starred
 * flags, then passes the same list to the rating and usage services. Cleanup callbacks are
 * registered on the current write transaction and run after it commits.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.InterestsInternalDB.TaggableObjectRefWithInterest;
import com.daltetra.dip.enterpriseassetlibrary.CollectionKey;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetEngagementService {

    private static final DKULogger logger = DKULogger.getLogger(EnterpriseAssetEngagementService.class);

    /**
     * Source of the per-user interests used to set starred flags, and of the interest rows deleted
     * on cleanup.
     */
    @Autowired
    private InterestsInternalDB interestsInternalDB;

    @Autowired
    private EnterpriseAssetRatingService ratingService;

    @Autowired
    private EnterpriseAssetLibraryUsageService usageService;

    /**
     * Pure delegation to the rating service, so callers of this service reach ratings through the
     * same entry point.
     */
    public EnterpriseAssetRating setRating_NT(AuthCtx user, SupportedEnterpriseAssetType assetType, String collectionId, String assetId, int rating) throws SQLException {
        return ratingService.setRating_NT(user, assetType, collectionId, assetId, rating);
    }

    /**
     * Must run inside a write transaction, because retrieveWrite() fetches it; the deletions are
     * deferred to its post-commit callback rather than run here.
     */
    public void registerAssetCleanupAfterCommit(SupportedEnterpriseAssetType assetType, CollectionKey collectionKey, String assetId) {
        String collectionId = collectionKey.collectionId;
        // Resolved before registering the callback, so the lambda captures plain values and the
        // mapping is done at registration time.
        TaggableType taggableType = toTaggableType(assetType);
        TransactionContext.retrieveWrite().onPostCommit(() -> {
            // Each deletion has its own try, so a failed interest delete still lets ratings and
            // usage be removed; failures are only logged and never rethrown from the callback.
            try {
                interestsInternalDB.deleteForEnterpriseAsset(collectionId, assetId, taggableType, collectionKey.userId);
            } catch (Exception e) {
                logger.errorV(e, "Failed to delete interests for Enterprise Asset Library asset %s.%s", collectionKey, assetId);
            }
            // Interests are deleted for every collection, but ratings and usage only where social
            // tracking is supported for that collection id.
            if(EnterpriseAssetSocialTracking.isSupported(collectionId)) {
                try {
                    ratingService.deleteAssetRatings(assetType, collectionId, assetId);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to delete ratings for Enterprise Asset Library asset %s.%s", collectionId, assetId);
                }
                try {
                    usageService.deleteAssetUsage(collectionId, assetId, assetType);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to delete usage for Enterprise Asset Library asset %s.%s", collectionId, assetId);
                }
            }
        });
    }

    /**
     * Same post-commit pattern as the asset case, applied to a whole collection: interests are
     * scoped by the key's userId, ratings and usage by collection id only.
     */
    public void registerCollectionCleanupAfterCommit(CollectionKey collectionKey) {
        String collectionId = collectionKey.collectionId;
        TransactionContext.retrieveWrite().onPostCommit(() -> {
            try {
                interestsInternalDB.deleteForEnterpriseAssetCollection(collectionId, collectionKey.userId);
            } catch (Exception e) {
                logger.errorV(e, "Failed to delete interests for Enterprise Asset Library collection %s", collectionKey);
            }
            if(EnterpriseAssetSocialTracking.isSupported(collectionId)) {
                try {
                    ratingService.deleteCollectionRatings(collectionId);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to delete ratings for Enterprise Asset Library collection %s", collectionId);
                }
                try {
                    usageService.deleteCollectionUsage(collectionId);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to delete usage for Enterprise Asset Library collection %s", collectionId);
                }
            }
        });
    }

    /**
     * Enriches the given objects in place. groupingBy splits a mixed list so each collection is
     * queried once, e.g. projects from collections a, b, a give two calls. It throws
     * NullPointerException if any project's collectionId is null.
     */
    public void enrichProjects(DSSAuthCtx user, List<UIEnterpriseProject> projects) {
        projects.stream()
                .collect(Collectors.groupingBy(project -> project.collectionId))
                .forEach((collectionId, collectionProjects) -> enrichProjects(user, collectionProjects, collectionId));
    }

    /**
     * Deep-copies first, so the caller's projects keep their original flags; the returned list is
     * unmodifiable because it comes from Stream.toList.
     */
    public List<EnterpriseProject> copyAndEnrichProjects(DSSAuthCtx user, List<EnterpriseProject> projects, @NonNull String collectionId) {
        List<EnterpriseProject> copiedProjects = deepCopyAssets(projects);
        enrichProjects(user, copiedProjects, collectionId);
        return copiedProjects;
    }

    /**
     * The wildcard lets both UI project lists and plain project lists share this PROJECT-typed
     * path.
     */
    private void enrichProjects(DSSAuthCtx user, List<? extends EnterpriseProject> projects, @NonNull String collectionId) {
        enrichAssets(user, projects, collectionId, SupportedEnterpriseAssetType.PROJECT);
    }

    public void enrichPrompts(DSSAuthCtx user, List<UIEnterprisePrompt> prompts) {
        prompts.stream()
                .collect(Collectors.groupingBy(prompt -> prompt.collectionId))
                .forEach((collectionId, collectionPrompts) -> enrichPrompts(user, collectionPrompts, collectionId));
    }

    /**
     * Same grouping as enrichPrompts, for prompts that carry their own collection id.
     */
    public void enrichPromptsWithCollectionIds(DSSAuthCtx user, List<EnterprisePromptWithCollectionId> prompts) {
        prompts.stream()
                .collect(Collectors.groupingBy(prompt -> prompt.collectionId))
                .forEach((collectionId, collectionPrompts) -> enrichPrompts(user, collectionPrompts, collectionId));
    }

    public List<EnterprisePrompt> copyAndEnrichPrompts(DSSAuthCtx user, List<EnterprisePrompt> prompts, @NonNull String collectionId) {
        List<EnterprisePrompt> copiedPrompts = deepCopyAssets(prompts);
        enrichPrompts(user, copiedPrompts, collectionId);
        return copiedPrompts;
    }

    private void enrichPrompts(DSSAuthCtx user, List<? extends EnterprisePrompt> prompts, @NonNull String collectionId) {
        enrichAssets(user, prompts, collectionId, SupportedEnterpriseAssetType.PROMPT);
    }

    public void enrichPromptTemplates(DSSAuthCtx user, List<UIEnterprisePromptTemplate> promptTemplates) {
        promptTemplates.stream()
                .collect(Collectors.groupingBy(promptTemplate -> promptTemplate.collectionId))
                .forEach((collectionId, collectionPromptTemplates) -> enrichPromptTemplates(user, collectionPromptTemplates, collectionId));
    }

    public List<EnterprisePromptTemplate> copyAndEnrichPromptTemplates(DSSAuthCtx user, List<EnterprisePromptTemplate> promptTemplates, @NonNull String collectionId) {
        List<EnterprisePromptTemplate> copiedPromptTemplates = deepCopyAssets(promptTemplates);
        enrichPromptTemplates(user, copiedPromptTemplates, collectionId);
        return copiedPromptTemplates;
    }

    private void enrichPromptTemplates(DSSAuthCtx user, List<? extends EnterprisePromptTemplate> promptTemplates, @NonNull String collectionId) {
        enrichAssets(user, promptTemplates, collectionId, SupportedEnterpriseAssetType.PROMPT_TEMPLATE);
    }

    public void enrichEmailTemplates(DSSAuthCtx user, List<UIEnterpriseEmailTemplate> emailTemplates) {
        emailTemplates.stream()
                .collect(Collectors.groupingBy(emailTemplate -> emailTemplate.collectionId))
                .forEach((collectionId, collectionEmailTemplates) -> enrichEmailTemplates(user, collectionEmailTemplates, collectionId));
    }

    /**
     * Grouping variant for email templates that carry their own collection id.
     */
    public void enrichEmailTemplatesWithCollectionIds(DSSAuthCtx user, List<EnterpriseEmailTemplateWithCollectionId> emailTemplates) {
        emailTemplates.stream()
                .collect(Collectors.groupingBy(emailTemplate -> emailTemplate.collectionId))
                .forEach((collectionId, collectionEmailTemplates) -> enrichEmailTemplates(user, collectionEmailTemplates, collectionId));
    }

    public List<EnterpriseEmailTemplate> copyAndEnrichEmailTemplates(DSSAuthCtx user, List<EnterpriseEmailTemplate> emailTemplates, @NonNull String collectionId) {
        List<EnterpriseEmailTemplate> copiedEmailTemplates = deepCopyAssets(emailTemplates);
        enrichEmailTemplates(user, copiedEmailTemplates, collectionId);
        return copiedEmailTemplates;
    }

    private void enrichEmailTemplates(DSSAuthCtx user, List<? extends EnterpriseEmailTemplate> emailTemplates, @NonNull String collectionId) {
        enrichAssets(user, emailTemplates, collectionId, SupportedEnterpriseAssetType.EMAIL_TEMPLATE);
    }

    /**
     * Single-collection, in-place variant: the caller supplies the collection id and no grouping
     * or copying happens.
     */
    public void enrichCodeSamples(DSSAuthCtx user, List<EnterpriseCodeSample> codeSamples, @NonNull String collectionId) {
        enrichAssets(user, codeSamples, collectionId, SupportedEnterpriseAssetType.CODE_SAMPLE);
    }

    /**
     * Mixed-collection variant: groups by collectionId, then calls the single-collection overload
     * below for each group.
     */
    public void enrichStarterCodeTemplates(DSSAuthCtx user, List<EnterpriseStarterCodeTemplate> starterCodeTemplates) {
        starterCodeTemplates.stream()
                .collect(Collectors.groupingBy(starterCodeTemplate -> starterCodeTemplate.collectionId))
                .forEach((collectionId, templates) -> enrichStarterCodeTemplates(user, templates, collectionId));
    }

    public void enrichStarterCodeTemplates(DSSAuthCtx user, List<EnterpriseStarterCodeTemplate> starterCodeTemplates, @NonNull String collectionId) {
        enrichAssets(user, starterCodeTemplates, collectionId, SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE);
    }

    /**
     * Shared enrichment step. Interests are queried once per call, so callers pass assets of one
     * collection and one type.
     */
    private void enrichAssets(DSSAuthCtx user, List<? extends EnterpriseAsset> assets, @NonNull String collectionId, SupportedEnterpriseAssetType assetType) {
        // An empty list returns before any database query or service call.
        if (assets.isEmpty()) {
            return;
        }
        TaggableType taggableType = toTaggableType(assetType);
        // Collected into a set of object ids so each asset check below is a constant-time lookup;
        // on a failed query this set is empty.
        Set<String> starredIds = getEnterpriseAssetsUserInterests(user, taggableType, collectionId)
                .stream()
                .map(item -> item.objectId)
                .collect(Collectors.toSet());
        for(EnterpriseAsset asset : assets) {
            // Sets false explicitly as well as true, so a starred flag already on the object is
            // overwritten when the user has no interest in it.
            asset.setStarred(starredIds.contains(asset.getId()));
        }
        // Ratings and usage are applied after stars, on the same list and with the same collection
        // and type.
        ratingService.enrichRatings(user, assets, collectionId, assetType);
        usageService.enrichWithUsage(assets, collectionId, assetType);
    }

    /**
     * Copies each element through a JSON round trip; requireNonNull throws if a copy comes back
     * null, and the result is an unmodifiable list.
     */
    private static <T> List<T> deepCopyAssets(List<T> assets) {
        return assets.stream().map(asset -> Objects.requireNonNull(JSON.deepCopy(asset))).toList();
    }

    /**
     * Switch expression over the enum with no default, so adding a new asset type without a case
     * here fails to compile.
     */
    private static TaggableType toTaggableType(SupportedEnterpriseAssetType assetType) {
        return switch (assetType) {
            case PROJECT -> TaggableType.ENTERPRISE_PROJECT;
            case PROMPT -> TaggableType.ENTERPRISE_PROMPT;
            case PROMPT_TEMPLATE -> TaggableType.ENTERPRISE_PROMPT_TEMPLATE;
            case EMAIL_TEMPLATE -> TaggableType.ENTERPRISE_EMAIL_TEMPLATE;
            case CODE_SAMPLE -> TaggableType.ENTERPRISE_CODE_SAMPLE;
            case STARTER_CODE_TEMPLATE -> TaggableType.ENTERPRISE_STARTER_CODE_TEMPLATE;
        };
    }

    /**
     * Any failure is logged and turned into an empty list, so enrichment goes on with every asset
     * marked not starred instead of failing the request.
     */
    private List<TaggableObjectRefWithInterest> getEnterpriseAssetsUserInterests(AuthCtx authCtx, TaggableType assetType, @NonNull String collectionId) {
        try {
            return interestsInternalDB.getUserInterestsForEnterpriseAssets(authCtx.getIdentifier(), assetType, collectionId);
        } catch (Exception e) {
            logger.error("Failed to get user enterprise assets interests", e);
            return List.of();
        }
    }
}
