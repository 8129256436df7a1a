/*
 * Captures a job's state change as a snapshot taken from its JobDef: project, job id, trigger,
 * initiator, timestamps, recipe, outputs with duplicates removed, plus the new state and a
 * warnings count. The constructor copies everything once, so later edits to the definition do not
 * reach the event. getSeverity and toHumanReadableString both switch on the stored state, one to
 * pick a severity and one to build a sentence. The UserEvent and ProjectEvent methods expose the
 * initiator login and the project key.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.server.notifications.MarkupFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JobStateChangedEvent extends BackendEvent implements UserEvent, ProjectEvent,
    EventWithSeverity, EventWithHumanReadableString {
    public static final String NAME = "job-state-change";
    /**
     * Public per-instance copy of NAME, kept next to the other public fields so each instance
     * carries its own event name.
     */
    public final String name = NAME;

    @Override
    public String getName() {
        return NAME;
    }

    public final String projectKey;
    public final String jobId;
    public final JobDef.JobTriggerType triggeredFrom;
    public final String initiator;
    public final long initiationTimestamp;
    /**
     * Taken from the clock when the event is built, unlike initiationTimestamp, which comes from
     * the job definition.
     */
    public final long time;
    public final List<JobDef.JobOutput> outputs;
    public final JobState state;
    public final long warningsCount;
    public final String humanReadableJobDesc;

    public final String recipe;
    /**
     * The only non-final field, and the constructor never sets it, so it stays null until
     * something assigns it.
     */
    public String initiatorDisplayName;

    public JobStateChangedEvent(JobDef def, JobState state, long warningsCount) {
        this.projectKey = def.projectKey;
        this.jobId = def.id;
        this.triggeredFrom = def.triggeredFrom;
        this.initiator = def.initiator;
        this.initiationTimestamp = def.initiationTimestamp;
        this.time = System.currentTimeMillis();
        this.recipe = def.recipe;
        this.outputs = new ArrayList<>();

        // de-duplicate outputs of the same dataset
        Set<String> outputsFullNames = new HashSet<>();
        for (JobDef.JobOutput output : def.outputs) {
            String outputName = output.targetDatasetProjectKey + "." + output.targetDataset;
            if (outputsFullNames.contains(outputName)) {
                continue;
            }
            outputsFullNames.add(outputName);
            // Rebuilds the output with a null partition and copies only its type, so the list
            // names datasets rather than partitions.
            var outputWithoutPartition = new JobDef.JobOutput(output.targetDatasetProjectKey, output.targetDataset, null);
            outputWithoutPartition.type = output.type;
            outputs.add(outputWithoutPartition);
        }

        this.state = state;
        this.warningsCount = warningsCount;

        // Worked out once here and not recomputed later from the definition.
        this.humanReadableJobDesc = def.toHumanReadableString();
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getUserLogin() {
        return initiator;
    }

    @Override
    public EventSeverity getSeverity() {
        // The switch is exhaustive, so a new JobState constant without a case here fails to
        // compile. Only WAITING_CONFIRMATION gives WARNING; ABORTED and FAILED give ERROR, DONE
        // gives OK and every other state is NEUTRAL.
        return switch (state) {
            case NOT_STARTED -> EventSeverity.NEUTRAL;
            case STARTING -> EventSeverity.NEUTRAL;
            case RUNNING -> EventSeverity.NEUTRAL;
            case PENDING -> EventSeverity.NEUTRAL;
            case COMPUTING_DEPS -> EventSeverity.NEUTRAL;
            case WAITING_CONFIRMATION -> EventSeverity.WARNING;
            case PAUSED -> EventSeverity.NEUTRAL;
            case ABORTED -> EventSeverity.ERROR;
            case FAILED -> EventSeverity.ERROR;
            case DONE -> EventSeverity.OK;
        };
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // Built before the switch even though NOT_STARTED and COMPUTING_DEPS ignore it and return
        // "?".
        var jobMsg = markup.job(projectKey, jobId, humanReadableJobDesc);
        return switch (state) {
            case NOT_STARTED -> "?";
            case STARTING -> "Job " + jobMsg + " starting";
            case RUNNING -> {
                // RUNNING is the only state whose message names the initiator; the display name is
                // passed as null.
                var userMsg = markup.user(initiator, null);
                yield "Job " + jobMsg + " running, started by " + userMsg;
            }
            case PENDING -> "Job " + jobMsg + " pending";
            case COMPUTING_DEPS -> "?";
            case WAITING_CONFIRMATION -> "Job " + jobMsg + " waiting for user confirmation";
            case PAUSED -> "Job " + jobMsg + " paused";
            case ABORTED -> "Job " + jobMsg + " aborted";
            case FAILED -> "Job " + jobMsg + " failed";
            case DONE -> "Job " + jobMsg + " done";
        };
    }

    @Override
    public boolean isDiscardableForOtherUsers() {
        return true;
    }

}
