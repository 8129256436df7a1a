/*
 * Builds a dependency graph limited to a given set of job activities and orders them for running.
 * Each activity becomes a node. An edge runs from a dependency to its dependent only when both are
 * in the set, and dependencies outside the set are dropped. getRoots returns nodes that nothing
 * else in the set depends on, which are the last to run. orderDepthFirst walks back from those
 * roots through dependencies, so each activity is listed after all of its in-set dependencies.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores valuable info about nodes accessibility
 */
@SuppressWarnings("unused")
public class AccessibilityGraph {
    public class Node {
        private final JobActivity activity;

        public Node(JobActivity activity) {
            this.activity = activity;
        }

        public JobActivity activity() {
            return activity;
        }

        public String id() {
            return activity.id();
        }
    }

    public class Edge {
        final private Node child;
        final private Node parent;

        Edge(Node parent, Node child) {
            this.parent = parent;
            this.child = child;
        }
    }

    final private List<Node> nodes = Lists.newArrayList();
    // Edges go from a dependency to the activity depending on it, within the given activities only
    final private List<Edge> edges = Lists.newArrayList();

    public AccessibilityGraph(Collection<JobActivity> activities) {
        // Nodes are matched by activity id. If two activities share an id, the later one
        // overwrites the map entry and edges point to it.
        Map<String, Integer> nodeNoById = Maps.newHashMap(); // use a map to find nodes quicker in construction
        for (JobActivity activity: activities) {
            Node n = new Node(activity);
            nodeNoById.put(n.id(), nodes.size());
            nodes.add(n);
        }
        for (Node n: nodes) {
            for (JobActivity activity: n.activity().dependencies) {
                // The temporary Node is used only to read the dependency's id. A dependency whose
                // id is not in the set gets no edge.
                String nId = new Node(activity).id();
                if (!nodeNoById.containsKey(nId)) {
                    continue;
                }
                edges.add(new Edge(nodes.get(nodeNoById.get(nId)), n));
            }
        }
    }

    List<JobActivity> getRoots() {
        List<JobActivity> ret = Lists.newArrayList();
        for (Node n: getRootNodes()) {
            ret.add(n.activity());
        }
        return ret;
    }

    private Set<Node> getRootNodes() {
        Set<Node> ret = Sets.newHashSet();
        for (Node n: nodes) {
            // A root is a node with no dependents in the set. Example: if b depends on a and c
            // depends on b, only c is a root.
            if (getChildren(n).isEmpty()) {
                ret.add(n);
            }
        }
        return ret;
    }

    private Set<Node> getParents(Node n) {
        Set<Node> ret = Sets.newHashSet();
        for (Edge e: edges) {
            if (e.child == n) {
                ret.add(e.parent);
            }
        }
        return ret;
    }

    private Set<Node> getChildren(Node n) {
        Set<Node> ret = Sets.newHashSet();
        for (Edge e: edges) {
            if (e.parent == n) {
                ret.add(e.child);
            }
        }
        return ret;
    }

    public List<JobActivity> orderDepthFirst() {
        List<JobActivity> ret = Lists.newArrayList();
        for (Node n: orderNodesDepthFirst()) {
            ret.add(n.activity());
        }
        return ret;
    }

    private List<Node> orderNodesDepthFirst() {
        List<Node> visited = Lists.newArrayList();
        // Roots come from a hash set, so the order between separate chains is not fixed. Within a
        // chain, dependencies come before their dependents.
        for (Node root : getRootNodes()) {
            visit(root, visited);
        }
        return visited;

    }

    public void visit(Node n, List<Node> visited) {
        visit(n, visited, Sets.<Node>newHashSet());
    }

    /**
     * Post-order walk over dependencies. onPath holds the nodes entered during the current root's
     * walk. Reaching one of them again before it is in visited means the walk came round a cycle,
     * so an IllegalArgumentException is thrown. Example, with c needing b and b needing a:
     * visit(c) calls visit(b), which calls visit(a); a is added first, then b, then c.
     */
    private void visit(Node n, List<Node> visited, Set<Node> onPath) {
        if (visited.contains(n)) {
            return;
        }
        if (!onPath.add(n)) {
            throw new IllegalArgumentException( "Activity graph contains a directed cycle");
        }
        for (Node s : getParents(n)) {
            visit(s, visited, onPath);
        }
        if (visited.contains(n)) {
            throw new IllegalArgumentException( "Activity graph contains a directed cycle");
        }
        visited.add(n);
    }
}
