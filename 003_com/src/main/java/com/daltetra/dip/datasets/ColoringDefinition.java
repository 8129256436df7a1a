/*
 * Holds the serializable settings for coloring table cells. The enums pick a scheme or scope,
 * Palette and ColorScaleDef describe scales, RulesGroup holds filter rules, and ColoringGroup ties
 * a scheme to a scope and its columns. The ColoringGroup constructors fill in defaults and create
 * a color scale only when it is needed. findAppliedColoringGroup scans a list of groups from the
 * end to choose the group that applies to one column, and RulesGroup hands out copies of its rules
 * retargeted at a column.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ColoringDefinition implements Serializable {
    @UIModel
    public enum TableColoringScheme {
        MEANING_AND_STATUS, // 0. "Meaning" attributes and feedback table status
        FILL_ONLY, // 1. Color the empty or filled cells
        INDIVIDUAL_COLUMNS_VALUES, // 2. Color of a column based on values
        INDIVIDUAL_COLUMNS_RULES, // 3. Color of a column based on rules
        ALL_COLUMNS_VALUES,  // 4. Color of all columns based on values
        SINGLE_COLUMN_VALUES, // 5. Color single column with palette
        SINGLE_COLUMN_RULES, // 6. Color single column with given rules
        SINGLE_VALUE_HIGHLIGHT, // 7. Specific value highlight in all columns
        COLORING_GROUPS;
    }

    @UIModel
    public enum ValueColoringMode {
        HASH, RANK
    }

    @UIModel
    public static class ColumnRules implements Serializable {
        public String column;
        public List<FilterDesc> rulesDesc;

        public ColumnRules(String column, List<FilterDesc> rulesDesc) {
            this.column = column;
            this.rulesDesc = rulesDesc;
        }
    }

    public static class Palette implements Serializable {
        public String id = "__dku_custom__";
        public String name = "Custom palette";
        public List<String> colors = new ArrayList<>();
        public List<Double> values = new ArrayList<>();
        public boolean fixedValues = false;
    }

    public static class ColorScaleDef implements Serializable {
        public String colorPalette;
        public Palette customPalette = new Palette();

        public double max = -1;
        public double min = 0;

        public String paletteType;
        public String quantizationMode;

        public List<String> sample = new ArrayList<>();
        public boolean useSample2 = false;
    }

    public static class RulesGroup implements Serializable {
        public List<FilterDesc> filterDescs = new ArrayList<>();

        public RulesGroup(List<FilterDesc> filterDescs) {
            this.filterDescs = filterDescs;
        }

        public RulesGroup() {
        }

        // goals of this method:
        // * get rules that are based on the provided column
        // * make a deep copy of the filter when static tagging to be sure we can modify it without modifying the original object
        public List<FilterDesc> getBasedOnColumnFilterDescs(String columnName) {
            // Each filter is deep-copied through JSON before any change, so the stored filterDescs
            // are never changed. Copies with null uiData are returned as they are. The result
            // keeps the size and order of filterDescs, which must be non-null.
            return filterDescs.stream().map(filterDesc -> {
                FilterDesc basedOnColumnfilterDesc = JSON.deepCopy(filterDesc);
                if (basedOnColumnfilterDesc.uiData != null) {
                    // "static" tagging for rules
                    // change the targeted column
                    for (FilterDesc.FilterUiCondition condition : basedOnColumnfilterDesc.uiData.conditions) {
                        // Every condition of the copy is overwritten to read from columnName,
                        // whatever input it named before, so uiData.conditions must be non-null
                        // when uiData is set.
                        condition.input = columnName;
                    }
                }
                return basedOnColumnfilterDesc;
            }).collect(Collectors.toList());
        }
    }

    @UIModel
    public enum ColoringGroupScheme {
        MEANING_AND_STATUS, COLOR_SCALE, RULES
    }

    @UIModel
    public enum ColoringGroupScope {
        COLUMNS, ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN
    }

    @UIModel
    public static class ColoringGroup implements Serializable {
        public ColoringGroupScope scope;
        public ColoringGroupScheme scheme;
        public boolean enabled;

        @UINullable
        public String basedOnColumnName;

        public List<String> targetedColumnNames;

        public RulesGroup rulesGroup;

        @UINullable
        public ColorScaleDef colorScaleDef = null;

        public ColoringGroup(ColoringGroupScope scope, ColoringGroupScheme scheme, boolean enabled, String basedOnColumnName, List<String> targetedColumnNames) {
            // Null scope or scheme falls back to COLUMNS and MEANING_AND_STATUS, so the
            // no-argument constructor yields an enabled COLUMNS group with no targets and no color
            // scale.
            this.scope = Objects.requireNonNullElse(scope, ColoringGroupScope.COLUMNS);
            this.scheme = Objects.requireNonNullElse(scheme, ColoringGroupScheme.MEANING_AND_STATUS);
            this.enabled = enabled;
            this.basedOnColumnName = basedOnColumnName;
            this.targetedColumnNames = Objects.requireNonNullElseGet(targetedColumnNames, ArrayList::new);
            this.rulesGroup = new RulesGroup();
            // A scale is created only for the another-column scope or the COLOR_SCALE scheme. For
            // example, (COLUMNS, RULES) leaves colorScaleDef null, while
            // (ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN, RULES) gets one, which is why the field is
            // marked nullable.
            if (this.scope == ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN || this.scheme == ColoringGroupScheme.COLOR_SCALE) {
                this.colorScaleDef = new ColorScaleDef();
            }
        }

        public ColoringGroup(ColoringGroupScope scope, ColoringGroupScheme scheme, boolean enabled, List<String> targetedColumnNames) {
            this(scope, scheme, enabled, null, targetedColumnNames);
        }

        public ColoringGroup(ColoringGroupScope scope, ColoringGroupScheme scheme, boolean enabled, String basedOnColumnName) {
            this(scope, scheme, enabled, basedOnColumnName, null);
        }

        public ColoringGroup() {
            this(null, null, true, null, null);
        }

        public boolean isBasedOnTargetedColumn(String targetedColumnName) {
            // Always true for COLUMNS scope. Otherwise it is true only when the argument equals
            // basedOnColumnName, and the argument must then be non-null.
            return this.scope == ColoringGroupScope.COLUMNS
                || (this.scope == ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN && targetedColumnName.equals(this.basedOnColumnName));
        }

        public boolean isBasedOnAnotherColumn(String targetedColumnName) {
            // Only ever true for the another-column scope. With basedOnColumnName "price", the
            // argument "qty" gives true here and false above, while "price" gives the reverse.
            return this.scope == ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN && !targetedColumnName.equals(this.basedOnColumnName);
        }
    }

    /**
     * Later groups take precedence, and disabled groups are skipped. The last enabled
     * another-column group matches any column, while a COLUMNS group matches only the names it
     * targets. For example, with [A another-column, B COLUMNS targeting "x"], column "x" returns B
     * and "y" returns A. An empty list or no match returns null.
     */
    public static ColoringGroup findAppliedColoringGroup(List<ColoringGroup> coloringGroups, String columnName) {
        // go backwards because COLUMNS can override ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN
        for (int i = coloringGroups.size() - 1; i >= 0; i--) {
            ColoringGroup coloringGroup = coloringGroups.get(i);
            if (coloringGroup.enabled) {
                if (coloringGroup.scope == ColoringGroupScope.ALL_COLUMNS_BASED_ON_ANOTHER_COLUMN) {
                    return coloringGroup;
                } else if (coloringGroup.scope == ColoringGroupScope.COLUMNS) {
                    // columnName is the receiver of the method reference, so it must be non-null
                    // here, though null entries in targetedColumnNames just fail to match.
                    boolean isTargeted = coloringGroup.targetedColumnNames.stream().anyMatch(columnName::equals);
                    if (isTargeted) {
                        return coloringGroup;
                    }
                }
            }
        }

        return null;
    }
}
