/*
 * Reads, searches, stores and deletes artifacts. Stored artifacts are turned into enriched ones
 * that carry their blueprint, blueprint version, trace, role assignments and permissions.
 * Enrichment looks up blueprint versions through a per-call map, so one search stream fetches each
 * version once. IOException thrown inside lambdas is wrapped as UncheckedIOException and unwrapped
 * again by the calling method. Storing and deleting first lock the blueprint-level and
 * artifact-level records in one fixed order, then write the artifact and bring its relationships
 * in line with it. Every public method carries GHMandatoryTransaction.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.Attachments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.relationships.IRelationshipsService;
import com.daltetra.gh.core.services.relationships.GenericRelationshipCollection;
import com.daltetra.gh.core.services.relationships.collectors.CollectorResult;
import com.daltetra.gh.core.services.relationships.collectors.CollectorResultDiff;
import com.daltetra.gh.core.services.relationships.handlers.IReferenceRelationshipHandler;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.daltetra.gh.core.storage.signoff.IArtifactSignoffsDAO;
import com.daltetra.gh.core.storage.signoff.IBlueprintVersionSignoffConfigurationsDAO;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileRelationshipDAO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactsDataService implements IArtifactsDataService {

    @Autowired
    private IArtifactDAO artifactDAO;
    @Autowired
    private IBlueprintDAO blueprintDAO;
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;
    @Autowired
    private IReferenceRelationshipDAO referenceRelationshipDAO;
    @Autowired
    private IUploadedFileRelationshipDAO uploadedFileRelationshipDAO;
    @Autowired
    private IRelationshipsService relationshipsService;
    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;
    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;
    @Autowired
    private IArtifactSearchDAO artifactSearchDAO;
    @Autowired
    private IArtifactSignoffsDAO artifactSignoffsDAO;
    @Autowired
    private IBlueprintVersionSignoffConfigurationsDAO blueprintVersionSignoffConfigurationsDAO;
    @Autowired
    private IReferenceRelationshipHandler referenceRelationshipHandler;

    @GHMandatoryTransaction
    @Override
    public EnrichedArtifact getArtifact(String artifactId) throws IOException {
        // Unlike getArtifactOrNull, this method leaves the missing-artifact case to the DAO's
        // getMandatory instead of returning null.
        return enrich(artifactDAO.getMandatory(artifactId));
    }

    @GHMandatoryTransaction
    @Override
    public EnrichedArtifact getArtifactOrNull(String artifactId) throws IOException {
        PartialEnrichedArtifact partialEnrichedArtifact = artifactDAO.getOrNull(artifactId);
        // A missing artifact gives null without any enrichment. ArtifactHistoryService relies on
        // this null to take its deleted-artifact path.
        return partialEnrichedArtifact == null ? null : enrich(partialEnrichedArtifact);
    }

    /**
     * Adds to a stored artifact the blueprint version it is of, with its role assignments and
     * permissions.
     */
    private EnrichedArtifact enrich(PartialEnrichedArtifact partialEnrichedArtifact) throws IOException {
        // A fresh map serves this single artifact, so nothing is cached across calls. The
        // UncheckedIOException thrown by the blueprint version lookup is turned back into the
        // IOException this method declares.
        try {
            return toEnrichedArtifact_UncheckedIOException(new HashMap<>(), partialEnrichedArtifact);
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    private EnrichedArtifact toEnrichedArtifact_UncheckedIOException(Map<BlueprintVersionId, EnrichedBlueprintVersion> enrichedBlueprintVersionsCacheMap, PartialEnrichedArtifact partialEnrichedArtifact) {
        // The blueprint-level parts come from the enriched blueprint version. The artifact, its
        // signoffs and its details come from the stored record.
        BlueprintVersionId blueprintVersionId = partialEnrichedArtifact.artifact.blueprintVersionId;
        EnrichedBlueprintVersion enrichedBlueprintVersion = getWithCacheEnrichedBlueprintVersion_UncheckedIOException(enrichedBlueprintVersionsCacheMap, blueprintVersionId);
        return EnrichedArtifact.build(
                enrichedBlueprintVersion.blueprint,
                enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintVersionTrace,
                enrichedBlueprintVersion.blueprintRoleAssignments,
                enrichedBlueprintVersion.blueprintPermissions,
                partialEnrichedArtifact.artifact,
                partialEnrichedArtifact.artifactSignoffs,
                partialEnrichedArtifact.enrichedArtifactDetails
        );
    }

    @GHMandatoryTransaction
    @Override
    public Stream<EnrichedArtifact> searchArtifactsStream(
            ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
            @Nullable List<ArtifactFilter> artifactFilters,
            @Nullable ArtifactSearchSort artifactSearchSort,
            @Nullable String lastArtifactId
    ) throws IOException {
        // The stream's mapping lambda captures this map. Within one search, each blueprint version
        // is therefore fetched once, and later artifacts of the same version reuse the first
        // lookup.
        Map<BlueprintVersionId, EnrichedBlueprintVersion> enrichedBlueprintVersionsCacheMap = new HashMap<>();
        try {
            return artifactSearchDAO.searchStream(
                    artifactSearchSource,
                    artifactFilters,
                    artifactSearchSort,
                    lastArtifactId
            ).map(partialEnrichedArtifact -> toEnrichedArtifact_UncheckedIOException(enrichedBlueprintVersionsCacheMap, partialEnrichedArtifact));
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    @GHMandatoryTransaction
    @Override
    public long searchArtifactsCount(
            ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
            @Nullable List<ArtifactFilter> artifactFilters
    ) throws IOException {
        // No sort is passed, since ordering cannot change how many artifacts match.
        return artifactSearchDAO.searchCount(artifactSearchSource, artifactFilters);
    }

    private EnrichedBlueprintVersion getWithCacheEnrichedBlueprintVersion_UncheckedIOException(Map<BlueprintVersionId, EnrichedBlueprintVersion> enrichedBlueprintVersionsCacheMap, BlueprintVersionId blueprintVersionId) {
        // On a miss, the version is fetched and stored in the map. The IOException is wrapped
        // because this runs inside Stream.map, whose function cannot throw checked exceptions.
        EnrichedBlueprintVersion enrichedBlueprintVersion = enrichedBlueprintVersionsCacheMap.get(blueprintVersionId);
        if (enrichedBlueprintVersion == null) {
            try {
                enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            enrichedBlueprintVersionsCacheMap.put(blueprintVersionId, enrichedBlueprintVersion);
        }
        return enrichedBlueprintVersion;
    }

    @GHMandatoryTransaction
    @Override
    public EnrichedArtifact storeArtifact(EnrichedArtifact enrichedArtifact, boolean creation) throws IOException {
        // Relationships are collected from the enriched artifact before the storable copy is made.
        // The collector result supplies the transient field IDs that must be left out of the
        // stored fields.
        CollectorResult relationshipsCollectorResult = relationshipsService.collectRelationships(enrichedArtifact);
        Artifact storableArtifact = enrichedArtifactToStorableArtifact(enrichedArtifact, relationshipsCollectorResult.transientFieldIds);

        // The locks are taken before any write, on both the creation and the update path.
        lockArtifact(storableArtifact.id, storableArtifact.blueprintVersionId);

        // On creation, every collected relationship is new. On update, the existing relationships
        // are read before saving and diffed against the collected ones. CollectorResultDiff splits
        // them into toDelete, toSave and toCreate, applied in that order.
        if (creation) {
            artifactDAO.create(storableArtifact);
            relationshipsService.createRelationships(relationshipsCollectorResult.mapToRelationshipCollection());
        } else {
            GenericRelationshipCollection.RelationshipCollection existingRelations = relationshipsService.getRelationshipsForArtifactId(enrichedArtifact.artifact.id);
            artifactDAO.save(storableArtifact);

            CollectorResultDiff diff = CollectorResultDiff.build(existingRelations, relationshipsCollectorResult.mapToRelationshipCollection());
            relationshipsService.deleteRelationships(diff.toDelete);
            relationshipsService.saveRelationships(diff.toSave);
            relationshipsService.createRelationships(diff.toCreate);
        }

        // Signoffs are written only when the artifact is created; the update path leaves stored
        // signoffs untouched here.
        if (creation && enrichedArtifact.artifactSignoffs != null) {
            artifactSignoffsDAO.create(enrichedArtifact.artifactSignoffs);
        }

        // The artifact is re-read after the writes, so the returned artifact reflects what was
        // stored. That is, without transient or null fields and with empty attachments, freshly
        // enriched.
        return enrich(artifactDAO.getMandatory(storableArtifact.id));
    }

    /**
     * Mapper function that strips transient fields and attachment names out of an {@link EnrichedArtifact} to get a persistable {@link Artifact}.
     *
     * @param ea               An EnrichedArtifact to convert.
     * @param fieldIdsToExclude Transient field IDs to exclude from the returned persistable {@link Artifact}.
     * @return                  The converted Artifact.
     */
    private Artifact enrichedArtifactToStorableArtifact(EnrichedArtifact ea, List<String> fieldIdsToExclude) {
        // Only id, blueprint version, name, status, workflow and fields are copied. For example,
        // fields {a:1, b:null, t:2} with transient IDs [t] become {a:1}. Null values must be
        // dropped before Collectors.toMap, which throws NullPointerException on a null value.
        Artifact artifact = ea.artifact;
        Artifact storableArtifact = new Artifact();

        storableArtifact.id = artifact.id;
        storableArtifact.blueprintVersionId = artifact.blueprintVersionId;
        storableArtifact.name = artifact.name;
        storableArtifact.status = artifact.status;
        storableArtifact.workflow = artifact.workflow;
        storableArtifact.fields = artifact.fields.entrySet().stream()
                .filter(entry -> !fieldIdsToExclude.contains(entry.getKey())) // remove transient fields
                .filter(entry -> entry.getValue() != null) // don't store null fields
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        storableArtifact.attachments = new Attachments(); // empty constructor

        return storableArtifact;
    }

    @GHMandatoryTransaction
    @Override
    public void deleteArtifact(String artifactId, BlueprintVersionId blueprintVersionId) throws IOException {
        // The same locks as storeArtifact are taken before anything is deleted.
        lockArtifact(artifactId, blueprintVersionId);

        // Signoffs are deleted only when they exist.
        if (artifactSignoffsDAO.exists(artifactId)) artifactSignoffsDAO.delete(artifactId);

        // Delete the relationships of the artifact
        GenericRelationshipCollection.RelationshipCollection existingRelations = relationshipsService.getRelationshipsForArtifactId(artifactId);
        // Add the reference relationships found by entity id to the list
        existingRelations.references.addAll(referenceRelationshipHandler.getRelationshipsByEntityId(artifactId));
        // All relationships of the artifact, including those found by entity ID, are deleted
        // before the artifact itself.
        relationshipsService.deleteRelationships(existingRelations);

        artifactDAO.delete(artifactId);
    }

    /**
     * Locks the blueprint with its role assignments and permissions, then the blueprint version
     * with its trace and signoff configurations. After that it locks the artifact with its
     * reference relationships, uploaded-file relationships and signoffs. storeArtifact and
     * deleteArtifact both use this one order, so concurrent store and delete transactions request
     * these locks in the same sequence.
     */
    private void lockArtifact(String artifactId, BlueprintVersionId blueprintVersionId) throws IOException {
        blueprintDAO.lock(blueprintVersionId.blueprintId);
        blueprintRoleAssignmentsDAO.lock(blueprintVersionId.blueprintId);
        blueprintPermissionsDAO.lock(blueprintVersionId.blueprintId);
        blueprintVersionDAO.lock(blueprintVersionId);
        blueprintVersionTraceDAO.lock(blueprintVersionId);
        blueprintVersionSignoffConfigurationsDAO.lock(blueprintVersionId);
        artifactDAO.lock(artifactId);
        referenceRelationshipDAO.lockRelationshipsForArtifactId(artifactId);
        uploadedFileRelationshipDAO.lockRelationshipsForArtifactId(artifactId);
        artifactSignoffsDAO.lock(artifactId);
    }
}
