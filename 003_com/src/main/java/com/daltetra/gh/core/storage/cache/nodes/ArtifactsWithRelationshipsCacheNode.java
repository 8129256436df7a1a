/*
 * Refreshes the cache of artifacts with their relationships for each artifact touched by incoming
 * events, through ArtifactsWithRelationshipsCacheDAO. Link and relationship events contribute
 * their source artifact id, artifact create and update events their artifact id, and delete events
 * the ids to remove. It produces no events, so no other node depends on it and it sorts after
 * every producer of the event types it handles.
 */
package com.daltetra.gh.core.storage.cache.nodes;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.cache.IComputableCacheNode;
import com.daltetra.gh.core.storage.sql.cache.ArtifactsWithRelationshipsCacheDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactsWithRelationshipsCacheNode implements IComputableCacheNode {

    @Autowired
    private ArtifactsWithRelationshipsCacheDAO artifactsWithRelationshipsCacheDAO;

    @Override
    public String getNodeId() {
        return getClass().getName();
    }

    @Override
    public Set<Class<? extends CacheEvent>> getHandledEvents() {
        return Set.of(CacheEvent.ArtifactCreatedCacheEvent.class,
                CacheEvent.ArtifactUpdatedCacheEvent.class,
                CacheEvent.ArtifactDeletedCacheEvent.class,
                CacheEvent.ArtifactLinksCreatedCacheEvent.class,
                CacheEvent.ArtifactLinksDeletedCacheEvent.class,
                CacheEvent.ReferenceAttachmentRelationshipsCacheEvent.class,
                CacheEvent.TimeseriesRelationshipsCacheEvent.class,
                CacheEvent.UploadedFileRelationshipsCacheEvent.class);
    }

    @Override
    public Set<Class<? extends CacheEvent>> getProducedEvents() {
        // Empty, so this node is never anyone's dependency.
        return Set.of();
    }

    @Override
    @GHMandatoryTransaction
    public CacheEvents recompute(CacheEvents events) throws IOException {
        // Sets collapse repeated ids, so an artifact touched by several events is refreshed once.
        Set<String> createdOrModifiedArtifactIds = new HashSet<>();
        Set<String> deletedArtifactIds = new HashSet<>();
        // Link events count as a change to the source artifact whether the link was created or
        // deleted.
        events.get(CacheEvent.ArtifactLinksCreatedCacheEvent.class).forEach(e -> createdOrModifiedArtifactIds.add(e.artifactIdSource()));
        events.get(CacheEvent.ArtifactLinksDeletedCacheEvent.class).forEach(e -> createdOrModifiedArtifactIds.add(e.artifactIdSource()));
        events.get(CacheEvent.ReferenceAttachmentRelationshipsCacheEvent.class).forEach(e -> createdOrModifiedArtifactIds.add(e.artifactIdSource()));
        events.get(CacheEvent.TimeseriesRelationshipsCacheEvent.class).forEach(e -> createdOrModifiedArtifactIds.add(e.artifactIdSource()));
        events.get(CacheEvent.UploadedFileRelationshipsCacheEvent.class).forEach(e -> createdOrModifiedArtifactIds.add(e.artifactIdSource()));
        events.get(CacheEvent.ArtifactCreatedCacheEvent.class).forEach(e -> createdOrModifiedArtifactIds.add(e.artifactId()));
        events.get(CacheEvent.ArtifactUpdatedCacheEvent.class).forEach(e -> createdOrModifiedArtifactIds.add(e.artifactId()));
        events.get(CacheEvent.ArtifactDeletedCacheEvent.class).forEach(e -> deletedArtifactIds.add(e.artifactId()));
        
        // Deletions run before upserts, so for an id in both sets the upsert is the later call.
        artifactsWithRelationshipsCacheDAO.deleteArtifacts(new ArrayList<>(deletedArtifactIds));
        artifactsWithRelationshipsCacheDAO.refreshUpsertArtifacts(new ArrayList<>(createdOrModifiedArtifactIds));
        // Empty because this node declares no produced events.
        return CacheEvents.empty();
    }

    @Override
    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        artifactsWithRelationshipsCacheDAO.recomputeAll_OnlyCLI();
    }
}
