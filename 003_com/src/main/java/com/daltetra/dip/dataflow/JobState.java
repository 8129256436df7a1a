package com.daltetra.dip.dataflow;

public enum JobState {
    /**
     * The job has inactive activities still to execute, and hasn't
     * seen any active activities so far.
     */
	NOT_STARTED,

	/**
	 * The job has active (running or queued activities).
	 */

	PENDING,
	/**
	 * The job is in the process of acquiring its resources
     * and has not started its first activity.
	 */
    STARTING,

    /**
     * An activity has been launched to compute dependencies
     * of the build job.
     */
    COMPUTING_DEPS,

    /**
     * Not excluded by isActive, so it counts as active and as pending-or-running, but not as
     * finished.
     */
    WAITING_CONFIRMATION,

    /**
     * Job is running (can have currently inactive activities)
     */
    RUNNING,

    /**
     * Job is paused
     */
    PAUSED,

    /**
     * Job is terminated, all activities succeeded
     */
    DONE,

    /**
     * Job terminated, at least one activity failed
     */
    FAILED,

    /**
     * Job terminated, aborted by user
     */
    ABORTED;

    public boolean isFinished() {
        return this == ABORTED || this == FAILED || this == DONE;
    }

	/**
	 * True for every state except PENDING, NOT_STARTED and STARTING, including the finished states
	 * and COMPUTING_DEPS.
	 */
	public boolean isActive() {
		return !(this == PENDING || this == NOT_STARTED || this == STARTING);
	}

	/**
	 * This works out to every state except NOT_STARTED, including the finished ones.
	 */
	public boolean isPendingOrRunning() {
		return isActive() || (this == PENDING || this == STARTING);
	}

	public boolean isNotReallyStarted() {
		return this == COMPUTING_DEPS || this == NOT_STARTED || this == PENDING || this == STARTING;
	}
}
