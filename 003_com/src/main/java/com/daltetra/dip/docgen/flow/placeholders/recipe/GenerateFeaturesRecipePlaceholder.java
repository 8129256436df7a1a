/*
 * Resolves text placeholders for Generate Features recipes. Each concrete subclass goes through
 * assertTypeAndGetPayload, which rejects any other recipe type with
 * BadTemplatePlaceholderException and only then parses the cached JSON payload into
 * AutoFeatureGenerationRecipePayloadParams. Each subclass then turns one part of the parsed
 * payload into text: the primary dataset name, the cutoff time column or the list of feature
 * transformations. The dataset name is found by matching the payload's virtual inputs to the
 * recipe's inputs in role "main".
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipeMeta;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.VariableType;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.utils.JSON;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public abstract class GenerateFeaturesRecipePlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {

    @Override
    public Class<SerializedRecipe> getInputType() {
        return SerializedRecipe.class;
    }

    /**
     * The comparison calls equals on the meta's type string rather than on recipe.type.
     */
    protected boolean isGenerateFeatures(final SerializedRecipe recipe) {
        return AutoFeatureGenerationRecipeMeta.META.getType().equals(recipe.type);
    }

    /**
     * This does not check the recipe type. Subclasses call it through assertTypeAndGetPayload so
     * that a payload of another recipe kind is never read as Generate Features parameters.
     */
    protected AutoFeatureGenerationRecipePayloadParams getPayload(
            final FlowDocumentContext context,
            final SerializedRecipe recipe) throws PlaceholderExpectedException {

        return JSON.parse(context.getCachedPayload(recipe), AutoFeatureGenerationRecipePayloadParams.class);
    }

    /**
     * The message gives the recipe's name and its actual type. The exception is a template error,
     * so using one of these placeholders on another recipe kind fails instead of producing empty
     * text.
     */
    protected void assertType(final SerializedRecipe sr) throws BadTemplatePlaceholderException {

        if (!isGenerateFeatures(sr)) {
            throw new BadTemplatePlaceholderException("This placeholder is only available for a Generate Features recipe. " + sr.name + " has type "
                    + sr.type + ".");
        }
    }

    /**
     * The order matters: assertType runs first, so the payload is only parsed once the recipe is
     * known to be Generate Features.
     */
    protected AutoFeatureGenerationRecipePayloadParams assertTypeAndGetPayload(
            final FlowDocumentContext context,
            final SerializedRecipe recipe) throws PlaceholderExpectedException {

        assertType(recipe);

        return getPayload(context, recipe);

    }

    /**
     * Outputs the ref of the main-role input at the primary virtual input's index. For example,
     * with main inputs [a, b] and a primary dataset index of 1, the text is "b".
     */
    public static class PrimaryDatasetName extends GenerateFeaturesRecipePlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(
                final FlowDocumentContext context,
                final SerializedRecipe recipe) throws PlaceholderExpectedException {
            final AutoFeatureGenerationRecipePayloadParams params = assertTypeAndGetPayload(context, recipe);

            // The text stays empty when there are no virtual inputs, so a recipe with no
            // configured datasets renders empty text.
            String nameString = "";
            if (!params.virtualInputs.isEmpty()) {
                final List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
                // The virtual input's index points into the list of main-role recipe inputs, not
                // into virtualInputs.
                final SerializedRecipe.RecipeInput primaryInput = inputs.get(params.getPrimaryDataset().index);
                if (primaryInput != null) {
                    nameString = primaryInput.ref;
                }
            }

            return new PlaceholderOutput.Text(nameString);
        }
    }

    /**
     * Outputs the primary dataset's time index column only when the cutoff mode is COLUMN and at
     * least one virtual input exists. In every other case makeTextOutputMaybeNull receives null.
     */
    static public class CutoffTimeColumn extends GenerateFeaturesRecipePlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(
                final FlowDocumentContext context,
                final SerializedRecipe recipe) throws PlaceholderExpectedException {
            final AutoFeatureGenerationRecipePayloadParams params = assertTypeAndGetPayload(context, recipe);


            String timeIndexString =  null;
            // getPrimaryDataset is only reached when virtualInputs is non-empty.
            if (params.cutoffTime.mode == AutoFeatureGenerationRecipePayloadParams.CutoffTime.CutoffTimeMode.COLUMN && !params.virtualInputs.isEmpty()) {
                timeIndexString = params.getPrimaryDataset().timeIndexColumn;
            }

            return PlaceholderOutputFactory.makeTextOutputMaybeNull(timeIndexString);
        }
    }

    /**
     * Lists the features configured for one variable type as readable descriptions joined with ",
     * ".
     */
    static public class FeatureTransformations extends GenerateFeaturesRecipePlaceholder {

        /**
         * This value is passed unchanged to getAllFeaturesForVariableType. It may be null, and
         * what null selects is decided there.
         */
        private final @Nullable VariableType variableType;
        public FeatureTransformations(@Nullable VariableType variableType) {
            this.variableType = variableType;
        }

        /**
         * Replaces the descriptions of MAX and MIN with "maximum" and "minimum", while every other
         * feature keeps its own description. The EnumMap is wrapped read-only, so this shared
         * static map cannot change after class initialization.
         */
        private static final Map<AutoFeatureGenerationRecipePayloadParams.Feature, String> DESCRIPTION_OVERRIDES;

        static {
            final Map<AutoFeatureGenerationRecipePayloadParams.Feature, String> overrides = new EnumMap<>(AutoFeatureGenerationRecipePayloadParams.Feature.class);
            overrides.put(AutoFeatureGenerationRecipePayloadParams.Feature.MAX, "maximum");
            overrides.put(AutoFeatureGenerationRecipePayloadParams.Feature.MIN, "minimum");
            DESCRIPTION_OVERRIDES = Collections.unmodifiableMap(overrides);
        }

        @Override
        public PlaceholderOutput.Text resolve(
                final FlowDocumentContext context,
                final SerializedRecipe recipe) throws PlaceholderExpectedException {
            final AutoFeatureGenerationRecipePayloadParams params = assertTypeAndGetPayload(context, recipe);

            // Features whose resolved description is null are dropped. For example, [MAX, a
            // feature with a null description, MIN] gives "maximum, minimum". An empty feature
            // list gives empty text.
            final List<String> featureTransformations = params.getAllFeaturesForVariableType(variableType).stream()
                    .map(f -> DESCRIPTION_OVERRIDES.getOrDefault(f, f.description))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            return new PlaceholderOutput.Text(String.join(", ", featureTransformations));
        }
    }
}
