/*
 * Records and reads usage events for library assets through EnterpriseAssetLibraryInternalDB. Each
 * record method first returns without writing when EnterpriseAssetSocialTracking.isSupported
 * rejects the collection, and some also skip a null target or action types other than USE and
 * COPY. Otherwise it writes one usage row with the collection, asset type, asset ID, target,
 * action and user. enrichWithUsage reads the counts back for a batch of assets and stores them on
 * each asset's social tracking object, and the two delete methods remove rows for one asset or a
 * whole collection. SQL errors while recording reach the caller, while errors while reading counts
 * are logged and become zero counts.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.dao.EnterpriseAssetLibraryInternalDB;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetLibraryUsageService {

	private static final DKULogger logger = DKULogger.getLogger("dku.enterpriseassetlibrary");
	@Autowired private EnterpriseAssetLibraryInternalDB enterpriseAssetLibraryInternalDB;

	/**
	 * The new project is both the target's project key and its ID, so the target is
	 * (createdProjectKey, PROJECT, createdProjectKey), and the action is always USE.
	 */
	public void recordProjectUse(String collectionId, String projectAssetId, String createdProjectKey, String user) throws SQLException {
		if(!EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}
		enterpriseAssetLibraryInternalDB.insertAssetUsage(
				collectionId,
				SupportedEnterpriseAssetType.PROJECT,
				projectAssetId,
				new EnterpriseAssetUsageTarget(
						createdProjectKey,
						ITaggingService.TaggableType.PROJECT.name(),
						createdProjectKey
				),
				EnterpriseAssetLibraryUsageActionType.USE,
				user
		);
	}

	public void recordPromptUse(String collectionId, String promptId, TaggableObjectsService.@Nullable TaggableObjectRef usedIn, EnterpriseAssetLibraryUsageActionType actionType, String user) throws SQLException {
		if(usedIn == null || !EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}

		// Other action types are dropped without an error, so the caller cannot tell they were not
		// stored.
		if(actionType != EnterpriseAssetLibraryUsageActionType.USE && actionType != EnterpriseAssetLibraryUsageActionType.COPY) {
			return;
		}

		// The target copies the reference's project key and ID and uses the taggable type's enum
		// name as its type string.
		enterpriseAssetLibraryInternalDB.insertAssetUsage(
				collectionId,
				SupportedEnterpriseAssetType.PROMPT,
				promptId,
				EnterpriseAssetUsageTarget.fromTaggableObjectRef(usedIn),
				actionType,
				user
		);
	}

	/**
	 * This method also returns on a blank collection or template ID. It takes no target object:
	 * the target is built from projectKey and promptStudioId with type PROMPT_STUDIO.
	 */
	public void recordPromptTemplateUse(String collectionId, String promptTemplateId, String projectKey, String promptStudioId, String user) throws SQLException {
		if(StringUtils.isBlank(collectionId) || StringUtils.isBlank(promptTemplateId) || !EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}

		enterpriseAssetLibraryInternalDB.insertAssetUsage(
				collectionId,
				SupportedEnterpriseAssetType.PROMPT_TEMPLATE,
				promptTemplateId,
				new EnterpriseAssetUsageTarget(
						projectKey,
						ITaggingService.TaggableType.PROMPT_STUDIO.name(),
						promptStudioId
				),
				EnterpriseAssetLibraryUsageActionType.USE,
				user
		);
	}

	/**
	 * The caller builds the target, and it is stored unchanged. The guards are the same as for
	 * prompts: null target, unsupported collection, or an action other than USE or COPY.
	 */
	public void recordCodeSampleUse(String collectionId, String codeSampleId, @Nullable EnterpriseAssetUsageTarget usedIn, EnterpriseAssetLibraryUsageActionType actionType, String user) throws SQLException {
		if(usedIn == null || !EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}
		if(actionType != EnterpriseAssetLibraryUsageActionType.USE && actionType != EnterpriseAssetLibraryUsageActionType.COPY) {
			return;
		}
		enterpriseAssetLibraryInternalDB.insertAssetUsage(
				collectionId,
				SupportedEnterpriseAssetType.CODE_SAMPLE,
				codeSampleId,
				usedIn,
				actionType,
				user
		);
	}

	public void recordEmailTemplateUse(String collectionId, String emailTemplateId, @Nullable EnterpriseAssetUsageTarget usedIn, EnterpriseAssetLibraryUsageActionType actionType, String user) throws SQLException {
		if(usedIn == null || !EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}
		if(actionType != EnterpriseAssetLibraryUsageActionType.USE && actionType != EnterpriseAssetLibraryUsageActionType.COPY) {
			return;
		}
		enterpriseAssetLibraryInternalDB.insertAssetUsage(
				collectionId,
				SupportedEnterpriseAssetType.EMAIL_TEMPLATE,
				emailTemplateId,
				usedIn,
				actionType,
				user
		);
	}

	/**
	 * There is no action parameter, so every recorded starter code template usage is USE.
	 */
	public void recordStarterCodeTemplateUse(String collectionId, String starterCodeTemplateId, @Nullable EnterpriseAssetUsageTarget usedIn, String user) throws SQLException {
		if(usedIn == null || !EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}
		
		enterpriseAssetLibraryInternalDB.insertAssetUsage(
				collectionId,
				SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE,
				starterCodeTemplateId,
				usedIn,
				EnterpriseAssetLibraryUsageActionType.USE,
				user
		);
	}

	/** Assets without recorded usage get a usage count of zero. */
	public void enrichWithUsage(List<? extends EnterpriseAsset> assets, String collectionId, SupportedEnterpriseAssetType assetType) {
		// An empty list returns before any query. For an unsupported collection the assets' social
		// tracking is not created or changed.
		if(assets.isEmpty() || !EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}
		// IDs go into a set, so assets that share an ID get the same count.
		var usageCounts = getUsageCounts(
				collectionId, 
				assetType, 
				assets.stream().map(EnterpriseAsset::getId).collect(Collectors.toSet())
		);
		for (var asset : assets) {
			// getOrDefault gives 0 to IDs with no usage row. When the lookup failed and returned
			// an empty map, every asset gets 0.
			applyUsageCount(asset, usageCounts.getOrDefault(asset.getId(), 0L));
		}
	}

	/**
	 * No isSupported check here, so a delete is sent for any collection ID.
	 */
	public void deleteAssetUsage(String collectionId, String assetId, SupportedEnterpriseAssetType assetType) {
		enterpriseAssetLibraryInternalDB.deleteForEnterpriseAsset(collectionId, assetId, assetType);
	}

	public void deleteCollectionUsage(String collectionId) {
		enterpriseAssetLibraryInternalDB.deleteForEnterpriseAssetCollection(collectionId);
	}

	private static void applyUsageCount(EnterpriseAsset asset, long usageCount) {
		// Creates the social tracking object if it is missing, so after enrichment every asset in
		// a supported collection has one.
		asset.getOrCreateSocialTracking().applyUsageCount(usageCount);
	}

	private Map<String, Long> getUsageCounts(String collectionId, SupportedEnterpriseAssetType assetType, Set<String> assetIds) {
		try {
			// A single ID uses the single-asset query. For example, {"a1"} gives Map.of("a1",
			// count). A set of two or more uses the batch query.
			if(assetIds.size() == 1) {
				var assetId = assetIds.iterator().next();
				return Map.of(assetId, enterpriseAssetLibraryInternalDB.getUsageCount(collectionId, assetType, assetId));
			}
			return enterpriseAssetLibraryInternalDB.getUsageCounts(collectionId, assetType, assetIds);
		} catch (SQLException e) {
			logger.errorV(e, """
					Failed to get usage counts for collection %s and assetType %s""", collectionId, assetType);
			return Map.of();
		}
	}
}
