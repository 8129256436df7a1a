/*
 * Builds an in-memory dependency graph over blueprint version exports, with an edge from an origin
 * version's node to each export that names it as origin. build first creates one node per distinct
 * version id, checking required fields, and only then adds edges, so an origin can appear anywhere
 * in the list. Each node counts its incoming edges, and the sort helper reads and decrements these
 * counts to put origins before their dependants.
 */
package com.daltetra.gh.core.services.utils;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Represent a graph of versions, connected together by a link between the version and its origin version.
 */
public class BlueprintVersionsDependencyGraph {

    /**
     * Holds one node per version id; for a repeated id only the first export is kept.
     */
    private final Map<BlueprintVersionId, BlueprintVersionNode> blueprintVersionNodesMap = new HashMap<>();

    /**
     * Nodes must all exist before edges are added, hence two passes. For example, with A having no
     * origin, B with origin A, and C with origin X where X is among the existing versions, the
     * result is nodes A, B and C and a single edge A to B. B gets a count of 1, while A and C stay
     * at 0.
     */
    public static BlueprintVersionsDependencyGraph build(List<BlueprintVersionExport> blueprintVersionsWithOriginVersionId, List<BlueprintVersion> existingBlueprintVersions) {
        BlueprintVersionsDependencyGraph graph = new BlueprintVersionsDependencyGraph();
        for (BlueprintVersionExport blueprintVersionWithOriginVersionId : blueprintVersionsWithOriginVersionId) {
            graph.createNode(blueprintVersionWithOriginVersionId);
        }

        // Origins found only here count as already imported, so they add no edge and no
        // dependency.
        Set<BlueprintVersionId> existingBlueprintVersionIds = existingBlueprintVersions.stream()
                .map(bpv -> bpv.id)
                .collect(Collectors.toSet());

        for (BlueprintVersionExport blueprintVersionWithOriginVersionId : blueprintVersionsWithOriginVersionId) {
            graph.addEdge(blueprintVersionWithOriginVersionId, existingBlueprintVersionIds);
        }

        return graph;
    }

    public BlueprintVersionNode getNode(BlueprintVersionId blueprintVersionId) {
        return blueprintVersionNodesMap.get(blueprintVersionId);
    }

    /**
     * Rejects a null export, version, id or blank versionId before keying the map by id.
     */
    private void createNode(BlueprintVersionExport blueprintVersionWithOriginVersionId) {
        if (blueprintVersionWithOriginVersionId == null) {
            throw new ValidationException("Syntax error in blueprintVersionsWithOriginVersion");
        }
        if (blueprintVersionWithOriginVersionId.blueprintVersion == null) {
            throw new ValidationException("blueprintVersion required");
        }
        if (blueprintVersionWithOriginVersionId.blueprintVersion.id == null) {
            throw new ValidationException("blueprintVersion.id required");
        }
        if (StringUtils.isBlank(blueprintVersionWithOriginVersionId.blueprintVersion.id.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId required");
        }
        if (!blueprintVersionNodesMap.containsKey(blueprintVersionWithOriginVersionId.blueprintVersion.id)) {
            BlueprintVersionNode node = new BlueprintVersionNode(blueprintVersionWithOriginVersionId);
            blueprintVersionNodesMap.put(blueprintVersionWithOriginVersionId.blueprintVersion.id, node);
        }
    }

    /**
     * The origin id is built from this version's own blueprintId, so an origin is only looked up
     * within the same blueprint.
     */
    private void addEdge(BlueprintVersionExport blueprintVersionWithOriginVersionId, Set<BlueprintVersionId> existingBlueprintVersionsIds) {
        if (blueprintVersionWithOriginVersionId == null) {
            throw new ValidationException("Syntax error in blueprintVersionsWithOriginVersion");
        }
        if (blueprintVersionWithOriginVersionId.originVersionId == null) {
            // No origin version, no edge to add
            return;
        }
        if (blueprintVersionWithOriginVersionId.blueprintVersion == null) {
            throw new ValidationException("blueprintVersion required");
        }
        if (blueprintVersionWithOriginVersionId.blueprintVersion.id == null) {
            throw new ValidationException("blueprintVersion.id required");
        }
        if (StringUtils.isBlank(blueprintVersionWithOriginVersionId.blueprintVersion.id.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId required");
        }

        // If the origin is both in the import and among the existing versions, the import node
        // wins and the edge is still added.
        boolean originAlreadyExist = existingBlueprintVersionsIds.contains(BlueprintVersionId.build(blueprintVersionWithOriginVersionId.blueprintVersion.id.blueprintId, blueprintVersionWithOriginVersionId.originVersionId));
        BlueprintVersionNode originNode = getNode(BlueprintVersionId.build(blueprintVersionWithOriginVersionId.blueprintVersion.id.blueprintId, blueprintVersionWithOriginVersionId.originVersionId));
        // An origin that is neither imported nor existing stops the whole build.
        if (originNode == null && !originAlreadyExist) {
            throw new ValidationException("Blueprint version " + blueprintVersionWithOriginVersionId.blueprintVersion.id.versionId + " references an unknown blueprint version: " + blueprintVersionWithOriginVersionId.originVersionId);
        }

        // An origin equal to the version itself gives a self-edge with a count of 1, which the
        // sort then reports as a cycle.
        if (originNode != null) {
            BlueprintVersionNode node = getNode(blueprintVersionWithOriginVersionId.blueprintVersion.id);
            originNode.addDependantNode(node);
        }
    }

    /**
     * Returns the live map, whose node counters the sort mutates.
     */
    public Map<BlueprintVersionId, BlueprintVersionNode> getBlueprintVersionNodesMap() {
        return blueprintVersionNodesMap;
    }

    public static class BlueprintVersionNode {
        private final BlueprintVersionExport blueprintVersionWithOriginVersionId;

        /**
         * The number of origin nodes in this graph that must be placed before this node. The sort
         * helper lowers it as origins are placed.
         */
        private int dependencies = 0;
        /**
         * Keyed by export so that re-adding the same node does not increment its counter twice.
         */
        private final Map<BlueprintVersionExport, BlueprintVersionNode> dependantNodes = new HashMap<>();

        private BlueprintVersionNode(BlueprintVersionExport blueprintVersionWithOriginVersionId) {
            this.blueprintVersionWithOriginVersionId = blueprintVersionWithOriginVersionId;
        }

        private void addDependantNode(BlueprintVersionNode node) {
            if (!dependantNodes.containsKey(node.getBlueprintVersionWithOriginVersion())) {
                dependantNodes.put(node.getBlueprintVersionWithOriginVersion(), node);
                node.incrementDependencies();
            }
        }

        private void incrementDependencies() {
            this.dependencies += 1;
        }

        /**
         * The only caller shown is the topological sort, after the origin node has been placed.
         */
        public void decrementDependencies() {
            this.dependencies -= 1;
        }

        public int getDependencies() {
            return dependencies;
        }

        public BlueprintVersionExport getBlueprintVersionWithOriginVersion() {
            return blueprintVersionWithOriginVersionId;
        }

        public Collection<BlueprintVersionNode> getDependantNodes() {
            return dependantNodes.values();
        }
    }
}
