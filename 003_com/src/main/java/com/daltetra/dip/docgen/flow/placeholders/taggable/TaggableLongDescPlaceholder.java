/*
 * Text placeholder, generic over taggable object types, that outputs the object's description
 * field as text.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * Placeholder to display the long description of a taggable
 */
public class TaggableLongDescPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableLongDescPlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Routed through the maybe-null factory so a missing description is handled there instead
        // of building a Text from null; the short description placeholder differs only in reading
        // shortDesc.
        return PlaceholderOutputFactory.makeTextOutputMaybeNull(input.description);
    }
}
