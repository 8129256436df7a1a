/*
 * Loads, saves and deletes one agent's time-bucketed alert evaluation state. The state is kept as
 * a JSON file whose path comes from the infrastructure name and agent id, and all three methods
 * resolve it the same way.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.alerting.TimeBucketedAlertEvaluationState;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class TimeBucketedAlertEvaluationStateDAO {

    /**
     * Returns null when no regular file exists at the state path, such as before the first save or
     * after delete.
     */
    public @Nullable TimeBucketedAlertEvaluationState getOrNull(
        String infrastructureName,
        String agentId
    ) throws IOException {
        File stateFile = MiraFilesAndDirectories.getAgentTimeBucketedAlertEvaluationStateFile(
            infrastructureName,
            agentId
        );
        return stateFile.isFile()
            ? JSON.parseFile(stateFile, TimeBucketedAlertEvaluationState.class)
            : null;
    }

    public void save(
        String infrastructureName,
        String agentId,
        TimeBucketedAlertEvaluationState state
    ) throws IOException {
        File stateFile = MiraFilesAndDirectories.getAgentTimeBucketedAlertEvaluationStateFile(
            infrastructureName,
            agentId
        );
        // Writes the whole state as pretty-printed JSON to the same path that getOrNull reads.
        JSON.prettyToFile(state, stateFile);
    }

    public void delete(String infrastructureName, String agentId) throws IOException {
        File stateFile = MiraFilesAndDirectories.getAgentTimeBucketedAlertEvaluationStateFile(
            infrastructureName,
            agentId
        );
        DKUFileUtils.delete(stateFile);
    }
}
