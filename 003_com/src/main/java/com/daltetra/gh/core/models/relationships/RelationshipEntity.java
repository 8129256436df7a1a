/*
 * Contract for an entity with an id and an optional owner.
 */
package com.daltetra.gh.core.models.relationships;

import org.jspecify.annotations.Nullable;

public interface RelationshipEntity {
    String getId();
    @Nullable String getOwner();
}
