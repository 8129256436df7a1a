/*
 * Adapts a LabelingTask into a FlowRunnable graph node. Id, name and project key come from the
 * wrapped task, the type is the fixed string "labeling", and GraphIds derives the graph id from
 * this node.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.labeling.LabelingTask;

public class FlowLabelingTask extends FlowRunnable {

    private LabelingTask labelingTask;

    public FlowLabelingTask(LabelingTask labelingTask) {
        this.labelingTask = labelingTask;
    }

    @Override
    public String getId() {
        return labelingTask.id;
    }

    @Override
    public String getFullId() {
        // The project key qualifies the task id, so project "P" with task "t1" gives "P.t1".
        return labelingTask.projectKey + "." + labelingTask.id;
    }

    @Override
    public String getGraphId() {
        return GraphIds.forLabelingTask(this);
    }

    @Override
    public String getName() {
        return labelingTask.name;
    }

    public LabelingTask getLabelingTask() {
        return labelingTask;
    }

    @Override
    public String getProjectKey() {
        return labelingTask.projectKey;
    }

    @Override
    public String getType() {
        return "labeling";
    }

}
