/*
 * Extends the relationship-with-definition collection with a list of field ids that the
 * relationships collector marks as transient while visiting an artifact.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.services.relationships.GenericRelationshipCollection;

import java.util.ArrayList;
import java.util.List;

public class CollectorResult extends GenericRelationshipCollection.RelationshipsWithDefinitionCollection {
    public final List<String> transientFieldIds = new ArrayList<>();

}
