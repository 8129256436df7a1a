/*
 * Lets a template iterate, as $time_window, over the time windows of one side of a data
 * relationship built by RecipeGenerateFeaturesRelationshipIterable. resolve picks a virtual input
 * through getAppropriateVirtualInput and returns that input's timeWindows list. Left and Right
 * implement it by returning the relationship's left or right input.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.TimeWindow;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class TimeWindowIterable implements FlowPlaceholder.IterablePlaceholder<DataRelationshipFullDesc, TimeWindow> {

    /**
     * A null input or a null timeWindows list gives an empty list, so a side without windows
     * renders zero iterations instead of failing.
     */
    private static List<TimeWindow> getTimeWindows(AutoFeatureGenerationRecipePayloadParams.InputDesc virtualInput) {
        return (virtualInput == null || virtualInput.timeWindows == null) ?
                Collections.emptyList() : virtualInput.timeWindows;
    }

    @Override
    public IterableDescription<DataRelationshipFullDesc, TimeWindow> getDescription() {
        return IterableDescription.iterablePlaceholder(DataRelationshipFullDesc.class, TimeWindow.class, "$time_window");
    }

    @Override
    public Collection<TimeWindow> resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc dataRelationship) throws PlaceholderExpectedException {
        return getTimeWindows(getAppropriateVirtualInput(dataRelationship));
    }

    /**
     * Subclasses choose the side. Returning null is allowed and gives an empty result.
     */
    protected abstract AutoFeatureGenerationRecipePayloadParams.InputDesc getAppropriateVirtualInput(DataRelationshipFullDesc dataRelationship);

    public static class Right extends TimeWindowIterable {
        @Override
        protected AutoFeatureGenerationRecipePayloadParams.InputDesc getAppropriateVirtualInput(DataRelationshipFullDesc dataRelationship) {
            return dataRelationship.rightVirtualInput;
        }
    }

    public static class Left extends TimeWindowIterable {
        @Override
        protected AutoFeatureGenerationRecipePayloadParams.InputDesc getAppropriateVirtualInput(DataRelationshipFullDesc dataRelationship) {
            return dataRelationship.leftVirtualInput;
        }
    }
}
