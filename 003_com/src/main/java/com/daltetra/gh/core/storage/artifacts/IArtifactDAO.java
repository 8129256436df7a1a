package com.daltetra.gh.core.storage.artifacts;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.storage.IItemBasedDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ids are Strings, and reads return the artifact with its sign-offs and user details, not the
 * stored Artifact alone.
 */
public interface IArtifactDAO extends IItemBasedDAO<String, Artifact, PartialEnrichedArtifact> {
    Map<String, String> getBlueprintsFromArtifactIds(Set<String> artifactIds) throws IOException;

    /**
     * The artifact followed by its hierarchical ancestors, nearest first.
     */
    List<PartialEnrichedArtifact> getEnrichedArtifactAndAncestry(String artifactId) throws DataStoreIOException;

    /**
     * Sets one field on every artifact matched by the filters; returns the ids of those changed.
     */
    List<String> batchUpdateArtifactsField(List<ArtifactFilter> artifactFilters, String fieldId, Object value) throws IOException;
}
