/*
 * Puts every record into one shared node, so each stored record becomes a candidate for every
 * query. Adding and searching both return that same node and ignore the join values.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.Node;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of SelectionExecutor returning a single dummy node.
 * Used to perform comparison of all-to-all records.
 */
public class DummySelectionExecutor extends SelectionExecutor {

    /**
     * Created once per executor; because both methods hand back this instance, all added records
     * collect on it.
     */
    private Node dummyNode = Node.newDefaultNode();

    public DummySelectionExecutor(List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDesc) {
        super(matchDesc);
    }

    @Override
    public List<Node> searchValidNodes(List<String> joinValues) {
        // The join values are never read, so any list is accepted, even an empty one. The returned
        // list is immutable.
        return Collections.singletonList(dummyNode);
    }

    @Override
    public List<Node> addJoinValues(List<String> joinValues) {
        return Collections.singletonList(dummyNode);
    }

}
