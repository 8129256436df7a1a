/*
 * Adds a connection name and optional per-infrastructure timeout overrides to an infrastructure.
 * getResolvedTimeoutSettings fills each of the five timeouts from the first acceptable value in
 * this order: the override, the type-specific dip param, the global dip param, then a built-in
 * default. A value is acceptable only if it lies between 1 and MAX_NETWORK_TIMEOUT_SECONDS.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

@UIModel
public abstract class MiraInfraWithConnection extends AbstractMiraInfra {
	/**
	 * Integer.MAX_VALUE / 1000 is 2147483, so any accepted seconds value times 1000 still fits in
	 * an int.
	 */
	private static final int MAX_NETWORK_TIMEOUT_SECONDS = Integer.MAX_VALUE / 1000;

	public String connectionName;

	/** Optional per-infrastructure timeout overrides. */
	@UINullable
	public @Nullable TimeoutSettings timeouts;

	/**
	 * Per-infrastructure timeout overrides. Any null field falls through to the platform-level
	 * {@code dku.mira.timeouts.{type}.{field}} dip.conf and then {@code dku.mira.timeouts.{field}}; if no dip.conf
	 * value is set either, built-in defaults apply.
	 */
	@UIModel
	public static class TimeoutSettings {
		@UINullable public @Nullable Integer connectTimeoutSeconds;
		@UINullable public @Nullable Integer connectionRequestTimeoutSeconds;
		@UINullable public @Nullable Integer scanTimeoutSeconds;
		@UINullable public @Nullable Integer logFetchTimeoutSeconds;
		@UINullable public @Nullable Integer metricsFetchTimeoutSeconds;
	}

	public TimeoutSettings getResolvedTimeoutSettings() {
		// Null timeouts act as all-null overrides. The result is always a new object, and the
		// stored overrides are left untouched.
		TimeoutSettings overrides = (this.timeouts == null) ? new TimeoutSettings() : this.timeouts;
		TimeoutSettings resolved = new TimeoutSettings();
		// The built-in defaults are 60 seconds for both connect timeouts, 600 for scan and metrics
		// fetch, and 1800 for log fetch.
		resolved.connectTimeoutSeconds = this.resolveTimeout("connectTimeoutSeconds", overrides.connectTimeoutSeconds, 60);
		resolved.connectionRequestTimeoutSeconds = this.resolveTimeout("connectionRequestTimeoutSeconds", overrides.connectionRequestTimeoutSeconds, 60);
		resolved.scanTimeoutSeconds = this.resolveTimeout("scanTimeoutSeconds", overrides.scanTimeoutSeconds, 600);
		resolved.logFetchTimeoutSeconds = this.resolveTimeout("logFetchTimeoutSeconds", overrides.logFetchTimeoutSeconds, 1800);
		resolved.metricsFetchTimeoutSeconds = this.resolveTimeout("metricsFetchTimeoutSeconds", overrides.metricsFetchTimeoutSeconds, 600);
		return resolved;
	}

	/**
	 * Zero, negative or oversized values fall through to the next source. Example: an override of
	 * 0, an unset type param (read as 0) and a global param of 300 give 300. When DKUApp is not
	 * configured, empty Params are used, so only the override or the built-in default can apply.
	 */
	private int resolveTimeout(String field, Integer override, int builtInDefault) {
		if (override != null && override > 0 && override <= MAX_NETWORK_TIMEOUT_SECONDS) {
			return override;
		}
		Params params = DKUApp.isConfigured() ? DKUApp.getParams() : new Params();
		int platformDefault = params.getIntParamOrElse("dku.mira.timeouts." + JSON.getType(this) + "." + field, 0);
		if (platformDefault > 0 && platformDefault <= MAX_NETWORK_TIMEOUT_SECONDS) {
			return platformDefault;
		}
		int globalDefault = params.getIntParamOrElse("dku.mira.timeouts." + field, 0);
		if (globalDefault > 0 && globalDefault <= MAX_NETWORK_TIMEOUT_SECONDS) {
			return globalDefault;
		}
		return builtInDefault;
	}

}
