/*
 * Rating summary of one asset for the UI: the current user's own rating, an average and a rating
 * count. The two rating fields may be null, and the count defaults to zero.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class EnterpriseAssetRating {

	public @Nullable Integer userRating;
	public @Nullable Double averageRating;
	public long ratingCount;

	public EnterpriseAssetRating() {
	}

	public EnterpriseAssetRating(
			@Nullable Integer userRating,
			@Nullable Double averageRating, 
			long ratingCount
	) {
		this.userRating = userRating;
		this.averageRating = averageRating;
		this.ratingCount = ratingCount;
	}

	/**
	 * The fields are an Integer, a Double and a long, so the copy shares no mutable state with the
	 * source.
	 */
	public EnterpriseAssetRating(EnterpriseAssetRating other) {
		this(other.userRating, other.averageRating, other.ratingCount);
	}
}
