/*
 * Resolves a root-level text placeholder to the email of the user held in the flow document
 * context, by handing that email to the shared output factory.
 */
package com.daltetra.dip.docgen.flow.placeholders;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.GenericPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class AuthorEmailPlaceholder implements GenericPlaceholder.RootTextPlaceholder<FlowDocumentContext> {

    /**
     * The second argument is typed Void and ignored, since a root placeholder has no parent
     * object; only the context's user is read.
     */
    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Void skip) throws PlaceholderExpectedException {
        return PlaceholderOutputFactory.makeTextOutputMaybeNull(flowDocumentContext.user.getUserEmail());
    }
}
