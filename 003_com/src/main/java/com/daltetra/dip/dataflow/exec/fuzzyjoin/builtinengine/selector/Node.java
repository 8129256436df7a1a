package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector;

/**
 * A node is a state shared between stages handled by a pipeline
 */
public class Node {

    /**
     * Values of 0 and above are block positions in CandidateBlocksContainer, where 0 is the
     * default block created first. Negative values are markers.
     */
    private static final int DEFAULT_ACCESS_POINT = 0; // 0 means accessing default block of node without candidates
    private static final int TBI_ACCESS_POINT = -1;    // -1 means node's block is 'to be initialised'
    private static final int START_ACCESS_POINT = -2;  // -2 means node's block is starting signal
    private static final int STOP_ACCESS_POINT = -3;   // -3 means node's block is stop signal
    /**
     * This is assigned by CandidateBlocksContainer.addCandidate when a node gets its own block.
     */
    int nextAccessPoint;

    public Node() {
        nextAccessPoint = TBI_ACCESS_POINT;
    }

    public Node(final int nextAccessPoint) {
        this.nextAccessPoint = nextAccessPoint;
    }

    /**
     * @return a new default node which does not handle join value
     */
    public static Node newDefaultNode() {
        return new Node(DEFAULT_ACCESS_POINT);
    }

    /**
     * @return a new start signal node to indicate start of pipeline process
     */
    public static Node newStartSignal() {
        return new Node(START_ACCESS_POINT);
    }

    /**
     * @return a new stop signal node to indicate end of pipeline process
     */
    public static Node newStopSignal() {
        return new Node(STOP_ACCESS_POINT);
    }

    /**
     * @return true if the node is initialized or handle join value
     */
    public boolean isChained() {
        // By this rule, default nodes, start signals and nodes with an assigned block all count as
        // chained. Only TBI nodes and stop signals do not.
        return !isUnitilialized() && !isStopSignal();
    }

    /**
     * @return true if the node is not initialized
     */
    public boolean isUnitilialized() {
        return nextAccessPoint == TBI_ACCESS_POINT;
    }

    /**
     * @return true if the node is not tied to a join value
     */
    public boolean isDefault() {
        return nextAccessPoint == DEFAULT_ACCESS_POINT;
    }

    /**
     * @return true if the node is a stop signal
     */
    public boolean isStopSignal() {
        return nextAccessPoint == STOP_ACCESS_POINT;
    }

    /**
     * @return true if the node is a start signal
     */
    public boolean isStartSignal() {
        return nextAccessPoint == START_ACCESS_POINT;
    }

    private String typeAsString() {
        switch (nextAccessPoint) {
            case TBI_ACCESS_POINT:
                return "TBI";
            case DEFAULT_ACCESS_POINT:
                return "DEFAULT";
            case START_ACCESS_POINT:
                return "START";
            case STOP_ACCESS_POINT:
                return "STOP";
            default:
                // Any other value is a block position of 1 or more.
                return "INITIALIZED";
        }
    }

    @Override
    public String toString() {
        return "Node [" + typeAsString() + "]{" +
                "nextAccessPoint=" + nextAccessPoint +
                '}';
    }
}
