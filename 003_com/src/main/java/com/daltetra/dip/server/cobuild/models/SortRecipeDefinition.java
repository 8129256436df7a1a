/*
 * Typed definition of a sort recipe. Its config mirrors the payload's sort params as order
 * columns, computed columns, a pre-filter, three ranking-column flags and output name overrides.
 * The constructor parses the payload into that config. updateWithDefinition re-parses the current
 * payload, overwrites only those fields and pretty-prints the result back. validate reports
 * computed-column problems and order columns that have no direction.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SortRecipeDefinition extends RecipeDefinition<SortRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    public static class Config extends RecipeConfig {

        public List<OrderColumn> orders;
        public List<ComputedColumnDefinition> computedColumns;
        public FilterDefinition preFilter;

        /**
         * Flags for column generation.
         *
         * Symmetrical to {@link SortRecipePayloadParams}'s
         * {@link SortRecipePayloadParams#rowNumber} /
         * {@link SortRecipePayloadParams#rank} /
         * {@link SortRecipePayloadParams#denseRank}.
         */
        public boolean generateRowNumberColumn;
        public boolean generateRankColumn;
        public boolean generateDenseRankColumn;

        /**
         * Copy of {@link SortRecipePayloadParams#outputColumnNameOverrides}.
         */
        public Map<String, String> outputColumnNameOverrides = new LinkedHashMap<>();

        public Config(RecipeWithPayload rp) {
            super(rp);

            // A payload that parses to null falls back to default params, so a recipe with no
            // payload still gets a config.
            SortRecipePayloadParams params = JSON.parse(rp.payload, SortRecipePayloadParams.class);
            if (params == null) {
                params = new SortRecipePayloadParams();
            }

            this.orders = SortRecipeDefinition.toOrderColumnsDefinition(params.orders);
            this.computedColumns = ComputedColumnDefinition.toDefinition(params.computedColumns);
            this.preFilter = FilterDefinition.toDefinition(params.preFilter);

            this.generateRowNumberColumn = params.rowNumber;
            this.generateRankColumn = params.rank;
            this.generateDenseRankColumn = params.denseRank;

            // Copied into a LinkedHashMap, which keeps the override order and keeps later config
            // edits out of the parsed params.
            this.outputColumnNameOverrides = params.outputColumnNameOverrides != null
                ? new LinkedHashMap<>(params.outputColumnNameOverrides)
                : new LinkedHashMap<>();
        }

        protected Config() {
        }
    }

    public SortRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);

        // Starting from the parsed current payload keeps any params fields the config does not
        // cover. Only the fields assigned below are overwritten.
        SortRecipePayloadParams params = JSON.parse(recipeWithPayload.payload, SortRecipePayloadParams.class);
        if (params == null) {
            params = new SortRecipePayloadParams();
        }

        // Writing the relevant data back into payload's format
        params.orders = fromOrderColumnsDefinition(this.config.orders);
        params.computedColumns = ComputedColumnDefinition.fromDefinition(this.config.computedColumns);
        params.preFilter = FilterDefinition.fromDefinition(this.config.preFilter);

        params.rowNumber = this.config.generateRowNumberColumn;
        params.rank = this.config.generateRankColumn;
        params.denseRank = this.config.generateDenseRankColumn;

        // A null overrides map is written as an empty map rather than null.
        params.outputColumnNameOverrides = this.config.outputColumnNameOverrides != null
            ? new LinkedHashMap<>(this.config.outputColumnNameOverrides)
            : new LinkedHashMap<>();

        recipeWithPayload.payload = JSON.pretty(params);
    }

    /**
     * Collects errors instead of throwing, and passes the path config.computedColumns to the
     * computed-column check.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();

        if (this.config.computedColumns != null) {
            errors.addAll(ComputedColumnDefinition.validate(this.config.computedColumns, "config.computedColumns"));
        }

        // Check that every order column has a direction
        List<String> orderColumnsWithMissingDirection = this.config.orders.stream()
            .filter(orderColumn -> orderColumn.direction == null)
            .map(orderColumn -> orderColumn.column)
            .toList();
        // Example: orders on column a with a direction and column b without one produce a single
        // message that names [b] and lists every Direction value.
        if (!orderColumnsWithMissingDirection.isEmpty()) {
            String msg = "Missing order direction for the following columns: %s. Possible values: %s";
            errors.add(msg.formatted(orderColumnsWithMissingDirection, Arrays.toString(OrderColumn.Direction.values())));
        }

        return errors;
    }

    /**
     * A null list maps to an immutable empty list. Each Order's column and desc flag go to
     * OrderColumn's constructor unchanged.
     */
    private static List<OrderColumn> toOrderColumnsDefinition(List<SortRecipePayloadParams.Order> orders) {
        if (orders == null) {
            return List.of();
        }

        return orders.stream()
            .map(o -> new OrderColumn(o.column, o.desc))
            .toList();
    }

    /**
     * Any direction other than DESC, including null, is written as desc=false, that is, as
     * ascending.
     */
    private static List<SortRecipePayloadParams.Order> fromOrderColumnsDefinition(List<OrderColumn> orders) {
        if (orders == null) {
            return List.of();
        }

        return orders.stream()
            .map(oc -> new SortRecipePayloadParams.Order(oc.column, oc.direction == OrderColumn.Direction.DESC))
            .toList();
    }

}
