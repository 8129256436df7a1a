package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.Node;

import java.util.Arrays;
import java.util.List;

/**
 * Selection Executors are used by Selector.
 * Essentially, they allow to put a series of join values in the search structure (.addJoinValues),
 * or retrieve the nodes that a given series of join values may belong (.searchValidNodes) to,
 * with respect to the search structure at the moment of the call.
 * A generic SelectionExecutor is linked to a series of MatchDescriptor.
 */
public abstract class SelectionExecutor {

    /**
     * Index i of every joinValues list pairs with descriptor i. The size of this list fixes how
     * many values each executor reads.
     */
    protected final List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDesc;

    public SelectionExecutor(List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDesc) {
        this.matchDesc = matchDesc;
    }


    /**
     * Add the given values to the search structure.
     *
     * @param joinValues   List of matched values
     * @return             List of nodes which members should be associated with that list
     */
    public abstract List<Node> addJoinValues(List<String> joinValues);

    /**
     * Add the given values to the search structure.
     *
     * @param joinValues   Variable length list of matched values
     * @return             List of nodes which members should be associated with that list
     */
    public List<Node> addJoinValues(String... joinValues) {
        // Arrays.asList wraps the varargs array, so subclasses receive a fixed-size list.
        return addJoinValues(Arrays.asList(joinValues));
    }

    /**
     * Return a list of nodes possibly associated to the given list of join values.
     * Nodes returned from this operation must be considered immutable:
     * they have been linked with one or more list of values
     * higher in the search structure.
     *
     * @param   joinValues List of values to search
     * @return  List of nodes with potentially good results
     */
    public abstract List<Node> searchValidNodes(List<String> joinValues);

}
