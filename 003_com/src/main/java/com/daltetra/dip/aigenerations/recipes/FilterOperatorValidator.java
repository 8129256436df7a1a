/*
 * Turns AI-generated filter conditions into filter UI conditions for one input dataset, and
 * separately warns about conditions that the dataset's schema cannot support. Four tables, one per
 * column kind (number, string, date, boolean), map an operator name to a pair of UI operator
 * strings: one for a literal value and one for a comparison with another column.
 * validateFilterConditions only adds warnings, and it uses the tables' key sets as the allowed
 * operators for each exact column type. getConditionsOperators picks a table by column kind,
 * chooses the literal or column form, fills the value fields, and skips silently what it cannot
 * map. The tables are rebuilt on each call, so no state is shared between calls.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.recipes.AIRecipe.AIRecipeParams;
import com.daltetra.dip.aigenerations.recipes.AIRecipe.FilterCondition;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiCondition;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiListConditionValue;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;
import com.daltetra.dss.shadelib.org.threeten.bp.OffsetDateTime;
import com.daltetra.dss.shadelib.org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FilterOperatorValidator {
    /**
     * Pair of UI operator strings for one operator name; a null entry means that form does not
     * exist for the column kind, so the other form is used or, for booleans, the literal is
     * parsed.
     */
    private static class OperatorOutputs {
        public String valueOperator;
        public String columnOperator;

        public OperatorOutputs(String vo, String co) {
            this.valueOperator = vo;
            this.columnOperator = co;
        }
    }

    /**
     * Every numeric operator has both a value form and a column form, except IS_DEFINED, which has
     * only a value form.
     */
    private static Map<String, OperatorOutputs> getTypeToNumberOperatorMap() {
        return ImmutableMap.<String, OperatorOutputs>builder()
                .put("STRICTLY_LESS_THAN", new OperatorOutputs("<  [number]", "<  [column]"))
                .put("LESS_THAN", new OperatorOutputs("<= [number]", "<= [column]"))
                .put("STRICTLY_GREATER_THAN", new OperatorOutputs(">  [number]", ">  [column]"))
                .put("GREATER_THAN", new OperatorOutputs(">= [number]", ">= [column]"))
                .put("EQUALS", new OperatorOutputs("== [number]", "== [column]"))
                .put("IS_DEFINED", new OperatorOutputs("not empty string", null))
                .put("IS_DIFFERENT", new OperatorOutputs("!= [number]", "!= [column]")).build();
    }

    private static FilterUiCondition makeDefaultFilterUICondition(
        Map<String, SchemaColumn> columnNameToSchemaColumnMap, OperatorOutputs operator,
        FilterCondition condition) {
        // The value counts as a column only if it exactly matches a schema column name, and then
        // the column form wins when it exists. For example EQUALS with value price, where price is
        // a column, gives == [column], while value 10 gives == [number]. col gets the raw value
        // either way.
        String op = (columnNameToSchemaColumnMap.containsKey(condition.value) && operator.columnOperator != null)
                ? operator.columnOperator : operator.valueOperator;
        FilterUiCondition uiCond = new FilterUiCondition();
        uiCond.operator = op;
        uiCond.input = condition.column;
        uiCond.col = condition.value;
        return uiCond;
    }

    /**
     * For example STRICTLY_LESS_THAN on column qty with value 10 yields operator <  [number],
     * input qty, col 10 and num 10.0.
     */
    private static FilterUiCondition buildNumberConditionOperator(Map<String, SchemaColumn> columnNameToSchemaColumnMap,
            OperatorOutputs operator, FilterCondition condition) {
        FilterUiCondition uiCond = makeDefaultFilterUICondition(columnNameToSchemaColumnMap, operator, condition);
        // A non-blank literal value must parse as a double, or NumberFormatException propagates. A
        // blank value, or a column comparison, leaves num unset.
        if (StringUtils.isNotBlank(condition.value) && !uiCond.operator.equals(operator.columnOperator)) {
            uiCond.num = Double.parseDouble(condition.value);
        }

        return uiCond;
    }

    /**
     * EQUALS and IS_DIFFERENT have only column forms, so a literal must be resolved through the
     * TRUE and FALSE entries; those two entries also make TRUE and FALSE accepted condition types
     * in their own right.
     */
    private static Map<String, OperatorOutputs> getTypeToBooleanOperatorMap() {
        return ImmutableMap.<String, OperatorOutputs>builder()
                .put("IS_DEFINED", new OperatorOutputs("not empty string", null))
                .put("EQUALS", new OperatorOutputs(null, "== [NaNcolumn]"))
                .put("IS_DIFFERENT", new OperatorOutputs(null, "!= [NaNcolumn]"))
                .put("TRUE", new OperatorOutputs("true", null))
                .put("FALSE", new OperatorOutputs("false", null)).build();
    }

    private static FilterUiCondition buildBooleanConditionOperator(
            Map<String, SchemaColumn> columnNameToSchemaColumnMap, OperatorOutputs operator,
            FilterCondition condition, Map<String, OperatorOutputs> typeToBooleanOperatorMap) {

        // Same choice as the default builder, but here a null result is expected for EQUALS and
        // IS_DIFFERENT against a literal.
        String op = (columnNameToSchemaColumnMap.containsKey(condition.value) && operator.columnOperator != null)
                ? operator.columnOperator : operator.valueOperator;

        // Resolves a literal, flipping it for IS_DIFFERENT: EQUALS with true gives true and with
        // false gives false, while IS_DIFFERENT with true gives false and with false gives true. A
        // value that does not parse as a boolean returns null, and the caller drops the condition.
        if (op == null) {
            Boolean isConditionValueTrue = isTrue(condition.value);
            if (isConditionValueTrue == null) {
                return null;
            } else {
                if (isConditionValueTrue) {
                    op = condition.type.equals("EQUALS") ? typeToBooleanOperatorMap.get("TRUE").valueOperator
                            : typeToBooleanOperatorMap.get("FALSE").valueOperator;
                } else {
                    op = condition.type.equals("EQUALS") ? typeToBooleanOperatorMap.get("FALSE").valueOperator
                            : typeToBooleanOperatorMap.get("TRUE").valueOperator;
                }
            }
        }

        FilterUiCondition uiCond = new FilterUiCondition();
        uiCond.operator = op;
        uiCond.input = condition.column;
        uiCond.col = condition.value;
        return uiCond;
    }

    /**
     * A null result is the not-a-boolean case that buildBooleanConditionOperator checks for.
     */
    private static Boolean isTrue(String value) {
        com.daltetra.dip.shaker.types.Boolean booleanDSSType = new com.daltetra.dip.shaker.types.Boolean();

        return booleanDSSType.parseNoFail(value);
    }

    /**
     * String EQUALS and IS_DIFFERENT compare with another column through the NaNcolumn forms,
     * while CONTAINS and IS_DEFINED have only value forms.
     */
    private static Map<String, OperatorOutputs> getTypeToStringOperatorMap() {
        return ImmutableMap.<String, OperatorOutputs>builder()
                .put("IS_DEFINED", new OperatorOutputs("not empty", null))
                .put("EQUALS", new OperatorOutputs("== [string]", "== [NaNcolumn]"))
                .put("CONTAINS", new OperatorOutputs("contains", null))
                .put("IS_DIFFERENT", new OperatorOutputs("!= [string]", "!= [NaNcolumn]")).build();
    }

    private static FilterUiCondition buildStringConditionOperator(Map<String, SchemaColumn> columnNameToSchemaColumnMap,
            OperatorOutputs operator, FilterCondition condition) {
        FilterUiCondition uiCond = makeDefaultFilterUICondition(columnNameToSchemaColumnMap, operator, condition);
        // The literal is copied into string even when the operator is a column comparison, and col
        // holds the same text.
        uiCond.string = condition.value;
        return uiCond;
    }
    
    /**
     * IS_DIFFERENT against a literal uses the list operator not in [date], which
     * buildDateConditionOperator fills with a one-item list.
     */
    private static Map<String, OperatorOutputs> getTypeToDateOperatorMap() {
        return ImmutableMap.<String, OperatorOutputs>builder()
                .put("IS_DEFINED", new OperatorOutputs("not empty string", null))
                .put("EQUALS", new OperatorOutputs("== [date]", "== [NaNcolumn]"))
                .put("STRICTLY_LESS_THAN", new OperatorOutputs("<  [date]", null))
                .put("LESS_THAN", new OperatorOutputs("<  [date]", null))
                .put("STRICTLY_GREATER_THAN", new OperatorOutputs(">= [date]", null))
                .put("GREATER_THAN", new OperatorOutputs(">= [date]", null))
                .put("IS_DIFFERENT", new OperatorOutputs("not in [date]", "!= [NaNcolumn]")).build();
    }

    private static FilterUiCondition buildDateConditionOperator(Map<String, SchemaColumn> columnNameToSchemaColumnMap,
            OperatorOutputs operator, FilterCondition condition, DKULogger logger) {

        FilterUiCondition uiCond = makeDefaultFilterUICondition(columnNameToSchemaColumnMap, operator, condition);

        // A blank value, or a column comparison, keeps only the operator, input and col fields, with
        // no date or time.
        if (StringUtils.isBlank(condition.value) || uiCond.operator.equals(operator.columnOperator)) {
            return uiCond;
        }

        // The value must be an ISO date-time with an explicit offset; otherwise
        // DateTimeParseException propagates to the caller. The date is kept as written in its own
        // offset, with no conversion, and formatted as yyyy-MM-dd.
        OffsetDateTime dateTime = OffsetDateTime.parse(condition.value);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        uiCond.date = dateTime.format(formatter);

        String time;
        try {
            // In ISO text, characters 11 to 15 hold HH:mm after the date and the T separator; a
            // string too short for that falls back to 00:00 and logs a warning.
            time = condition.value.substring(11, 16);
        } catch (Exception e) {
            logger.warn(
                    "Could not find an appropriate time of day from the recipe generation request you made to create your date filter condition",
                    e);
            time = "00:00";
        }

        uiCond.time = time;

        // For not in [date], the same value and time also go into a one-item list; that item
        // carries the full original text rather than the formatted date.
        if (operator.valueOperator.equals("not in [date]")) {
            FilterUiListConditionValue uiConditionValue = new FilterUiListConditionValue();
            uiConditionValue.date = condition.value;
            uiConditionValue.time = time;
            uiCond.items = List.of(uiConditionValue);
        }

        return uiCond;
    }

    /**
     * Delegates to the five-argument form.
     */
    public static void validateFilterConditions(List<Dataset> datasets, String contextProjectKey, List<CreationMessage> creationMessages, String inputDataset, List<? extends FilterCondition> conditions, String lang) {
        validateFilterConditions(datasets, contextProjectKey, creationMessages, inputDataset, conditions);
    }

    public static void validateFilterConditions(List<Dataset> datasets, String contextProjectKey, List<CreationMessage> creationMessages,  String inputDataset,  List<? extends FilterCondition> conditions) {
        // A missing dataset gives one warning and stops, so no per-column messages follow.
        Dataset dataset = AIRecipeParams.getDataset(datasets, inputDataset, contextProjectKey);
        if (dataset == null) {
            creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING,  String.format("The input dataset %s does not exist", inputDataset)));
            return;
        }
        // Collectors.toMap throws IllegalStateException if two schema columns share a name.
        Map<String, SchemaColumn> datasetColumnNamesToSchemaColumn = dataset
                                                                                   .getSchema()
                                                                                   .columns
                                                                                   .stream()
                                                                                   .collect(Collectors.toMap(SchemaColumn::getName, sc -> sc));

        Map<Type, Set<String>> supportedOperatorPerColumnType = getSupportedOperatorPerColumnType();
        // Each condition yields at most one warning: either an unknown column, or an operator not
        // listed for the exact column type. Values are not checked here, so a number or date that
        // fails to parse only surfaces in getConditionsOperators.
        for (FilterCondition c : conditions) {
            if (!datasetColumnNamesToSchemaColumn.containsKey(c.column)) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING,  String.format("The filtering column %s does not exist on the provided input dataset", c.column)));
                continue;
            }

            Type columnType = datasetColumnNamesToSchemaColumn.get(c.column).getType();
            // A column type absent from the table warns for every operator.
            if (!supportedOperatorPerColumnType.containsKey(columnType) ||
                !supportedOperatorPerColumnType.get(columnType).contains(c.type)) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING,  String.format("The operator %s is not supported on column %s with column type %s", c.type, c.column, columnType)));
            }
        }
    }
    
    /**
     * The allowed operators for each exact type are the key sets of the builder tables, so adding
     * an entry to a table also allows it here. Only the listed types have entries, and the six
     * integer and floating types share the numeric set.
     */
    private static Map<Type, Set<String>> getSupportedOperatorPerColumnType() {
        Set<String> numberKeySet = getTypeToNumberOperatorMap().keySet();
        return ImmutableMap.<Type, Set<String>>builder()
                           .put(Type.BOOLEAN, getTypeToBooleanOperatorMap().keySet())
                           .put(Type.STRING, getTypeToStringOperatorMap().keySet())
                           .put(Type.DATE, getTypeToDateOperatorMap().keySet())
                           .put(Type.BIGINT, numberKeySet)
                           .put(Type.DOUBLE, numberKeySet)
                           .put(Type.FLOAT, numberKeySet)
                           .put(Type.INT, numberKeySet)
                           .put(Type.TINYINT, numberKeySet)
                           .put(Type.SMALLINT, numberKeySet)
                           .build();
    }

    /**
     * Returns the UI conditions in the order of the input conditions, minus the skipped ones, and
     * an empty list for an unknown dataset. Conditions on unknown columns, operators not in the
     * chosen table, and boolean literals that do not parse are dropped without a message, while
     * number and date parse failures throw.
     */
    public static <T extends FilterCondition> List<FilterUiCondition> getConditionsOperators(List<Dataset> datasets, String inputDataset, List<T> conditions, String contextProjectKey, DKULogger logger) {
        List<FilterUiCondition> ret = new ArrayList<FilterUiCondition>();
        Map<String, OperatorOutputs> typeToNumberOperatorMap = getTypeToNumberOperatorMap();
        Map<String, OperatorOutputs> typeToStringOperatorMap = getTypeToStringOperatorMap();
        Map<String, OperatorOutputs> typeToDateOperatorMap = getTypeToDateOperatorMap();
        Map<String, OperatorOutputs> typeToBooleanOperatorMap = getTypeToBooleanOperatorMap();

        Dataset dataset = AIRecipeParams.getDataset(datasets, inputDataset, contextProjectKey);
        if (dataset == null) {
            return ret;
        }

        // Collectors.toMap throws IllegalStateException if two schema columns share a name.
        Map<String, SchemaColumn> columnNameToSchemaColumnMap = dataset.getSchema().columns.stream().collect(Collectors.toMap(SchemaColumn::getName, sc -> sc));
        for (FilterCondition condition : conditions) {
            SchemaColumn schemaColumn = columnNameToSchemaColumnMap.get(condition.column);
            if (schemaColumn == null) continue;

            Type columnType = schemaColumn.getType();
            // Kinds are tested in the order string, numeric, temporal, boolean, and a column of
            // any other kind adds nothing; numeric and temporal use the type's own tests rather
            // than the exact types listed in the validation table.
            if (columnType.equals(Type.STRING)) {
                OperatorOutputs strOp = typeToStringOperatorMap.get(condition.type);
                if (strOp != null) {
                    ret.add(buildStringConditionOperator(columnNameToSchemaColumnMap, strOp, condition));
                }
            } else if (columnType.isNumeric()) {
                OperatorOutputs numOp = typeToNumberOperatorMap.get(condition.type);
                if (numOp != null) {
                    ret.add(buildNumberConditionOperator(columnNameToSchemaColumnMap, numOp, condition));
                }
            } else if (columnType.isTemporal()) {
                OperatorOutputs dateOp = typeToDateOperatorMap.get(condition.type);
                if (dateOp != null) {
                    ret.add(buildDateConditionOperator(columnNameToSchemaColumnMap, dateOp, condition, logger));
                }
            } else if (columnType.equals(Type.BOOLEAN)) {
                OperatorOutputs booleanOp = typeToBooleanOperatorMap.get(condition.type);
                if (booleanOp != null) {
                    FilterUiCondition booleanFilter = buildBooleanConditionOperator(columnNameToSchemaColumnMap, booleanOp, condition, typeToBooleanOperatorMap);
                    // Null here means the boolean literal did not parse.
                    if (booleanFilter == null) continue;

                    ret.add(booleanFilter);
                }
            }
        }

        return ret;
    }
}
