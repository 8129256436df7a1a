/*
 * Stores and reads per-user ratings of library assets through EnterpriseAssetLibraryInternalDB.
 * setRating_NT writes a rating from 1 to 5 and then reads the stored summary back. enrichRatings
 * loads summaries for a batch and attaches them to each asset's social tracking. init subscribes
 * to user-edited events, so deleting a user removes that user's ratings. setRating_NT passes
 * failures to its caller, while the enrichment and delete methods log exceptions and carry on.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.dao.EnterpriseAssetLibraryInternalDB;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetRatingService {

	private static final DKULogger logger = DKULogger.getLogger(EnterpriseAssetRatingService.class);
	@Autowired private EnterpriseAssetLibraryInternalDB database;
	@Autowired private PubSubService pubSub;

	@PostConstruct
	public void init() {
		pubSub.subscribe("user-edited", e -> {
			var changedEvent = (UserChangedEvent) e;
			// Only deletions remove ratings; other user changes leave them in place.
			if(changedEvent.action == UserChangedEvent.ActionType.DELETED) {
				deleteUserRatings(changedEvent.getUserLogin());
			}
		});
	}

	public EnterpriseAssetRating setRating_NT(
			AuthCtx user, 
			SupportedEnterpriseAssetType assetType,
			String collectionId, 
			String assetId, 
			int rating) throws SQLException {
		// An unsupported collection gets an empty rating (null user rating and average, count 0)
		// before the range check and without any write.
		if(!EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return new EnterpriseAssetRating();
		}
		// Values outside 1 to 5, such as 0 or 6, throw IllegalArgumentException before anything is
		// written.
		Preconditions.checkArgument(rating >= 1 && rating <= 5, "Rating must be between 1 and 5");
		database.setRating(user.getIdentifier(), assetType, collectionId, assetId, rating);
		// The summary is read back instead of built from the input, so it shows what the database
		// holds after the write.
		var result = database.getRating(
				user.getIdentifier(), 
				assetType, 
				collectionId, 
				assetId);
		// A missing row right after a write is treated as an inconsistency and throws.
		if(result == null) {
			throw new IllegalStateException("Rating was not persisted");
		}
		return result;
	}

	public void enrichRatings(
			AuthCtx user, 
			List<? extends EnterpriseAsset> assets, 
			String collectionId, 
			SupportedEnterpriseAssetType assetType
	) {
		if(assets.isEmpty() || !EnterpriseAssetSocialTracking.isSupported(collectionId)) {
			return;
		}
		Set<String> assetIds = assets.stream().map(EnterpriseAsset::getId).collect(Collectors.toSet());
		// Starts as an empty map, so after a failed query the loop still runs and gives every
		// asset an empty rating.
		var ratings = Map.<String, EnterpriseAssetRating>of();
		try {
			ratings = database.getRatings(
					user.getIdentifier(), 
					assetType, 
					collectionId, 
					assetIds
			);
		}
		catch(Exception e) {
			logger.error("Failed to retrieve Enterprise Asset Library ratings", e);
		}

		for (var asset : assets) {
			// An asset with no entry gets a fresh empty rating, because applyRatingSummary
			// replaces null.
			asset.getOrCreateSocialTracking().applyRatingSummary(ratings.get(asset.getId()));
		}
	}

	public void deleteAssetRatings(SupportedEnterpriseAssetType assetType, String collectionId, String assetId) {
		try {
			database.deleteAssetRatings(assetType, collectionId, assetId);
		} catch (Exception e) {
			logger.errorV(e, """
					Failed to delete ratings for Enterprise asset %s.%s""", collectionId, assetId);
		}
	}

	public void deleteCollectionRatings(String collectionId) {
		try {
			database.deleteCollectionRatings(collectionId);
		} catch (Exception e) {
			logger.errorV(e, """
					Failed to delete ratings for Enterprise Asset Library collection %s""", collectionId);
		}
	}

	/**
	 * Called from the user-deleted subscription. Errors are logged so the event handler does not
	 * throw.
	 */
	private void deleteUserRatings(String userId) {
		try {
			database.deleteUserRatings(userId);
		} catch (Exception e) {
			logger.errorV(e, """
					Failed to delete Enterprise Asset Library ratings for user %s""", userId);
		}
	}
}
