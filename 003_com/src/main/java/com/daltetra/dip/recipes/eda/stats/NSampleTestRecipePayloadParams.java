/*
 * Memberless marker interface annotated @UIModel, implemented by the N-sample test payload
 * parameter classes.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public interface NSampleTestRecipePayloadParams {}
