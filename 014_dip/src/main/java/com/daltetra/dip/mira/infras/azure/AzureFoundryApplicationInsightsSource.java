/*
 * Picks the one Application Insights resource that a Foundry project's connections point to, or
 * gives the reason none can be used. resolve keeps connections whose type is AppInsights, ignoring
 * case. It then tries a lone connection, then a sole default flag, then agreement of all targets,
 * and otherwise reports ambiguity. Each chosen target passes through normalizeResourceId, which
 * also serves callers that check ids stored on agents.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.mira.datamodel.KnownAgent;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

record AzureFoundryApplicationInsightsSource(String resourceId, KnownAgent.LogFetchDisabledReason disabledReason) {

    /**
     * Each segment excludes slashes, whitespace and query or fragment marks, and matches() needs
     * the whole string to fit, so nothing may follow the component name.
     */
    private static final Pattern RESOURCE_ID_PATTERN = Pattern.compile(
            "/subscriptions/[^/\\s?#]+/resourceGroups/[^/\\s?#]+/providers/Microsoft\\.Insights/components/[^/\\s?#]+",
            Pattern.CASE_INSENSITIVE
    );

    static AzureFoundryApplicationInsightsSource resolve(List<AzureFoundryProjectDataPlaneClient.ProjectConnection> connections) {
        List<AzureFoundryProjectDataPlaneClient.ProjectConnection> appInsightsConnections = connections.stream()
                .filter(connection -> StringUtils.equalsIgnoreCase(connection.type, "AppInsights"))
                .toList();
        if (appInsightsConnections.isEmpty()) {
            return new AzureFoundryApplicationInsightsSource(null, KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_NO_APPLICATION_INSIGHTS);
        }
        if (appInsightsConnections.size() == 1) {
            return fromTarget(appInsightsConnections.get(0).target);
        }

        List<AzureFoundryProjectDataPlaneClient.ProjectConnection> defaults = appInsightsConnections.stream()
                .filter(connection -> connection.isDefault != null && connection.isDefault)
                .toList();
        // The default flag counts only when every connection states one; for example, flags true,
        // false and null fall through to the agreement check.
        if (defaults.size() == 1 && appInsightsConnections.stream().allMatch(connection -> connection.isDefault != null)) {
            return fromTarget(defaults.get(0).target);
        }

        // If the first target fails normalization the result is ambiguous, even when every other
        // target agrees.
        String firstResourceId = normalizeResourceId(appInsightsConnections.get(0).target);
        if (firstResourceId != null
                && appInsightsConnections.stream()
                        .allMatch(connection -> StringUtils.equalsIgnoreCase(firstResourceId, normalizeResourceId(connection.target)))) {
            return new AzureFoundryApplicationInsightsSource(firstResourceId, null);
        }
        return new AzureFoundryApplicationInsightsSource(null, KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_AMBIGUOUS_APPLICATION_INSIGHTS);
    }

    private static AzureFoundryApplicationInsightsSource fromTarget(String target) {
        String resourceId = normalizeResourceId(target);
        return new AzureFoundryApplicationInsightsSource(resourceId,
                resourceId == null ? KnownAgent.LogFetchDisabledReason.AZURE_FOUNDRY_INVALID_APPLICATION_INSIGHTS : null);
    }

    static String normalizeResourceId(String target) {
        // Only one trailing slash is removed, and the returned id keeps its original letter case.
        String resourceId = StringUtils.removeEnd(StringUtils.trimToNull(target), "/");
        if (resourceId == null || !RESOURCE_ID_PATTERN.matcher(resourceId).matches()) {
            return null;
        }
        // The segment pattern also admits . and .., so ids with such segments are rejected here.
        for (String segment : resourceId.split("/")) {
            if (".".equals(segment) || "..".equals(segment)) {
                return null;
            }
        }
        return resourceId;
    }
}
