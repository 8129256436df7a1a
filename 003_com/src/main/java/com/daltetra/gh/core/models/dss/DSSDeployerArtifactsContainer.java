/*
 * Sorts a deployer's artifacts into four maps, one per kind: API infrastructures, project
 * infrastructures, API deployments and project deployments. Each map is keyed by the identifier
 * its DSSArtifactContainer reports. Each add method wraps the artifact with the matching
 * DSSArtifactContainer factory and passes it to checkDuplicateAndAdd, which inserts it only if its
 * identifier is new in that map. The order of the add calls therefore decides which container a
 * map keeps for an identifier.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Groups one deployer's DSS artifacts (API and project infrastructures and deployments), keyed by
 * identifier. The add methods keep the first container for an identifier and push later ones to
 * duplicatedArtifacts.
 */
public class DSSDeployerArtifactsContainer {
    private final Map<String, DSSArtifactContainer> apiInfras = new HashMap<>();
    private final Map<String, DSSArtifactContainer> projectInfras = new HashMap<>();
    private final Map<String, DSSArtifactContainer> apiDeployments = new HashMap<>();
    private final Map<String, DSSArtifactContainer> projectDeployments = new HashMap<>();
    /**
     * One list collects duplicates of all four kinds, in the order they were added. An identifier
     * taken in one map does not block the same identifier in another map.
     */
    public final List<DSSArtifactContainer> duplicatedArtifacts = new ArrayList<>();

    /**
     * Returns the live map, so changes made through it affect this container.
     */
    public Map<String, DSSArtifactContainer> getAPIInfras() {
        return apiInfras;
    }

    public Map<String, DSSArtifactContainer> getProjectInfras() {
        return projectInfras;
    }

    public Map<String, DSSArtifactContainer> getAPIDeployments() {
        return apiDeployments;
    }

    public Map<String, DSSArtifactContainer> getProjectDeployments() {
        return projectDeployments;
    }

    public void addAPIInfra(Artifact artifact) {
        checkDuplicateAndAdd(this::getAPIInfras, DSSArtifactContainer.buildAPIDeployerInfra(artifact));
    }

    public void addProjectInfra(Artifact artifact) {
        checkDuplicateAndAdd(this::getProjectInfras, DSSArtifactContainer.buildProjectDeployerInfra(artifact));
    }

    public void addAPIDeployment(Artifact artifact) {
        checkDuplicateAndAdd(this::getAPIDeployments, DSSArtifactContainer.buildAPIDeployerDeployment(artifact));
    }

    public void addProjectDeployment(Artifact artifact) {
        checkDuplicateAndAdd(this::getProjectDeployments, DSSArtifactContainer.buildProjectDeployerDeployment(artifact));
    }

    /**
     * Gets the target map from the supplier, then checks the identifier. For example, adding two
     * API infrastructures with identifier X keeps the first in apiInfras and appends the second to
     * duplicatedArtifacts.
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
