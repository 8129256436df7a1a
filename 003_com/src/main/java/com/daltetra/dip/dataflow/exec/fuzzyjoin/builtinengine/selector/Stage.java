/*
 * Passes pipeline nodes from an input queue to an output queue, either building
 * candidate-selection state or searching it. processInputs drains inputQueue: start and stop
 * signals are forwarded to outputQueue, and a start signal also reloads joinValues from the
 * pipeline's target record. Other nodes are built into a SelectionExecutor or searched in one,
 * depending on pipeline.isBuilding. Each node's nextAccessPoint is an index into
 * selectionExecutors. joinValues is null until the first start signal, so a start signal must come
 * before any data node.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors.CandidateSelectionAlgorithm;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors.SelectionExecutor;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors.SelectionExecutorFactory;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class Stage implements Comparable<Stage> {
    private final CandidateSelectorPipeline pipeline;
    /**
     * Positions in the target record's join values that this stage reads, kept in this order in
     * joinValues.
     */
    private final List<Integer> indexesJoinValues;
    private final List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDescs;
    private final CandidateSelectionAlgorithm candidateSelectionAlgorithm;
    public boolean waiting;

    /**
     * Replaced with a fresh list on every start signal; read by build and search for the nodes
     * that follow it.
     */
    protected List<String> joinValues;
    protected Queue<Node> inputQueue;
    /**
     * Final and never replaced, unlike inputQueue; signals and result nodes are added in the order
     * they are processed.
     */
    protected final Queue<Node> outputQueue;
    /**
     * Index 0 is the default executor created by the constructor; later indexes are created by
     * build, and each index is an access point stored in Node.nextAccessPoint.
     */
    protected final List<SelectionExecutor> selectionExecutors;
    public Stage nextStage;

    public Stage(CandidateSelectorPipeline pipeline, CandidateSelectionAlgorithm candidateSelectionAlgorithm,
            List<Integer> indexesJoinValues, List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> matchDescs) {
        this.waiting = true;
        this.pipeline = pipeline;
        this.candidateSelectionAlgorithm = candidateSelectionAlgorithm;
        this.indexesJoinValues = indexesJoinValues;
        this.matchDescs = matchDescs;
        this.inputQueue = new LinkedList<>();
        this.outputQueue = new LinkedList<>();
        this.selectionExecutors = new ArrayList<>();
        makeNewSelectionExecutor(); // make default selection executor
    }

    @Override
    public int compareTo(Stage otherStage) {
        // order by selection algorithm
        return this.candidateSelectionAlgorithm.compareTo(otherStage.candidateSelectionAlgorithm);
    }

    /**
     * Loops until inputQueue is empty, so one call handles every node queued before and during the
     * call.
     */
    public void processInputs() {
        while (!inputQueue.isEmpty()) {
            Node inputNode = inputQueue.poll();

            if (inputNode == null) {
                // the queue may hold null entries
                continue;
            }

            // Signals are checked before isBuilding, so they are forwarded in both build and
            // search modes.
            if (inputNode.isStartSignal()) {
                // Join values are loaded before the signal is forwarded, so the data nodes after
                // this signal use the new target's values.
                initializeJoinValues();
                write(inputNode);
            } else if (inputNode.isStopSignal()) {
                write(inputNode);
            } else if (pipeline.isBuilding) {
                build(inputNode);
            } else {
                search(inputNode);
            }
        }
    }

    private void write(Node node) {
        outputQueue.add(node);
    }

    /**
     * Example: indexes [2, 0] give joinValues [target join value 2, target join value 0].
     */
    private void initializeJoinValues() {
        joinValues = new ArrayList<>();
        for (Integer idxJoinValue : indexesJoinValues) {
            joinValues.add(pipeline.target.getJoinValue(idxJoinValue));
        }
    }

    /**
     * Returns the index of the executor just added; after the constructor the list holds one
     * executor, so the first call from build returns 1.
     */
    private int makeNewSelectionExecutor() {
        selectionExecutors.add(SelectionExecutorFactory.getSelectionExecutor(candidateSelectionAlgorithm,
                matchDescs));
        return selectionExecutors.size() - 1;
    }

    /**
     * An unchained node gets a new executor, and that executor's index becomes its access point; a
     * chained node keeps the access point it already carries.
     */
    private void build(Node inputNode) {
        if (!inputNode.isChained()) {
            // assume node is from another tree
            inputNode.nextAccessPoint = makeNewSelectionExecutor();
        }

        SelectionExecutor selectionExecutor = selectionExecutors.get(inputNode.nextAccessPoint);
        // Every node returned by addJoinValues is written, in the order returned; the input node
        // itself is not forwarded.
        for (Node outputNode : selectionExecutor.addJoinValues(joinValues)) {
            write(outputNode);
        }
    }

    /**
     * Appends every node the executor at the input node's access point finds valid for the current
     * joinValues; the input node is not forwarded.
     */
    private void search(Node inputNode) {
        outputQueue.addAll(getValidNodes(inputNode.nextAccessPoint));
    }

    private List<Node> getValidNodes(int accessPoint) {
        return selectionExecutors.get(accessPoint).searchValidNodes(joinValues);
    }

    @Override
    public String toString() {
        return "Stage{" +
                "candidateSelectionAlgorithm=" + candidateSelectionAlgorithm +
                ", indexesJoinValues=" + indexesJoinValues +
                '}';
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.recipe.fuzzyjoin.builtin.selector");
}
