/*
 * Maps scatter points to a grid of clustering cells sized in pixels from the request viewport, and
 * builds a single long key for each cell.
 */
package com.daltetra.dip.pivot.backend.common.scatter;

import com.daltetra.dip.pivot.backend.model.scatter.AbstractPTScatterRequest;

public final class ScatterClusterBuckets {
	public static final class BucketGrid {
		public final int xBuckets;
		public final int yBuckets;

		private BucketGrid(int xBuckets, int yBuckets) {
			this.xBuckets = xBuckets;
			this.yBuckets = yBuckets;
		}
	}

	private ScatterClusterBuckets() {
	}

	/**
	 * With default sizes, a 2000 × 1000 viewport and 4-pixel cells give 500 × 250 buckets. Each
	 * dimension is floored and kept at least 1.
	 */
	public static BucketGrid computeBucketGrid(AbstractPTScatterRequest request) {
		int cellPx = ScatterProgressivePolicy.getScatterClusterCellPx(request);
		int xBuckets = Math.max(1, ScatterProgressivePolicy.getScatterViewportWidthPx(request) / cellPx);
		int yBuckets = Math.max(1, ScatterProgressivePolicy.getScatterViewportHeightPx(request) / cellPx);
		return new BucketGrid(xBuckets, yBuckets);
	}

	/**
	 * Expects maxBucketCount ≥ 1, which computeBucketGrid guarantees. For example, -3 becomes 0,
	 * and 500 with 500 buckets becomes 499.
	 */
	public static int clampBucketIndex(int bucket, int maxBucketCount) {
		if (bucket < 0) {
			return 0;
		}
		if (bucket >= maxBucketCount) {
			return maxBucketCount - 1;
		}
		return bucket;
	}

	public static long composeBucketKey(int xBucket, int yBucket) {
		// The mask stops a negative y from sign-extending into the x half: x = 3, y = -1 gives
		// 0x00000003FFFFFFFF.
		return (((long) xBucket) << 32) ^ (yBucket & 0xFFFFFFFFL);
	}
}
