/*
 * Snapshot of an ML task when it starts or finishes. Task type, id and name come from the MLTask;
 * project, analysis, session, dataset, initiator and the result summary come from the caller. The
 * isRunning flag alone decides both the severity (NEUTRAL while running, OK otherwise) and the
 * wording of the message. Project key and initiator are exposed through the routing interfaces.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.analysis.coreservices.TrainingSessionDetailsService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.server.notifications.MarkupFormatter;

public class MLTaskStateChangedEvent extends BackendEvent implements UserEvent, ProjectEvent,
        EventWithSeverity, EventWithHumanReadableString {
    public static final String NAME = "mltask-state-change";

    @Override
    public String getName() {
        return NAME;
    }

    public final MLTask.MLTaskType taskType;
    public final String projectKey;
    public final String analysisId;
    public final String sessionId;
    public final String taskId;
    /**
     * This is the task's own name, not the event name, which getName returns.
     */
    public final String name;
    public final String initiator;
    public final boolean isRunning;
    /**
     * The same discriminator value, "MLTASK", is stored in every instance.
     */
    public final String type = "MLTASK";
    public final String dataset;
    public final TrainingSessionDetailsService.TrainingSessionResultSummary results;

    public MLTaskStateChangedEvent(MLTask task, String projectKey, String analysisId, String sessionId,
                                   String dataset, boolean isRunning, String initiator, TrainingSessionDetailsService.TrainingSessionResultSummary results) {
        this.taskType = task.taskType;
        this.projectKey = projectKey;
        this.analysisId = analysisId;
        this.taskId = task.id;
        this.name = task.name;
        this.initiator = initiator;
        this.isRunning = isRunning;
        this.dataset = dataset;
        this.results = results;
        this.sessionId = sessionId;
    }

    @Override
    public String getUserLogin() {
        return initiator;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        String minimalStatus = isRunning ? "started" : "done";
        // The initiator login is passed as both login and display name. The suffix appears only
        // while running: "ML task X started by alice" versus "ML task X done".
        var userMsg = isRunning ? " by " + markup.user(initiator, initiator) : "";
        return String.format("ML task %s %s%s", markup.mlTask(projectKey, analysisId, taskType, taskId, name), minimalStatus, userMsg);
    }

    @Override
    public EventSeverity getSeverity() {
        // There is no failure severity here: any stopped task maps to OK, whatever its outcome.
        if (isRunning) {
            return EventSeverity.NEUTRAL;
        } else {
            return EventSeverity.OK;
        }
    }

    @Override
    public boolean isDiscardableForOtherUsers() {
        return true;
    }
}
