/*
 * Iterable placeholder that exposes the tags of a taggable object one at a time under the "$tag"
 * name, each tag string serving as input to a string text placeholder such as the tag name one.
 */
package com.daltetra.dip.docgen.flow.placeholders.taggable;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.Collection;

public class TagsIterable<T extends TaggableObjectsService.TaggableObject> implements FlowPlaceholder.IterablePlaceholder<T, String> {

    /**
     * Input type reported in the description; it is held per instance because the type parameter T
     * cannot be read back at runtime.
     */
    private final Class<T> declaredClass;

    public TagsIterable(Class<T> declaredClass) {
        this.declaredClass = declaredClass;
    }


    @Override
    public IterableDescription<T, String> getDescription() {
        return IterableDescription.iterablePlaceholder(declaredClass, String.class, "$tag");
    }

    @Override
    public Collection<String> resolve(FlowDocumentContext context, T input) throws PlaceholderExpectedException {
        // Returns the object's tags collection itself rather than a copy, so the iteration order
        // is that collection's.
        return input.tags;
    }
}
