/*
 * Abstract details of a field relationship, deserialized as either the plain or the list variant
 * by the type string in the JSON. Subclasses accept a visitor along with the owning field's id and
 * report an index or null.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

import org.jspecify.annotations.Nullable;

@PolyJSON(
        {
                @Mapping(type = "plain", value = PlainFieldRelationshipDataDetails.class),
                @Mapping(type = "list", value = ListFieldRelationshipDataDetails.class),
        }
)
abstract public class FieldRelationshipDataDetails {
    public abstract void accept(final IFieldRelationshipDataDetailsVisitor v, final Object c, final String fieldId);

    public abstract @Nullable Integer getIndex();
}
