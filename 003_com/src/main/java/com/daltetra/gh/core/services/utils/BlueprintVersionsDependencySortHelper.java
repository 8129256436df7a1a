package com.daltetra.gh.core.services.utils;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class BlueprintVersionsDependencySortHelper {

    /**
     * Sort a list of `BlueprintVersionExport` based on each `BlueprintVersion` references to its origin version as `originVersionId` property.
     * An origin version can either reference
     *   1. an existing version given the `existingBlueprintVersions`
     *   2. a version in the `blueprintVersionsWithOriginVersionId` with the same `blueprintId`
     *
     * Ensure that for any origin version, a version of the import has for origin version already imported (and sorted).
     * Return an error in case of cycles
     */
    public static List<BlueprintVersionExport> sortBlueprintVersionsWithOriginVersion(List<BlueprintVersionExport> blueprintVersionsWithOriginVersionId, List<BlueprintVersion> existingBlueprintVersions) {
        BlueprintVersionsDependencyGraph graph = BlueprintVersionsDependencyGraph.build(blueprintVersionsWithOriginVersionId, existingBlueprintVersions);
        // Versions that become ready at the same time are ordered by HashMap iteration, so their
        // relative order is not fixed.
        return Arrays.stream(sortBlueprintVersionNodes(graph.getBlueprintVersionNodesMap().values())).map(
                BlueprintVersionsDependencyGraph.BlueprintVersionNode::getBlueprintVersionWithOriginVersion
        ).collect(Collectors.toList());
    }

    /**
     * Apply dependency sorting on BlueprintVersionNode by using the "counter of dependencies topological sort"
     */
    private static BlueprintVersionsDependencyGraph.BlueprintVersionNode[] sortBlueprintVersionNodes(Collection<BlueprintVersionsDependencyGraph.BlueprintVersionNode> blueprintVersionNodes) {
        // Topological sort that uses the array as its queue. Slots below arrayLength hold ready
        // nodes and i reads them in order. It starts with the nodes that have no origin inside the
        // graph. Empty input gives an empty array.
        BlueprintVersionsDependencyGraph.BlueprintVersionNode[] sortedBlueprintVersionNodes = new BlueprintVersionsDependencyGraph.BlueprintVersionNode[blueprintVersionNodes.size()];
        int arrayLength = addNonDependentBlueprintVersions(sortedBlueprintVersionNodes, blueprintVersionNodes, 0);
        for (int i = 0; i < sortedBlueprintVersionNodes.length; i++) {
            BlueprintVersionsDependencyGraph.BlueprintVersionNode currentBlueprintVersionNode = sortedBlueprintVersionNodes[i];
            // A null slot means the queue ran dry before every node was placed. The remaining
            // nodes wait on each other and never reach zero: for example, A with origin B and B
            // with origin A, or a version that is its own origin.
            if (currentBlueprintVersionNode == null) {
                throw new ValidationException("Invalid blueprint versions: cycle of dependency made by the originVersionIds");
            }

            Collection<BlueprintVersionsDependencyGraph.BlueprintVersionNode> dependantNodes = currentBlueprintVersionNode.getDependantNodes();
            for (BlueprintVersionsDependencyGraph.BlueprintVersionNode node : dependantNodes) {
                node.decrementDependencies();
            }
            // Only dependants of the current node can have just dropped to zero, and each node
            // reaches zero once. So no node is queued twice and arrayLength never exceeds the
            // array size.
            arrayLength = addNonDependentBlueprintVersions(sortedBlueprintVersionNodes, dependantNodes, arrayLength);
        }
        return sortedBlueprintVersionNodes;
    }

    /**
     * Appends every node with zero dependencies at position arrayLength and returns the new
     * length.
     */
    private static int addNonDependentBlueprintVersions(BlueprintVersionsDependencyGraph.BlueprintVersionNode[] order, Collection<BlueprintVersionsDependencyGraph.BlueprintVersionNode> blueprintVersionNodes, int arrayLength) {
        for (BlueprintVersionsDependencyGraph.BlueprintVersionNode blueprintVersionNode : blueprintVersionNodes) {
            if (blueprintVersionNode.getDependencies() == 0) {
                order[arrayLength] = blueprintVersionNode;
                arrayLength++;
            }
        }
        return arrayLength;
    }
}
