/*
 * Resolves a root-level text placeholder to the file name of the document being generated, as
 * computed from the context by the flow document utilities.
 */
package com.daltetra.dip.docgen.flow.placeholders;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowDocumentUtils;
import com.daltetra.dip.docgen.resolver.GenericPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class OutputFileNamePlaceholder implements GenericPlaceholder.RootTextPlaceholder<FlowDocumentContext> {

    /**
     * The name is wrapped as text directly, without passing through the output factory that some
     * other placeholders use.
     */
    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Void skip) throws PlaceholderExpectedException {
        return new PlaceholderOutput.Text(FlowDocumentUtils.getDocumentFilename(flowDocumentContext));
    }
}
