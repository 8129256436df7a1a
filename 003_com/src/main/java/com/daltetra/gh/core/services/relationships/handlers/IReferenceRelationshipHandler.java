/*
 * Narrows the generic relationship handler contract to reference relationships paired with
 * reference field definitions.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;

public interface IReferenceRelationshipHandler extends IRelationshipHandler<ReferenceRelationship, ReferenceFieldDefinition> {
}
