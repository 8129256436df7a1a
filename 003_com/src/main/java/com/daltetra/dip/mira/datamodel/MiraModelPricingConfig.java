package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class MiraModelPricingConfig {
	/** ID of the selected provider from the pricing catalog. */
	public String providerId;
	/** ID of the selected model from the preset catalog, or null for custom models. */
	public @Nullable String presetModelId;
	/** ID of the model. */
	public String modelId;
	/** Alternative model names for matching provider calls. */
	public @NonNull List<String> aliases = new ArrayList<>();
	/** Whether this config was preset from the catalog. */
	public boolean usePreset;

	/**
	 * Unlike the catalog Model, input and output costs are nullable here too, so an unset cost
	 * stays distinguishable from a cost of zero.
	 */
	public @Nullable Double inputCost;
	public @Nullable Double outputCost;
	public @Nullable Double cacheReadInputCost;
	public @Nullable Double cacheWriteInputCost;
}
