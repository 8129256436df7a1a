package com.daltetra.dip.dataflow.exec;

import java.util.List;

/** Interface which indicates we can run other parts of a flow and execute them along */
public interface WithAdditionalRunnables {
    /**
     * Runnables to execute along with the one implementing this.
     */
    List<FlowRunnable> getRunnables();
}
