/*
 * Placeholders about a join recipe's unmatched-rows outputs. Each is built for one JoinOutputRole.
 * CanHaveUnmatchedOutput reports whether the recipe's single join type permits that output.
 * UnmatchedOutputRef returns the output's reference text, and UnmatchedOutput yields it as a
 * serialized dataset for iteration. Every resolve first passes through checkRecipeIsJoin, so
 * applying these placeholders to another recipe type fails with a template error.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JoinUnmatchedRecipePlaceholders {
    /**
     * The recipe's type string is compared with the join recipe meta's type. On mismatch the error
     * names the recipe, so the template author can see where the placeholder was misused.
     */
    private static void checkRecipeIsJoin(SerializedRecipe recipe) throws BadTemplatePlaceholderException {
        if (!JoinRecipeMeta.META.getType().equals(recipe.type)) {
            throw new BadTemplatePlaceholderException("Placeholder not available for recipe " + recipe.name + ".");
        }
    }

    /**
     * A boolean placeholder to see if the recipe can have an unmatched output (incompatible with multi-input)
     */
    public static class CanHaveUnmatchedOutput implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        /**
         * This list is fixed by the constructor from the role. It is the set of join types for
         * which that side's unmatched rows can exist as a separate output.
         */
        List<JoinType> compatibleJoinTypes;

        public CanHaveUnmatchedOutput(JoinOutputRole role) {
            // Left unmatched rows fit RIGHT or INNER joins, and right unmatched rows fit LEFT or
            // INNER joins. Any other role fails at construction, not at resolve time.
            switch (role) {
                case UNMATCHED_ROWS_LEFT:
                    compatibleJoinTypes = Lists.newArrayList(JoinType.RIGHT, JoinType.INNER);
                    break;
                case UNMATCHED_ROWS_RIGHT:
                    compatibleJoinTypes = Lists.newArrayList(JoinType.LEFT, JoinType.INNER);
                    break;
                default:
                    throw new IllegalStateException("Cannot create unmatched output placeholder with output role" + role);
            }
        }

        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            checkRecipeIsJoin(recipe);
            // The cached payload text is parsed as join payload params, so the join list is read
            // from the stored recipe settings.
            JoinRecipePayloadParams payload = JSON.parse(context.getCachedPayload(recipe), JoinRecipePayloadParams.class);
            // A recipe with zero or several joins always yields false. For example, with the
            // UNMATCHED_ROWS_RIGHT role, a single LEFT join gives true and a single RIGHT join
            // gives false.
            if (payload.joins.size() != 1) {
                return PlaceholderOutputFactory.makeBoolean(false);
            } else {
                return PlaceholderOutputFactory.makeBoolean(compatibleJoinTypes.contains(payload.joins.get(0).type));
            }
        }
    }

    /**
     * A placeholder to get the SMART ref of the unmatched output
     */
    public static class UnmatchedOutputRef implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
        /**
         * The role's name field selects which recipe outputs this placeholder reads.
         */
        JoinOutputRole role;

        public UnmatchedOutputRef(JoinOutputRole role) {
            this.role = role;
        }

        @Override
        public Class<SerializedRecipe> getInputType() {
            return SerializedRecipe.class;
        }

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            checkRecipeIsJoin(recipe);

            // Only the first output with this role is used. If none exists, the result is empty
            // text rather than an error.
            List<SerializedRecipe.RecipeOutput> recipeOutputs = recipe.getOutputsForRole(role.name);
            if (recipeOutputs.isEmpty()) return new PlaceholderOutput.Text("");
            String ref = recipeOutputs.get(0).ref;
            return new PlaceholderOutput.Text(ref);
        }
    }

    /**
     * An iterable placeholder to get the unmatched outputs as SerializedDataset
     */
    public static class UnmatchedOutput implements FlowPlaceholder.IterablePlaceholder<SerializedRecipe, SerializedDataset> {
        JoinOutputRole role;

        public UnmatchedOutput(JoinOutputRole role) {
            this.role = role;
        }

        @Override
        public IterableDescription<SerializedRecipe, SerializedDataset> getDescription() {
            return IterableDescription.iterablePlaceholder(SerializedRecipe.class, SerializedDataset.class, "$dataset");
        }

        @Override
        public Collection<SerializedDataset> resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            checkRecipeIsJoin(recipe);

            // An empty output list gives an empty collection, so a template loop over it renders
            // nothing.
            List<SerializedRecipe.RecipeOutput> recipeOutputs = recipe.getOutputsForRole(role.name);
            if (recipeOutputs.isEmpty()) return new ArrayList<>();

            // The reference is resolved against the context's project key to get the full dataset
            // name. That name keys the project flow graph's dataset map.
            String fullName = AnyLoc.resolveSmart(context.projectKey, recipeOutputs.get(0).ref).getFullName();
            // The single graph dataset is wrapped in a list so the context's bulk conversion to
            // serialized datasets can be reused.
            return context.getSerializedDatasets(Lists.newArrayList(new FlowDataset[]{context.getProjectFlowGraph().datasets.get(fullName)}));
        }
    }
}
