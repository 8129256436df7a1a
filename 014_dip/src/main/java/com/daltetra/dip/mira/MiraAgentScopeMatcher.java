/*
 * Turns stored AND/OR filter trees into predicates that decide whether an agent, paired with its
 * infrastructure, falls inside a scope, and lists the fields such filters may use. Compiling first
 * loads the custom field definitions from the agent page settings and validates the whole tree
 * once: every field must be known, every operator must belong to that field's type, and the
 * operands must be present. The returned predicate then walks the same tree for each agent. For
 * each leaf it reads the agent's value for the field, then compares it by field type: string,
 * enum, array, number, boolean or date. The field catalog merges the fixed built-in fields with
 * the same custom definitions, so the UI offers exactly the fields validation accepts.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiCondition;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentScopeMatcher {
    /**
     * The root group is checked at depth 0 and the test is depth > MAX_DEPTH, so depths 0 through
     * 10 pass and a group at depth 11 is rejected.
     */
    private static final int MAX_DEPTH = 10;
    /**
     * One counter is shared across the whole tree, so conditions inside sub-groups count too. The
     * 101st condition anywhere is rejected, and null entries count before they are rejected.
     */
    private static final int MAX_NODES = 100;
    /**
     * Custom field ids carry this prefix, and customValue strips it to find the key inside the
     * agent's dynamic fields JSON, so "metadata.region" reads the key "region".
     */
    private static final String CUSTOM_FIELD_PREFIX = "metadata.";

    /**
     * These built-in field sets give a field its type in fieldType.
     * "agent.hasApplicableBusinessKPI" is matched by name there instead, and custom fields come
     * from the settings map.
     */
    private static final Set<String> STRING_FIELDS = Set.of(
        "agent.id", "agent.name", "infrastructure.name");
    private static final Set<String> ENUM_FIELDS = Set.of(
        "infrastructure.type", "agent.state", "agent.source", "agent.riskSignedOff");
    private static final Set<String> ARRAY_FIELDS = Set.of(
        "agent.tags");
    /**
     * Operator whitelists per field type, used by validate. They hold the exact strings the filter
     * UI sends, including the two spaces in ">  [number]" and "<  [date]", so a match needs the
     * same spacing.
     */
    private static final Set<String> STRING_OPERATORS = Set.of(
        "== [string]", "== [string]i", "!= [string]",
        "contains", "contains [string]i",
        "not contains", "not contains [string]i",
        "in [string]", "not in [string]",
        "is empty", "not empty",
        "empty string", "not empty string");
    private static final Set<String> ENUM_OPERATORS = Set.of(
        "in [enum]", "not in [enum]",
        "== [string]", "!= [string]");
    private static final Set<String> ARRAY_OPERATORS = Set.of(
        "array contains", "array not contains",
        "array contains any [enum]", "array contains none [enum]", "array contains all [enum]",
        "empty array", "not empty array", "is empty", "not empty");
    private static final Set<String> NUMBER_OPERATORS = Set.of(
        "== [number]", "!= [number]",
        ">  [number]", ">= [number]", "<  [number]", "<= [number]",
        ">< [number]", "<> [number]",
        "in [number]", "not in [number]",
        "is empty", "not empty");
    private static final Set<String> BOOLEAN_OPERATORS = Set.of(
        "true", "false", "is empty", "not empty");
    private static final Set<String> DATE_OPERATORS = Set.of(
        "== [date]",
        ">  [date]", ">= [date]", "<  [date]", "<= [date]",
        ">< [date]",
        "in [date]", "not in [date]",
        "is empty", "not empty");
    /**
     * Operators in this set need condition.string to be non-null. validateOperands enforces it, so
     * the string comparisons in matchesCondition and matchesArray get a real value.
     */
    private static final Set<String> STRING_VALUE_OPERATORS = Set.of(
        "== [string]", "== [string]i", "!= [string]",
        "contains", "contains [string]i", "not contains", "not contains [string]i",
        "array contains", "array not contains");
    /**
     * Operators in this set need a non-empty items list in which every item has a non-null string.
     */
    private static final Set<String> STRING_LIST_OPERATORS = Set.of(
        "in [string]", "not in [string]", "in [enum]", "not in [enum]",
        "array contains any [enum]", "array contains none [enum]", "array contains all [enum]");

    /**
     * Optional bean: when it is absent, message returns the English text with its placeholders
     * filled in.
     */
    @Autowired(required = false)
    private TranslationService translations;
    @Autowired
    private MiraSettingsService settingsService;
    @Autowired
    private MiraPermissionsService permissionsService;

    /**
     * Reads the current agent page settings inside its own transaction and delegates. Validation
     * errors surface here as IllegalArgumentException.
     */
    public Predicate<AgentContext> compile(FilterDesc criteria) throws Exception {
        return compile(criteria, settingsService.getAgentPageSettings_AutoTXN());
    }

    /**
     * Validation runs once, eagerly, so a bad filter fails at compile time instead of on each
     * agent. The predicate captures this customFields map and these settings, so later settings
     * changes do not affect an already compiled predicate.
     */
    public Predicate<AgentContext> compile(FilterDesc criteria, MiraSettings settings) {
        Map<String, CustomField> customFields = loadCustomFields(settings);
        // The one-element array is a mutable node counter shared by all recursive validate calls.
        validate(criteria, customFields, 0, new int[] {0});
        return context -> matches(criteria, context, customFields, settings);
    }

    /**
     * Built-in fields come first, then custom fields in settings order, because loadCustomFields
     * keeps insertion order.
     */
    public List<ScopeField> getFieldCatalog() throws Exception {
        List<ScopeField> fields = new ArrayList<>();
        fields.add(new ScopeField("agent.name", "Name", FieldType.STRING));
        fields.add(new ScopeField("agent.id", "ID", FieldType.STRING));
        fields.add(new ScopeField("infrastructure.name", "Infrastructure name", FieldType.STRING));
        fields.add(new ScopeField("infrastructure.type", "Infrastructure type", FieldType.ENUM,
            enumValues(MiraInfraType.values())));
        fields.add(new ScopeField("agent.state", "State", FieldType.ENUM,
            enumValues(KnownAgent.State.values())));
        fields.add(new ScopeField("agent.source", "Source", FieldType.ENUM,
            enumValues(KnownAgent.Source.values())));
        fields.add(new ScopeField("agent.hasApplicableBusinessKPI", "Has any applicable business KPI", FieldType.BOOLEAN));
        fields.add(new ScopeField("agent.tags", "Tags", FieldType.ARRAY));
        fields.add(new ScopeField("agent.riskSignedOff", "Risk validation", FieldType.ENUM, List.of(
            new ScopeFieldValue("SIGNED_OFF", "Validated"),
            new ScopeFieldValue("NOT_SIGNED_OFF", "Not validated"))));

        // Reads the settings again, so the catalog reflects the current custom definitions rather
        // than the ones in any compiled predicate.
        for (CustomField customField : loadCustomFields().values()) {
            // The label falls back to the raw name when blank. Select choices that are null or
            // have a blank value are dropped, and a blank choice label falls back to its value.
            fields.add(new ScopeField(CUSTOM_FIELD_PREFIX + customField.definition.name,
                StringUtils.defaultIfBlank(customField.definition.label, customField.definition.name),
                customField.type,
                customField.definition.selectChoices == null ? List.of() : customField.definition.selectChoices.stream()
                    .filter(choice -> choice != null && StringUtils.isNotBlank(choice.value))
                    .map(choice -> new ScopeFieldValue(choice.value,
                        StringUtils.defaultIfBlank(choice.label, choice.value)))
                    .toList()));
        }
        return fields;
    }

    private Map<String, CustomField> loadCustomFields() throws Exception {
        return loadCustomFields(settingsService.getAgentPageSettings_AutoTXN());
    }

    /**
     * Definitions that are null, unnamed or untyped are skipped, as are types with no mapping.
     * fieldType then rejects any condition on such a field. A repeated name overwrites the earlier
     * definition but keeps the first one's position in the map.
     */
    private Map<String, CustomField> loadCustomFields(MiraSettings settings) {
        Map<String, CustomField> fields = new LinkedHashMap<>();
        if (settings.agentDynamicFields == null) {
            return fields;
        }
        for (ParamDesc definition : settings.agentDynamicFields) {
            if (definition == null || StringUtils.isBlank(definition.name) || definition.type == null) {
                continue;
            }
            FieldType fieldType = switch (definition.type) {
                case STRING, TEXTAREA -> FieldType.STRING;
                case SELECT -> FieldType.ENUM;
                case BOOLEAN -> FieldType.BOOLEAN;
                case INT, DOUBLE -> FieldType.NUMBER;
                case DATE, DATE_ONLY, DATETIME_WITH_TZ, DATETIME_WITHOUT_TZ -> FieldType.DATE;
                default -> null;
            };
            if (fieldType != null) {
                fields.put(CUSTOM_FIELD_PREFIX + definition.name, new CustomField(fieldType, definition));
            }
        }
        return fields;
    }

    /**
     * The checks run in order: null, disabled, too deep, wrong mode, missing conditions, empty
     * conditions. Only then does it iterate, recursing into sub-groups with depth + 1 and the same
     * counter.
     */
    private void validate(FilterDesc filter, Map<String, CustomField> customFields, int depth,
                int[] nodeCount) {
        if (filter == null) {
            throw new IllegalArgumentException(message("CRITERIA_REQUIRED", "Scope criteria are required"));
        }
        // Disabled groups are rejected rather than skipped, at the root and in every sub-group.
        if (!filter.enabled) {
            throw new IllegalArgumentException(message("CRITERIA_ENABLED", "Scope criteria must be enabled"));
        }
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException(message("MAX_DEPTH", "Scope criteria exceeds the maximum nesting depth of {{max}}", "max", MAX_DEPTH));
        }
        // Only modes accepted by FilterDesc.isAstMode pass. matches later treats "&&" as AND and
        // any other mode as OR.
        if (filter.uiData == null || !FilterDesc.isAstMode(filter.uiData.mode)) {
            throw new IllegalArgumentException(message("AND_OR_REQUIRED", "Scope criteria must use AND/OR filter groups"));
        }
        if (filter.uiData.conditions == null) {
            throw new IllegalArgumentException(message("CONDITIONS_MISSING", "Scope criteria conditions are missing"));
        }
        if (filter.uiData.conditions.isEmpty()) {
            throw new IllegalArgumentException(message("CONDITION_REQUIRED", "Scope criteria must contain at least one condition"));
        }

        for (FilterUiCondition condition : filter.uiData.conditions) {
            // Incremented before the null check, so a null entry still uses up one node of the
            // budget.
            nodeCount[0]++;
            if (nodeCount[0] > MAX_NODES) {
                throw new IllegalArgumentException(message("MAX_SIZE", "Scope criteria exceeds the maximum size of {{max}}", "max", MAX_NODES));
            }
            if (condition == null) {
                throw new IllegalArgumentException(message("EMPTY_CONDITION", "Scope criteria contains an empty condition"));
            }
            // A condition with a sub-condition is a nested group. Its own input and operator are
            // not checked.
            if (condition.subCondition != null) {
                validate(condition.subCondition, customFields, depth + 1, nodeCount);
                continue;
            }

            // Throws for a null field or a field that is neither built-in nor a known custom
            // field.
            FieldType fieldType = fieldType(condition.input, customFields);
            Set<String> operators = switch (fieldType) {
                case STRING -> STRING_OPERATORS;
                case ENUM -> ENUM_OPERATORS;
                case ARRAY -> ARRAY_OPERATORS;
                case NUMBER -> NUMBER_OPERATORS;
                case BOOLEAN -> BOOLEAN_OPERATORS;
                case DATE -> DATE_OPERATORS;
            };
            if (condition.operator == null || !operators.contains(condition.operator)) {
                throw new IllegalArgumentException(message("UNSUPPORTED_OPERATOR", "Operator '{{operator}}' is not supported for field '{{field}}'", "operator", condition.operator, "field", condition.input));
            }
            validateOperands(condition);
        }
    }

    /**
     * Checks only operand presence and date parsability. A date that cannot be parsed makes
     * parseDate throw DateTimeParseException, which propagates out of compile.
     */
    private void validateOperands(FilterUiCondition condition) {
        if (STRING_VALUE_OPERATORS.contains(condition.operator) && condition.string == null) {
            throw new IllegalArgumentException(message("VALUE_REQUIRED", "Operator '{{operator}}' requires a value", "operator", condition.operator));
        }
        if (STRING_LIST_OPERATORS.contains(condition.operator)
            && (condition.items == null || condition.items.isEmpty()
            || condition.items.stream().anyMatch(item -> item == null || item.string == null))) {
            throw new IllegalArgumentException(message("VALUES_REQUIRED", "Operator '{{operator}}' requires one or more values", "operator", condition.operator));
        }
        // Number lists only need to be non-empty. Null items are allowed here and skipped later by
        // itemNumbers.
        if (("in [number]".equals(condition.operator) || "not in [number]".equals(condition.operator))
            && (condition.items == null || condition.items.isEmpty())) {
            throw new IllegalArgumentException(message("VALUES_REQUIRED", "Operator '{{operator}}' requires one or more values", "operator", condition.operator));
        }
        if (("in [date]".equals(condition.operator) || "not in [date]".equals(condition.operator))
            && (condition.items == null || condition.items.isEmpty())) {
            throw new IllegalArgumentException(message("VALUES_REQUIRED", "Operator '{{operator}}' requires one or more values", "operator", condition.operator));
        }
        // Each listed date is parsed now, so an unparsable date fails validation instead of
        // silently failing every match.
        if ("in [date]".equals(condition.operator) || "not in [date]".equals(condition.operator)) {
            for (FilterDesc.FilterUiListConditionValue value : condition.items) {
                if (value == null || value.date == null) {
                    throw new IllegalArgumentException(message("VALID_DATES_REQUIRED", "Operator '{{operator}}' requires valid dates", "operator", condition.operator));
                }
                parseDate(value.date, value.time);
            }
        } else if (DATE_OPERATORS.contains(condition.operator)
            && !"is empty".equals(condition.operator) && !"not empty".equals(condition.operator)) {
            if (condition.date == null) {
                throw new IllegalArgumentException(message("DATE_REQUIRED", "Operator '{{operator}}' requires a date", "operator", condition.operator));
            }
            parseDate(condition.date, condition.time);
            if (">< [date]".equals(condition.operator)) {
                if (condition.date2 == null) {
                    throw new IllegalArgumentException(message("END_DATE_REQUIRED", "Operator '{{operator}}' requires an end date", "operator", condition.operator));
                }
                parseDate(condition.date2, condition.time2);
            }
        }
    }

    /**
     * The KPI field is tested before the null check, and a null field still gets the same
     * "unsupported field" error. Custom fields are looked up by their full prefixed id.
     */
    private FieldType fieldType(String field, Map<String, CustomField> customFields) {
        if ("agent.hasApplicableBusinessKPI".equals(field)) {
            return FieldType.BOOLEAN;
        }
        if (field == null) {
            throw new IllegalArgumentException(message("UNSUPPORTED_FIELD", "Unsupported or removed scope field: {{field}}", "field", field));
        }
        if (STRING_FIELDS.contains(field)) {
            return FieldType.STRING;
        }
        if (ENUM_FIELDS.contains(field)) {
            return FieldType.ENUM;
        }
        if (ARRAY_FIELDS.contains(field)) {
            return FieldType.ARRAY;
        }
        CustomField customField = customFields.get(field);
        if (customField != null) {
            return customField.type;
        }
        throw new IllegalArgumentException(message("UNSUPPORTED_FIELD", "Unsupported or removed scope field: {{field}}", "field", field));
    }

    /**
     * Returns false for a null, disabled or empty group. AND stops at the first miss and OR at the
     * first hit. Falling out of the loop returns `and`: true when every AND condition matched,
     * false when no OR condition did. For example, "||" over [false, true] returns true at the
     * second condition.
     */
    private boolean matches(FilterDesc filter, AgentContext context, Map<String, CustomField> customFields,
                MiraSettings settings) {
        if (filter == null || !filter.enabled || filter.uiData == null
            || filter.uiData.conditions == null || filter.uiData.conditions.isEmpty()) {
            return false;
        }
        boolean and = "&&".equals(filter.uiData.mode);
        for (FilterUiCondition condition : filter.uiData.conditions) {
            boolean matches;
            if (condition.subCondition != null) {
                matches = matches(condition.subCondition, context, customFields, settings);
            } else {
                Object actual = value(condition.input, context, settings);
                // The field type is resolved again on each evaluation from the captured custom
                // field map.
                matches = matchesCondition(condition, actual, fieldType(condition.input, customFields));
            }
            if (and && !matches) {
                return false;
            }
            if (!and && matches) {
                return true;
            }
        }
        return and;
    }

    /**
     * Only fields that passed validation reach here. Any id that is not built-in is treated as a
     * custom field.
     */
    private @Nullable Object value(String field, AgentContext context, MiraSettings settings) {
        return switch (field) {
            case "agent.id" -> context.agent.id;
            case "agent.name" -> context.agent.displayName;
            case "infrastructure.name" -> context.infrastructure.getDisplayName();
            // The infrastructure type comes from the permissions service as an enum name, matching
            // the values the catalog offers for this field.
            case "infrastructure.type" -> permissionsService.getInfraType(context.infrastructure).name();
            // A missing state or source becomes null. After the emptiness operators,
            // matchesCondition fails any condition on a null value.
            case "agent.state" -> context.agent.state == null ? null : context.agent.state.name();
            case "agent.source" -> context.agent.source == null ? null : context.agent.source.name();
            case "agent.tags" -> context.agent.getTags();
            // True when at least one KPI has a non-blank effective id that resolves to a
            // definition under "business." plus that id for these settings and this agent.
            case "agent.hasApplicableBusinessKPI" ->
                context.agent.businessKPIs != null && context.agent.businessKPIs.stream().anyMatch(kpi ->
                    kpi != null && StringUtils.isNotBlank(kpi.getEffectiveId())
                        && AlertMetricCatalog.resolveBusinessKPIDefinition("business." + kpi.getEffectiveId(), settings, context.agent) != null);
            // Reduced to the same two codes the catalog lists for this field.
            case "agent.riskSignedOff" -> context.agent.riskAssessment != null
                && context.agent.riskAssessment.signOff != null ? "SIGNED_OFF" : "NOT_SIGNED_OFF";
            default -> customValue(field, context.agent.dynamicFields);
        };
    }

    /**
     * Converts the JSON value to what matchesCondition expects. Arrays become string lists,
     * booleans become Boolean and numbers become Double. Other primitives become strings, and
     * objects or missing values become null.
     */
    private @Nullable Object customValue(String field, @Nullable JsonObject dynamicFields) {
        if (dynamicFields == null) {
            return null;
        }
        JsonElement value = dynamicFields.get(field.substring(CUSTOM_FIELD_PREFIX.length()));
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonArray()) {
            List<String> values = new ArrayList<>();
            // Each array element is turned into a string, so a numeric element 3 becomes "3" and
            // can be matched against list values.
            value.getAsJsonArray().forEach(item -> values.add(item.getAsString()));
            return values;
        }
        if (!value.isJsonPrimitive()) {
            return null;
        }
        if (value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            // Every JSON number becomes a Double. A custom STRING field holding the number 3
            // therefore compares as "3.0" in the string branch.
            return value.getAsDouble();
        }
        return value.getAsString();
    }

    /**
     * The order matters. The emptiness and boolean operators run before the null check, so they
     * still work on missing values. After that, a null value fails every operator, including
     * negative ones such as "!= [string]" and "not in [enum]".
     */
    private boolean matchesCondition(FilterUiCondition condition, @Nullable Object actual,
            FieldType fieldType) {
        String operator = condition.operator;
        if ("is empty".equals(operator) || "empty string".equals(operator) || "empty array".equals(operator)) {
            return isEmpty(actual);
        }
        if ("not empty".equals(operator) || "not empty string".equals(operator) || "not empty array".equals(operator)) {
            return !isEmpty(actual);
        }
        // Only an actual Boolean matches, so a JSON string "true" fails the "true" operator.
        if ("true".equals(operator)) {
            return Boolean.TRUE.equals(actual);
        }
        if ("false".equals(operator)) {
            return Boolean.FALSE.equals(actual);
        }
        if (actual == null) {
            return false;
        }
        if (fieldType == FieldType.ARRAY) {
            return matchesArray(operator, asStrings(actual), condition);
        }
        // Numbers are taken directly. Other values are parsed from their text, so "42" becomes
        // 42.0, and text that cannot be parsed fails the condition instead of throwing.
        if (fieldType == FieldType.NUMBER) {
            final double numericValue;
            try {
                numericValue = actual instanceof Number number
                    ? number.doubleValue()
                    : Double.parseDouble(actual.toString());
            } catch (NumberFormatException incompatibleValue) {
                return false;
            }
            return matchesNumber(operator, numericValue, condition);
        }
        if (fieldType == FieldType.DATE) {
            return matchesDate(operator, actual.toString(), condition);
        }

        // STRING, ENUM and BOOLEAN fields end here and compare as text. Enum fields compare by
        // enum name.
        String left = actual.toString();
        // A null operand becomes an empty string. Validation already requires a string for the
        // operators that use it.
        String right = StringUtils.defaultString(condition.string);
        return switch (operator) {
            case "== [string]" -> left.equals(right);
            case "== [string]i" -> left.equalsIgnoreCase(right);
            case "!= [string]" -> !left.equals(right);
            case "contains" -> left.contains(right);
            case "contains [string]i" -> left.toLowerCase(Locale.ROOT).contains(right.toLowerCase(Locale.ROOT));
            case "not contains" -> !left.contains(right);
            case "not contains [string]i" -> !left.toLowerCase(Locale.ROOT).contains(right.toLowerCase(Locale.ROOT));
            case "in [string]", "in [enum]" -> itemStrings(condition).contains(left);
            case "not in [string]", "not in [enum]" -> !itemStrings(condition).contains(left);
            default -> false;
        };
    }

    /**
     * The expected set comes from the items, or from the single string when there are no items.
     * For example, with actual {a, b} and expected {b, c}, the intersection is {b}, so "any" is
     * true, "none" is false and "all" is false.
     */
    private boolean matchesArray(String operator, Set<String> actual, FilterUiCondition condition) {
        Set<String> expected = itemStrings(condition);
        if (expected.isEmpty() && condition.string != null) {
            expected = Set.of(condition.string);
        }
        Set<String> intersection = new HashSet<>(actual);
        intersection.retainAll(expected);
        return switch (operator) {
            // These two operators test condition.string directly and do not use the expected set.
            case "array contains" -> actual.contains(condition.string);
            case "array not contains" -> !actual.contains(condition.string);
            case "array contains any [enum]" -> !intersection.isEmpty();
            case "array contains none [enum]" -> intersection.isEmpty();
            case "array contains all [enum]" -> actual.containsAll(expected);
            default -> false;
        };
    }

    /**
     * Double.compare makes NaN equal to NaN and 0.0 differ from -0.0. Between includes both bounds
     * and outside excludes them, so with bounds 1 and 5 the value 5 matches "><" but not "<>".
     */
    private boolean matchesNumber(String operator, double actual, FilterUiCondition condition) {
        return switch (operator) {
            case "== [number]" -> Double.compare(actual, condition.num) == 0;
            case "!= [number]" -> Double.compare(actual, condition.num) != 0;
            case ">  [number]" -> actual > condition.num;
            case ">= [number]" -> actual >= condition.num;
            case "<  [number]" -> actual < condition.num;
            case "<= [number]" -> actual <= condition.num;
            case ">< [number]" -> actual >= condition.num && actual <= condition.num2;
            case "<> [number]" -> actual < condition.num || actual > condition.num2;
            // Membership uses Double.equals on the boxed values, which follows the same rules as
            // Double.compare.
            case "in [number]" -> itemNumbers(condition).contains(actual);
            case "not in [number]" -> !itemNumbers(condition).contains(actual);
            default -> false;
        };
    }
    /**
     * Any date that fails to parse, or is missing, makes the condition false rather than throwing
     * during matching.
     */
    private boolean matchesDate(String operator, String actualValue, FilterUiCondition condition) {
        try {
            Instant actual = parseDate(actualValue);
            return switch (operator) {
                case "== [date]" -> actual.compareTo(parseDate(condition.date, condition.time)) == 0;
                case ">  [date]" -> actual.compareTo(parseDate(condition.date, condition.time)) > 0;
                case ">= [date]" -> actual.compareTo(parseDate(condition.date, condition.time)) >= 0;
                case "<  [date]" -> actual.compareTo(parseDate(condition.date, condition.time)) < 0;
                case "<= [date]" -> actual.compareTo(parseDate(condition.date, condition.time)) <= 0;
                case ">< [date]" -> actual.compareTo(parseDate(condition.date, condition.time)) >= 0
                    && actual.compareTo(parseDate(condition.date2, condition.time2)) <= 0;
                // Membership requires an exact instant, so a date-only item matches only values at
                // UTC midnight of that day.
                case "in [date]" -> itemDates(condition).contains(actual);
                case "not in [date]" -> !itemDates(condition).contains(actual);
                default -> false;
            };
        } catch (DateTimeParseException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Tries a full ISO instant with an offset first. Then it tries a local date-time read as UTC,
     * then a plain date taken as midnight UTC. If the last parse fails, its exception propagates.
     */
    private Instant parseDate(String value) {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException notAnInstant) {
            try {
                return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException notALocalDateTime) {
                return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant();
            }
        }
    }
    /**
     * A blank time defers to the single-value parser. When the date is already a full instant, the
     * time is ignored. Otherwise the date and time are joined with "T" and read as UTC.
     */
    private Instant parseDate(String date, String time) {
        if (StringUtils.isBlank(time)) {
            return parseDate(date);
        }
        try {
            return Instant.parse(date);
        } catch (DateTimeParseException notAnInstant) {
            return LocalDateTime.parse(date + "T" + time).toInstant(ZoneOffset.UTC);
        }
    }
    /**
     * Only null, an empty string or an empty collection count as empty. A whitespace-only string
     * and Boolean false do not, and "empty string" and "empty array" share this same test.
     */
    private boolean isEmpty(@Nullable Object value) {
        return value == null || (value instanceof String string && string.isEmpty())
            || (value instanceof Collection<?> collection && collection.isEmpty());
    }

    /**
     * A single value is wrapped in a one-element set, so array operators also work on a scalar
     * value. Null elements of a collection are dropped.
     */
    private Set<String> asStrings(Object value) {
        if (value instanceof Collection<?> collection) {
            Set<String> values = new HashSet<>();
            collection.forEach(item -> {
                if (item != null) {
                    values.add(item.toString());
                }
            });
            return values;
        }
        return Set.of(value.toString());
    }

    /**
     * Null items and items without a string are skipped, so the result may be empty.
     */
    private Set<String> itemStrings(FilterUiCondition condition) {
        Set<String> values = new HashSet<>();
        if (condition.items != null) {
            condition.items.forEach(item -> {
                if (item != null && item.string != null) {
                    values.add(item.string);
                }
            });
        }
        return values;
    }

    private Set<Double> itemNumbers(FilterUiCondition condition) {
        Set<Double> values = new HashSet<>();
        if (condition.items != null) {
            condition.items.forEach(item -> {
                if (item != null) {
                    values.add(item.num);
                }
            });
        }
        return values;
    }
    /**
     * Null items and items without a date are skipped. A date that cannot be parsed throws, and
     * matchesDate catches that.
     */
    private Set<Instant> itemDates(FilterUiCondition condition) {
        Set<Instant> values = new HashSet<>();
        if (condition.items != null) {
            for (FilterDesc.FilterUiListConditionValue item : condition.items) {
                if (item != null && item.date != null) {
                    values.add(parseDate(item.date, item.time));
                }
            }
        }
        return values;
    }

    /**
     * The type is stored as the enum name so the catalog serializes as plain text. The values are
     * copied into the field's own list.
     */
    public static class ScopeField {
        public String id;
        public String label;
        public String type;
        public List<ScopeFieldValue> values = new ArrayList<>();

        public ScopeField(String id, String label, FieldType type) {
            this(id, label, type, List.of());
        }

        public ScopeField(String id, String label, FieldType type, List<ScopeFieldValue> values) {
            this.id = id;
            this.label = label;
            this.type = type.name();
            this.values.addAll(values);
        }
    }

    public static class ScopeFieldValue {
        public String value;
        public String label;

        public ScopeFieldValue(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    private enum FieldType {
        STRING, ENUM, ARRAY, NUMBER, BOOLEAN, DATE
    }

    /**
     * Arguments come in name-value pairs that fill the "{{name}}" placeholders of the English
     * text; an unpaired trailing argument is ignored. For example, ("max", 10) gives "...nesting
     * depth of 10". The filled text is the fallback for the translation key under
     * "MIRA.SCOPES.VALIDATION.", and the raw arguments are passed along as well.
     */
    private String message(String key, String english, Object... args) {
        String fallback = english;
        for (int i = 0; i + 1 < args.length; i += 2) {
            fallback = fallback.replace("{{" + args[i] + "}}", String.valueOf(args[i + 1]));
        }
        return translations == null ? fallback
            : translations.translate("MIRA.SCOPES.VALIDATION." + key, fallback, args);
    }

    /**
     * Pairs the type resolved from a custom field definition with the definition itself, for
     * validation and the catalog.
     */
    private record CustomField(FieldType type, ParamDesc definition) {}

    /**
     * The enum name serves as both the value and the label, so matching compares these names.
     */
    private List<ScopeFieldValue> enumValues(Enum<?>[] values) {
        return Arrays.stream(values)
            .map(value -> new ScopeFieldValue(value.name(), value.name()))
            .toList();
    }

    /**
     * The input to each compiled predicate. Both parts are read through value().
     */
    public record AgentContext(AbstractMiraInfra infrastructure, KnownAgent agent) {}
}
