/*
 * Converts a top-N recipe's JSON payload into an editable Config and writes an edited Config back
 * into that payload. The Config constructor parses the payload into TopNRecipePayloadParams, using
 * an empty params object when parsing yields null. It then copies each field, turning order
 * entries into OrderColumn and mapping the columns-selection enum by constant name.
 * updateWithDefinition does the reverse: after the superclass call it re-parses the current
 * payload, overwrites only the fields this class maps, and stores the result as pretty-printed
 * JSON, so payload fields unknown to Config keep their values.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopNRecipeDefinition extends RecipeDefinition<TopNRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    /**
     * Converted to and from TopNRecipePayloadParams.RetrievedColumnsSelectionMode through name()
     * and valueOf, so each constant must have the same name on both sides or valueOf throws
     * IllegalArgumentException.
     */
    public enum RetrievedColumnsMode {
        EXPLICIT,
        ALL,
    }

    public static class Config extends RecipeDefinition.RecipeConfig {

        public List<String> keys;
        public List<OrderColumn> orders;

        public int firstRows;
        public int lastRows;

        public FilterDefinition preFilter;

        public List<ComputedColumnDefinition> computedColumns;

        public RetrievedColumnsMode retrievedColumnsSelectionMode;
        public List<String> retrievedColumns;

        public boolean generateRowNumberColumn;
        public boolean generateRankColumn;
        public boolean generateDenseRankColumn;
        public boolean generateCountColumn;

        /**
         * The empty map only survives the protected no-arg constructor; the payload constructor
         * replaces it with whatever the parsed params hold.
         */
        public Map<String, String> outputColumnNameOverrides = new HashMap<>();

        public Config(RecipeWithPayload rp) {
            super(rp);
            TopNRecipePayloadParams params = JSON.parse(rp.payload, TopNRecipePayloadParams.class);
            if (params == null) {
                params = new TopNRecipePayloadParams();
            }

            // Copying the lists keeps later edits to the config apart from the parsed params, and
            // a missing list becomes empty instead of null.
            keys = params.keys != null ? new ArrayList<>(params.keys) : new ArrayList<>();
            orders = toOrderColumnsDefinition(params.orders);

            firstRows = params.firstRows;
            lastRows = params.lastRows;
            preFilter = FilterDefinition.toDefinition(params.preFilter);

            computedColumns = ComputedColumnDefinition.toDefinition(params.computedColumns);
            // An absent mode defaults to ALL; a present one maps by constant name.
            retrievedColumnsSelectionMode = params.retrievedColumnsSelectionMode != null
                    ? RetrievedColumnsMode.valueOf(params.retrievedColumnsSelectionMode.name()) : RetrievedColumnsMode.ALL;
            retrievedColumns = params.retrievedColumns != null ? new ArrayList<>(params.retrievedColumns) : new ArrayList<>();

            generateRowNumberColumn = params.rowNumber;
            generateRankColumn = params.rank;
            generateDenseRankColumn = params.denseRank;
            generateCountColumn = params.duplicateCount;
            outputColumnNameOverrides = params.outputColumnNameOverrides;
        }

        /**
         * Leaves every field at its Java default except outputColumnNameOverrides, which starts as
         * an empty map.
         */
        protected Config() {}
    }

    public TopNRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);

        // Re-parsed after the superclass call, so fields this class does not map keep their
        // current payload values.
        TopNRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, TopNRecipePayloadParams.class);
        if (params == null) {
            params = new TopNRecipePayloadParams();
        }
        
        params.keys = config.keys != null ? new ArrayList<>(config.keys) : new ArrayList<>();
        params.orders = fromOrderColumnsDefinition(config.orders);

        params.firstRows = config.firstRows;
        params.lastRows = config.lastRows;
        params.preFilter = FilterDefinition.fromDefinition(config.preFilter);

        params.computedColumns = ComputedColumnDefinition.fromDefinition(config.computedColumns);
        params.retrievedColumnsSelectionMode = config.retrievedColumnsSelectionMode != null
                ? TopNRecipePayloadParams.RetrievedColumnsSelectionMode.valueOf(config.retrievedColumnsSelectionMode.name())
                : TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL;
        params.retrievedColumns = config.retrievedColumns != null ? new ArrayList<>(config.retrievedColumns) : new ArrayList<>();

        params.rowNumber = config.generateRowNumberColumn;
        params.rank = config.generateRankColumn;
        params.denseRank = config.generateDenseRankColumn;
        params.duplicateCount = config.generateCountColumn;
        Map<String, String> colOverrides = config.outputColumnNameOverrides;
        // A null override map is written as an empty map, so the payload never carries null for
        // this field.
        params.outputColumnNameOverrides = colOverrides != null ? new HashMap<>(colOverrides) : new HashMap<>();

        recipeWithPayload.payload = JSON.pretty(params);
    }

    private static List<OrderColumn> toOrderColumnsDefinition(List<TopNRecipePayloadParams.Order> orders) {
        if (orders == null) {
            // Stream.toList() returns an unmodifiable list, so callers must replace config.orders
            // rather than add to it.
            return List.of();
        }
        return orders.stream()
                .map(o -> new OrderColumn(o.column, o.desc))
                .toList();
    }

    private static List<TopNRecipePayloadParams.Order> fromOrderColumnsDefinition(List<OrderColumn> orders) {
        if (orders == null) {
            return List.of();
        }
        // Only a DESC direction yields desc=true; ASC or a null direction both become ascending
        // orders.
        return orders.stream()
                .map(oc -> new TopNRecipePayloadParams.Order(oc.column, oc.direction == OrderColumn.Direction.DESC))
                .toList();
    }
}
