/*
 * Resolves a root-level text placeholder to a display name for the user in the flow document
 * context, built by the output factory from the associated user account.
 */
package com.daltetra.dip.docgen.flow.placeholders;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.GenericPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

public class AuthorNamePlaceholder implements GenericPlaceholder.RootTextPlaceholder<FlowDocumentContext> {

    /**
     * The user is read from the context passed in on each call; the class has no fields, so
     * nothing carries over between calls.
     */
    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, Void skip) throws PlaceholderExpectedException {
        return PlaceholderOutputFactory.makeUserDisplayName(flowDocumentContext.user.getAssociatedDSSUser());
    }
}
