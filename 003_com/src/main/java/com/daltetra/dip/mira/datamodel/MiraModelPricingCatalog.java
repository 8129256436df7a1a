/*
 * Catalog of model prices grouped by provider. Each provider states its pricing unit, token count,
 * optional basis and models. Each model carries aliases, required input and output costs, and
 * optional cache costs.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class MiraModelPricingCatalog {

	public List<Provider> providers = new ArrayList<>();

	@UIModel
	public static class Provider {

		public String providerId;
		public String displayName;
		public PricingUnit pricingUnit;
		public long unitTokens;
		public @Nullable PricingBasis basis;
		public List<Model> models = new ArrayList<>();
	}

	public enum PricingUnit {
		/** Costs in the configured display currency. */
		DISPLAY_CURRENCY,
		/** Costs in raw DBU units. */
		DBU
	}

	@UIModel
	public static class PricingBasis {
		public String source;
		public String deployment;
		public String processingMode;
		public List<String> excludes = new ArrayList<>();
	}

	@UIModel
	public static class Model {
		public String id;
		public List<String> aliases = new ArrayList<>();
		public double inputCost;
		public double outputCost;
		/**
		 * Unlike the primitive input and output costs, which default to 0.0, the cache costs can
		 * be null to show no price is given.
		 */
		public @Nullable Double cacheReadInputCost;
		public @Nullable Double cacheWriteInputCost;
	}
}
