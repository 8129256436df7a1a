/*
 * Text placeholder, generic over taggable object types, that outputs the object's short
 * description field as text.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * Placeholder to display the short description of a taggable
 */
public class TaggableShortDescriptionPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableShortDescriptionPlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Goes through the maybe-null factory so a missing short description is handled there
        // rather than building a Text from null; the long description placeholder differs only in
        // reading description.
        return PlaceholderOutputFactory.makeTextOutputMaybeNull(input.shortDesc);
    }
}
