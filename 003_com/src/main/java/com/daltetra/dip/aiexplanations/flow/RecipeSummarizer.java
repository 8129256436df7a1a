/*
 * Turns one flow recipe into a summary object whose toPromptDescription renders it as a bullet
 * list of plain-text lines. summarize reads the recipe's serialized model, loads its JSON payload
 * through recipesDAO, and switches on the recipe type to fill one summary subclass. For "topn",
 * "join", "grouping", "shaker", "vstack" and "sampling" the payload is parsed into that type's
 * parameter class; any other type gets a generic summary built from its "main" inputs and outputs.
 * summarize sets the summary fields directly and leaves fields it does not need as null. The DAO
 * is injected by the constructor, so summarize works on instances created with new.
 */
package com.daltetra.dip.aiexplanations.flow;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeHelper;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.shaker.sql.AbstractSqlQueryWithSchemaBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

class RecipeSummarizer {

    /**
     * Filled by the SpringUtils autowire call in the constructor rather than by the container
     * creating this class; summarize uses it to fetch the payload for every recipe type.
     */
    @Autowired
    private RecipesDAO recipesDAO;

    /**
     * Without this autowire call, recipesDAO stays null and the first line of summarize that
     * fetches the payload fails.
     */
    public RecipeSummarizer() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * summarize only ever returns subclasses, and each one overrides toPromptDescription; the base
     * version prints just the type and the quoted input names.
     */
    public static class RecipeSummary {
        String recipeType;
        List<String> inputDatasets = new ArrayList<>();

        /**
         * Each description starts with a top-level "* " bullet and ends with a newline, so
         * descriptions appended one after another stay on separate lines; subclasses add nested "
         * * " lines.
         */
        String toPromptDescription() {
            return "* Recipe of type " + recipeType + ", taking as input datasets " + quoteJoin(inputDatasets) + "\n";
        }
    }

    /**
     * Built for "sampling" recipes; toPromptDescription reads only the first input, so at least
     * one "main" input must exist or get(0) throws.
     */
    static class FilterRecipeSummary extends RecipeSummary {
        String outputDataset;
        String keepFilterDesc;

        @Override
        String toPromptDescription() {
            StringBuilder ret = new StringBuilder();
            ret.append("* Filter recipe from \"").append(inputDatasets.get(0)).append("\", outputing dataset \"")
                    .append(outputDataset).append("\". It performs the following:\n");
            // keepFilterDesc stays null when the parsed filter would not filter anything, which
            // selects the fallback line below.
            if (StringUtils.isNotBlank(keepFilterDesc)) {
                ret.append("  * Keep only rows where ").append(keepFilterDesc).append("\n");
            } else {
                ret.append("  * No explicit filter condition is configured.\n");
            }
            return ret.toString();
        }
    }

    /**
     * topDesc is assembled in full by summarize, so this class only wraps it with the input name.
     */
    static class TopNRecipeSummary extends RecipeSummary {
        String topDesc;

        @Override
        String toPromptDescription() {
            return "* Top N recipe on dataset \"" + inputDatasets.get(0) + "\". It performs the following:\n  * "
                    + topDesc + "\n";
        }
    }

    static class JoinRecipeSummary extends RecipeSummary {
        boolean isSimpleJoin; // true if it is a join with 2 inputs and single joinDesc
        /**
         * singleJoinDesc, matchedOutputDataset and the two unmatched fields are set only for
         * simple joins; outputDataset is set only for the other case.
         */
        String singleJoinDesc;
        String matchedOutputDataset;
        String leftUnmatchedDataset;
        String rightUnmatchedDataset;
        String outputDataset;

        @Override
        String toPromptDescription() {
            // For joins with more than two inputs or several join steps, only the input list and
            // the "main" output are described.
            if (!isSimpleJoin) {
                return "* Join recipe on datasets " + quoteJoin(inputDatasets) + ", outputing dataset \""
                        + outputDataset + "\".\n";
            }

            StringBuilder ret = new StringBuilder();
            ret.append("* Join recipe between \"").append(inputDatasets.get(0)).append("\" and \"")
                    .append(inputDatasets.get(1)).append("\"\n");

            ret.append("  * It outputs dataset \"").append(matchedOutputDataset)
                    .append("\" with the rows that do match ").append(singleJoinDesc).append("\n");
            // The unmatched outputs are optional roles; when a role has no output the field
            // remains null and its line is skipped.
            if (StringUtils.isNotBlank(leftUnmatchedDataset)) {
                ret.append("  * It outputs dataset \"").append(leftUnmatchedDataset).append("\" with the rows of \"")
                        .append(inputDatasets.get(0)).append("\" that do NOT match the above-mentioned join\n");
            }
            if (StringUtils.isNotBlank(rightUnmatchedDataset)) {
                ret.append("  * It outputs dataset \"").append(rightUnmatchedDataset).append("\" with the rows of \"")
                        .append(inputDatasets.get(1)).append("\" that do NOT match the above-mentioned join\n");
            }
            return ret.toString();
        }
    }

    /**
     * Built for "grouping" recipes; summarize always sets groupingKeys and aggregations, which
     * String.join needs to be non-null.
     */
    static class GroupingRecipeSummary extends RecipeSummary {
        String outputDataset;
        List<String> groupingKeys;
        List<String> aggregations;
        String preFilterDesc;

        @Override
        String toPromptDescription() {
            StringBuilder ret = new StringBuilder();
            ret.append("* Aggregation recipe on datasets \"").append(inputDatasets.get(0))
                    .append("\", outputing dataset \"").append(outputDataset).append("\"\n");
            if (StringUtils.isNotBlank(preFilterDesc)) {
                ret.append("  * It starts by keeping only rows where ").append(preFilterDesc).append("\n");
            }
            // Keys are joined with "," and no space, while aggregates below use ", ".
            ret.append("  * It groups by the following columns: ").append(String.join(",", groupingKeys)).append("\n");
            ret.append("  * It computes the following aggregates: ").append(String.join(", ", aggregations))
                    .append("\n");
            return ret.toString();
        }
    }

    static class PrepareRecipeSummary extends RecipeSummary {
        String outputDataset;

        /**
         * Each entry is the JSON text of one enabled processor step after some keys were removed.
         */
        List<String> processorDescs = new ArrayList<>();

        @Override
        String toPromptDescription() {
            StringBuilder ret = new StringBuilder();
            ret.append("* Data preparation recipe from \"").append(inputDatasets.get(0))
                    .append("\", outputing dataset \"").append(outputDataset).append("\". It performs the following:\n");
            processorDescs.forEach(desc -> ret.append("  * ").append(desc).append("\n"));
            return ret.toString();
        }
    }

    /**
     * Built for "vstack" recipes, covering every "main" input in declared order.
     */
    static class StackRecipeSummary extends RecipeSummary {
        String outputDataset;

        @Override
        String toPromptDescription() {
            return "* Stacking recipe between " + quoteJoin(inputDatasets) + ", outputing dataset \"" + outputDataset
                    + "\". It simply adds the rows of these input datasets\n";
        }
    }

    /**
     * Fallback for any recipe type the switch does not name; it lists every "main" output, not
     * just the first.
     */
    static class GenericRecipeSummary extends RecipeSummary {
        List<String> outputDatasets = new ArrayList<>();

        @Override
        String toPromptDescription() {
            return "* Recipe of type " + recipeType + ", taking as input datasets " + quoteJoin(inputDatasets)
                    + " and outputing datasets " + quoteJoin(outputDatasets) + "\n";
        }
    }

    /**
     * Drops the key only when present, so keys the object lacks leave it unchanged.
     */
    private static void removeField(JsonObject obj, String key) {
        if (obj.has(key)) {
            obj.remove(key);
        }
    }

    /**
     * For ["a", "b"] this gives "\"a\", \"b\""; an empty list gives an empty string.
     */
    private static String quoteJoin(List<String> datasetNames) {
        return datasetNames.stream().map(d -> "\"" + d + "\"").collect(Collectors.joining(", "));
    }

    /**
     * The payload is loaded before the switch, even for types whose branch does not read it; DAO
     * and parse exceptions propagate to the caller.
     */
    public RecipeSummary summarize(FlowRecipe flowRecipe) throws Exception {
        SerializedRecipe serializedRecipe = flowRecipe.getModel();
        String payloadStr = recipesDAO.getPayloadOrNull(serializedRecipe.projectKey, serializedRecipe.name);
        switch (serializedRecipe.type) {
        case "topn":
            TopNRecipeSummary topNRecipeSummary = new TopNRecipeSummary();
            topNRecipeSummary.recipeType = serializedRecipe.type;
            // The input name is taken from the first graph source as a FlowComputable and resolved
            // against the recipe's project key, unlike most branches, which use the serialized
            // "main" input refs.
            topNRecipeSummary.inputDatasets
                    .add(((FlowComputable) (flowRecipe.getSources().get(0))).getRef(serializedRecipe.getProjectKey()));

            TopNRecipePayloadParams payload = JSON.parse(payloadStr, TopNRecipePayloadParams.class);
            // With keys ["country"], firstRows 3, lastRows 0 and one order on "amount", desc
            // becomes For each group of rows identified by "country", keep only the first 3
            // ordered by "amount"; when both counts are positive both parts appear, and sort
            // direction is not included.
            String desc = "";
            if (!payload.keys.isEmpty()) {
                desc += "For each group of rows identified by "
                        + payload.keys.stream().map(k -> "\"" + k + "\"").collect(Collectors.joining(",")) + ", ";
            }
            desc += "keep only the ";
            if (payload.firstRows > 0) {
                desc += "first " + payload.firstRows + " ";
            }
            if (payload.lastRows > 0) {
                desc += "last " + payload.lastRows + " ";
            }
            desc += "ordered by "
                    + payload.orders.stream().map(o -> "\"" + o.column + "\"").collect(Collectors.joining(","));
            topNRecipeSummary.topDesc = desc;
            return topNRecipeSummary;

        case "join":
            JoinRecipeSummary joinRecipeSummary = new JoinRecipeSummary();
            joinRecipeSummary.recipeType = serializedRecipe.type;
            // Input order follows the "main" role, so index 0 is described as the left side and
            // index 1 as the right side.
            joinRecipeSummary.inputDatasets = serializedRecipe.getInputsForRole("main").stream()
                    .map(i -> i.ref).collect(Collectors.toList());

            JoinRecipePayloadParams joinPayload = JSON.parse(payloadStr, JoinRecipePayloadParams.class);
            // Simple means exactly two inputs and exactly one join step; only then are the matched
            // and unmatched outputs described separately.
            joinRecipeSummary.isSimpleJoin = joinRecipeSummary.inputDatasets.size() == 2 && joinPayload.joins.size() == 1;
            if (joinRecipeSummary.isSimpleJoin) {
                // The resolved payload is used so virtualInputs carry dataset names; each
                // condition's column1.table and column2.table are indexes into it.
                JoinRecipePayloadParams datasetNamesPayload = JoinRecipeHelper.resolveDatasetNames(joinPayload,
                        serializedRecipe);

                JoinRecipePayloadParams.JoinDesc join = datasetNamesPayload.joins.get(0);
                joinRecipeSummary.singleJoinDesc = "a " + join.type + " join between ";
                // For a join of type t with one condition between a.id and b.id this yields a t
                // join between "a"."id" and "b"."id"; several conditions are linked with ", and
                // between ".
                joinRecipeSummary.singleJoinDesc += join.on.stream().map(on -> {
                    String leftDataset = datasetNamesPayload.virtualInputs.get(on.column1.table).name;
                    String rightDataset = datasetNamesPayload.virtualInputs.get(on.column2.table).name;
                    String leftCol = on.column1.name;
                    String rightCol = on.column2.name;
                    return "\"" + leftDataset + "\".\"" + leftCol + "\" and \"" + rightDataset + "\".\"" + rightCol
                            + "\"";
                }).collect(Collectors.joining(", and between "));

                // A "main" output is required here; get(0) throws if the role is empty, while the
                // unmatched roles are checked first.
                joinRecipeSummary.matchedOutputDataset = serializedRecipe.getOutputsForRole("main").get(0).ref;
                if (!serializedRecipe.getOutputsForRole("unmatchedLeft").isEmpty()) {
                    joinRecipeSummary.leftUnmatchedDataset = serializedRecipe.getOutputsForRole("unmatchedLeft")
                            .get(0).ref;
                }
                if (!serializedRecipe.getOutputsForRole("unmatchedRight").isEmpty()) {
                    joinRecipeSummary.rightUnmatchedDataset = serializedRecipe.getOutputsForRole("unmatchedRight")
                            .get(0).ref;
                }
            } else {
                joinRecipeSummary.outputDataset = serializedRecipe.getOutputsForRole("main").get(0).ref;
            }
            return joinRecipeSummary;

        case "grouping":
            GroupingRecipeSummary groupingRecipeSummary = new GroupingRecipeSummary();
            groupingRecipeSummary.recipeType = serializedRecipe.type;
            // As for "topn", the input comes from the first graph source, while the output comes
            // from the serialized "main" role.
            groupingRecipeSummary.inputDatasets
                    .add(((FlowComputable) (flowRecipe.getSources().get(0))).getRef(serializedRecipe.getProjectKey()));
            groupingRecipeSummary.outputDataset = serializedRecipe.getOutputsForRole("main").get(0).ref;

            GroupingRecipePayloadParams groupingPayload = JSON.parse(payloadStr,
                    GroupingRecipePayloadParams.class);
            // preFilterDesc remains null unless the pre-filter would actually filter, which makes
            // toPromptDescription skip that line.
            if (FilterDescUtils.willFilter(groupingPayload.preFilter)) {
                groupingRecipeSummary.preFilterDesc = FilterDescUtils
                        .getFilterRepr(groupingPayload.preFilter);
            }
            groupingRecipeSummary.groupingKeys = groupingPayload.getRawGroupingKeys().stream()
                    .map(gk -> gk.column).collect(Collectors.toList());
            // Each value column yields zero to five entries in the fixed order average, sum, min,
            // max, count distinct; price with avg and max gives "Average of price" and "Max of
            // price", and a column with no flag adds nothing.
            groupingRecipeSummary.aggregations = groupingPayload.values.stream()
                    .flatMap(gv -> {
                        List<String> aggrs = new ArrayList<>();
                        if (gv.avg) {
                            aggrs.add("Average of " + gv.column);
                        }
                        if (gv.sum) {
                            aggrs.add("Sum of " + gv.column);
                        }
                        if (gv.min) {
                            aggrs.add("Min of " + gv.column);
                        }
                        if (gv.max) {
                            aggrs.add("Max of " + gv.column);
                        }
                        if (gv.countDistinct) {
                            aggrs.add("Count distinct of " + gv.column);
                        }
                        return aggrs.stream();
                    })
                    .collect(Collectors.toList());
            return groupingRecipeSummary;

        case "shaker":
            PrepareRecipeSummary prepareRecipeSummary = new PrepareRecipeSummary();
            prepareRecipeSummary.recipeType = serializedRecipe.type;
            prepareRecipeSummary.inputDatasets.add(serializedRecipe.getInputsForRole("main").get(0).ref);
            prepareRecipeSummary.outputDataset = serializedRecipe.getOutputsForRole("main").get(0).ref;

            SerializedShakerScript serializedShakerScript = JSON.parse(payloadStr,
                    SerializedShakerScript.class);
            // Only the flattened list of enabled processors is described, one JSON string per
            // step, in list order.
            prepareRecipeSummary.processorDescs = AbstractSqlQueryWithSchemaBuilder
                    .getFlattenedEnabledProcessorsList(serializedShakerScript).stream().map(step -> {
                        JsonObject cleanStep;
                        // Visual-if steps are serialized as their transformed description instead
                        // of the step itself, so the keys removed below may be absent in that
                        // form.
                        if (VisualIfRule.META.getName().equals(step.type)) {
                            VisualIfDesc.TransformedVisualIfDesc transformedStep = new VisualIfDesc.TransformedVisualIfDesc(
                                    ((VisualIfRule.Parameter) step.params).visualIfDesc);
                            cleanStep = JSON.toJsonObject(transformedStep);
                        } else {
                            if (ColumnRenamer.META.getName().equals(step.type)) {
                                ColumnRenamer.Parameter columnRenamerParameter = (ColumnRenamer.Parameter) step.params;
                                // A list of 7 renamings is replaced by its first 4, while a list
                                // of exactly 5 is kept whole; the change applies to the script
                                // parsed for this call.
                                if (columnRenamerParameter.renamings.size() > 5) {
                                    columnRenamerParameter.renamings = columnRenamerParameter.renamings.subList(0, 4);
                                }
                            }
                            cleanStep = JSON.toJsonObject(step);
                        }
                        // These keys are stripped from every serialized step before it becomes a
                        // description; removeField ignores the ones a given object lacks.
                        removeField(cleanStep, "alwaysShowComment");
                        removeField(cleanStep, "metaType");
                        removeField(cleanStep, "preview");
                        removeField(cleanStep, "disabled");
                        removeField(cleanStep, "mainColor");
                        removeField(cleanStep, "secondaryColor");
                        return JSON.json(cleanStep);
                    }).collect(Collectors.toList());
            return prepareRecipeSummary;

        // Every "main" input is kept, and only the first "main" output is recorded.
        case "vstack":
            StackRecipeSummary stackRecipeSummary = new StackRecipeSummary();
            stackRecipeSummary.recipeType = serializedRecipe.type;
            stackRecipeSummary.inputDatasets = serializedRecipe.getInputsForRole("main").stream().map(i -> i.ref)
                    .collect(Collectors.toList());
            stackRecipeSummary.outputDataset = serializedRecipe.getOutputsForRole("main").get(0).ref;
            return stackRecipeSummary;

        // The whole payload is parsed as a FilterDesc; no other payload fields are read.
        case "sampling":
            FilterRecipeSummary filterRecipeSummary = new FilterRecipeSummary();
            filterRecipeSummary.recipeType = serializedRecipe.type;
            filterRecipeSummary.inputDatasets = serializedRecipe.getInputsForRole("main").stream().map(i -> i.ref)
                    .collect(Collectors.toList());
            filterRecipeSummary.outputDataset = serializedRecipe.getOutputsForRole("main").get(0).ref;
            FilterDesc filterDesc = JSON.parse(payloadStr, FilterDesc.class);
            if (FilterDescUtils.willFilter(filterDesc)) {
                filterRecipeSummary.keepFilterDesc = FilterDescUtils.getFilterRepr(filterDesc);
            }
            return filterRecipeSummary;

        // Covers every type not named above; the payload fetched earlier is not used here.
        default:
            GenericRecipeSummary genericRecipeSummary = new GenericRecipeSummary();
            genericRecipeSummary.recipeType = serializedRecipe.type;
            genericRecipeSummary.inputDatasets = serializedRecipe.getInputsForRole("main").stream().map(i -> i.ref)
                    .collect(Collectors.toList());
            genericRecipeSummary.outputDatasets = serializedRecipe.getOutputsForRole("main").stream().map(o -> o.ref)
                    .collect(Collectors.toList());
            return genericRecipeSummary;
        }
    }
}
