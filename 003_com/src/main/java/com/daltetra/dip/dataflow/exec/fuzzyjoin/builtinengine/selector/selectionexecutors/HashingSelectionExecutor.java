package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of SelectionExecutor hashing the strings values and using identifier equality
 * to retrieve or create the nodes holding final result.
 * Used to perform selection in an Exact/Hash algorithm
 * TODO : a SparseArray would be MUCH better
 */
public class HashingSelectionExecutor extends SelectionExecutor {

    /* No hopscotch in java. We store pointers into an array
     * Maybe we should use some open addressing scheme. We rely on a 'good' hash function from String,
     * and assume there is little conflicts between the different hash generators */
    public static final int EFFICIENCY_FACTOR = 10;
    private final Node buckets[][];
    private final int nJoinValues;

    public HashingSelectionExecutor(List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDesc) {
        super(matchDesc);
        this.nJoinValues = matchDesc.size();
        // One row per join value, each with 10 * n slots. With 3 join values this is a 3 x 30
        // table.
        buckets = new Node[nJoinValues][EFFICIENCY_FACTOR * nJoinValues];
    }

    @Override
    public List<Node> addJoinValues(List<String> joinValues) {
        return getNodes(joinValues, true);
    }

    @Override
    public List<Node> searchValidNodes(List<String> joinValues) {
        return getNodes(joinValues, false);
    }

    /**
     * Return a list of nodes given a list of join values.
     * If create is true, we always return a node (assume it is put into the search space).
     * If create is false, we return only existing nodes.
     * @param joinValues
     * @param create if true, the list will contain the nodes created
     * @return list of nodes found or created
     */
    private List<Node> getNodes(List<String> joinValues, boolean create) {
        List<Node> out = new ArrayList<>();
        // joinValues must hold at least one entry per match descriptor. Entries beyond that count
        // are ignored.
        for (int i = 0; i < nJoinValues; i++) {
            String joinValue = joinValues.get(i);
            // A null value gets no node, so the returned list can be shorter than the number of
            // join values.
            if(joinValue == null) {
                continue;
            }
            // The remainder is taken before abs, so the index stays in [0, 10n). Values whose
            // hashes fall in the same slot share one node, so a node groups colliding values as
            // well as equal ones.
            int hashIndex = Math.abs(joinValue.hashCode() % (EFFICIENCY_FACTOR * nJoinValues));
            Node foundNode = buckets[i][hashIndex];
            if(foundNode == null) {
                if(create) {
                    Node newNode = new Node();
                    buckets[i][hashIndex] = newNode;
                    out.add(newNode);
                }
                else {
                    // we do nothing, we do not add the null node to the output list
                    continue;
                }
            }
            else {
                out.add(foundNode);
            }
        }
        return out;
    }
}
