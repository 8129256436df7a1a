/*
 * Converts an extract-failed-rows recipe payload into an editable Config and writes it back. The
 * Config constructor turns each payload column rule into a ColumnRule, keeping their order, and
 * copies the output column name overrides. updateWithDefinition parses the stored payload again,
 * replaces its rule list with rules built from config, copies the selection flag and overrides,
 * and serialises the result over the payload.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ExtractFailedRowsRecipeDefinition extends RecipeDefinition<ExtractFailedRowsRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {
    /**
     * One rule's column choice; ruleColumn may be null.
     */
    public static class ColumnRule {
        public String ruleId;
        public @Nullable String ruleColumn;
        public boolean isSelected;
    }

    public static class Config extends RecipeConfig {
        public List<ColumnRule> columnRules;
        public boolean explicitColumnSelection;
        /**
         * Stays null when the payload has no overrides; when present, a LinkedHashMap keeps the
         * payload's entry order.
         */
        public @Nullable Map<String, String> outputColumnNameOverrides = null;

        public Config(RecipeWithPayload rp) {
            super(rp);

            ExtractFailedRowsRecipePayloadParams params = JSON.parse(rp.payload, ExtractFailedRowsRecipePayloadParams.class);
            // A payload that parses to null is treated as new empty params, so the rule list comes
            // out empty.
            if (params == null) {
                params = new ExtractFailedRowsRecipePayloadParams();
            }

            this.columnRules = new ArrayList<>();
            if (params.columnRules != null) {
                for (ExtractFailedRowsRecipePayloadParams.ColumnRuleDesc desc : params.columnRules) {
                    ColumnRule rule = new ColumnRule();
                    rule.ruleId = desc.ruleId;
                    rule.ruleColumn = desc.ruleColumn;
                    rule.isSelected = desc.isSelected;
                    this.columnRules.add(rule);
                }
            }
            this.explicitColumnSelection = params.explicitColumnSelection;
            if (params.outputColumnNameOverrides != null) {
                this.outputColumnNameOverrides = new LinkedHashMap<>(params.outputColumnNameOverrides);
            }
        }

        protected Config() {
        }
    }

    public ExtractFailedRowsRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, IRecipeDefinition.RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);
        // Parsing first keeps payload fields that Config does not mirror; a null parse starts from
        // new empty params.
        ExtractFailedRowsRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, ExtractFailedRowsRecipePayloadParams.class);
        if (params == null) {
            params = new ExtractFailedRowsRecipePayloadParams();
        }
        // The rule list is rebuilt from config, so rules removed from config disappear from the
        // payload; a null config list leaves it empty.
        params.columnRules = new ArrayList<>();
        if (this.config.columnRules != null) {
            for (ColumnRule rule : this.config.columnRules) {
                ExtractFailedRowsRecipePayloadParams.ColumnRuleDesc desc = new ExtractFailedRowsRecipePayloadParams.ColumnRuleDesc();
                desc.ruleId = rule.ruleId;
                desc.ruleColumn = rule.ruleColumn;
                desc.isSelected = rule.isSelected;
                params.columnRules.add(desc);
            }
        }
        params.explicitColumnSelection = this.config.explicitColumnSelection;
        // Overrides are written only when config has them, so a null in config leaves the stored
        // overrides as they were instead of clearing them.
        if (this.config.outputColumnNameOverrides != null) {
            params.outputColumnNameOverrides = new LinkedHashMap<>(this.config.outputColumnNameOverrides);
        }

        // Replaces the payload in place with pretty-printed JSON.
        recipeWithPayload.payload = JSON.pretty(params);
    }
}
