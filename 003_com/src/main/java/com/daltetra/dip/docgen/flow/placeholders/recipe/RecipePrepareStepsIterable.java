/*
 * Collects the processor steps of a Prepare recipe so that a template can iterate over them as
 * $step.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipePrepareStepsIterable implements FlowPlaceholder.IterablePlaceholder<SerializedRecipe, ProcessorScriptStep> {

    @Override
    public IterableDescription<SerializedRecipe, ProcessorScriptStep> getDescription() {
        return IterableDescription.iterablePlaceholder(SerializedRecipe.class, ProcessorScriptStep.class, "$step");
    }

    @Override
    public Collection<ProcessorScriptStep> resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {

        // The payload is read as a SerializedShakerScript under the Prepare recipe meta. How a
        // recipe of another type is handled is left to getCachedPayloadAs.
        final SerializedShakerScript payload = context.getCachedPayloadAs(recipe, SerializedShakerScript.class, ShakerRecipeMeta.META);

        List<ProcessorScriptStep> steps = new ArrayList<>();
        // Flattens groups by one level: a top-level processor step is added as it is, a group adds
        // its own steps in order, and any other step kind is skipped. For example, [A, group[B,
        // C], D] gives [A, B, C, D].
        for (ScriptStep step : payload.steps) {
            if (step instanceof ProcessorScriptStep) {
                steps.add((ProcessorScriptStep) step);
            } else if (step instanceof GroupScriptStep group) {
                steps.addAll(group.steps);
            }
        }
        return steps;
    }

}
