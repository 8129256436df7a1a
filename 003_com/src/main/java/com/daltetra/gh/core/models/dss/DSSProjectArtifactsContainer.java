/*
 * Collects the artifacts of one project. It keeps at most one project container, plus separate
 * identifier-keyed maps for bundles, datasets, saved models and saved model versions. setProject
 * and the add methods keep the first container seen and append any later one to
 * duplicatedArtifacts. The replace methods overwrite without recording anything. The getters
 * return the live maps, so callers can change the contents directly.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DSSProjectArtifactsContainer {

    /**
     * Null until the first setProject or replaceProject call.
     */
    private DSSArtifactContainer dssProject = null;

    private final Map<String, DSSArtifactContainer> dssBundles = new HashMap<>();
    private final Map<String, DSSArtifactContainer> dssDatasets = new HashMap<>();
    private final Map<String, DSSArtifactContainer> dssSavedModels = new HashMap<>();
    private final Map<String, DSSArtifactContainer> dssSavedModelVersions = new HashMap<>();

    /**
     * Containers rejected by setProject or the add methods, in arrival order. These can mix kinds
     * and repeat the same identifier.
     */
    public final List<DSSArtifactContainer> duplicatedArtifacts = new ArrayList<>();

    public DSSArtifactContainer getDSSProject() {
        return dssProject;
    }

    public Map<String, DSSArtifactContainer> getDSSBundles() {
        return dssBundles;
    }

    public Map<String, DSSArtifactContainer> getDSSDatasets() {
        return dssDatasets;
    }

    public Map<String, DSSArtifactContainer> getDSSSavedModels() {
        return dssSavedModels;
    }

    public Map<String, DSSArtifactContainer> getDSSSavedModelVersions() {
        return dssSavedModelVersions;
    }

    public void setProject(Artifact artifact) {
        setProject(DSSArtifactContainer.buildProject(artifact));
    }

    /**
     * The first call wins. Every later call goes to duplicatedArtifacts, even when it passes the
     * container already held.
     */
    public void setProject(DSSArtifactContainer container) {
        if (dssProject == null) {
            dssProject = container;
        } else {
            duplicatedArtifacts.add(container);
        }
    }

    /**
     * Overwrites unconditionally; the previous project is dropped and not recorded as a duplicate.
     */
    public void replaceProject(DSSArtifactContainer container) {
        dssProject = container;
    }

    public void addBundle(Artifact artifact) {
        addBundle(DSSArtifactContainer.buildBundle(artifact));
    }

    public void addBundle(DSSArtifactContainer.DSSBundleArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSBundles, container);
    }

    /**
     * Replaces any entry with the same identifier and discards the old one. A container whose
     * identifier is null is stored under the null key, which HashMap allows.
     */
    public void replaceBundle(DSSArtifactContainer container) {
        dssBundles.put(container.getIdentifier(), container);
    }

    public void addDataset(Artifact artifact) {
        addDataset(DSSArtifactContainer.buildDataset(artifact));
    }

    public void addDataset(DSSArtifactContainer.DSSDatasetArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSDatasets, container);
    }

    public void replaceDataset(DSSArtifactContainer container) {
        dssDatasets.put(container.getIdentifier(), container);
    }

    public void addSavedModel(Artifact artifact) {
        addSavedModel(DSSArtifactContainer.buildSavedModel(artifact));
    }

    public void addSavedModel(DSSArtifactContainer.DSSSavedModelArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSSavedModels, container);
    }

    public void replaceSavedModel(DSSArtifactContainer container) {
        dssSavedModels.put(container.getIdentifier(), container);
    }

    public void addSavedModelVersion(Artifact artifact) {
        addSavedModelVersion(DSSArtifactContainer.buildSavedModelVersion(artifact));
    }

    public void addSavedModelVersion(DSSArtifactContainer.DSSSavedModelVersionArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSSavedModelVersions, container);
    }

    public void replaceSavedModelVersion(DSSArtifactContainer container) {
        dssSavedModelVersions.put(container.getIdentifier(), container);
    }

    /**
     * The supplier lets one method serve all four maps. Example: adding two bundles whose
     * bundle_id is b1 keeps the first in dssBundles and appends the second to duplicatedArtifacts.
     * Keys are compared with String equality. A null identifier is an ordinary key, so a second
     * artifact lacking the key field also counts as a duplicate.
     */
    private void checkDuplicateAndAdd(Supplier<Map<String, DSSArtifactContainer>> getTarget, DSSArtifactContainer container) {
        Map<String, DSSArtifactContainer> map = getTarget.get();
        if (map.containsKey(container.getIdentifier())) {
            duplicatedArtifacts.add(container);
        } else {
            map.put(container.getIdentifier(), container);
        }
    }
}
