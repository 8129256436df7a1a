/*
 * Text placeholder, generic over taggable object types, that outputs the object's display name.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * Placeholder to display the name of a taggable
 */
public class TaggableNamePlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableNamePlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Uses getDisplayName rather than the id, and wraps it without a null check, so the output
        // is whatever that method returns.
        return new PlaceholderOutput.Text(input.getDisplayName());
    }
}
