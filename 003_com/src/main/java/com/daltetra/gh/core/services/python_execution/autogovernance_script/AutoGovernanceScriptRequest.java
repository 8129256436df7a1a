/*
 * Bundles an auto-governance script with the enriched artifact it runs on, as a Python execution
 * request; the ticket secret goes to the base request.
 */
package com.daltetra.gh.core.services.python_execution.autogovernance_script;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;

/**
 * Request to run an auto-governance script on a Daltetra item's artifact.
 */
public class AutoGovernanceScriptRequest extends PythonExecutionRequest {

    /**
     * Type tag naming this request kind.
     */
    public static final String TYPE = "autogovernance-script-request";

    public String script;
    public EnrichedArtifact dkuEnrichedArtifact;

    /**
     * Leaves the script and the artifact null until they are set.
     */
    public AutoGovernanceScriptRequest() {}

    public AutoGovernanceScriptRequest(String ticketSecret, String script, EnrichedArtifact dkuEnrichedArtifact) {
        super(ticketSecret);
        this.script = script;
        this.dkuEnrichedArtifact = dkuEnrichedArtifact;
    }
}
