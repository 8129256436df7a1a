/*
 * Facets a column of object-detection targets by category, counting how often each category
 * appears and in how many rows it appears.
 */
package com.daltetra.dip.shaker.facet;

import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat;
import com.daltetra.dip.shaker.filter.FilterRequest;

import java.util.List;

public class BoundingBoxFaceter extends JSONArrayFaceter<DeepHubColumnFormat.ObjectDetectionTargetItem> {
    public BoundingBoxFaceter(String column, int maxResults) {
        super(column, FilterRequest.FilterType.BOUNDING_BOX_FACET, maxResults);
    }

    public BoundingBoxFaceter(String column) {
        super(column, FilterRequest.FilterType.BOUNDING_BOX_FACET);
    }

    @Override
    public List<DeepHubColumnFormat.ObjectDetectionTargetItem> parseColumnArray(String rawColumnContentStr) {
        return new DeepHubColumnFormat.ObjectDetectionTargetParser().parse(rawColumnContentStr);
    }

    /**
     * Each bounding box contributes its category as its facet value.
     */
    @Override
    public String extractFacetValue(DeepHubColumnFormat.ObjectDetectionTargetItem bbox) {
        return bbox.category;
    }
}
