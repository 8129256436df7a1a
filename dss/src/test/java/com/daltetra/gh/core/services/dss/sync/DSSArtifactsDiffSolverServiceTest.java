/*
 * Checks the diff between the items a sync receives and the items already stored for one project.
 * Stored and sent containers are filled by name and passed to diffOldAndNewProjectItemsArtifacts,
 * and the result is read from four buckets: to update, up to date, to delete and to create. A
 * second test covers the project artifact itself, and diffProjectList, which compares two lists of
 * project identifiers.
 */
package com.daltetra.gh.core.services.dss.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules of the sync's diff: what DSS sent against what Govern holds.
 */
public class DSSArtifactsDiffSolverServiceTest {
    private final DSSArtifactsDiffSolverService solver = new DSSArtifactsDiffSolverService();

    /**
     * Copies the given fields, then sets dataset_name to the name, so it overrides any
     * dataset_name passed in fields.
     */
    private static Artifact dataset(String id, String name, Map<String, Object> fields) {
        Artifact artifact = new Artifact();
        artifact.id = id;
        artifact.name = name;
        artifact.fields.putAll(fields);
        artifact.fields.put("dataset_name", name);
        return artifact;
    }

    @Test
    public void aStoredItemKeepsGovernsFieldsTakesWhatDSSSentAndComesBackFromTheArchive() {
        DSSProjectArtifactsContainer stored = new DSSProjectArtifactsContainer(), sent = new DSSProjectArtifactsContainer();
        // kept is stored with a field the sent copy lacks, governed_by, an older creation_date,
        // and the archived flag set.
        Artifact kept = dataset("ar.1", "kept", Map.of("governed_by", "ar.9", "creation_date", "1"));
        kept.status.archived = true;
        stored.addDataset(kept);
        stored.addDataset(dataset("ar.2", "same", Map.of("creation_date", "1")));
        stored.addDataset(dataset("ar.3", "gone", Map.of()));
        // Sent items carry no id, so each stored id read from a bucket below must come from the
        // stored side.
        sent.addDataset(dataset(null, "kept", Map.of("creation_date", "2")));
        sent.addDataset(dataset(null, "same", Map.of("creation_date", "1")));
        sent.addDataset(dataset(null, "new", Map.of()));

        DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> diff = solver.diffOldAndNewProjectItemsArtifacts(stored, sent);
        Artifact updated = diff.artifactsToUpdate.getDSSDatasets().get("kept").artifact;
        assertEquals("ar.1", updated.id);
        // The update merges both sides: governed_by survives from the stored artifact,
        // creation_date takes the sent value 2 over 1, and dataset_name is equal on both.
        assertEquals(Map.of("governed_by", "ar.9", "creation_date", "2", "dataset_name", "kept"), updated.fields);
        assertFalse(updated.status.archived);
        assertEquals("ar.2", diff.artifactsUpToDate.getDSSDatasets().get("same").artifact.id);
        assertEquals("ar.3", diff.artifactsToDelete.getDSSDatasets().get("gone").artifact.id);
        assertEquals(List.of("new"), List.copyOf(diff.artifactsToCreate.getDSSDatasets().keySet()));
        // The result is built from copies: the stored artifact is still archived after its updated
        // form was unarchived.
        assertTrue(kept.status.archived, "the stored artifact is not changed");
    }

    @Test
    public void aProjectHiddenInGovernStaysHiddenAndOnlyTheProjectsOfTheListAreKept() {
        DSSProjectArtifactsContainer stored = new DSSProjectArtifactsContainer(), sent = new DSSProjectArtifactsContainer();
        Artifact project = new Artifact();
        project.id = "ar.5";
        project.fields.put("project_key", "P");
        // The stored project is hidden and the sent one is not; the diff still counts it up to
        // date with the stored id, so this flag alone does not cause an update.
        project.fields.put("hidden_in_governable_items_table", true);
        stored.setProject(project);
        Artifact again = new Artifact();
        again.fields.put("project_key", "P");
        again.fields.put("hidden_in_governable_items_table", false);
        sent.setProject(again);
        DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> diff = solver.diffOldAndNewProjectItemsArtifacts(stored, sent);
        assertEquals("ar.5", diff.artifactsUpToDate.getDSSProject().artifact.id);

        DSSProjectIdentifier a = identifier("n1", "A"), b = identifier("n1", "B");
        // The first list is the one received and the second the one held; A matches by node id and
        // project key although it is a separate instance, so only B, held but not received, is to
        // delete.
        List<DSSProjectIdentifier> toDelete = solver.diffProjectList(List.of(identifier("n1", "A")), List.of(a, b)).projectsToDeleteInGH;
        assertEquals(List.of(b), toDelete);
    }

    private static DSSProjectIdentifier identifier(String nodeId, String projectKey) {
        DSSProjectIdentifier identifier = new DSSProjectIdentifier();
        identifier.nodeId = nodeId;
        identifier.projectKey = projectKey;
        return identifier;
    }
}
