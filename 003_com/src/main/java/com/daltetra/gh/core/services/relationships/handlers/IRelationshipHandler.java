/*
 * Declares what a handler offers for one relationship type T, whose values come from fields
 * defined by D: reading by artifact id or entity id, validating relationships paired with their
 * definitions, and creating, updating and deleting relationships in bulk. Updates take pairs of
 * relationships.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.relationships.Relationship;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface IRelationshipHandler<T extends Relationship, D extends FieldDefinition> {

    Class<T> getRelationshipClazz();

    List<T> getRelationshipsForArtifactId(String artifactId) throws IOException;

    List<InvalidRelationship> getInvalidRelationships(List<Pair<T, D>> relationships) throws IOException;

    void createRelationships(List<T> relationships) throws IOException;

    void saveRelationships(List<Pair<T, T>> relationships) throws IOException;

    void deleteRelationships(List<T> relationships) throws IOException;

    List<T> getRelationshipsByEntityId(String relationshipEntityId) throws IOException;
}
