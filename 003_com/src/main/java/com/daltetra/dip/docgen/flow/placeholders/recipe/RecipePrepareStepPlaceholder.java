/*
 * Text placeholders that describe a single step of a Prepare script: its type, its comment and a
 * generated description. All three extend StepPlaceholder, which only fixes the input type to
 * ProcessorScriptStep. That is the item type RecipePrepareStepsIterable yields.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;

public class RecipePrepareStepPlaceholder {

    /**
     * A private base class that fixes the input type, so the nested placeholders do not each
     * repeat getInputType.
     */
    private static abstract class StepPlaceholder implements FlowPlaceholder.TextPlaceholder<ProcessorScriptStep> {
        @Override
        public Class<ProcessorScriptStep> getInputType() {
            return ProcessorScriptStep.class;
        }
    }

    static public class Type extends StepPlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, ProcessorScriptStep step) throws PlaceholderExpectedException {
            return new PlaceholderOutput.Text(step.type);
        }
    }

    static public class Comment extends StepPlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, ProcessorScriptStep step) throws PlaceholderExpectedException {
            // The step comment may be null, and it is handed to makeTextOutputMaybeNull as it is.
            return PlaceholderOutputFactory.makeTextOutputMaybeNull(step.comment);

        }
    }

    static public class Description extends StepPlaceholder {

        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, ProcessorScriptStep step) throws PlaceholderExpectedException {
            // The text is the processor report that BaseProcessorsFactory builds for this step,
            // converted with toString.
            return new PlaceholderOutput.Text(BaseProcessorsFactory.getReport(step).toString());
        }
    }
}
