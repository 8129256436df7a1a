/*
 * Renders window recipe data as document placeholders: an iterable exposes each window description
 * of a serialized recipe under the "$window" name, and text placeholders turn one window
 * description into text. The iterable reads the recipe payload through the context's cached
 * payload lookup, parsed as window recipe parameters with the window recipe metadata, and returns
 * its windows list. Each text placeholder then receives one element of that list as its input.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowDesc;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

import java.util.Collection;

/**
 * Base for text placeholders whose input is one window description; subclasses only supply
 * resolve.
 */
public abstract class WindowPlaceholder implements FlowPlaceholder.TextPlaceholder<WindowDesc> {

    public static class WindowsIterable implements FlowPlaceholder.IterablePlaceholder<SerializedRecipe, WindowDesc> {
        @Override
        public IterableDescription<SerializedRecipe, WindowDesc> getDescription() {
            return IterableDescription.iterablePlaceholder(SerializedRecipe.class, WindowDesc.class, "$window");
        }

        @Override
        public Collection<WindowDesc> resolve(FlowDocumentContext context, SerializedRecipe input) throws PlaceholderExpectedException {
            // The windows list of the parsed payload is returned as is, so each element becomes
            // one iteration for the "$window" name.
            return context.getCachedPayloadAs(input, WindowRecipePayloadParams.class, WindowRecipeMeta.META).windows;
        }
    }

    @Override
    public Class<WindowDesc> getInputType() {
        return WindowDesc.class;
    }

    public static class Name extends WindowPlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, WindowDesc input) throws PlaceholderExpectedException {
            return PlaceholderOutputFactory.makeTextOutputMaybeNull(input.name);
        }
    }

    public static class PartitioningColumns extends WindowPlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, WindowDesc input) throws PlaceholderExpectedException {
            // Three outcomes: a fixed message when partitioning is off, even if columns are
            // listed; another when the list is null or empty; otherwise the columns joined by
            // comma and space, so columns a and b give "a, b".
            if(!input.enablePartitioning) {
                return new PlaceholderOutput.Text("Partitioning is not enabled");
            } else {
                if(input.partitioningColumns == null || input.partitioningColumns.isEmpty()) {
                    return new PlaceholderOutput.Text("No partitioning columns are defined");
                } else {
                    return new PlaceholderOutput.Text(String.join(", ", input.partitioningColumns));
                }
            }
        }
    }
}
