/*
 * Text placeholder, generic over taggable object types, that outputs the key of the project owning
 * the object, which may differ from the document's own project.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * Placeholder to display the project key of a taggable
 */
public class TaggableProjectKeyPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableProjectKeyPlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Wraps getProjectKey directly; this is the same key the foreign and project-name
        // placeholders compare against the context's project key.
        return new PlaceholderOutput.Text(input.getProjectKey());
    }
}
