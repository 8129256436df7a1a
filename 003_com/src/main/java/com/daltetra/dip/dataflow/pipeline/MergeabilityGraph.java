package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph of job activities, used to determine which activities can be merged into pipelines.
 * See {@link Node} for the nuance between "canMerge" and "canStart"
 */
public class MergeabilityGraph {
    private RecipePipelineHelper.PipelineType pipelineType;
    
    /**
     * Selects which flag of the evaluator result checkElement reads: a target reads `start`, a
     * non-target reads `merge`.
     */
    enum ElementType {
        CAN_BE_PIPELINE_TARGET,
        CAN_BE_PIPELINE_NON_TARGET_ELEMENT
    }
    
    public class Node {
        private final JobActivity activity;
        private final int no;
        /**
         * Null means not evaluated yet. Each flag is cached after its first call, so the evaluator
         * runs at most once per node and element type.
         */
        private Boolean canMerge;
        private Boolean canStart;

        public Node(JobActivity activity, int no) {
            this.activity = activity;
            this.no = no;
        }

        public JobActivity activity() {
            return activity;
        }

        public String id() {
            return activity.id();
        }

        public int no() {
            return no;
        }

        /**
         * @return true if this {@link Node} can handle non-target elements (i.e. not the last) in a merge. True does not mean 
         * you can add any elements to the merge. It depends of course on the compatibility with the other merged elements.
         * @throws DKUSecurityException
         */
        boolean canMerge() throws DKUSecurityException {
            if (canMerge == null) {
                canMerge = checkElement(ElementType.CAN_BE_PIPELINE_NON_TARGET_ELEMENT, pipelineType);
            }
            return canMerge;
        }
        
        /**
         * @return true if this {@link Node} can handle target (i.e. last-before-merge) elements in a merge. True does not 
         * mean you can add any elements to the merge. It only means you can start a merge (i.e. include any compatible elements)
         * @throws DKUSecurityException
         */
        boolean canStart() throws DKUSecurityException {
            if (canStart == null) {
                canStart = checkElement(ElementType.CAN_BE_PIPELINE_TARGET, pipelineType);
            }
            return canStart;
        }

        private boolean checkElement(ElementType elementType, RecipePipelineHelper.PipelineType pipelineType) throws DKUSecurityException {
            PipelineabilityEvaluator.Pipelineability p = new PipelineabilityEvaluator(pipelineType).isPipelineable(activity, authCtx);
            
            boolean isCheckKO;
            String prefix;
            switch (elementType) {
            case CAN_BE_PIPELINE_TARGET:
                isCheckKO = !p.start;
                prefix = "start";
                break;
            case CAN_BE_PIPELINE_NON_TARGET_ELEMENT:
                isCheckKO = !p.merge;
                prefix = "merge";
                break;
            default:
                throw new IllegalStateException(String.format("Not managed element type: %s", elementType));
            }
            
            if (isCheckKO) {
                logger.infoV("item %s not %s-pipelineable: can't include", activity.id(), prefix);
                return false;
            }

            // Beyond the evaluator flags, every output of the subgraph must be a dataset. Any
            // other output type refuses the node in both roles.
            for (FlowComputable fc : activity.getSubgraph().getTargets()) {
                if (fc.getType() != FlowComputable.FCType.DATASET) {
                    logger.infoV("item %s, output %s not dataset: can't include", activity.id(), fc.getFullId());
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * The parent is a dependency of the child, so data flows from parent to child.
     */
    public class Edge {
        private final Node child;
        private final Node parent;
        /**
         * Set when a test rejected merging along this edge. Cleared when a merge touches either
         * end, so the edge is retried against the new sets.
         */
        private boolean knownToNotBePossible;
        
        Edge(Node parent, Node child) {
            this.parent = parent;
            this.child = child;
        }

        /**
         * @return {@code true} if the output of the parent node can be connected to the child output as a Pipeline.
         * Hint: this is false anyway for edges going from a node that can't merge.
         * @throws DKUSecurityException
         */
        boolean canMerge() throws DKUSecurityException {
            // The parent always ends up inside the merge as a non-target, so only it needs
            // canMerge. The child may be the last element, so canStart is enough for it.
            return parent.canMerge() && (child.canMerge() || child.canStart());
        }
    }
    
	private final List<Node> nodes = Lists.newArrayList();
	private final List<Edge> edges = Lists.newArrayList();
	/**
	 * Both maps are keyed by activity id and hold the same values: the node's index into nodes.
	 */
	private final Map<String, Integer> nodeNoById = Maps.newHashMap();
	private final Map<String, Integer> nodeNoByActivityId = Maps.newHashMap();
	private final AuthCtx authCtx;

	/**
	 * Create a new {@link MergeabilityGraph} from the activities reachable from the root activity.
	 * @param pipelineType the type of pipeline this {@link MergeabilityGraph} is built for
	 */
	MergeabilityGraph(AuthCtx authCtx, JobActivity rootActivity, RecipePipelineHelper.PipelineType pipelineType) {
	    this.authCtx = authCtx;
	    this.pipelineType = pipelineType;
		// Create and setup nodes
	    recFillNodes(rootActivity);

		// Create the edges
		for (Node n: nodes) {
			// Edges look up nodes by id, so every node must be registered before any edge is
			// built.
			fillEdges(n);
		}
	}
	
	/**
	 * Tests whether a set of activities can be run as a single pipeline.
	 * Returns null if so, otherwise the reason why not.
	 */
	public interface SetPipelineabilityTest {
		String canBePipelined(Set<JobActivity> activities) throws IOException;
	}
	
	/**
	 * Tests whether a set of activities can be merged with additional activities, given all current candidates.
	 * Returns null if so, otherwise the reason why not.
	 */
	public interface SetMergeabilityTest {
		String canBeMerged(Set<JobActivity> activities, Set<JobActivity> additions, List<Set<JobActivity>> allActivities);
	}
	
	@VisibleForTesting
	SetMergeabilityTest getAcyclicityTest() {
	    return new AcyclicityTest();
	}

	private List<String> mapToIds(Collection<Node> nodes) {
		List<String> ret = Lists.newArrayList();
		for (Node node: nodes) {
			ret.add(node.id());
		}
		return ret;
	}
	private List<String> flatMapToIds(Collection<Set<Node>> nodes) {
		List<String> ret = Lists.newArrayList();
		for (Set<Node> set: nodes) {
			for (Node node: set) {
				ret.add(node.id());
			}
		}
		return ret;
	}
	
	/**
	 * Returns a partition: every node appears exactly once, either in a merged component or as a
	 * singleton. Activities without a subgraph never appear. Null test sets count as empty.
	 */
	public List<Set<JobActivity>> merge(Set<SetPipelineabilityTest> pipelineabilityTests, Set<SetMergeabilityTest> mergeabilityTests) throws IOException, DKUSecurityException {
		Set<SetPipelineabilityTest> allPipelineabilityTests = Sets.newHashSet();
		if (pipelineabilityTests != null) {
			allPipelineabilityTests.addAll(pipelineabilityTests); 
		}
		
		Set<SetMergeabilityTest> allMergeabilityTests = Sets.newHashSet();
		if (mergeabilityTests != null) {
			allMergeabilityTests.addAll(mergeabilityTests); 
		}
		
		// The acyclicity check always runs. AcyclicityTest does not override equals, so a caller's
		// own instance is a distinct element and both run.
		allMergeabilityTests.add(new AcyclicityTest());
		
		List<Set<JobActivity>> components = Lists.newArrayList();
		// This is a working copy. Ids are removed as components claim them, and whatever remains
		// becomes a singleton.
		Set<String> mergeableIds = Sets.newHashSet(nodeNoById.keySet());

		List<Set<Node>> mergeables = findMergeables(mergeableIds, allPipelineabilityTests, allMergeabilityTests);

		if (mergeables.isEmpty()) {
			logger.info("Nothing at all to merge");
		}

		for (Set<Node> component: mergeables) {
			logger.infoV("Found a component of size %d to convert to a pipeline, activities=%s", component.size(), Joiner.on(",").join(mapToIds(component)));
			
			Set<JobActivity> activities = Sets.newHashSet();
			for (Node n: component) {
				mergeableIds.remove(n.id());
				activities.add(n.activity());
			}
			components.add(activities);
		}
		if (mergeableIds.isEmpty()) {
			logger.info("No activities left unmerged");
		} else {
			logger.infoV("Activities left unmerged, singleton=%s", Joiner.on(",").join(mergeableIds));
		}
		for (String id: mergeableIds) {
			components.add(Sets.newHashSet(nodes.get(nodeNoById.get(id)).activity()));
		}
		return components;
	}

	private List<Set<Node>> findMergeables(Set<String> mergeableIds, Set<SetPipelineabilityTest> pipelineabilityTests, Set<SetMergeabilityTest> mergeabilityTests) throws IOException,
			DKUSecurityException {
		// Intermediate data structurations
		Map<String, List<Edge>> mergeableEdgesByChildId = Maps.newHashMap();
		Map<String, List<Edge>> mergeableEdgesByParentId = Maps.newHashMap();
		for (Edge e: edges) {
			// Keep only edges whose roles allow merging and whose two ends are still mergeable.
			// They are indexed by child id to grow candidates, and by parent id to clear flags
			// after a merge.
			if (!e.canMerge() || !mergeableIds.contains(e.child.id()) || !mergeableIds.contains(e.parent.id())) {
				continue;
			}
			if (!mergeableEdgesByChildId.containsKey(e.child.id())) {
				mergeableEdgesByChildId.put(e.child.id(), new ArrayList<>());
			}
			mergeableEdgesByChildId.get(e.child.id()).add(e);
			
			if(!mergeableEdgesByParentId.containsKey(e.parent.id())){
			    mergeableEdgesByParentId.put(e.parent.id(), new ArrayList<>());
			}
			mergeableEdgesByParentId.get(e.parent.id()).add(e);
		}

		List<Set<Node>> candidates = Lists.newArrayList();
		for (Node n: nodes) {
			// Only start-capable nodes seed candidates. Merge-only nodes can join later as
			// parents, but never form a component of their own.
			if (!mergeableIds.contains(n.id())) continue;
			// Start
			if (!n.canStart()) continue;
			
			candidates.add(Sets.newHashSet(n)); // Initial components is singleton
		}
		if (candidates.isEmpty()) {
			logger.info("No activity left to merge can start a pipeline");
			return candidates;
		}
		logger.infoV("Found %d activities that can start a pipeline: %s", candidates.size(), Joiner.on(",").join(flatMapToIds(candidates)));

		// Maximize the number of merges
		Edge e = findMerge(candidates, mergeableEdgesByChildId, pipelineabilityTests, mergeabilityTests);
		// Greedy loop. It terminates because each merge either adds a node not yet in any
		// candidate or removes one candidate from the list.
		while (e != null) {
			// add parent to the child's node
			Set<Node> childCandidate = findCandidate(e.child, candidates);
			Set<Node> parentCandidate = findCandidate(e.parent, candidates);
			
			// findMerge only tries edges whose child already sits in a candidate.
			assert childCandidate != null: "Child candidate cannot be null.";
			
			if (parentCandidate == null) {
				logger.infoV("Merge along edge from {%s} to %s", Joiner.on(",").join(mapToIds(childCandidate)), e.parent.id());
				// A parent not yet in any candidate joins alone.
				childCandidate.add(e.parent);
			} else {
				logger.infoV("Merge along edge from {%s} to {%s}", Joiner.on(",").join(mapToIds(childCandidate)), Joiner.on(",").join(mapToIds(parentCandidate)));
				// Otherwise the parent's whole candidate is absorbed and dropped from the list.
				childCandidate.addAll(parentCandidate);
				candidates.remove(parentCandidate);
			}
			
			// We merged, so the constraints have changed. Reactivate edges that were known to be not possible and now are
			for (Node node : childCandidate) {
			    String nodeId = node.id();
			    if (mergeableEdgesByChildId.containsKey(nodeId)) {
			        for (Edge edge : mergeableEdgesByChildId.get(nodeId)) {
	                    edge.knownToNotBePossible = false;
	                }
			    }
			    
			    if (mergeableEdgesByParentId.containsKey(nodeId)) {
	                for (Edge edge : mergeableEdgesByParentId.get(nodeId)) {
	                    edge.knownToNotBePossible = false;
	                }
	            }
			}
			
			e = findMerge(candidates, mergeableEdgesByChildId, pipelineabilityTests, mergeabilityTests);
		}
		
		return candidates;
	}

	private Set<Node> findCandidate(Node n, List<Set<Node>> candidates) {
		for (Set<Node> candidate: candidates) {
			if (candidate.contains(n)) {
				return candidate;
			}
		}
		return null;
	}
	
	private Edge findMerge(List<Set<Node>> candidates, Map<String, List<Edge>> mergeableEdgesByChildId, Set<SetPipelineabilityTest> pipelineabilityTests, Set<SetMergeabilityTest> mergeabilityTests) throws IOException {
		// Snapshot aligned by index with candidates. The whole list is passed to the mergeability
		// tests as the current state.
		List<Set<JobActivity>> candidatesActivities = Lists.newArrayList();
		for (Set<Node> candidate: candidates) {
			Set<JobActivity> candidateActivities = Sets.newHashSet();
			for (Node n: candidate) {
				candidateActivities.add(n.activity());
			}
			candidatesActivities.add(candidateActivities);
		}
	
		// for each component
		for (int i=0; i<candidates.size(); i++) {
			Set<Node> candidate = candidates.get(i);
			Set<JobActivity> candidateActivities = candidatesActivities.get(i);
			// for all potential node
			for (Node n: candidate) {
				if (!mergeableEdgesByChildId.containsKey(n.id())) {
					continue;
				}
				// for each edge from this node to its parents
				for (Edge e: mergeableEdgesByChildId.get(n.id())) {
				    if(e.knownToNotBePossible) {
				        continue;
				    }
					// check if the parent is in the same component? then go on for next one
					if (candidate.contains(e.parent)) {
						continue;
					}
					logger.infoV("Testing mergeable edge from %s to %s", e.child.id(), e.parent.id());
					
					// Is parent already part of a candidate?
					Set<Node> parentCandidate = findCandidate(e.parent, candidates);
					Set<Node> toMerge = Sets.newHashSet();
					if (parentCandidate != null) {
						toMerge.addAll(parentCandidate);
					} else {
						toMerge.add(e.parent);
					}
					Set<JobActivity> toMergeActivities = Sets.newHashSet();
					for (Node p: toMerge) {
						toMergeActivities.add(p.activity());
					}
					
					// apply each mergeability test
					boolean canMerge = true;
					for (SetMergeabilityTest mergeabilityTest: mergeabilityTests) {
						String message = mergeabilityTest.canBeMerged(candidateActivities, toMergeActivities, candidatesActivities);
						if (message != null) {
							logger.info(" > " + message);
							canMerge = false;
							// Flag the edge so later scans skip it until a merge touching it
							// clears the flag.
							e.knownToNotBePossible = true;
							break;
						}
					}
					
					// validate the merged pipeline itself
					Set<JobActivity> mergedPipelineActivities = Sets.newHashSet();
					mergedPipelineActivities.addAll(candidateActivities);
					mergedPipelineActivities.addAll(toMergeActivities);
					// apply each pipelineability test
					for (SetPipelineabilityTest pipelineabilityTest: pipelineabilityTests) {
						String message = pipelineabilityTest.canBePipelined(mergedPipelineActivities);
						if (message != null) {
							logger.info(" > " + message);
							canMerge = false;
							e.knownToNotBePossible = true;
							break;
						}
					}
					
					// The first edge passing every test wins. The scan follows HashSet iteration
					// over nodes with identity hashes, so when several merges are possible, which
					// one is taken is not fixed.
					if (canMerge) {
						return e;
					}
				}
			}
		}
		logger.info("No merge found");
		return null;
	}
	
	/**
	 * A merged component behaves as one node, so merging creates a cycle when some node outside
	 * both sets lies on a path between them. Example with A→B→C, merging {C} with {A}:
	 * dependencies of {C} are {A,B} and dependents of {A} are {B,C}. They share {B}, so the merge
	 * is rejected.
	 */
	protected class AcyclicityTest implements SetMergeabilityTest {
        private static final String WOULD_CREATE_A_CYCLE = "would create a cycle";

        @Override
        public String canBeMerged(Set<JobActivity> activities, Set<JobActivity> added, List<Set<JobActivity>> candidatesActivities) {
            Set<Node> activitiesNodes = Sets.newHashSet();
            Set<Node> addedNodes = Sets.newHashSet();
            for (JobActivity a : activities) {
                activitiesNodes.add(getForActivity(a));
            }
            for (JobActivity a : added) {
                addedNodes.add(getForActivity(a));
            }
    
            // No cycle now and intersection must be empty after the merge
            Set<Node> dependenciesAc = dependenciesOf(activitiesNodes);
            Set<Node> dependentsAd = dependentsOf(addedNodes);
            // A shared node here means a path from the added set back into the current set.
            if (!Sets.intersection(dependenciesAc, dependentsAd).isEmpty()) {
                return WOULD_CREATE_A_CYCLE;
            }
            Set<Node> dependenciesAd = dependenciesOf(addedNodes);
            Set<Node> dependentsAc = dependentsOf(activitiesNodes);
            // This checks the opposite direction: a path from the current set out to the added
            // set.
            if (!Sets.intersection(dependenciesAd, dependentsAc).isEmpty()) {
                return WOULD_CREATE_A_CYCLE;
            }
    
            // We need to make sure candidates don't create cycles
            // Candidates may not yet appear in dependentsAd, but adding to a merge a child of an element which we add creates a cycle
            Map<String, Set<Node>> idToCandidateNodes = Maps.newHashMap();
            for (Set<JobActivity> cA: candidatesActivities) {
                Set<Node> candidateNodes = Sets.newHashSet();
                for (JobActivity a: cA) {
                    candidateNodes.add(getForActivity(a));
                }
                for (Node n: candidateNodes) {
                    idToCandidateNodes.put(n.id(), candidateNodes);
                }
            }
            
            // For candidates containing a dependent, we also need to add their other nodes to the new dependentsAc
            Set<Node> additionalDependentsAc = Sets.newHashSet();
            for (Node n: dependentsAc) {
                if (idToCandidateNodes.containsKey(n.id())) {
                    additionalDependentsAc.addAll(idToCandidateNodes.get(n.id()));
                }
            }
            dependentsAc.addAll(additionalDependentsAc);
            
            // It is the same for the Ad side
            Set<Node> additionalDependentsAd = Sets.newHashSet();
            for (Node n: dependentsAd) {
                if (idToCandidateNodes.containsKey(n.id())) {
                    additionalDependentsAd.addAll(idToCandidateNodes.get(n.id()));
                }
            }
            dependentsAd.addAll(additionalDependentsAd);

            // Once again, intersection should have no match
            if (!Sets.intersection(dependenciesAc, additionalDependentsAd).isEmpty()) {
                return WOULD_CREATE_A_CYCLE;
            }
            if (!Sets.intersection(dependenciesAd, additionalDependentsAc).isEmpty()) {
                return WOULD_CREATE_A_CYCLE;
            }
            
            return null;
        }

        private Node getForActivity(JobActivity a) {
            // The activity must be registered as a node. Otherwise the lookup yields null and
            // unboxing throws.
            return nodes.get(nodeNoByActivityId.get(a.id()));
        }

        /**
         * Returns the transitive ancestors, excluding the input set. It iterates to a fixpoint,
         * and each round rescans every edge.
         */
        private Set<Node> dependenciesOf(Set<Node> candidate) {
            Set<Node> dependencies = Sets.newHashSet(candidate);
            Set<Node> addition = getParents(dependencies);
            while (!addition.isEmpty()) {
                dependencies.addAll(addition);
                addition = getParents(dependencies);
            }
            dependencies.removeAll(candidate);
            return dependencies;
        }
        
        /**
         * Returns the transitive descendants, excluding the input set. It uses the same fixpoint
         * scan as dependenciesOf.
         */
        private Set<Node> dependentsOf(Set<Node> candidate) {
            Set<Node> dependents = Sets.newHashSet(candidate);
            Set<Node> addition = getChildren(dependents);
            while (!addition.isEmpty()) {
                dependents.addAll(addition);
                addition = getChildren(dependents);
            }
            dependents.removeAll(candidate);
            return dependents;
        }
        
        private Set<Node> getParents(Set<Node> set) {
            Set<Node> parents = Sets.newHashSet();
            for (Edge e: edges) {
                if (set.contains(e.child) && !set.contains(e.parent)) {
                    parents.add(e.parent);
                }
            }
            return parents;
        }
        
        private Set<Node> getChildren(Set<Node> set) {
            Set<Node> children = Sets.newHashSet();
            for (Edge e: edges) {
                if (set.contains(e.parent) && !set.contains(e.child)) {
                    children.add(e.child);
                }
            }
            return children;
        }
    }
	
	private void fillEdges(Node n) {
		JobActivity a = n.activity();
		// per dependency
		for (JobActivity dep: a.dependencies) {
		    // search by a.id
			Integer depNo = nodeNoById.get(dep.id());
			if (depNo == null) {
				continue;
			}
			Node s = nodes.get(depNo);
			edges.add(new Edge(s, n));
		}	
	}
	
	private void recFillNodes(JobActivity a) {
		// Activities without a subgraph get no node, but their dependencies are still visited.
		if (a.getSubgraph() != null) {
			// The node number is its position in nodes, and both maps use it as the index.
			Node n = new Node(a, nodes.size());
			// Shared dependencies are reached more than once. The first visit already recursed,
			// and the fresh Node is discarded without changing nodes.size().
			if (nodeNoById.containsKey(n.id())) return;
			nodes.add(n);
			nodeNoById.put(n.id(), n.no());
			nodeNoByActivityId.put(a.id(), n.no());
		}
		for (JobActivity dep: a.dependencies) {
			recFillNodes(dep);
		}
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.flow.mergeability");
}
