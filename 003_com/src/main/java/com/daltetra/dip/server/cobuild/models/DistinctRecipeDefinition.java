/*
 * Editable view of a distinct recipe's JSON payload. Config parses the payload into key column
 * names, flags, pre- and post-filters and output name overrides. updateWithDefinition re-parses
 * the current payload, overwrites those fields from the config and serializes it back, so payload
 * fields the config does not hold are kept. Key types are not held in the config, so they are
 * recovered from the existing payload by column name.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipePayloadParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DistinctRecipeDefinition extends RecipeDefinition<DistinctRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    public static class Config extends RecipeDefinition.RecipeConfig {
        public List<String> keys;
        public boolean selectAllColumns;
        public boolean globalCount;
        public FilterDefinition preFilter;
        public FilterDefinition postFilter;
        public Map<String, String> outputColumnNameOverrides = new HashMap<>();

        public Config(RecipeWithPayload rp) {
            super(rp);

            // A payload that parses to null falls back to default params, so the fields below get
            // defaults.
            DistinctRecipePayloadParams params = JSON.parse(rp.payload, DistinctRecipePayloadParams.class);
            if (params == null) {
                params = new DistinctRecipePayloadParams();
            }

            // Null entries and entries with a null column are dropped, leaving a mutable list of
            // column names in payload order.
            this.keys = params.keys == null
                    ? new ArrayList<>()
                    : params.keys.stream()
                            .filter(k -> k != null && k.column != null)
                            .map(k -> k.column)
                            .collect(Collectors.toList());
            this.selectAllColumns = params.selectAllColumns;
            this.globalCount = params.globalCount;
            this.preFilter = FilterDefinition.toDefinition(params.preFilter);
            this.postFilter = FilterDefinition.toDefinition(params.postFilter);
            // Overrides are copied into a new map, so editing the config does not touch the parsed
            // params.
            this.outputColumnNameOverrides = params.outputColumnNameOverrides != null ? new HashMap<>(params.outputColumnNameOverrides) : new HashMap<>();
        }

        protected Config() {
            super();
        }
    }

    public DistinctRecipeDefinition (RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);

        // Parsed after the superclass update, and held only to merge into, so unmanaged payload
        // fields are written back unchanged.
        DistinctRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, DistinctRecipePayloadParams.class);
        if (params == null) {
            params = new DistinctRecipePayloadParams();
        }

        // Maps each column to its current type. When a column appears twice the first type wins,
        // so keys (a: string) and (a: int) give a → string.
        final Map<String, Type> existingTypes = params.keys == null
                ? Collections.emptyMap()
                : params.keys.stream()
                        .filter(k -> k != null && k.column != null && k.type != null)
                        .collect(Collectors.toMap(k -> k.column, k -> k.type, (a, b) -> a));

        params.keys = this.config.keys == null
                ? new ArrayList<>()
                : this.config.keys.stream()
                        .map(col -> {
                            DistinctRecipePayloadParams.GroupingKey key = new DistinctRecipePayloadParams.GroupingKey();
                            key.column = col;
                            // A column new to the config has no entry here, so its key gets a null
                            // type.
                            key.type = existingTypes.get(col);
                            return key;
                        })
                        .collect(Collectors.toList());

        params.selectAllColumns = this.config.selectAllColumns;
        params.globalCount = this.config.globalCount;
        params.preFilter = FilterDefinition.fromDefinition(this.config.preFilter);
        params.postFilter = FilterDefinition.fromDefinition(this.config.postFilter);
        params.outputColumnNameOverrides = this.config.outputColumnNameOverrides != null ? new HashMap<>(this.config.outputColumnNameOverrides) : new HashMap<>();

        // The whole params object is re-serialized, replacing the previous payload text.
        recipeWithPayload.payload = JSON.pretty(params);
    }
}
