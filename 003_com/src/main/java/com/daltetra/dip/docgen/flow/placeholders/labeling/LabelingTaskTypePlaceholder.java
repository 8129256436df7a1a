/*
 * Resolves a labeling task's text placeholder to the task's type, as text.
 */
package com.daltetra.dip.docgen.flow.placeholders.labeling;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.labeling.LabelingTask;

public class LabelingTaskTypePlaceholder implements FlowPlaceholder.TextPlaceholder<LabelingTask>{

    @Override
    public Class<LabelingTask> getInputType() {
        return LabelingTask.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, LabelingTask labelingTask) throws PlaceholderExpectedException {
        // Reads the public type field and takes its toString, so the output is whatever that
        // value's toString gives. The type field must be non-null, or this line throws.
        return new PlaceholderOutput.Text(labelingTask.type.toString());
    }
}
