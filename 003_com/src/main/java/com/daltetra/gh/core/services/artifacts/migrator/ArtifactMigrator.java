/*
 * Brings every artifact that uses a new blueprint version into line with that version after a
 * change from an old one. It first works out which field ids lose their data: ids that
 * disappeared, plus ids whose definition class changed to or from one of the listed non-migrable
 * kinds. It then streams the artifacts filtered on newBPV.id and passes each one, with that same
 * list, to the fix strategy. Only artifacts reported as changed are stored. IOExceptions raised
 * inside the stream callback are tunneled out and rethrown as IOException to the caller.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactMigrator implements IArtifactMigrator {

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IArtifactFixStrategy artifactFixStrategy;

    @GHMandatoryTransaction
    @Override
    public void migrateImpactedArtifacts(final BlueprintVersion oldBPV, final BlueprintVersion newBPV) throws IOException {
        final List<String> incompatibleFields = getIncompatibleFields(oldBPV, newBPV);

        // Try-with-resources closes the search stream even when a fix or store throws partway
        // through.
        try (final Stream<EnrichedArtifact> searchResult = artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(newBPV.id)),
                null,
                null
        )) {
            // The computed list is shared by every artifact in the stream.
            searchResult.forEach( enrichedArtifact -> {
                try {
                    final boolean hasChanged = artifactFixStrategy.fixArtifact(enrichedArtifact, incompatibleFields);

                    if (hasChanged) {
                        // Unchanged artifacts are not written back.
                        artifactsDataService.storeArtifact(enrichedArtifact, false);
                    }
                } catch (IOException e) {
                    // The forEach lambda cannot throw a checked exception, so the IOException is
                    // wrapped here and unwrapped below.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException uncheckedIOException) {
            // Rethrows the original IOException. An UncheckedIOException from the search or store
            // calls is unwrapped the same way.
            throw uncheckedIOException.getCause();
        }
    }

    private List<String> getIncompatibleFields(final BlueprintVersion oldBPV, final BlueprintVersion newBPV) {
        // Set difference of old ids minus new ids. For example, old {a,b,c} and new {b,c,d} give
        // {a}.
        final Set<String> removedFields = new HashSet<>(oldBPV.fieldDefinitions.keySet());
        removedFields.removeAll(newBPV.fieldDefinitions.keySet());


        final Set<String> incompatibleFields = new HashSet<>(removedFields);

        // Only fields present in both versions can reach the type check, because ids missing from
        // the new version are already in the set.
        for(String fieldId: oldBPV.fieldDefinitions.keySet()) {
            final FieldDefinition oldDef = oldBPV.fieldDefinitions.get(fieldId);
            final FieldDefinition newDef = newBPV.fieldDefinitions.get(fieldId);

            // Compatibility between two types is unknown, removing the field data is safer
            if (oldDef != null && newDef != null && !oldDef.getClass().equals(newDef.getClass())) {
                // A class change between two types outside the non-migrable set keeps the data,
                // leaving fixFields to judge it. A change to or from a reference, uploaded-file or
                // time-series definition drops it.
                if (isNonMigrableFieldDefinition(oldDef) || isNonMigrableFieldDefinition(newDef)) {
                    incompatibleFields.add(fieldId);
                }
            }
        }

        // Returns an unmodifiable list without duplicates, in the set's unspecified order.
        return List.copyOf(incompatibleFields);
    }

    private boolean isNonMigrableFieldDefinition(final FieldDefinition fieldDefinition) {
        // isAssignableFrom also matches subclasses of the listed definition types.
        return nonMigrableFieldDefinitions.stream().anyMatch(type -> type.isAssignableFrom(fieldDefinition.getClass()));
    }

    private final Set<Class<? extends FieldDefinition>> nonMigrableFieldDefinitions = ImmutableSet.of(
        ReferenceFieldDefinition.class,
        UploadedFileFieldDefinition.class,
        TimeSeriesFieldDefinition.class
    );

}
