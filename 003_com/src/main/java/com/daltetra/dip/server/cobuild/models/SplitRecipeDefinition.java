/*
 * Translates a split recipe's JSON payload into an editable Config, and writes such a Config back
 * into the payload. In the payload, each split points at an output by its position among the
 * recipe's "main" outputs; in the Config, it names the output dataset instead. The Config
 * constructor parses the payload, builds the ordered list of short output names and turns every
 * index into a name. updateWithDefinition parses the current payload again, rebuilds the same list
 * and turns every name back into an index before pretty-printing. Both directions rely on that
 * list matching the recipe's outputs in order: an out-of-range index becomes a null name, and an
 * unmatched name becomes index -1.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class SplitRecipeDefinition extends RecipeDefinition<SplitRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    public enum Mode {
        FILTERS,
        RANDOM,
        RANDOM_COLUMNS,
        CENTILE,
        RANGE,
        VALUES
    }

    public static class FilterSplitConfig {
        public String outputDataset;
        public FilterDefinition filter;
    }

    /**
     * Used by the random, random-columns and centile modes alike, each pairing an output dataset
     * with its share.
     */
    public static class ShareSplitConfig {
        public String outputDataset;
        public Float share;
    }

    public static class ValueSplitConfig {
        public String outputDataset;
        public String value;
        public boolean caseSensitive;
    }

    /**
     * Fields are grouped by the mode that uses them, but all are filled from the payload whatever
     * the mode. After the payload constructor every list field is non-null, while the protected
     * no-argument constructor leaves them null, which is why updateWithDefinition checks each one.
     */
    public static class Config extends RecipeDefinition.RecipeConfig {
        public Mode mode;
        public String defaultOutputDataset;

        public List<FilterSplitConfig> filterSplits;

        public Long seed;
        public List<ShareSplitConfig> randomSplits;

        public List<String> randomColumns;
        public List<ShareSplitConfig> randomColumnsSplits;

        public String column;
        public List<ValueSplitConfig> valueSplits;

        public List<OrderColumn> centileOrders;
        public List<ShareSplitConfig> centileSplits;

        public FilterWithDistinctDefinition preFilter;

        public Config(RecipeWithPayload rp) {
            super(rp);
            // A null parse result is replaced by empty params so the mapping below runs on
            // defaults instead of failing.
            var params = JSON.parse(rp.payload, SplitRecipePayloadParams.class);
            if (params == null) {
                params = new SplitRecipePayloadParams();
            }

            // Build output index -> dataset name mapping
            List<String> outputNames = buildOutputNames(rp);

            // Payload and config modes are matched by constant name, so a payload mode whose name
            // is absent from Mode makes valueOf throw IllegalArgumentException; a missing mode
            // stays null.
            mode = params.mode != null ? Mode.valueOf(params.mode.name()) : null;
            // With main outputs "a" and "b", index 1 gives "b" while 2 or -1 gives null.
            defaultOutputDataset = resolveOutputName(outputNames, params.defaultOutputIndex);
            preFilter = FilterWithDistinctDefinition.toDefinition(params.preFilter);

            filterSplits = new ArrayList<>();
            if (params.filterSplits != null) {
                for (var fsd : params.filterSplits) {
                    var cfg = new FilterSplitConfig();
                    cfg.outputDataset = resolveOutputName(outputNames, fsd.outputIndex);
                    cfg.filter = FilterDefinition.toDefinition(fsd.filter);
                    filterSplits.add(cfg);
                }
            }

            seed = params.seed;
            randomSplits = buildShareSplits(params.randomSplits, outputNames);
            // Copies the column list so the config does not share it with the parsed params.
            randomColumns = params.randomColumns != null ? new ArrayList<>(params.randomColumns) : new ArrayList<>();
            randomColumnsSplits = buildShareSplits(params.randomColumnsSplits, outputNames);

            column = params.column;
            valueSplits = new ArrayList<>();
            if (params.valueSplits != null) {
                for (var vsd : params.valueSplits) {
                    var cfg = new ValueSplitConfig();
                    cfg.outputDataset = resolveOutputName(outputNames, vsd.outputIndex);
                    cfg.value = vsd.value;
                    cfg.caseSensitive = vsd.caseSensitive;
                    valueSplits.add(cfg);
                }
            }

            centileOrders = toOrderColumnsDefinition(params.centileOrders);
            centileSplits = buildShareSplits(params.centileSplits, outputNames);
        }

        protected Config() {
        }
    }

    public SplitRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    /**
     * Starts from the current payload rather than fresh params, so any payload field this method
     * does not assign keeps its stored value. Each list is rebuilt in full from the config, so
     * entries removed from the config disappear from the payload.
     */
    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, IRecipeDefinition.RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);

        var params = JSON.parse(recipeWithPayload.payload, SplitRecipePayloadParams.class);
        if (params == null) {
            params = new SplitRecipePayloadParams();
        }

        List<String> outputNames = buildOutputNames(recipeWithPayload);
        params.mode = config.mode != null ? SplitRecipePayloadParams.Mode.valueOf(config.mode.name()) : null;
        // A null or unmatched default output name is written as index -1.
        params.defaultOutputIndex = resolveOutputIndex(outputNames, config.defaultOutputDataset);
        params.preFilter = FilterWithDistinctDefinition.fromDefinition(config.preFilter);

        // Filter splits
        params.filterSplits = new ArrayList<>();
        if (config.filterSplits != null) {
            for (var cfg : config.filterSplits) {
                var fsd = new SplitRecipePayloadParams.FilterSplitDesc();
                fsd.outputIndex = resolveOutputIndex(outputNames, cfg.outputDataset);
                // A split without a filter is written with an empty FilterDesc rather than null.
                fsd.filter = cfg.filter != null ? FilterDefinition.fromDefinition(cfg.filter) : new FilterDesc();
                params.filterSplits.add(fsd);
            }
        }

        // Random
        if (config.seed != null) {
            // Only a set seed replaces the stored one; a null seed in the config leaves the
            // payload's seed unchanged.
            params.seed = config.seed;
        }
        params.randomSplits = buildRawShareSplits(config.randomSplits, outputNames);

        // Random columns
        params.randomColumns = config.randomColumns != null ? new ArrayList<>(config.randomColumns) : new ArrayList<>();
        params.randomColumnsSplits = buildRawShareSplits(config.randomColumnsSplits, outputNames);

        // Value
        params.column = config.column;
        params.valueSplits = new ArrayList<>();
        if (config.valueSplits != null) {
            for (var cfg : config.valueSplits) {
                var vsd = new SplitRecipePayloadParams.ValueSplitDesc();
                vsd.outputIndex = resolveOutputIndex(outputNames, cfg.outputDataset);
                vsd.value = cfg.value;
                vsd.caseSensitive = cfg.caseSensitive;
                params.valueSplits.add(vsd);
            }
        }

        params.centileOrders = fromOrderColumnsDefinition(config.centileOrders);
        params.centileSplits = buildRawShareSplits(config.centileSplits, outputNames);

        // Replaces the whole payload text with the re-serialized params.
        recipeWithPayload.payload = JSON.pretty(params);
    }

    // --- Output resolution helpers ---

    private static List<String> buildOutputNames(RecipeWithPayload rp) {
        // Names are taken from the "main" output role in order, so list position equals output
        // index; a missing role yields an empty list, making every index resolve to null.
        List<String> names = new ArrayList<>();
        var outputs = rp.recipe.getOutputsForRole("main");
        if (outputs != null) {
            for (var ro : outputs) {
                String ref = ro.ref;
                // Keeps only the part after the last dot, e.g. "PROJ.sales" becomes "sales"; a
                // null ref is still added so later positions stay aligned.
                if (ref != null && ref.contains(".")) {
                    ref = ref.substring(ref.lastIndexOf('.') + 1);
                }
                names.add(ref);
            }
        }
        return names;
    }

    private static String resolveOutputName(List<String> outputNames, int index) {
        if (index >= 0 && index < outputNames.size()) {
            return outputNames.get(index);
        }
        return null;
    }

    /**
     * Returns the first position whose short name equals the given name either as given or without
     * its dot prefix, so with names ["a","b"] both "b" and "X.b" give 1, "c" gives -1, and
     * duplicate short names resolve to the lowest index.
     */
    private static int resolveOutputIndex(List<String> outputNames, String datasetName) {
        if (datasetName == null) return -1;
        String shortName = datasetName.contains(".") ? datasetName.substring(datasetName.lastIndexOf('.') + 1) : datasetName;
        for (int i = 0; i < outputNames.size(); i++) {
            String outShort = outputNames.get(i);
            if (outShort != null && (outShort.equals(shortName) || outShort.equals(datasetName))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns payload share splits into named configs; null input yields an empty list and each
     * share is carried over as is, including null.
     */
    private static List<ShareSplitConfig> buildShareSplits(List<SplitRecipePayloadParams.ShareSplitDesc> raw, List<String> outputNames) {
        List<ShareSplitConfig> result = new ArrayList<>();
        if (raw != null) {
            for (var ssd : raw) {
                var cfg = new ShareSplitConfig();
                cfg.outputDataset = resolveOutputName(outputNames, ssd.outputIndex);
                cfg.share = ssd.share;
                result.add(cfg);
            }
        }
        return result;
    }

    /**
     * Inverse of buildShareSplits: each named share split gets its output index back, or -1 when
     * the name matches no output.
     */
    private static List<SplitRecipePayloadParams.ShareSplitDesc> buildRawShareSplits(List<ShareSplitConfig> configs, List<String> outputNames) {
        List<SplitRecipePayloadParams.ShareSplitDesc> result = new ArrayList<>();
        if (configs != null) {
            for (var cfg : configs) {
                var ssd = new SplitRecipePayloadParams.ShareSplitDesc();
                ssd.outputIndex = resolveOutputIndex(outputNames, cfg.outputDataset);
                ssd.share = cfg.share;
                result.add(ssd);
            }
        }
        return result;
    }

    // --- Centile order helpers ---

    private static List<OrderColumn> toOrderColumnsDefinition(List<SplitRecipePayloadParams.Order> orders) {
        // A null order list becomes an empty immutable list, and the mapped result is unmodifiable
        // too.
        if (orders == null) {
            return List.of();
        }
        return orders.stream().map(o -> new OrderColumn(o.column, o.desc)).toList();
    }

    private static List<SplitRecipePayloadParams.Order> fromOrderColumnsDefinition(List<OrderColumn> orders) {
        if (orders == null) {
            return List.of();
        }
        // The payload stores only a descending flag: DESC maps to true and any other direction,
        // including null, to false.
        return orders.stream().map(o -> new SplitRecipePayloadParams.Order(o.column, o.direction == OrderColumn.Direction.DESC)).toList();
    }

}
