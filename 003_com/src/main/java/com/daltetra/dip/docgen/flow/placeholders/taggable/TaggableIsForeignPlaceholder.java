/*
 * Text placeholder, generic over taggable object types, that renders as a boolean whether the
 * object belongs to a project other than the one the document is generated for.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

public class TaggableIsForeignPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableIsForeignPlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, T input) throws PlaceholderExpectedException {
        // Compares the object's project key with the context's; with context key A, an object
        // keyed A yields false and one keyed B yields true. The object's key must be non-null,
        // since equals is called on it.
        return PlaceholderOutputFactory.makeBoolean(!input.getProjectKey().equals(flowDocumentContext.projectKey));
    }
}
