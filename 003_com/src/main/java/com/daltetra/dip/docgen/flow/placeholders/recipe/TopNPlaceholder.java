/*
 * Prints the number of rows a Top N recipe keeps from the start and from the end of its input.
 * Both placeholders read the payload through the context's typed cached lookup, passing the
 * payload class and the Top N recipe meta. Each one then prints a single count field.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public abstract class TopNPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {

    @Override
    public Class<SerializedRecipe> getInputType() {
        return SerializedRecipe.class;
    }

    /**
     * Unlike the other recipe helpers in this package, this one makes no explicit type check; the
     * Top N meta is handed to getCachedPayloadAs together with the target class.
     */
    private static TopNRecipePayloadParams getPayload(FlowDocumentContext context, SerializedRecipe recipe)
            throws PlaceholderExpectedException {
        return context.getCachedPayloadAs(recipe, TopNRecipePayloadParams.class, TopNRecipeMeta.META);
    }

    public static class FirstRows extends TopNPlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // String.valueOf turns the count into text, so a count of 10 prints "10".
            return new PlaceholderOutput.Text(String.valueOf(getPayload(context, recipe).firstRows));
        }
    }

    public static class LastRows extends TopNPlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, SerializedRecipe recipe) throws PlaceholderExpectedException {
            // This prints the count kept from the end of the input, in the same way FirstRows
            // prints the count kept from the start.
            return new PlaceholderOutput.Text(String.valueOf(getPayload(context, recipe).lastRows));
        }
    }
}
