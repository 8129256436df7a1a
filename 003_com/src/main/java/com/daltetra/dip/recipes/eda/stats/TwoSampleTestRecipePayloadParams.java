/*
 * Marker interface for the payload params of two-sample test recipes.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public interface TwoSampleTestRecipePayloadParams {
}
