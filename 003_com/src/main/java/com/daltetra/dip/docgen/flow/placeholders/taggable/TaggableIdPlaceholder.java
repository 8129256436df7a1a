/*
 * Text placeholder, generic over taggable object types, that outputs the object's id as returned
 * by getId.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * Placeholder to display the id of a taggable
 */
public class TaggableIdPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableIdPlaceholder(Class<T> declaredClass) {
        super(declaredClass);

    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Wraps the id directly with no null handling, unlike the description placeholders, which
        // go through the maybe-null factory; the declared class given to the constructor plays no
        // part here.
        return new PlaceholderOutput.Text(input.getId());
    }
}
