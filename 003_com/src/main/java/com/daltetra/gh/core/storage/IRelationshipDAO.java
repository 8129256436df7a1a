/*
 * Storage contract for relationships of one Relationship subtype: lock or read those tied to an
 * artifact id, fetch by relationship ids, create and delete in batches, and save pairs that each
 * hold a relationship together with its old value.
 */
package com.daltetra.gh.core.storage;

import com.daltetra.gh.core.models.relationships.Relationship;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface IRelationshipDAO<T extends Relationship> {

    void lockRelationshipsForArtifactId(String artifactId) throws IOException;

    List<T> getRelationshipsForArtifactId(String artifactId) throws IOException;

    void createRelationships(List<T> relationship) throws IOException;

    void saveRelationships(List<Pair<T, T>> relationshipsWithOldValue) throws IOException;

    void deleteRelationships(List<T> relationship) throws IOException;

    List<T> getRelationships(List<String> relationshipIds) throws IOException;
}
