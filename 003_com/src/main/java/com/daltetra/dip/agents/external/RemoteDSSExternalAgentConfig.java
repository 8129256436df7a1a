/*
 * Settings for reaching an agent saved model through a remote node connection.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class RemoteDSSExternalAgentConfig extends AbstractExternalAgentConfig {
    public String connectionName;
    public String projectKey;
    public String savedModelId;
    @Nullable
    public String savedModelVersionId;
    /**
     * Zero or less keeps the default client timeouts.
     */
    public int networkTimeoutSec;
}
