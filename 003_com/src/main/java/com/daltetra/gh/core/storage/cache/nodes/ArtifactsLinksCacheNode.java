/*
 * Keeps the cached links between artifacts in step with backreference definitions, reference-field
 * relationships and artifacts whose bpv changed, through ArtifactsLinksCacheDAO. Each recompute
 * runs three handlers over the incoming events, and every link the DAO reports as added or removed
 * becomes an ArtifactLinksCreatedCacheEvent or ArtifactLinksDeletedCacheEvent carrying the link's
 * source artifact id. Those output events are what the recomputation service dispatches onward,
 * for example to ArtifactsWithRelationshipsCacheNode.
 */
package com.daltetra.gh.core.storage.cache.nodes;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;
import com.daltetra.gh.core.models.cache.CachedArtifactLink;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.cache.IComputableCacheNode;
import com.daltetra.gh.core.storage.sql.cache.ArtifactsLinksCacheDAO;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactsLinksCacheNode implements IComputableCacheNode {

    @Autowired
    private ArtifactsLinksCacheDAO artifactsLinksCacheDAO;

    @Override
    public String getNodeId() {
        // The class name is the id the service indexes this node under.
        return getClass().getName();
    }

    @Override
    public Set<Class<? extends CacheEvent>> getHandledEvents() {
        // These types decide which events the service dispatches here and, with the produced
        // types, where this node falls in the dependency order.
        return Set.of(CacheEvent.CacheBpvsBackreferencesDefinitionsCreatedCacheEvent.class,
                CacheEvent.CacheBpvsBackreferencesDefinitionsDeletedCacheEvent.class,
                CacheEvent.ReferenceFieldRelationshipsCreatedCacheEvent.class,
                CacheEvent.ReferenceFieldRelationshipsUpdatedCacheEvent.class,
                CacheEvent.ReferenceFieldRelationshipsDeletedCacheEvent.class,
                CacheEvent.ArtifactUpdatedCacheEvent.class);
    }

    @Override
    public Set<Class<? extends CacheEvent>> getProducedEvents() {
        // Declaring these makes every handler of link events sort after this node.
        return Set.of(CacheEvent.ArtifactLinksCreatedCacheEvent.class, CacheEvent.ArtifactLinksDeletedCacheEvent.class);
    }

    @Override
    @GHMandatoryTransaction
    public CacheEvents recompute(CacheEvents events) throws IOException {
        // The three handlers read different event types, and their outputs are merged into one
        // result.
        CacheEvents output = CacheEvents.empty();

        output.addAll(recomputeWithBackreferencesDef(
                events.get(CacheEvent.CacheBpvsBackreferencesDefinitionsCreatedCacheEvent.class),
                events.get(CacheEvent.CacheBpvsBackreferencesDefinitionsDeletedCacheEvent.class)
        ));
        output.addAll(recomputeWithReference(
                events.get(CacheEvent.ReferenceFieldRelationshipsCreatedCacheEvent.class),
                events.get(CacheEvent.ReferenceFieldRelationshipsUpdatedCacheEvent.class),
                events.get(CacheEvent.ReferenceFieldRelationshipsDeletedCacheEvent.class)
        ));
        output.addAll(recomputeWithArtifactsMigrated(events.get(CacheEvent.ArtifactUpdatedCacheEvent.class)));
        return output;
    }

    @Override
    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        // Full rebuild is left to the DAO; no events are produced.
        artifactsLinksCacheDAO.recomputeAll_OnlyCLI();
    }

    private CacheEvents recomputeWithBackreferencesDef(Set<CacheEvent.CacheBpvsBackreferencesDefinitionsCreatedCacheEvent> createdBackrefChanges,
                                                       Set<CacheEvent.CacheBpvsBackreferencesDefinitionsDeletedCacheEvent> deletedBackrefChanges) throws IOException {
        // Each event contributes its one backreference definition.
        List<CachedBackreferenceDefinition> addedDefinitions = createdBackrefChanges.stream().map(CacheEvent.CacheBpvsBackreferencesDefinitionsCreatedCacheEvent::bpvBackref).toList();
        List<CachedBackreferenceDefinition> deletedDefinitions = deletedBackrefChanges.stream().map(CacheEvent.CacheBpvsBackreferencesDefinitionsDeletedCacheEvent::bpvBackref).toList();

        CacheEvents outEvents = CacheEvents.empty();

        // The DAO is only called when there is something to add or delete.
        if (!addedDefinitions.isEmpty()) {
            List<CachedArtifactLink> addedLinks = artifactsLinksCacheDAO.addBackrefsByDefinitions(addedDefinitions);
            // One created event per added link, keyed by the link's source artifact, so downstream
            // nodes refresh that artifact.
            addedLinks.stream().map(l -> new CacheEvent.ArtifactLinksCreatedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
        }
        if (!deletedDefinitions.isEmpty()) {
            List<CachedArtifactLink> deletedLinks = artifactsLinksCacheDAO.deleteBackrefsByDefinitions(deletedDefinitions);
            deletedLinks.stream().map(l -> new CacheEvent.ArtifactLinksDeletedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
        }
        return outEvents;
    }

    private CacheEvents recomputeWithReference(Set<CacheEvent.ReferenceFieldRelationshipsCreatedCacheEvent> createdRef,
                                               Set<CacheEvent.ReferenceFieldRelationshipsUpdatedCacheEvent> updatedRef,
                                               Set<CacheEvent.ReferenceFieldRelationshipsDeletedCacheEvent> deletedRef) throws IOException {
        CacheEvents outEvents = CacheEvents.empty();
        // isNotEmpty also treats a null set as empty. Within one recompute, deletions run before
        // updates and creations.
        if (CollectionUtils.isNotEmpty(deletedRef)) {
            List<CachedArtifactLink> deletedLinks = artifactsLinksCacheDAO.deleteRefsAndBackrefsByRefs(deletedRef.stream()
                    .map(CacheEvent.ReferenceFieldRelationshipsDeletedCacheEvent::mapToCachedArtifactLinkToDelete)
                    .toList());
            deletedLinks.stream().map(l -> new CacheEvent.ArtifactLinksDeletedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
        }
        if (CollectionUtils.isNotEmpty(updatedRef)) {
            // An update is applied as delete then add: links from the old reference are removed,
            // links from the new one added, and both results are reported, so one updated
            // relationship can yield both a deleted and a created event.
            List<CachedArtifactLink> deletedLinks = artifactsLinksCacheDAO.deleteRefsAndBackrefsByRefs(updatedRef.stream()
                    .map(CacheEvent.ReferenceFieldRelationshipsUpdatedCacheEvent::mapToCachedArtifactLinkToDelete).toList());
            List<CachedArtifactLink> addedLinks = artifactsLinksCacheDAO.addRefsAndBackrefsByRefs(updatedRef.stream()
                    .map(CacheEvent.ReferenceFieldRelationshipsUpdatedCacheEvent::mapToCachedArtifactLinkToAdd).toList());
            deletedLinks.stream().map(l -> new CacheEvent.ArtifactLinksDeletedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
            addedLinks.stream().map(l -> new CacheEvent.ArtifactLinksCreatedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
        }
        if (CollectionUtils.isNotEmpty(createdRef)) {
            List<CachedArtifactLink> addedLinks = artifactsLinksCacheDAO.addRefsAndBackrefsByRefs(createdRef.stream()
                    .map(CacheEvent.ReferenceFieldRelationshipsCreatedCacheEvent::mapToCachedArtifactLinkToAdd).toList());
            addedLinks.stream().map(l -> new CacheEvent.ArtifactLinksCreatedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
        }
        return outEvents;
    }

    private CacheEvents recomputeWithArtifactsMigrated(Set<CacheEvent.ArtifactUpdatedCacheEvent> updatedArtifactChanges) throws IOException {
        CacheEvents outEvents = CacheEvents.empty();
        // Only updates whose bpv changed are handled here; other artifact updates leave the
        // backreferences untouched.
        List<String> migratedArtifacts = updatedArtifactChanges.stream().filter(CacheEvent.ArtifactUpdatedCacheEvent::bpvChanged)
                .map(CacheEvent.ArtifactUpdatedCacheEvent::artifactId).toList();
        
        if (!migratedArtifacts.isEmpty()) {
            // Backreferences of these artifacts are removed and rebuilt; the removed and re-added
            // links are compared as sets, relying on CachedArtifactLink equality.
            Set<CachedArtifactLink> oldLinks = new HashSet<>(artifactsLinksCacheDAO.removeArtifactsBackrefs(migratedArtifacts));
            Set<CachedArtifactLink> newLinks = new HashSet<>(artifactsLinksCacheDAO.addArtifactsBackrefs(migratedArtifacts));
            // Only links that differ are reported: with old {A, B} and new {B, C}, created is {C}
            // and deleted is {A}, and B, removed then re-added unchanged, gives no event.
            Collection<CachedArtifactLink> created = CollectionUtils.subtract(newLinks, oldLinks);
            Collection<CachedArtifactLink> deleted = CollectionUtils.subtract(oldLinks, newLinks);
            created.stream().map(l -> new CacheEvent.ArtifactLinksCreatedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
            deleted.stream().map(l -> new CacheEvent.ArtifactLinksDeletedCacheEvent(l.artifactIdSource)).forEach(outEvents::add);
        }
        return outEvents;
    }
}
