/*
 * Text placeholders for a single TimeWindow: its from and to bounds as decimal integers, and its
 * unit's abbreviation.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.autofeaturegeneration.TimeWindow;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public abstract class TimeWindowPlaceHolder implements FlowPlaceholder.TextPlaceholder<TimeWindow> {
    @Override
    public Class<TimeWindow> getInputType() {
        return TimeWindow.class;
    }

    public static class From extends TimeWindowPlaceHolder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, TimeWindow timeWindow) throws PlaceholderExpectedException {
            // Integer.toString keeps the sign of a negative bound, so -3 renders as "-3".
            return new PlaceholderOutput.Text(Integer.toString(timeWindow.from));
        }
    }

    public static class To extends TimeWindowPlaceHolder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, TimeWindow timeWindow) throws PlaceholderExpectedException {
            return new PlaceholderOutput.Text(Integer.toString(timeWindow.to));
        }
    }

    public static class Units extends TimeWindowPlaceHolder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, TimeWindow timeWindow) throws PlaceholderExpectedException {
            // Only the unit's abbreviation is output, so From, To and Units together give a
            // window's full text.
            return new PlaceholderOutput.Text(timeWindow.windowUnit.abbreviation);
        }
    }
}
