/*
 * Text placeholder, generic over taggable object types, that renders the creation date taken from
 * the object's creation tag.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.Date;

public class TaggableCreationDatePlaceholder<T extends TaggableObjectsService.TaggableObject> extends FlowPlaceholder.VariableInputTextPlaceholder<T> {

    public TaggableCreationDatePlaceholder(Class<T> declaredClass) {
        super(declaredClass);
    }


    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
            // A missing creation tag passes null to the date factory instead of failing; otherwise
            // the tag's last-modified value is wrapped in a Date, read as milliseconds since the
            // epoch.
            return PlaceholderOutputFactory.makeDate(input.creationTag == null ? null : new Date(input.creationTag.getLastModifiedOn()));
    }
}
