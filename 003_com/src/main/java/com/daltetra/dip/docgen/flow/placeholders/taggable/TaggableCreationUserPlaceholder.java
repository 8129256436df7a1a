/*
 * Text placeholder, generic over taggable object types, that renders a user display name taken
 * from the object's creation tag.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

public class TaggableCreationUserPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableCreationUserPlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }


    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Takes the last author of the creation tag; with no creation tag, null is handed to the
        // display-name factory rather than dereferenced.
        return PlaceholderOutputFactory.makeUserDisplayName(input.creationTag == null ? null : input.creationTag.getLastAuthor());
    }
}
