/*
 * Holds the JSON payload of the extract-failed-rows recipe. On top of the inherited visual SQL
 * engine settings, it carries the per-rule column choices and the output column renames, and it
 * exposes the container selection stored in engineParams. The nested types describe a rule and
 * column pair at increasing detail; the widest adds the outcome column, support and disabled
 * flags, and a severity-tagged message for the UI.
 */
package com.daltetra.dip.dataflow.exec.dataquality;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ExtractFailedRowsRecipePayloadParams extends VisualSQLRecipePayloadParams implements  ParamsWithContainerizable, BasicRecipeLineageHandler.Params {
    /**
     * getOutputColumnNameOverrides returns this map itself, so callers see and share its live
     * contents.
     */
    public Map<String, String> outputColumnNameOverrides = new HashMap<>();

    /**
     * Starts empty rather than null.
     */
    public List<ColumnRuleDesc> columnRules = new ArrayList<>();

    public boolean explicitColumnSelection;

    @Override
    public Map<String, String> getOutputColumnNameOverrides() {
        return outputColumnNameOverrides;
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        // The selection is read from and written to engineParams, so it travels with the other
        // engine settings.
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection containerSelection) {
        engineParams.containerSelection = containerSelection;
    }

    public static class ColumnRuleDesc {
        public @NonNull String ruleId;
        /**
         * May be null. buildNameForDetails then omits the column part.
         */
        public @Nullable String ruleColumn;
        public boolean isSelected;
    }

    public static class ColumnRuleDescWithDisplayName extends ColumnRuleDesc {
        public @NonNull String ruleDisplayedName;
    }

    @UIModel
    public static class UIColumnRuleDesc extends ColumnRuleDescWithDisplayName {
        public @Nullable String outcomeColumn;
        public boolean isSupported;
        public boolean isUnderlyingRuleDisabled;
        public DETAILS_SEVERITY detailsSeverity;
        public String details;

        /**
         * Example: with capitalize and fullyQualify set, a displayed name of "Not empty" and a
         * ruleColumn of "age", this gives "Rule 'Not empty' on column 'age'". With fullyQualify
         * unset it gives "Rule " with a trailing space.
         */
        public String buildNameForDetails(boolean capitalize, boolean fullyQualify) {
            String prefix = (capitalize ? "R" : "r") + "ule";
            String columnDetails = ruleColumn != null ? " on column '" + ruleColumn + "'" : "";
            return prefix + " " + (fullyQualify ? "'" + ruleDisplayedName + "'" + columnDetails : "");
        }
    }

    public enum DETAILS_SEVERITY {
        INFO, WARNING, ERROR;
    }
}
