/*
 * Text placeholder, generic over taggable object types, that renders a user display name taken
 * from the object's version tag.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

public class TaggableLastModifUserPlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableLastModifUserPlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }


    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Takes the last author of the version tag rather than the creation tag; with no version
        // tag, null goes to the display-name factory rather than being dereferenced.
        return PlaceholderOutputFactory.makeUserDisplayName(input.versionTag == null ? null : input.versionTag.getLastAuthor());
    }
}
