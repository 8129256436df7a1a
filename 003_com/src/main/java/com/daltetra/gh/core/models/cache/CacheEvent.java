/*
 * Defines the set of immutable event records that describe changes the cache must react to:
 * artifact lifecycle, reference-field links, per-source relationship refreshes, artifact links and
 * back-reference definitions. Being records, events get value equality, which lets CacheEvents
 * merge identical events. The reference-field events carry link coordinates and turn them into
 * CachedArtifactLinkToAdd or CachedArtifactLinkToDelete requests.
 */
package com.daltetra.gh.core.models.cache;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public interface CacheEvent {
    /**
     * Carries no data, so all instances are equal and a CacheEvents batch keeps at most one.
     */
    record BlueprintVersionCacheEvent() implements CacheEvent {}

    record ArtifactCreatedCacheEvent(String artifactId) implements CacheEvent {}

    record ArtifactUpdatedCacheEvent(
        String artifactId,
        BlueprintVersionId previousBlueprintVersionId,
        BlueprintVersionId newBlueprintVersionId
    ) implements CacheEvent {
        /**
         * True when the versions differ, including when exactly one side is null; two nulls count
         * as unchanged.
         */
        public boolean bpvChanged() {
            return !Objects.equals(previousBlueprintVersionId, newBlueprintVersionId);
        }
    }

    record ArtifactDeletedCacheEvent(String artifactId) implements CacheEvent {}

    record ReferenceFieldRelationshipsCreatedCacheEvent(
        String artifactIdSource,
        String fieldIdSource,
        @Nullable Integer index,
        String artifactIdTarget
    ) implements CacheEvent {
        public CachedArtifactLinkToAdd mapToCachedArtifactLinkToAdd() {
            // The factory takes the target before the index, unlike this record's component order.
            return CachedArtifactLinkToAdd.build(artifactIdSource, fieldIdSource, artifactIdTarget, index);
        }
    }

    record ReferenceFieldRelationshipsUpdatedCacheEvent(
        String artifactIdSource,
        String fieldIdSource,
        @Nullable Integer index,
        String artifactIdTarget
    ) implements CacheEvent {
        /**
         * The delete request has no target, so it addresses the old link by source, field and
         * index alone; the add request below carries the new target.
         */
        public CachedArtifactLinkToDelete mapToCachedArtifactLinkToDelete() {
            return CachedArtifactLinkToDelete.build(artifactIdSource, fieldIdSource, index);
        }

        public CachedArtifactLinkToAdd mapToCachedArtifactLinkToAdd() {
            return CachedArtifactLinkToAdd.build(artifactIdSource, fieldIdSource, artifactIdTarget, index);
        }
    }

    record ReferenceFieldRelationshipsDeletedCacheEvent(
        String artifactIdSource,
        String fieldIdSource,
        @Nullable Integer index
    ) implements CacheEvent {
        public CachedArtifactLinkToDelete mapToCachedArtifactLinkToDelete() {
            return CachedArtifactLinkToDelete.build(artifactIdSource, fieldIdSource, index);
        }
    }

    record ReferenceAttachmentRelationshipsCacheEvent(
        String artifactIdSource
    ) implements CacheEvent {}

    record TimeseriesRelationshipsCacheEvent(
        String artifactIdSource
    ) implements CacheEvent {}

    record UploadedFileRelationshipsCacheEvent(
        String artifactIdSource
    ) implements CacheEvent {}

    record CacheBpvsBackreferencesDefinitionsCreatedCacheEvent(CachedBackreferenceDefinition bpvBackref) implements CacheEvent {}
    record CacheBpvsBackreferencesDefinitionsDeletedCacheEvent(CachedBackreferenceDefinition bpvBackref) implements CacheEvent {}

    record ArtifactLinksCreatedCacheEvent(String artifactIdSource) implements CacheEvent {}
    record ArtifactLinksDeletedCacheEvent(String artifactIdSource) implements CacheEvent {}
}
