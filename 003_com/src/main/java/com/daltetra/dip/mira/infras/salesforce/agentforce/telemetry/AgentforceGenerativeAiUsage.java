/*
 * Holds one Generative AI usage record for an Agentforce interaction; its SerializedName keys are
 * the same as the column aliases selected by the usage query in
 * AgentforceSessionTracingDefaultSqlBuilder.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

public class AgentforceGenerativeAiUsage {
	@SerializedName("usage_id")
	public String id;

	@SerializedName("interaction_id")
	public String interactionId;

	@SerializedName("trace_id")
	public @Nullable String traceId;

	@SerializedName("span_id")
	public @Nullable String spanId;

	/**
	 * Boxed types let a missing value stay null instead of becoming false or zero.
	 */
	@SerializedName("is_metered")
	public @Nullable Boolean metered;

	@SerializedName("metering_skip_reason")
	public @Nullable String meteringSkipReason;

	@SerializedName("usage_type")
	public @Nullable String usageType;

	@SerializedName("unit_type")
	public @Nullable String unitType;

	@SerializedName("usage_quantity")
	public @Nullable Double quantity;

	@SerializedName("tier_qualifier")
	public @Nullable String tierQualifier;
}
