/*
 * Base for relationship data, chosen on deserialization by each subclass TYPE string, attachment
 * or field. Subclasses accept a visitor with an opaque context object and expose an optional index
 * and an optional field id.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import org.jspecify.annotations.Nullable;

@PolyJSON({
        @Mapping(type = AttachmentRelationshipData.TYPE, value = AttachmentRelationshipData.class),
        @Mapping(type = FieldRelationshipData.TYPE, value = FieldRelationshipData.class),
})
public abstract class RelationshipData {

    public abstract void accept(final IRelationshipDataVisitor v, final Object c);

    public abstract @Nullable Integer getIndex();

    public abstract @Nullable String getFieldId();
}
