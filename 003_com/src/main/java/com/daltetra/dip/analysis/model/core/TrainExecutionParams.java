/*
 * Holds the execution settings of a training run: code environment, container, GPU and Spark
 * options. fromMLTask builds one by taking these fields from an ML task. It also resolves the
 * environment name from the project key and the task's environment selection.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.SparkConstants;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;

import java.io.IOException;

public class TrainExecutionParams {
    public CodeEnvSelection envSelection = new CodeEnvSelection();
    public String envName;
    public ContainerExecSelection containerSelection = new ContainerExecSelection();
    public GpuConfig gpuConfig;

    public MLSparkParams sparkParams = new MLSparkParams();

    public SparkConstants.Checkpoint sparkCheckpoint;
    public String sparkCheckpointDir;

    /**
     * The assignments share the task's objects rather than copying them, so later changes through
     * either side show in both; an IOException from resolving envName propagates to the caller.
     */
    public static TrainExecutionParams fromMLTask(MLTask task, String projectKey) throws IOException {
        TrainExecutionParams ret = new TrainExecutionParams();
        ret.envSelection = task.envSelection;
        ret.envName = new CodeEnvSelector().selectForDoctor(projectKey, task.envSelection);
        ret.containerSelection = task.containerSelection;
        ret.sparkParams = task.sparkParams;
        ret.sparkCheckpoint = task.sparkCheckpoint;
        ret.sparkCheckpointDir = task.sparkCheckpointDir;
        ret.gpuConfig = task.gpuConfig;
        return ret;
    }
}
