/*
 * Builds the list of data relationships that a template can iterate over as $data_relationship for
 * a Generate Features recipe. After a type check it parses the cached payload and treats each
 * relationship's table1 and table2 as positions in virtualInputs. Each virtual input's own index
 * then selects the main-role recipe input whose ref names the dataset. Each resulting item pairs
 * the relationship with both dataset refs and both virtual inputs, and TimeWindowIterable takes
 * these items as its input.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipeMeta;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.BadTemplatePlaceholderException;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.utils.JSON;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecipeGenerateFeaturesRelationshipIterable implements FlowPlaceholder.IterablePlaceholder<SerializedRecipe, DataRelationshipFullDesc> {

    @Override
    public Collection<DataRelationshipFullDesc> resolve(
            final FlowDocumentContext context,
            final SerializedRecipe recipe) throws PlaceholderExpectedException {
        // Any other recipe type is rejected with a template error before the payload is read.
        if (!AutoFeatureGenerationRecipeMeta.META.getType().equals(recipe.getType())) {
            throw new BadTemplatePlaceholderException("Placeholder not available for recipe " + recipe.name + ". " + recipe.type + ". It is not a generate feature recipe.");
        }
        final AutoFeatureGenerationRecipePayloadParams payload = JSON.parse(context.getCachedPayload(recipe), AutoFeatureGenerationRecipePayloadParams.class);

        return payload.relationships.stream().map(relationshipDesc -> {
            // A relationship that points past the end of virtualInputs is mapped to null and
            // removed by the filter below. For example, with two virtual inputs, a relationship
            // between tables 1 and 2 is skipped.
            if (relationshipDesc.table1 >= payload.virtualInputs.size() || relationshipDesc.table2 >= payload.virtualInputs.size()) {
                return null;
            }
            // The lookup takes two steps: table1 and table2 index virtualInputs, and each virtual
            // input's index in turn indexes these main-role inputs. For example, table1 = 0 with
            // virtualInputs[0].index = 2 takes the ref of the third main input.
            final List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");

            final AutoFeatureGenerationRecipePayloadParams.InputDesc leftVirtualInput = payload.virtualInputs.get(relationshipDesc.table1);
            final AutoFeatureGenerationRecipePayloadParams.InputDesc rightVirtualInput = payload.virtualInputs.get(relationshipDesc.table2);

            final int rightRealIndex = rightVirtualInput.index;
            final int leftRealIndex = leftVirtualInput.index;

            return new DataRelationshipFullDesc(
                    relationshipDesc,
                    inputs.get(leftRealIndex).ref,
                    leftVirtualInput,
                    inputs.get(rightRealIndex).ref,
                    rightVirtualInput);
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
        
    }

    @Override
    public IterableDescription<SerializedRecipe, DataRelationshipFullDesc> getDescription() {
        // Registers the iterable under the name $data_relationship, going from a recipe to
        // DataRelationshipFullDesc items.
        return IterableDescription.iterablePlaceholder(SerializedRecipe.class, DataRelationshipFullDesc.class, "$data_relationship");
    }
}
