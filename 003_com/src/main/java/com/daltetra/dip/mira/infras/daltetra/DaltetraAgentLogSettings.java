package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Identifies which agent version's logs to read and the dataset holding them.
 */
@UIModel
public class DaltetraAgentLogSettings {

    /**
     * The full name of the agent.
     */
    public String agentFullName;

    /**
     * The dataset where the agent logs are written.
     */
    public String datasetFullName;

    /**
     * The version of the agent to stream the logs for.
     */
    public String agentVersion;
}
