/*
 * Maps JSON Pointer field paths from agent history changes to a category and a readable label, and
 * filters candidate paths by matching search text against those labels. resolve parses the path
 * into tokens. It takes the category from the first token alone, checking special roots, then
 * detail roots, then scan-managed roots. The label comes from an exact-path table, a root-specific
 * formatter, or the shared fallback formatter. The set of scan-managed roots is built once, by
 * reflection, when the class is initialised.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldCategory;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentHistoryFieldChangeMetadataService {

    /**
     * Result of resolve; category is declared nullable because resolveCategory passes through
     * whatever category the matching special field root reports.
     */
    public record AgentHistoryFieldChangeMetadata(@Nullable AgentHistoryFieldCategory category, String label) {
    }

    /**
     * Holds bare field names without a leading slash, so it is compared against the first path
     * token, never against a whole path.
     */
    private static final Set<String> SCAN_MANAGED_ROOT_PATHS = scanManagedRootPaths();
    /**
     * Matches each run of characters that are not letters, combining marks or digits;
     * normalizeSearchText turns each run into one space, so "Topic-modeling" and "topic  modeling"
     * both become "topic modeling".
     */
    private static final Pattern SEARCH_SEPARATORS_PATTERN = Pattern.compile("[^\\p{L}\\p{M}\\p{N}]+");

    /**
     * Checked after special roots but before scan-managed roots, so a field name present in both
     * sets is classed as DETAILS.
     */
    private static final Set<String> DETAILS_ROOTS = Set.of(
            "description",
            "displayName",
            "id",
            "infrastructureName",
            "shortDesc",
            "source");

    /**
     * Keys are whole trimmed paths with a leading slash, and only exact matches count:
     * "/businessKPIs" gets its label here, while "/businessKPIs/0" falls through to
     * businessKPILabel.
     */
    private static final Map<String, String> EXACT_PATH_LABELS = Map.ofEntries(
            Map.entry("/agentEvaluationMonitoring", "Agent evaluation monitoring"),
            Map.entry("/businessKPIs", "Business KPIs"),
            Map.entry("/canaryQueryTimeoutSeconds", "Canary query timeout"),
            Map.entry("/canaryQuestionOverride", "Canary question override"),
            Map.entry("/customFields", "Custom fields"),
            Map.entry("/description", "Description"),
            Map.entry("/displayName", "Display name"),
            Map.entry("/dynamicFields", "Dynamic fields"),
            Map.entry("/enableTopicModeling", "Topic modeling"),
            Map.entry("/id", "Agent ID"),
            Map.entry("/includeInCanaryScan", "Include in canary scan"),
            Map.entry("/infrastructureName", "Infrastructure"),
            Map.entry("/mainBusinessKPIId", "Main business KPI"),
            Map.entry("/modeledTopicsAggregatedDatasetId", "Modeled topics aggregated dataset"),
            Map.entry("/modeledTopicsRawDatasetId", "Modeled topics raw dataset"),
            Map.entry("/overrideCanaryInfraSettings", "Override canary infrastructure settings"),
            Map.entry("/permissions", "Permissions"),
            Map.entry("/questionsAnswersDatasetId", "Questions and answers dataset"),
            Map.entry("/riskAssessment/associatedRisks", "Associated risks"),
            Map.entry("/scheduledFetchPostAction", "Scheduled fetch post-action"),
            Map.entry("/scheduledFetchScenarioId", "Scheduled fetch scenario"),
            Map.entry("/scheduledLogFetchEnabled", "Scheduled log fetch"),
            Map.entry("/scheduledOperationalMetricsFetchEnabled", "Scheduled operational metrics fetch"),
            Map.entry("/shortDesc", "Short description"),
            Map.entry("/source", "Source"),
            Map.entry("/state", "State"),
            Map.entry("/tags", "Tags"),
            Map.entry("/targetDatasetId", "Fetched logs dataset"),
            Map.entry("/topicModelingFamily", "Topic modeling family"));

    public AgentHistoryFieldChangeMetadata resolve(@Nullable String fieldPath) {
        // Trimming first means " /state " finds the same exact label as "/state", since the
        // trimmed string is also the key for the exact-label lookup.
        var normalizedFieldPath = StringUtils.trimToNull(fieldPath);
        if (normalizedFieldPath == null) {
            return new AgentHistoryFieldChangeMetadata(AgentHistoryFieldCategory.CONFIGURATION, "Agent");
        }

        var pathTokens = AgentHistoryFieldPath.parseJsonPointer(normalizedFieldPath);
        // When the parser yields no tokens, the change is labelled as applying to the agent as a
        // whole, just like a null or blank path.
        if (pathTokens.isEmpty()) {
            return new AgentHistoryFieldChangeMetadata(AgentHistoryFieldCategory.CONFIGURATION, "Agent");
        }

        // Category and label are resolved independently: the category looks only at the first
        // token, while the label may use the full path.
        var category = resolveCategory(pathTokens);
        var label = resolveLabel(normalizedFieldPath, pathTokens);
        return new AgentHistoryFieldChangeMetadata(category, label);
    }

    public Set<String> searchMatchingFieldPaths(@Nullable String query, List<String> candidateFieldPaths) {
        var normalizedQuery = normalizeSearchText(query);
        // A blank query, which includes one made only of separators such as "--", returns an empty
        // set rather than matching everything.
        if (StringUtils.isBlank(normalizedQuery) || candidateFieldPaths == null || candidateFieldPaths.isEmpty()) {
            return Set.of();
        }

        Set<String> matchingFieldPaths = new HashSet<>();
        for (var fieldPath : candidateFieldPaths) {
            if (fieldPath == null) {
                continue;
            }
            // Only the resolved label is searched, never the raw path, so a query for
            // "targetDatasetId" finds nothing while "fetched logs" matches "/targetDatasetId".
            var metadata = resolve(fieldPath);
            // Substring match on normalised text; for example, the query "Fetch-scen" becomes
            // "fetch scen" and matches the label "Scheduled fetch scenario".
            var labelMatches = normalizeSearchText(metadata.label()).contains(normalizedQuery);
            if (labelMatches) {
                matchingFieldPaths.add(fieldPath);
            }
        }
        // Duplicate candidate paths collapse, and the returned set is immutable and unordered.
        return Set.copyOf(matchingFieldPaths);
    }

    private @Nullable AgentHistoryFieldCategory resolveCategory(List<String> pathTokens) {
        // Callers guarantee at least one token, so get(0) is safe here.
        var root = pathTokens.get(0);
        var specialFieldRoot = AgentHistorySpecialFieldRoot.fromPathToken(root);
        if (specialFieldRoot != null) {
            return specialFieldRoot.category();
        }
        if (DETAILS_ROOTS.contains(root)) {
            return AgentHistoryFieldCategory.DETAILS;
        }
        if (SCAN_MANAGED_ROOT_PATHS.contains(root)) {
            return AgentHistoryFieldCategory.PROVIDER_METADATA;
        }
        return AgentHistoryFieldCategory.CONFIGURATION;
    }

    private String resolveLabel(String fieldPath, List<String> pathTokens) {
        // Exact matches win over every root-specific formatter below.
        var exactLabel = EXACT_PATH_LABELS.get(fieldPath);
        if (exactLabel != null) {
            return exactLabel;
        }

        var root = pathTokens.get(0);
        if ("monitoringMetricThresholds".equals(root)) {
            return monitoringMetricThresholdLabel(pathTokens);
        }
        if ("businessKPIs".equals(root)) {
            return businessKPILabel(pathTokens);
        }
        if (AgentHistorySpecialFieldRoot.DYNAMIC_FIELDS.matches(root)) {
            return dynamicFieldLabel(pathTokens);
        }
        if (AgentHistorySpecialFieldRoot.CUSTOM_FIELDS.matches(root)) {
            return customFieldLabel(pathTokens);
        }
        if (SCAN_MANAGED_ROOT_PATHS.contains(root)) {
            return providerMetadataLabel(pathTokens);
        }
        return AgentHistoryLabelFormatter.fallbackLabel(pathTokens);
    }

    private String monitoringMetricThresholdLabel(List<String> pathTokens) {
        // A bare "/monitoringMetricThresholds" falls through to here because it has no exact
        // label.
        if (pathTokens.size() < 2) {
            return "Monitoring thresholds";
        }
        // The metric key is dot-separated, optionally starting with a threshold family
        var metricPathTokens = List.of(pathTokens.get(1).split("\\."));
        // Only the first dot-separated part can select a family; for "usage.tokenCount", the
        // prefix is "Usage threshold" and the remaining tokens are ["tokenCount"].
        var thresholdType = switch (metricPathTokens.get(0)) {
            case "business" -> "Business KPI threshold";
            case "operational" -> "Operational threshold";
            case "usage" -> "Usage threshold";
            default -> null;
        };
        var labelPrefix = thresholdType != null ? thresholdType : "Monitoring threshold";
        // Without a known family, every dot-separated part, including the first, becomes part of
        // the metric name under the generic prefix.
        var metricNameTokens = thresholdType != null ? metricPathTokens.subList(1, metricPathTokens.size())
                : metricPathTokens;
        if (metricNameTokens.isEmpty()) {
            // A key such as "usage" alone has nothing left after the family, so the label is just
            // "Usage threshold".
            return labelPrefix;
        }
        var metricLabel = AgentHistoryLabelFormatter.fallbackLabel(metricNameTokens);
        // The formatted metric name is uncapitalised so that it reads as a continuation of the
        // prefix.
        return labelPrefix + ": " + StringUtils.uncapitalize(metricLabel);
    }

    private String businessKPILabel(List<String> pathTokens) {
        if (pathTokens.size() == 1) {
            return "Business KPIs";
        }
        var kpiIndexToken = pathTokens.get(1);
        // A non-numeric second token means the path is not an array index, so the whole path, root
        // included, is formatted generically.
        if (!StringUtils.isNumeric(kpiIndexToken)) {
            return AgentHistoryLabelFormatter.fallbackLabel(pathTokens);
        }
        var prefix = "Business KPI " + AgentHistoryLabelFormatter.oneBasedIndex(kpiIndexToken);
        if (pathTokens.size() == 2) {
            return prefix;
        }
        // For "/businessKPIs/0/name", the label is the prefix built from index "0", a space, and
        // the fallback label of ["name"].
        var kpiFieldPathTokens = pathTokens.subList(2, pathTokens.size());
        var kpiFieldLabel = AgentHistoryLabelFormatter.fallbackLabel(kpiFieldPathTokens);
        return prefix + " " + kpiFieldLabel;
    }

    private String dynamicFieldLabel(List<String> pathTokens) {
        if (pathTokens.size() == 1) {
            return "Dynamic fields";
        }
        return AgentHistoryLabelFormatter.fallbackLabel(pathTokens.subList(1, pathTokens.size()));
    }

    private String customFieldLabel(List<String> pathTokens) {
        if (pathTokens.size() == 1) {
            return "Custom fields";
        }
        // Custom field keys are kept verbatim rather than reformatted; "/customFields/team/owner"
        // becomes "team / owner".
        return String.join(" / ", pathTokens.subList(1, pathTokens.size()));
    }

    private String providerMetadataLabel(List<String> pathTokens) {
        if (pathTokens.size() == 1) {
            return AgentHistoryLabelFormatter.fallbackLabel(pathTokens);
        }
        // Drops the root token so the label names the nested property rather than its container.
        return AgentHistoryLabelFormatter.fallbackLabel(pathTokens.subList(1, pathTokens.size()));
    }

    // Collects names of non-static @ScanManaged fields across all known agent classes and their superclasses
    private static Set<String> scanManagedRootPaths() {
        Set<String> fieldNames = new HashSet<>();
        for (var agentClass : knownAgentClasses()) {
            // Walks up each superclass chain to, but not including, Object, so inherited annotated
            // fields count as well; names shared by several subtypes are kept once.
            for (var current = agentClass; current != null && current != Object.class; current = current
                    .getSuperclass()) {
                for (var field : current.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    if (field.getAnnotation(ScanManaged.class) != null) {
                        fieldNames.add(field.getName());
                    }
                }
            }
        }
        return Set.copyOf(fieldNames);
    }

    private static String normalizeSearchText(@Nullable String text) {
        // A null input becomes the empty string; lowercasing uses Locale.ROOT so results do not
        // depend on the server locale.
        return SEARCH_SEPARATORS_PATTERN.matcher(StringNormalizer.normalize(StringUtils.trimToEmpty(text)))
                .replaceAll(" ").toLowerCase(Locale.ROOT).trim();
    }

    // KnownAgent plus every subtype declared in its PolyJSON mappings
    private static Set<Class<?>> knownAgentClasses() {
        Set<Class<?>> agentClasses = new HashSet<>();
        agentClasses.add(KnownAgent.class);
        var polyJson = KnownAgent.class.getAnnotation(PolyJSON.class);
        // Without the annotation, only KnownAgent itself is scanned.
        if (polyJson != null) {
            for (var mapping : polyJson.value()) {
                agentClasses.add(mapping.value());
            }
        }
        return agentClasses;
    }
}
