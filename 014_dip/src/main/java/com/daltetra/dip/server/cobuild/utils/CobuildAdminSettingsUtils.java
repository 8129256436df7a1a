package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;

import org.jspecify.annotations.Nullable;
import com.daltetra.dip.dao.GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings;

/**
 * Helpers shared by Cobuild tools and agents to apply instance-level AI-driven analytics limits
 * configured in General settings.
 */
public class CobuildAdminSettingsUtils {

	/**
	 * AI-driven analytics settings from General settings, or defaults when they are not set.
	 */
	public static GeneralSettingsDAO.AIDrivenAnalyticsSettings getAIDrivenAnalyticsSettings() {
		GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		// A missing General settings object or AI block falls back to a fresh defaults object, so
		// callers never receive null.
		GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings = generalSettings != null
				? generalSettings.aiDrivenAnalyticsSettings
				: null;
		return aiSettings != null ? aiSettings : new GeneralSettingsDAO.AIDrivenAnalyticsSettings();
	}

	/**
	 * Instance-level Cobuild limits for internal Cobuild requests.
	 */
	public static GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings getCobuildSettings() {
		GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings = getAIDrivenAnalyticsSettings();
		return aiSettings.cobuildAdminSettings != null ? aiSettings.cobuildAdminSettings : new GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings();
	}

	/**
	 * Instance-level CoASK limits for internal CoASK requests.
	 */
	public static GeneralSettingsDAO.AIDrivenAnalyticsSettings.CoaskSettings getCoaskSettings() {
		GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings = getAIDrivenAnalyticsSettings();
		return aiSettings.coaskAdminSettings != null ? aiSettings.coaskAdminSettings : new GeneralSettingsDAO.AIDrivenAnalyticsSettings.CoaskSettings();
	}

	/**
	 * Instance-level preview sample row limit for the Cobuild/CoASK conversation scope.
	 */
	public static int getMaxPreviewSampleRows(CobuildTool.ToolExecutionContext context) {
		return getMaxPreviewSampleRows(getAIDrivenAnalyticsSettings(), context.conversationScopeKey());
	}

	/**
	 * Instance-level preview sample row limit for a conversation scope key.
	 */
	static int getMaxPreviewSampleRows(GeneralSettingsDAO.AIDrivenAnalyticsSettings aiSettings, String conversationScopeKey) {
		// The scope key picks the settings block: CoASK keys read CoASK limits, every other key
		// reads Cobuild limits. A missing block falls back to that block's defaults.
		return CobuildConversationScope.isCoaskProjectKey(conversationScopeKey)
				? (aiSettings.coaskAdminSettings != null
						? aiSettings.coaskAdminSettings
						: new GeneralSettingsDAO.AIDrivenAnalyticsSettings.CoaskSettings()).maxPreviewSampleRows
				: (aiSettings.cobuildAdminSettings != null
						? aiSettings.cobuildAdminSettings
						: new GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings()).maxPreviewSampleRows;
	}

	/**
	 * Whether Cobuild/CoASK can send row samples or sampled distinct values to the model.
	 */
	public static boolean isSendSampleValuesEnabled() {
		return getAIDrivenAnalyticsSettings().sendSampleValues;
	}

	/**
	 * Whether Cobuild can send Job log content to the model.
	 */
	public static boolean isSendJobLogLinesEnabled() {
		return getAIDrivenAnalyticsSettings().sendJobLogLines;
	}

	/**
	 * effectiveRows is the count to use. The flag is true only when the admin cap cut a larger
	 * request.
	 */
	public static record SampleLimitResolution(int effectiveRows, boolean outputLimitedByAdminSettings) {}

	public static record JobLineLimitResolution(int effectiveLineCount, boolean outputLimitedByAdminSettings) {}

	/**
	 * Applies the row preview limit and returns whether output was explicitly limited by an admin setting.
	 */
	public static SampleLimitResolution resolveSampleLimits(CobuildTool.ToolExecutionContext context, @Nullable Integer requestedRows, int defaultRows) {
		int adminMaxRows = getMaxPreviewSampleRows(context);

		int effectiveRequestedRows = requestedRows != null ? requestedRows : defaultRows;
		// Zero or a negative admin value means no cap. The requested or default count then passes
		// through unchanged and is never flagged.
		if (adminMaxRows <= 0) {
			// Admin disabled the limit.
			return new SampleLimitResolution(effectiveRequestedRows, false);
		}

		// Example with cap 100: a request of 500 gives 100 and is flagged. A request of 50 gives
		// 50, and a request of exactly 100 gives 100, neither flagged.
		int effectiveRows = Math.min(effectiveRequestedRows, adminMaxRows);
		boolean outputLimitedByAdminSettings = effectiveRequestedRows > adminMaxRows;

		return new SampleLimitResolution(effectiveRows, outputLimitedByAdminSettings);
	}

	/**
	 * Applies the Job log line limit and returns whether output was explicitly limited by an admin setting.
	 */
	public static JobLineLimitResolution resolveJobLogLineCount(@Nullable Integer requestedLines, int defaultLines) {
		// The Job log cap always comes from the Cobuild settings, whatever the conversation scope.
		GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings adminSettings = getCobuildSettings();
		int adminMaxLines = adminSettings.maxJobLogLines;

		int effectiveRequestedLines = requestedLines != null ? requestedLines : defaultLines;
		if (adminMaxLines <= 0) {
			// Admin disabled the limit.
			return new JobLineLimitResolution(effectiveRequestedLines, false);
		}

		// Example with cap 200: a request of 1000 gives 200 and is flagged. A request of 150 gives
		// 150 and is not flagged.
		int effectiveLineCount = Math.min(effectiveRequestedLines, adminMaxLines);
		boolean outputLimitedByAdminSettings = effectiveRequestedLines > adminMaxLines;

		return new JobLineLimitResolution(effectiveLineCount, outputLimitedByAdminSettings);
	}

	/**
	 * An admin maximum of zero or less means no cap. Example: requested null, default 50 and admin
	 * max 20 give 20 rows, flagged as limited. Admin max 0 gives 50 rows, not flagged.
	 */
	public static SampleLimitResolution resolveSampleLimits(@Nullable Integer requestedRows, int defaultRows) {
		CobuildSettings cobuildSettings = getCobuildSettings();
		int adminMaxRows = cobuildSettings.maxPreviewSampleRows;
		int effectiveRequestedRows = requestedRows != null ? requestedRows : defaultRows;
		if (adminMaxRows <= 0) {
			return new SampleLimitResolution(effectiveRequestedRows, false);
		}

		int effectiveRows = Math.min(effectiveRequestedRows, adminMaxRows);
		// The flag is set only when the request was above the cap. A request equal to the cap is
		// not flagged.
		boolean outputLimitedByAdminSettings = effectiveRequestedRows > adminMaxRows;
		return new SampleLimitResolution(effectiveRows, outputLimitedByAdminSettings);
	}

}
