/*
 * Base for flow graph nodes that run, whose edges lead to computables. It offers its predecessors
 * as sources and its successors as targets, as plain lists, as lists with roles, or as maps keyed
 * by full id. It also has checks that enforce a single source or target before reading it.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FlowRunnable extends GraphNode {
	public abstract String getProjectKey();
	public abstract String getName();
	public abstract String getType();
	public abstract String getId();

	/**
	 * Each call builds a new list in edge order; the cast assumes every predecessor is a
	 * computable, and the assert is checked only when assertions are enabled.
	 */
	public List<FlowComputable> getSources() {
		List<FlowComputable> ret = new ArrayList<>(predecessors.size());
		for (GraphNode p : getPredecessors()) {
			assert(p instanceof FlowComputable);
			ret.add((FlowComputable) p);
		}
		return ret;
	}

	public List<FlowComputable> getTargets() {
		List<FlowComputable> ret = new ArrayList<FlowComputable>(successors.size());
		for (GraphNode s : getSuccessors()) {
			assert(s instanceof FlowComputable);
			ret.add((FlowComputable) s);
		}
		return ret;
	}

	public List<FlowComputable.FlowComputableWithRole> getSourcesWithRoles() {
		List<FlowComputable.FlowComputableWithRole> ret = new ArrayList<FlowComputable.FlowComputableWithRole>(predecessors.size());
		// Reads the edge list directly so that each edge's role stays next to its node.
		for (AnchoredTypedGraphEdge p : predecessors) {
			assert(p.node instanceof FlowComputable);
			ret.add(new FlowComputable.FlowComputableWithRole((FlowComputable) p.node, p.role));
		}
		return ret;
	}

	public List<FlowComputable.FlowComputableWithRole> getTargetsWithRoles() {
		List<FlowComputable.FlowComputableWithRole> ret = new ArrayList<FlowComputable.FlowComputableWithRole>(successors.size());
		for (AnchoredTypedGraphEdge s : successors) {
			assert(s.node instanceof FlowComputable);
			ret.add(new FlowComputable.FlowComputableWithRole((FlowComputable) s.node, s.role));
		}
		return ret;
	}

	public Map<String, FlowComputable> getSourcesMap() {
		// Keys are full ids, so two edges to the same computable, for example under two roles,
		// collapse into one entry, with the later edge winning.
		Map<String, FlowComputable> ret = new HashMap<String, FlowComputable>();
		for (GraphNode p : getPredecessors()) {
			assert(p instanceof FlowComputable);
			FlowComputable fc = (FlowComputable) p;
			ret.put(fc.getFullId(), fc);
		}
		return Collections.unmodifiableMap(ret);
	}

	public Map<String, FlowComputable> getTargetsMap() {
		Map<String, FlowComputable> ret = new HashMap<String, FlowComputable>();
		for (GraphNode s : getSuccessors()) {
			assert(s instanceof FlowComputable);
			FlowComputable fc = (FlowComputable) s;
			ret.put(fc.getFullId(), fc);
		}
		return Collections.unmodifiableMap(ret);
	}

	public void validateExactly1Source() {
		// Zero sources and several sources get separate messages, and the second reports the
		// count, for example "has 3".
		if (getPredecessors().size() == 0)
			throw ErrorContext.iae("Recipe needs one source, but has none");
		if (getPredecessors().size() > 1)
			throw ErrorContext.iaef("Recipe needs one source, but has %s", getPredecessors().size());
	}

	public void validateExactly1Target() {
		if (getSuccessors().size() == 0)
			throw ErrorContext.iae("Recipe needs one target, but has none");
		if (getSuccessors().size() > 1)
			throw ErrorContext.iaef("Recipe needs one target, but has %s", getSuccessors().size());
	}

	public String getSingleSourceId() {
		// Throws before reading, so get(0) is reached only when there is exactly one source.
		validateExactly1Source();
		return getPredecessors().get(0).getFullId();
	}
	
	public String getSingleTargetName() {
		validateExactly1Target();
		return getSuccessors().get(0).getFullId();
	}
}
