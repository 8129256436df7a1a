/*
 * Maps a history field-change JSON pointer to a display category and label, and finds which
 * candidate paths have labels that match a search query. resolve parses the path into tokens and
 * takes the category from the root token. Special roots come first, then the details roots, then
 * fields marked ScanManaged on KnownAgent and its PolyJSON subtypes, and anything else is
 * configuration. The label comes from the exact-path table or from per-root rules. Paths found in
 * the table are then passed to the translation service, with the table label as the fallback.
 * searchMatchingFieldPaths calls resolve for each candidate, so search compares against the same,
 * possibly translated, labels. The ScanManaged field-name set is built once by reflection when the
 * class loads.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldCategory;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Label and category metadata for agent history field changes.
 * Translation keys for known paths are derived from the JSON pointer.
 *
 * It also owns path-label-based history search.
 */
@Service
public class AgentHistoryFieldChangeMetadataService {

    /**
     * The category can be null, because a special root's category is returned as it is.
     */
    public record AgentHistoryFieldChangeMetadata(
            @Nullable AgentHistoryFieldCategory category,
            String label
    ) {
    }

    /**
     * resolve checks this for null, so without injection the labels simply stay untranslated.
     */
    @Autowired
    private TranslationService translations;

    /**
     * Computed once at class initialization and never refreshed.
     */
    private static final Set<String> SCAN_MANAGED_ROOT_PATHS = scanManagedRootPaths();
    /**
     * Matches runs of anything other than letters, combining marks and digits, so "Owner (user)"
     * normalizes to "owner user".
     */
    private static final Pattern SEARCH_SEPARATORS_PATTERN = Pattern.compile("[^\\p{L}\\p{M}\\p{N}]+");
    // Root fields categorized as agent details.
    private static final Set<String> DETAILS_ROOTS = Set.of(
            "agentOwner",
            "description",
            "displayName",
            "id",
            "infrastructureName",
            "shortDesc",
            "source"
    );
    // Labels for known field paths, also used as fallbacks for translated labels.
    private static final Map<String, String> EXACT_PATH_LABELS = Map.ofEntries(
            Map.entry("/mailNotification/reporter", "Reporter"),
            Map.entry("/mailNotification/alert", "Alert ID"),
            Map.entry("/mailNotification/reason", "Recipient resolution"),
            Map.entry("/mailNotification/outcome", "Delivery outcome"),
            Map.entry("/agentEvaluationMonitoring", "Agent evaluation monitoring"),
            Map.entry("/agentReviews", "Agent reviews"),
            Map.entry("/agentReviewRunAsUserLogin", "Agent Review execution user"),
            Map.entry("/scheduledAgentReviewsEnabled", "Scheduled agent reviews"),
            Map.entry("/agentReviewExternalAgentIds", "Agent review external agents"),
            Map.entry("/businessKPIs", "Business KPIs"),
            Map.entry("/canaryQueryTimeoutSeconds", "Canary query timeout"),
            Map.entry("/canaryQuestionOverride", "Canary question override"),
            Map.entry("/customFields", "Custom fields"),
            Map.entry("/agentOwner", "Owner"),
            Map.entry("/agentOwner/user", "Owner (user)"),
            Map.entry("/agentOwner/group", "Owner (group)"),
            Map.entry("/description", "Description"),
            Map.entry("/displayName", "Display name"),
            Map.entry("/dynamicFields", "Dynamic fields"),
            Map.entry("/enableTopicModeling", "Topic modeling"),
            Map.entry("/id", "Agent ID"),
            Map.entry("/includeInCanaryScan", "Include in canary scan"),
            Map.entry("/inheritCanaryScanFromInfra", "Inherit platform uptime test inclusion"),
            Map.entry("/infrastructureName", "Platform"),
            Map.entry("/modeledTopicsAggregatedDatasetId", "Modeled topics aggregated dataset"),
            Map.entry("/modeledTopicsRawDatasetId", "Modeled topics raw dataset"),
            Map.entry("/overrideCanaryInfraSettings", "Override canary platform settings"),
            Map.entry("/permissions", "Permissions"),
            Map.entry("/pricingProviderId", "Fallback model provider"),
            Map.entry("/questionsAnswersDatasetId", "Questions and answers dataset"),
            Map.entry("/riskAssessment/associatedRisks", "Associated risks"),
            Map.entry("/scheduledLogFetchEnabled", "Scheduled log fetch"),
            Map.entry("/scheduledOperationalMetricsFetchEnabled", "Scheduled operational metrics fetch"),
            Map.entry("/shortDesc", "Short description"),
            Map.entry("/source", "Source"),
            Map.entry("/state", "State"),
            Map.entry("/tags", "Tags"),
            Map.entry("/targetDatasetId", "Fetched logs dataset"),
            Map.entry("/tools", "Tool catalog"),
            Map.entry("/toolInferenceRecipeId", "Tool inference recipe"),
            Map.entry("/topicModelingFamily", "Topic modeling family")
    );

    /**
     * A null, blank or token-less path falls back to the configuration category with the label
     * "Agent".
     */
    public AgentHistoryFieldChangeMetadata resolve(@Nullable String fieldPath) {
        String normalizedFieldPath = StringUtils.trimToNull(fieldPath);
        if (normalizedFieldPath == null) {
            return new AgentHistoryFieldChangeMetadata(AgentHistoryFieldCategory.CONFIGURATION, "Agent");
        }

        List<String> pathTokens = AgentHistoryFieldPath.parseJsonPointer(normalizedFieldPath);
        if (pathTokens.isEmpty()) {
            return new AgentHistoryFieldChangeMetadata(AgentHistoryFieldCategory.CONFIGURATION, "Agent");
        }

        AgentHistoryFieldCategory category = resolveCategory(pathTokens);
        String label = resolveLabel(normalizedFieldPath, pathTokens);
        // Only exact-table paths get a translation, so derived labels such as KPI, dynamic-field
        // or custom-field labels stay untranslated. For example, "/agentOwner/user" becomes
        // "agentOwner.user", which gives the key "MIRA.HISTORY.FIELD.AGENTOWNER.USER".
        // "/customFields" uses the category key instead.
        if (EXACT_PATH_LABELS.containsKey(normalizedFieldPath) && translations != null) {
            String key = "/customFields".equals(normalizedFieldPath)
                    ? "MIRA.HISTORY.CATEGORY.CUSTOM_FIELDS"
                    : "MIRA.HISTORY.FIELD." + normalizedFieldPath.substring(1).replace('/', '.').toUpperCase(Locale.ROOT);
            label = translations.translate(key, label);
        }

        return new AgentHistoryFieldChangeMetadata(category, label);
    }

    /**
     * Return the candidate paths whose resolved label contains the normalized query.
     */
    public Set<String> searchMatchingFieldPaths(@Nullable String query, List<String> candidateFieldPaths) {
        // A blank query, or a null or empty candidate list, returns an empty set without resolving
        // anything.
        String normalizedQuery = normalizeSearchText(query);
        if (StringUtils.isBlank(normalizedQuery) || candidateFieldPaths == null || candidateFieldPaths.isEmpty()) {
            return Set.of();
        }

        Set<String> matchingFieldPaths = new HashSet<>();
        for (String fieldPath : candidateFieldPaths) {
            if (fieldPath == null) {
                continue;
            }
            AgentHistoryFieldChangeMetadata metadata = resolve(fieldPath);
            // This is a substring match on normalized text, so the query "owner" matches "Owner",
            // "Owner (user)" and "Owner (group)".
            boolean labelMatches = normalizeSearchText(metadata.label()).contains(normalizedQuery);
            if (labelMatches) {
                matchingFieldPaths.add(fieldPath);
            }
        }
        // Duplicate candidate paths collapse into one entry, and the returned set is immutable.
        return Set.copyOf(matchingFieldPaths);
    }

    @Nullable
    private AgentHistoryFieldCategory resolveCategory(List<String> pathTokens) {
        // Only the root token decides the category, and the order of checks is the precedence. A
        // special root wins over a details root, which wins over a ScanManaged field of the same
        // name.
        String root = pathTokens.get(0);
        AgentHistorySpecialFieldRoot specialFieldRoot = AgentHistorySpecialFieldRoot.fromPathToken(root);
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

    /**
     * The exact table is checked first, so "/businessKPIs" and "/customFields" take their table
     * labels before the per-root rules run. The businessKPIs root is matched by its literal name,
     * while dynamic and custom fields are matched through AgentHistorySpecialFieldRoot.
     */
    private String resolveLabel(String fieldPath, List<String> pathTokens) {
        String exactLabel = EXACT_PATH_LABELS.get(fieldPath);
        if (exactLabel != null) {
            return exactLabel;
        }

        String root = pathTokens.get(0);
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

    private String businessKPILabel(List<String> pathTokens) {
        if (pathTokens.size() == 1) {
            return "Business KPIs";
        }
        String kpiIndexToken = pathTokens.get(1);
        // For example, "/businessKPIs/0/name" gives the prefix "Business KPI " plus
        // oneBasedIndex("0"), followed by the fallback label of the remaining "name" token. A
        // non-numeric second token falls back to a label built from the full path.
        if (StringUtils.isNumeric(kpiIndexToken)) {
            String prefix = "Business KPI " + AgentHistoryLabelFormatter.oneBasedIndex(kpiIndexToken);
            if (pathTokens.size() == 2) {
                return prefix;
            }
            List<String> kpiFieldPathTokens = pathTokens.subList(2, pathTokens.size());
            String kpiFieldLabel = AgentHistoryLabelFormatter.fallbackLabel(kpiFieldPathTokens);
            return prefix + " " + kpiFieldLabel;
        }
        return AgentHistoryLabelFormatter.fallbackLabel(pathTokens);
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
        // Custom field tokens are joined raw, without formatting, so the tokens customFields, a, b
        // give "a / b".
        return String.join(" / ", pathTokens.subList(1, pathTokens.size()));
    }

    private String providerMetadataLabel(List<String> pathTokens) {
        if (pathTokens.size() == 1) {
            return AgentHistoryLabelFormatter.fallbackLabel(pathTokens);
        }
        // With deeper tokens the root is dropped, so the label names the nested field; a single
        // root token is labelled on its own.
        return AgentHistoryLabelFormatter.fallbackLabel(pathTokens.subList(1, pathTokens.size()));
    }

    private static Set<String> scanManagedRootPaths() {
        Set<String> fieldNames = new HashSet<>();
        for (Class<?> agentClass : knownAgentClasses()) {
            // Walks each class and all of its superclasses below Object, collecting only the names
            // of non-static ScanManaged fields. A name declared in several subtypes is counted
            // once.
            for (Class<?> current = agentClass; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && field.getAnnotation(ScanManaged.class) != null) {
                        fieldNames.add(field.getName());
                    }
                }
            }
        }
        return Set.copyOf(fieldNames);
    }

    private static String normalizeSearchText(@Nullable String text) {
        // trimToEmpty turns null into an empty string before normalization. Separator runs then
        // become single spaces, the text is lowercased with the root locale and trimmed, so labels
        // and queries are compared the same way.
        return SEARCH_SEPARATORS_PATTERN.matcher(StringNormalizer.normalize(StringUtils.trimToEmpty(text)))
                .replaceAll(" ")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    private static Set<Class<?>> knownAgentClasses() {
        Set<Class<?>> agentClasses = new HashSet<>();
        agentClasses.add(KnownAgent.class);
        // Without a PolyJSON annotation only KnownAgent itself is scanned; otherwise each class
        // listed in its mappings is added.
        PolyJSON polyJSON = KnownAgent.class.getAnnotation(PolyJSON.class);
        if (polyJSON != null) {
            for (Mapping mapping : polyJSON.value()) {
                agentClasses.add(mapping.value());
            }
        }
        return agentClasses;
    }
}
