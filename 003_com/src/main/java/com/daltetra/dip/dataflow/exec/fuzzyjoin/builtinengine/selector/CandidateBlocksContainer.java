package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all candidate blocks (blocks created from similar records)
 */
class CandidateBlocksContainer {

    /**
     * A block's position in this list is the nextAccessPoint of the nodes that reach it. Position
     * 0 is the default block.
     */
    private final List<List<Record>> blocks = new ArrayList<>();

    /**
     * Create container and add a first block, reached by default nodes.
     * This block remains available for the duration of the process and
     * prevents (c.f. {@link Node#isChained()}) wrong chaining of blocks.
     */
    public CandidateBlocksContainer() {
        // Adding first block which will receive all records of default nodes
        blocks.add(new ArrayList<Record>());
    }

    /**
     * Returns true if the key corresponds to an existing block.
     *
     * @param idxBlock
     * @return
     */
    public boolean isBlock(final int idxBlock) {
        return 0 <= idxBlock && idxBlock < blocks.size();
    }

    /**
     * @param node
     * @return the block of candidate records associated to the given node.
     */
    public List<Record> getBlockOfCandidates(final Node node) {
        // This rejects the negative marker values (TBI, start, stop) as well as unknown positions.
        if (!isBlock(node.nextAccessPoint)) {
            throw new IndexOutOfBoundsException("Block does not exist");
        }
        return blocks.get(node.nextAccessPoint);
    }

    /**
     * Adds the candidate to an existing block or creates one
     * for the node if it was not previously chained.
     *
     * @param candidate
     * @param node
     */
    public void addCandidate(final Record candidate, final Node node) {
        // Creating new block for this candidate
        if (!node.isChained()) {
            // The new block's id is its position. Storing it on the node lets every later
            // candidate reaching this node land in the same block.
            node.nextAccessPoint = blocks.size();
            blocks.add(new ArrayList<Record>());
        }
        blocks.get(node.nextAccessPoint).add(candidate);
    }

}
