package com.daltetra.dip.dataflow.jobrunner.status;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of a job status that the job kernel knows and sends to the backend: the status of each
 * activity, keyed by activity id.
 */
public class CoreJobStatus {
    public Map<String, SerializedJobActivityStatus> activities = new HashMap<>();
}
