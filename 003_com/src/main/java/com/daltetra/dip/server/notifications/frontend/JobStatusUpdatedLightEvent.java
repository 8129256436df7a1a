/*
 * Builds a reduced copy of a job status update event that keeps, for each activity, only its
 * state, its target types and ids, and the skip flag. The private constructor leaves
 * fromJobStatusUpdatedEvent as the only way to create one. It copies the project key and login,
 * then passes the status through CoreJobStatusLight. That class converts each activity entry with
 * JobActivityStatusUpdateLight, which in turn reduces each target to a SerializedTargetDSLight.
 * All fields are public, so readers and serializers use them directly.
 */
package com.daltetra.dip.server.notifications.frontend;

import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.JobStatusUpdatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectEvent;
import com.daltetra.dip.server.notifications.backend.UserEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JobStatusUpdatedLightEvent extends BackendEvent implements UserEvent, ProjectEvent {
    public static final String NAME = "job-status-updated-light";

    public final String projectKey;
    public final String userLogin;
    public final CoreJobStatusLight status;

    private JobStatusUpdatedLightEvent(String projectKey, String userLogin, CoreJobStatusLight status) {
        this.projectKey = projectKey;
        this.userLogin = userLogin;
        this.status = status;
    }

    /**
     * The project key and login come from the source event's getters and the status from its
     * public status field; a null status or activities map throws inside fromCoreJobStatus.
     */
    public static JobStatusUpdatedLightEvent fromJobStatusUpdatedEvent(JobStatusUpdatedEvent jobStatusUpdatedEvent) {
        return new JobStatusUpdatedLightEvent(
            jobStatusUpdatedEvent.getProjectKey(),
            jobStatusUpdatedEvent.getUserLogin(),
            CoreJobStatusLight.fromCoreJobStatus(jobStatusUpdatedEvent.status)
        );
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectKey() {
        return this.projectKey;
    }

    @Override
    public String getUserLogin() {
        return this.userLogin;
    }

    public static class CoreJobStatusLight {
        /**
         * The constructor always overwrites this initial map, so the field holds whatever
         * fromCoreJobStatus collected.
         */
        public Map<String, JobActivityStatusUpdateLight> activities = new HashMap<>();

        private CoreJobStatusLight(Map<String, JobActivityStatusUpdateLight> activities) {
            this.activities = activities;
        }

        /**
         * Keeps each activity key unchanged and converts its value. The source keys are already
         * unique map keys, so toMap cannot hit a duplicate key.
         */
        public static CoreJobStatusLight fromCoreJobStatus(CoreJobStatus coreJobStatus) {
            return new CoreJobStatusLight(
                coreJobStatus.activities.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> JobActivityStatusUpdateLight.fromSerializableJobActivityStatus(entry.getValue())))
            );
        }
    }

    public static class JobActivityStatusUpdateLight {
        public ActivityState state;
        public List<SerializedTargetDSLight> targets;
        /**
         * Copied unchanged from the source activity status.
         */
        public boolean skipExplicitOrWriteProtected;

        private JobActivityStatusUpdateLight(
                ActivityState state,
                List<SerializedTargetDSLight> targets,
                boolean skipExplicitOrWriteProtected
        ) {
            this.state = state;
            this.targets = targets;
            this.skipExplicitOrWriteProtected = skipExplicitOrWriteProtected;
        }

        /**
         * Copies only the type and id of each target into the unmodifiable list that Stream.toList
         * returns; a null targets list throws.
         */
        static JobActivityStatusUpdateLight fromSerializableJobActivityStatus(SerializedJobActivityStatus jobActivityStatus) {
            return new JobActivityStatusUpdateLight(
                jobActivityStatus.state,
                jobActivityStatus.targets.stream().map(t -> new SerializedTargetDSLight(t.type, t.id)).toList(),
                jobActivityStatus.skipExplicitOrWriteProtected
            );
        }
    }

    public static class SerializedTargetDSLight {
        public FlowComputable.FCType type;
        public String id;

        public SerializedTargetDSLight(FlowComputable.FCType type, String id) {
            this.type = type;
            this.id = id;
        }
    }

}
