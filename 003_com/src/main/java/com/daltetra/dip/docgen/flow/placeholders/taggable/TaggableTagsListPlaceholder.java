/*
 * Text placeholder, generic over taggable object types, that renders all of the object's tags as a
 * single comma-separated string.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.StringJoiner;

/**
 * Placeholder to display the tags of a taggable
 */
public class TaggableTagsListPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableTagsListPlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        StringJoiner sj = new StringJoiner(", ");
        // Tags are added in the collection's iteration order; an empty tag collection yields an
        // empty string, and tags a and b yield "a, b".
        input.tags.forEach(sj::add);
        return new PlaceholderOutput.Text(sj.toString());
    }
}
