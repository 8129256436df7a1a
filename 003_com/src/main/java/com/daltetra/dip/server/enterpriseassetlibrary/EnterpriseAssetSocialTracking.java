/*
 * Per-asset social data shown in the UI: a rating summary and a usage count, set by the rating and
 * usage services.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class EnterpriseAssetSocialTracking {

	/**
	 * Never null: it starts as an empty rating, and applyRatingSummary swaps null for a new empty
	 * one.
	 */
	public @NonNull EnterpriseAssetRating rating = new EnterpriseAssetRating();
	public long usageCount;

	public EnterpriseAssetSocialTracking() {
	}

	/**
	 * The rating is copied too, so changing the copy's rating fields leaves the source unchanged.
	 */
	public EnterpriseAssetSocialTracking(EnterpriseAssetSocialTracking other) {
		this.rating = new EnterpriseAssetRating(other.rating);
		this.usageCount = other.usageCount;
	}

	public void applyRatingSummary(@Nullable EnterpriseAssetRating rating) {
		this.rating = rating == null ? new EnterpriseAssetRating() : rating;
	}

	public void applyUsageCount(long usageCount) {
		this.usageCount = usageCount;
	}

	/**
	 * Only the exact ID "MY_ASSETS" is excluded; any other value, null included, counts as
	 * supported.
	 */
	public static boolean isSupported(String collectionId) {
		return !"MY_ASSETS".equals(collectionId);
	}
}
