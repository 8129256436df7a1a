/*
 * Builds a chain of selection stages from the join's matching conditions, then indexes the
 * reference records by running each one through that chain in building mode and filing it into the
 * candidate block of every node that comes out. A query later runs the same chain in non-building
 * mode, and the blocks of its output nodes are merged into its candidate list. All runs share the
 * target and isBuilding fields and the stage queues, so one run must finish before the next
 * begins. The constructor does all indexing, so selectCandidates only reads blocks that already
 * exist.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.FuzzyJoinRecords;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.Record;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors.CandidateSelectionAlgorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Orchestrates candidate selection for a given reference set (initialized in constructor)
 * This class handles both the preprocessing phase needed to initialize the stages and
 * selects candidates for a given target.
 */
public class CandidateSelectorPipeline {

    /**
     * Set by executePipeline before any stage runs; they hold the mode and record of the current
     * run for the stages built with this pipeline.
     */
    public boolean isBuilding;
    public Record target;

    private final List<Stage> stages;
    private final CandidateBlocksContainer candidateBlocksContainer = new CandidateBlocksContainer();

    /**
     * Creates a new {@link CandidateSelectorPipeline} that will allow to select candidates for targets.
     *
     * @param matchingConditions Describes the matching conditions that will be performed
     * @param referenceRecords   The records that will be used as candidates
     * @param debugMode          If {@code true}, a single dummy stage is used instead of the selection stages
     * @throws Exception
     */
    public CandidateSelectorPipeline(final FuzzyJoinRecipePayloadParams.JoinDesc matchingConditions, final FuzzyJoinRecords referenceRecords, final boolean debugMode) throws Exception {
        // Stages must exist before population, because each reference record is indexed by running
        // it through them.
        stages = buildStages(matchingConditions, debugMode);

        populateWithCandidates(referenceRecords);
    }

    /**
     * Fetches all candidates from all stages that match the target.
     *
     * @return a list of candidates to match against the target.
     */
    public List<Record> selectCandidates(final Record query) {
        Set<Record> candidates = new HashSet<>();

        // Not building mode: the output nodes only point at blocks filled during construction, and
        // no new block is created.
        for (Node outputNode : executePipeline(query, false)) {
            candidates.addAll(candidateBlocksContainer.getBlockOfCandidates(outputNode));
        }

        // The set drops a record reached through several output nodes, by Record's equals and
        // hashCode; the list order is not kept.
        return new ArrayList<>(candidates);
    }

    /**
     * The default node sits between start and stop signals and carries access point 0, so its
     * records end up in the always present first block.
     */
    private void writeToInput() {
        Queue<Node> input = stages.get(0).inputQueue;
        input.add(Node.newStartSignal());
        input.add(Node.newDefaultNode());
        input.add(Node.newStopSignal());
    }

    private List<Node> readFromOutput() {
        List<Node> validNodes = new ArrayList<>();
        Queue<Node> output = stages.get(stages.size() - 1).outputQueue;

        // Null and start nodes are skipped, so the loop relies on a stop signal reaching the last
        // output queue to end.
        while (true) {
            Node node = output.poll();

            if (node == null || node.isStartSignal()) {
                continue;
            } else if (node.isStopSignal()) {
                break;
            }

            validNodes.add(node);
        }

        return validNodes;
    }

    private List<Stage> buildStages(final FuzzyJoinRecipePayloadParams.JoinDesc joinDesc, final boolean debugMode) {
        List<Stage> ret = new ArrayList<>();
        List<FuzzyJoinRecipePayloadParams.MatchingCondition> matchingConditions = joinDesc.on;

        Map<CandidateSelectionAlgorithm, List<Integer>> indexOfJoinValueByCandidateSelectionAlgo = mapInstancesToJoinValues(matchingConditions);

        for (Map.Entry<CandidateSelectionAlgorithm, List<Integer>> entry : indexOfJoinValueByCandidateSelectionAlgo.entrySet()) {
            CandidateSelectionAlgorithm candidateSelectionAlgorithm = entry.getKey();
            List<Integer> indexesJoinValues = entry.getValue();

            // Example: if conditions 0 and 2 map to an algorithm with multiple join values, one
            // stage gets indexes [0, 2]; otherwise each of them gets its own stage.
            if (candidateSelectionAlgorithm.hasMultipleJoinValues()) {
                List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> listOfMatchDesc = new ArrayList<>();
                for (Integer integer : indexesJoinValues) {
                    int idxJoinValue = integer;
                    listOfMatchDesc.add(matchingConditions.get(idxJoinValue).fuzzyMatchDesc);
                }
                ret.add(new Stage(this, candidateSelectionAlgorithm, indexesJoinValues, listOfMatchDesc));
            } else { // Single join value
                for (Integer idxJoinValue : indexesJoinValues) {
                    List<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc> listOfMatchDesc = Collections.singletonList(matchingConditions.get(idxJoinValue).fuzzyMatchDesc);
                    ret.add(new Stage(this, candidateSelectionAlgorithm, Collections.singletonList(idxJoinValue), listOfMatchDesc));
                }
            }
        }

        // With no stage built, or in debug mode, every stage built above is replaced by one
        // unchained DUMMY stage with no join values.
        if (!ret.isEmpty() && !debugMode) {
            // The sort fixes the stage order using Stage's own ordering, since the HashMap gives
            // its entries in no set order.
            Collections.sort(ret);
            chain(ret);
        } else {
            ret = Collections.singletonList(new Stage(this, CandidateSelectionAlgorithm.DUMMY, new ArrayList<Integer>(), new ArrayList<FuzzyJoinRecipePayloadParams.FuzzyMatchDesc>()));
        }

        return ret;
    }

    private List<Node> executePipeline(final Record target, final boolean isBuilding) {
        this.target = target;
        this.isBuilding = isBuilding;
        writeToInput();

        for (Stage stage : stages) {
            stage.processInputs();
        }

        return readFromOutput();
    }

    private Map<CandidateSelectionAlgorithm, List<Integer>> mapInstancesToJoinValues(final List<FuzzyJoinRecipePayloadParams.MatchingCondition> matchingConditions) {
        Map<CandidateSelectionAlgorithm, List<Integer>> selectionExecutorToIndexOfJoinValue = new HashMap<>();

        for (int idxJoinValue = 0; idxJoinValue < matchingConditions.size(); idxJoinValue++) {
            FuzzyJoinRecipePayloadParams.MatchingCondition condition = matchingConditions.get(idxJoinValue);
            // One condition can map to several algorithms, so its index may appear under several
            // keys; each list holds indexes in ascending order.
            List<CandidateSelectionAlgorithm> candidateSelectionAlgorithms = condition.fuzzyMatchDesc.distanceType.getCandidateSelectionAlgorithms();

            for (CandidateSelectionAlgorithm candidateSelectionAlgorithm : candidateSelectionAlgorithms) {
                if (!selectionExecutorToIndexOfJoinValue.containsKey(candidateSelectionAlgorithm)) {
                    selectionExecutorToIndexOfJoinValue.put(candidateSelectionAlgorithm, new ArrayList<Integer>());
                }
                selectionExecutorToIndexOfJoinValue.get(candidateSelectionAlgorithm).add(idxJoinValue);
            }
        }

        return selectionExecutorToIndexOfJoinValue;
    }

    private static void chain(final List<Stage> stages) {
        for (int i = 1; i < stages.size(); i++) {
            // Stage 0 keeps its own input queue, which writeToInput fills; each later stage reads
            // what the stage before it wrote.
            stages.get(i).inputQueue = stages.get(i - 1).outputQueue;
        }
    }

    private void populateWithCandidates(final FuzzyJoinRecords referenceRecords) throws Exception {
        // try-with-resources closes the records iterator even if indexing a record throws.
        try (FuzzyJoinRecords.RecordsIterator candidateIterator = referenceRecords.iterator()) {
            while (candidateIterator.hasNext()) {
                Record candidate = candidateIterator.next();
                addCandidate(candidate);
            }
        }
    }

    /**
     * Adds a candidate to be selected when selecting candidates for records
     *
     * @param candidate
     */
    private void addCandidate(final Record candidate) {
        // A record can come out of several nodes and is then added to each of their blocks; an
        // unchained node first gets a fresh block.
        List<Node> nodes = executePipeline(candidate, true);

        for (Node outputNode : nodes) {
            candidateBlocksContainer.addCandidate(candidate, outputNode);
        }
    }
}
