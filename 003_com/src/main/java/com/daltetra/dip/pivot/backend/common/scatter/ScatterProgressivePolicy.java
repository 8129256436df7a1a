/*
 * Decides scatter rendering settings from a request: viewport and cell sizes, with defaults when
 * unset or non-positive, whether micro-clustering applies, and the x/y value extents taken from
 * zoom ranges. Clustering, and with it a clustered first pass in OVERVIEW mode, needs both axes to
 * be numerical or date. Extents are built only when every bound is found and they form a finite,
 * non-empty box; otherwise callers get null.
 */
package com.daltetra.dip.pivot.backend.common.scatter;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisDefPair;
import com.daltetra.dip.pivot.backend.model.scatter.AbstractPTScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;

public final class ScatterProgressivePolicy {
	private static final int DEFAULT_MICRO_CLUSTER_PIXEL_SIZE = 4;
	private static final int DEFAULT_SCATTER_REFERENCE_WIDTH_PX = 2000;
	private static final int DEFAULT_SCATTER_REFERENCE_HEIGHT_PX = 1000;

	private ScatterProgressivePolicy() {
	}

	public static final class ScatterAxisExtents {
		public final double xMin;
		public final double xMax;
		public final double yMin;
		public final double yMax;

		public ScatterAxisExtents(double xMin, double xMax, double yMin, double yMax) {
			this.xMin = xMin;
			this.xMax = xMax;
			this.yMin = yMin;
			this.yMax = yMax;
		}

		/**
		 * Rejects NaN and infinite bounds, and zero-width or reversed spans such as xMin = xMax =
		 * 5.
		 */
		public boolean isValid() {
			return Double.isFinite(xMin)
					&& Double.isFinite(xMax)
					&& Double.isFinite(yMin)
					&& Double.isFinite(yMax)
					&& xMax > xMin
					&& yMax > yMin;
		}
	}

	public static boolean supportsScatterMicroClustering(AxisDef xAxis, AxisDef yAxis) {
		boolean xSupported = xAxis.type == AxisDef.Type.NUMERICAL || xAxis.type == AxisDef.Type.DATE;
		boolean ySupported = yAxis.type == AxisDef.Type.NUMERICAL || yAxis.type == AxisDef.Type.DATE;
		return xSupported && ySupported;
	}

	public static int getScatterViewportWidthPx(AbstractPTScatterRequest request) {
		if (request.scatterViewportWidthPx != null && request.scatterViewportWidthPx > 0) {
			return request.scatterViewportWidthPx;
		}
		return DEFAULT_SCATTER_REFERENCE_WIDTH_PX;
	}

	public static int getScatterViewportHeightPx(AbstractPTScatterRequest request) {
		if (request.scatterViewportHeightPx != null && request.scatterViewportHeightPx > 0) {
			return request.scatterViewportHeightPx;
		}
		return DEFAULT_SCATTER_REFERENCE_HEIGHT_PX;
	}

	public static int getScatterClusterCellPx(AbstractPTScatterRequest request) {
		if (request.scatterClusterCellPx != null && request.scatterClusterCellPx > 0) {
			return request.scatterClusterCellPx;
		}
		return DEFAULT_MICRO_CLUSTER_PIXEL_SIZE;
	}

	public static boolean shouldUseClusteredFirstPass(
			AxisDef xAxis,
			AxisDef yAxis,
			PTCommonScatterResponse.ScatterEffectiveMode mode
	) {
		return supportsScatterMicroClustering(xAxis, yAxis) && mode == PTCommonScatterResponse.ScatterEffectiveMode.OVERVIEW;
	}

	public static ScatterAxisExtents getScatterAxisExtentsFromZoomRanges(AbstractPTScatterRequest request, AxisDefPair axisPair) {
		return getScatterAxisExtentsFromZoomRanges(request, axisPair.xAxis, axisPair.yAxis);
	}

	public static ScatterAxisExtents getScatterAxisExtentsFromZoomRanges(AbstractPTScatterRequest request, int pairIndex, AxisDefPair axisPair) {
		return getScatterAxisExtentsFromZoomRanges(request, Integer.valueOf(pairIndex), axisPair.xAxis, axisPair.yAxis);
	}

	public static ScatterAxisExtents getScatterAxisExtentsFromZoomRanges(AbstractPTScatterRequest request, AxisDef xAxis, AxisDef yAxis) {
		return getScatterAxisExtentsFromZoomRanges(request, null, xAxis, yAxis);
	}

	public static ScatterAxisExtents getScatterAxisExtentsFromZoomRanges(
			AbstractPTScatterRequest request,
			Integer pairIndex,
			AxisDef xAxis,
			AxisDef yAxis
	) {
		// Ranges are scanned in order, and a later match for the same column overwrites an earlier
		// one. With a pairIndex, ranges for other pairs are skipped, but ranges with no pairIndex
		// still apply; without one, every range is considered. Both axes need a non-null column.
		if (request.scatterZoomRanges == null || request.scatterZoomRanges.isEmpty()) {
			return null;
		}
		Double xMin = null;
		Double xMax = null;
		Double yMin = null;
		Double yMax = null;
		for (AbstractPTScatterRequest.ScatterZoomRange range : request.scatterZoomRanges) {
			if (range == null || range.column == null) {
				continue;
			}
			if (pairIndex != null && range.pairIndex != null && range.pairIndex.intValue() != pairIndex.intValue()) {
				continue;
			}
			boolean isRangeType = range.type == AxisDef.Type.NUMERICAL || range.type == AxisDef.Type.DATE;
			if (!isRangeType) {
				continue;
			}
			// A range matching the x column is never also applied to y, so when both axes use the
			// same column the y bounds stay null and the result is null.
			if (xAxis.column.equals(range.column)) {
				xMin = range.minValue;
				xMax = range.maxValue;
				continue;
			}
			if (yAxis.column.equals(range.column)) {
				yMin = range.minValue;
				yMax = range.maxValue;
			}
		}
		// Any missing bound, including a null minValue or maxValue on a matched range, yields no
		// extents.
		if (xMin == null || xMax == null || yMin == null || yMax == null) {
			return null;
		}
		ScatterAxisExtents extents = new ScatterAxisExtents(xMin, xMax, yMin, yMax);
		return extents.isValid() ? extents : null;
	}
}
