/*
 * Pairs a serialized throwable with the task attempt id, the task id and the context type it arose
 * in, all as public fields.
 */
package com.daltetra.dip.shaker.mrimpl.models;

import com.daltetra.dip.warnings.WarningsContext;

import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class SerializedThrowableWithContext {
    public WarningsContext.SerializedThrowable serializedThrowable;
    public String attemptId;
    public String taskId;
    public ContextType contextType;

    public SerializedThrowableWithContext() {
    }

    public SerializedThrowableWithContext(ContextType contextType, TaskAttemptContext taskAttemptContext,
            Throwable throwable) {
        this.serializedThrowable = new WarningsContext.SerializedThrowable(throwable);
        this.attemptId = taskAttemptContext.getTaskAttemptID().toString();
        // Both ids come from the same TaskAttemptID; the task id belongs to the attempt's parent
        // task, so retried attempts of one task share it.
        this.taskId = taskAttemptContext.getTaskAttemptID().getTaskID().toString();
        this.contextType = contextType;
    }
}
