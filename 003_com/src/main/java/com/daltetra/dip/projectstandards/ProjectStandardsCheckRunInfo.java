package com.daltetra.dip.projectstandards;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.google.gson.JsonObject;

/** Information relative to a check run. */
@PartOfPublicAPI
public class ProjectStandardsCheckRunInfo {
    /** The check run result */
    public ProjectStandardsCheckRunResult result;

    /** A copy of the check configuration from the project standards config. */
    public ProjectStandardsCheck check;

    /** Check parameters actually used for the run (with defaults expanded). Can be different from the check configuration. */
    public JsonObject expandedCheckParams;

    /** Time spent running the check, in ms */
    public long durationMs;
}
