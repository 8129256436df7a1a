/*
 * Holds a pivot recipe's settings and turns them into the settings of a grouping recipe that
 * performs the pivot. generateGroupingRecipeParams takes identifier columns, a snapshot of the
 * modalities found for each pivot, and the schema after filtering. From these it makes one
 * grouping key per identifier and one grouping value per modality and value column (through
 * generateForPivot and generatePivotGroupingValue). It then appends copies of otherColumns and
 * merges values that target the same column in dedupGroupingValues. buildIdentifierList supplies
 * identifiers either as listed or as every column the pivots and other columns do not use, and the
 * container selection is kept inside engineParams.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingValue;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PivotRecipePayloadParams extends VisualSQLRecipePayloadParams implements ParamsWithContainerizable {

    public enum SchemaComputation {
        ALWAYS, ONLY_IF_NO_METADATA
    }

    public enum IdentifierColumnsSelection {
        EXPLICIT, ALL_BUT_USED
    }

    public enum ModalitySlugification {
        NONE, SOFT_SLUGIFY, HARD_SLUGIFY, NUMBER
    }

    public SchemaComputation schemaComputation = SchemaComputation.ONLY_IF_NO_METADATA;

    public ModalitySlugification modalitySlugification =  ModalitySlugification.NONE;

    public Integer modalityMaxLength; // if null, the SQLDialect identifier max length is used

    public boolean sortModalities = true;
    public FilterDesc preFilter = new FilterDesc();
    public List<ComputedColumn> computedColumns = Lists.newArrayList();

    public IdentifierColumnsSelection identifierColumnsSelection = IdentifierColumnsSelection.EXPLICIT;
    public List<String> explicitIdentifiers = Lists.newArrayList();

    public List<PivotElement> pivots = Lists.newArrayList();
    public List<GroupingValue> otherColumns = Lists.newArrayList();

    public List<CustomAggregateDefinition> customAggregates = Lists.newArrayList();


    @Override
    public ContainerExecSelection getContainerSelection() {
        return this.engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection cs) {
        this.engineParams.containerSelection = cs;
    }

    /**
     * Both filters of the grouping are turned off and global count is off, so the grouping output
     * contains only the identifier keys and the values built below. Every identifier must be a
     * column of filteredSchema, because its type is read from there.
     */
    public GroupingRecipePayloadParams generateGroupingRecipeParams(List<String> identifiers, List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities, Schema filteredSchema) {
        GroupingRecipePayloadParams groupingParams = new GroupingRecipePayloadParams();
        groupingParams.globalCount = false;
        groupingParams.outputColumnNameOverrides = Maps.newHashMap();
        groupingParams.postFilter = new FilterDesc();
        groupingParams.postFilter.enabled = false;
        groupingParams.postFilter.distinct = false;
        groupingParams.preFilter = new FilterDesc();
        groupingParams.preFilter.enabled = false;
        groupingParams.preFilter.distinct = false;

        // Grouping keys
        for (String key : identifiers) {
            GroupingKey groupingKey = new GroupingKey();
            groupingKey.column = key;
            groupingKey.type = filteredSchema.getColumn(groupingKey.column).getType();
            groupingParams.getRawGroupingKeys().add(groupingKey);
        }

        // Grouping values from pivots
        List<GroupingValue> groupingValues = Lists.newArrayList();
        for (PivotElementsModalitiesSnapshot.PivotElementsModalities pivotElementModalities : pivotElementsModalities) {
            generateForPivot(filteredSchema, groupingValues, pivotElementModalities);
        }

        // Other values
        for (GroupingValue otherColumn : this.otherColumns) {
            // Copied because dedupGroupingValues changes the first value of each group in place,
            // and this keeps those changes off the recipe's own otherColumns.
            GroupingValue gv = JSON.deepCopy(otherColumn);
            groupingValues.add(gv);
        }

        // Values aimed at the same column are merged here, so a column asked for by several pivots
        // or by otherColumns is aggregated once with all requested operations.
        groupingParams.values.addAll(dedupGroupingValues(groupingValues));

        return groupingParams;
    }

    /**
     * A linear search by name in which the first match wins when names repeat. A name with no
     * definition fails with a pivot invalid-aggregate code. Callers reach this only with a
     * non-blank name.
     */
    private CustomAggregateDefinition getCustomAggregateDefinition(String aggregName) {
        for (CustomAggregateDefinition agg : this.customAggregates) {
            if (aggregName.equals(agg.name)) {
                return agg;
            }
        }
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_PIVOT_INVALID_AGGREGATE, "Unknown custom aggregate : " + aggregName);
    }

    /**
     * The template value is deep-copied because the same template is reused for every modality,
     * and each copy is then bound to that modality's pivoted column.
     */
    private GroupingValue generatePivotGroupingValue(GroupingValue pivotGroupingValue, PivotedModality.PivotedColumn pivotedColumn, Schema filteredSchema, Expression modalityFilter) {
        GroupingValue groupingValue = JSON.deepCopy(pivotGroupingValue);

        if (StringUtils.isNotBlank(groupingValue.customAggr)) {
            CustomAggregateDefinition customAggregateDefinition = getCustomAggregateDefinition(groupingValue.customAggr);
            groupingValue.type = customAggregateDefinition.type;
            groupingValue.arrayContent = customAggregateDefinition.arrayContent;
            groupingValue.mapKeys = customAggregateDefinition.mapKeys;
            groupingValue.mapValues = customAggregateDefinition.mapValues;
            groupingValue.objectFields = customAggregateDefinition.objectFields;
            // The output name is the pivoted column name followed by the definition's suffix, so
            // each modality gets its own output column.
            groupingValue.customName = pivotedColumn.pivoted + customAggregateDefinition.getSuffix();
            // Every literal ${column} in the expression is replaced by the pivoted column name.
            // For example, "SUM(${column})" with pivoted column "a_x" gives "SUM(a_x)".
            // Pattern.quote keeps the placeholder from being read as a regex, and quoteReplacement
            // stops a $ or \ in the name from being taken as a group reference.
            groupingValue.customExpr = customAggregateDefinition.expression.replaceAll(Pattern.quote("${column}"), Matcher.quoteReplacement(pivotedColumn.pivoted));
            // Clearing column leaves customExpr as the only source of this value, and gives it a
            // null column when deduplication builds its key.
            groupingValue.column = null;
        } else {
            groupingValue.column = pivotedColumn.pivoted;
            groupingValue.setType(filteredSchema.getColumn(groupingValue.column).getType());
            // Only first and last aggregations receive the modality filter as their condition; the
            // other flags are kept without a condition.
            if (groupingValue.first || groupingValue.last) {
                groupingValue.condition = modalityFilter;
            }
        }
        return groupingValue;
    }

    /**
     * For each modality, builds the filter expression over the pivot's key columns, adds one
     * grouping value per value column of the pivot, and adds a count on the modality's global
     * count column when one is named.
     */
    private void generateForPivot(Schema filteredSchema, List<GroupingValue> groupingValues, PivotElementsModalitiesSnapshot.PivotElementsModalities pivotElementModalities) {
        PivotElement pivotElement = pivotElementModalities.pivotElement;

        for (PivotedModality pivotElementModality : pivotElementModalities.pivotedModalities) {
            Expression modalityFilter = new Expression(pivotElementModality.asExpression(pivotElement.keyColumns, filteredSchema));


            for (GroupingValue pivotGroupingValue : pivotElement.valueColumns) {
                PivotedModality.PivotedColumn pivotedColumn = pivotElementModality.getPivotedColumn(pivotGroupingValue.column);

                GroupingValue groupingValue = generatePivotGroupingValue(pivotGroupingValue, pivotedColumn, filteredSchema, modalityFilter);
                groupingValues.add(groupingValue);
            }

            if (StringUtils.isNotBlank(pivotElementModality.globalCountColumn)) {
                GroupingValue groupingValue = new GroupingValue();
                groupingValue.column = pivotElementModality.globalCountColumn;
                groupingValue.count = true;
                groupingValues.add(groupingValue);
            }
        }
    }

    /**
     * Groups non-custom values by a key made of firstLastNotNull, orderColumn and column, keeping
     * groups in first-seen order. The list scan makes this quadratic in the number of values. For
     * example, firstLastNotNull false, a blank orderColumn and column "a_x" give the key
     * "false_a_x". Values with a custom aggregate are never merged and are appended after all
     * merged values.
     */
    private List<GroupingValue> dedupGroupingValues(List<GroupingValue> groupingValues) {
        List<GroupingValue> custom = Lists.newArrayList();
        List<Pair<String, List<GroupingValue>>> groupingValuesByColumn = Lists.newArrayList();

        for (GroupingValue groupingValue : groupingValues) {
            if (StringUtils.isNotBlank(groupingValue.customAggr)) {
                custom.add(groupingValue);
                continue;
            }

            String key = Boolean.toString(groupingValue.firstLastNotNull) + StringUtils.defaultIfBlank(groupingValue.orderColumn, "") + "_" + groupingValue.column ;

            Pair<String, List<GroupingValue>> found = null;
            for (Pair<String, List<GroupingValue>> existing : groupingValuesByColumn) {
                if (existing.first.equals(key)) {
                    found = existing;
                    break;
                }
            }

            if (found == null) {
                found = new Pair<>(key, new ArrayList<>());
                groupingValuesByColumn.add(found);
            }
            found.second.add(groupingValue);
        }

        List<GroupingValue> dedupedGroupingValues = Lists.newArrayList();

        for (Pair<String, List<GroupingValue>> groupingValuesForColumn : groupingValuesByColumn) {

            // The first value of each group absorbs the others. Its boolean flags become the OR of
            // the group's flags, and orderColumn, concatSeparator and condition take the first
            // non-empty value met. For example, one value with sum and another with max on "a_x"
            // become a single value with both sum and max set. The loop also visits this first
            // value itself, which leaves it unchanged.
            GroupingValue groupingValue = groupingValuesForColumn.second.get(0);

            if (groupingValuesForColumn.second.size() > 1) {
                // Need to dedup
                for (GroupingValue otherGroupingValue : groupingValuesForColumn.second) {
                    groupingValue.avg |= otherGroupingValue.avg;
                    groupingValue.stddev |= otherGroupingValue.stddev;
                    groupingValue.sum |= otherGroupingValue.sum;
                    groupingValue.sum2 |= otherGroupingValue.sum2;
                    groupingValue.count |= otherGroupingValue.count;
                    groupingValue.countDistinct |= otherGroupingValue.countDistinct;
                    groupingValue.min |= otherGroupingValue.min;
                    groupingValue.max |= otherGroupingValue.max;
                    groupingValue.first |= otherGroupingValue.first;
                    groupingValue.last |= otherGroupingValue.last;
                    groupingValue.firstLastNotNull |= otherGroupingValue.firstLastNotNull;
                    groupingValue.concat |= otherGroupingValue.concat;
                    if (StringUtils.isBlank(groupingValue.orderColumn) && !StringUtils.isBlank(otherGroupingValue.orderColumn)) {
                        groupingValue.orderColumn = otherGroupingValue.orderColumn;
                    }
                    if (groupingValue.concatSeparator == null && otherGroupingValue.concatSeparator != null) {
                        groupingValue.concatSeparator = otherGroupingValue.concatSeparator;
                    }
                    groupingValue.concatDistinct |= otherGroupingValue.concatDistinct;
                    if (groupingValue.condition == null && otherGroupingValue.condition != null) {
                        groupingValue.condition = otherGroupingValue.condition;
                    }
                }
            }
            dedupedGroupingValues.add(groupingValue);
        }
        dedupedGroupingValues.addAll(custom);
        return dedupedGroupingValues;
    }

    /**
     * EXPLICIT returns the explicitIdentifiers list itself, not a copy. ALL_BUT_USED marks as used
     * every pivot key column and every value column of the pivots and otherColumns, plus the order
     * column of first or last values. It then returns the unused schema columns in schema order,
     * followed by named computed columns that are not used. A null mode matches neither branch and
     * throws.
     */
    public List<String> buildIdentifierList(Schema schema) {
        if (this.identifierColumnsSelection == IdentifierColumnsSelection.EXPLICIT) {
            return this.explicitIdentifiers;
        } else if (this.identifierColumnsSelection == IdentifierColumnsSelection.ALL_BUT_USED) {
            List<String> allTheRestIdentifiers = Lists.newArrayList();
            Set<String> used = Sets.newHashSet();
            for (PivotElement pivot : this.pivots) {
                used.addAll(pivot.keyColumns);
                for (GroupingValue valueColumn : pivot.valueColumns) {
                    used.add(valueColumn.column);
                    if (StringUtils.isNotBlank(valueColumn.orderColumn) && (valueColumn.first || valueColumn.last)) {
                        used.add(valueColumn.orderColumn);
                    }
                }
            }
            for (GroupingValue valueColumn : this.otherColumns) {
                used.add(valueColumn.column);
                if (StringUtils.isNotBlank(valueColumn.orderColumn) && (valueColumn.first || valueColumn.last)) {
                    used.add(valueColumn.orderColumn);
                }
            }
            for (SchemaColumn column : schema.getColumns()) {
                if (!used.contains(column.getName())) {
                    allTheRestIdentifiers.add(column.getName());
                }
            }
            for (ComputedColumn column : this.computedColumns) {
                if (StringUtils.isNotBlank(column.name) && !used.contains(column.name)) {
                    allTheRestIdentifiers.add(column.name);
                }
            }

            return allTheRestIdentifiers;
        } else {
            throw new IllegalArgumentException("Unknown identifiers selection mode " + this.identifierColumnsSelection);
        }
    }

    /**
     * Precedence is the recipe's own limit, then the dialect's identifier limit. With neither
     * available, the result is null.
     */
    public Integer getModalityMaxLength(SQLDialect dialect) {
        if (modalityMaxLength != null)
            return modalityMaxLength;
        else if (dialect != null)
            return dialect.getIdentifiersMaxLength();
        else
            return null;
    }
}
