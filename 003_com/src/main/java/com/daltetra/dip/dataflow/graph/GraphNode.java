/*
 * Base of flow graph nodes, each keeping ordered lists of predecessor and successor edges, where
 * an edge is a node plus a role name. Edges are one-directional, so linking two nodes both ways
 * needs a call on each node.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.AnyLoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class GraphNode {
	public abstract String getFullId();
	public String getRef(String contextProjectKey) {
		// Parses the full id as a location and renders it relative to the given project key.
		return AnyLoc.resolveFull(getFullId()).getSmartName(contextProjectKey);
	}

	public static class AnchoredTypedGraphEdge {
		GraphNode node;
		String role;
		
		public AnchoredTypedGraphEdge() { }
		
		public AnchoredTypedGraphEdge(GraphNode node, String role) {
			this.node = node;
			this.role = role;
		}
	}

	protected List<AnchoredTypedGraphEdge> predecessors  = new ArrayList<>();
	protected List<AnchoredTypedGraphEdge> successors    = new ArrayList<>();
	
	public List<? extends GraphNode> getPredecessors() {
		// Returns a fresh read-only snapshot of the nodes without their roles; later edge changes
		// do not show in it.
		return Collections.unmodifiableList(predecessors.stream().map(x -> x.node).collect(Collectors.toList()));
	}
	
	public List<? extends GraphNode> getSuccessors() {
		return Collections.unmodifiableList(successors.stream().map(x -> x.node).collect(Collectors.toList()));
	}

	public <N extends GraphNode> void addPredecessor(N p, String roleName) {
		predecessors.add(new AnchoredTypedGraphEdge(p, roleName));
	}

	public void clearPredecessors() {
		predecessors = new ArrayList<>();
	}
	
	public void addSuccessor(GraphNode s, String roleName) {
		successors.add(new AnchoredTypedGraphEdge(s, roleName));
	}
	
	public void clearSuccessors() {
		successors = new ArrayList<>();
	}

	public abstract String getGraphId();
}
