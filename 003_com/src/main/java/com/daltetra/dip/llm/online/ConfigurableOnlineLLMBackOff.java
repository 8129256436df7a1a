/*
 * Retry back-off whose retry count and delays come from HTTP network settings. The counter starts
 * at 1 and is incremented before each delay is computed, e.g. with maxRetries 3 the first three
 * calls return the delays for counts 2, 3 and 4, and the fourth returns STOP. reset restarts this
 * sequence.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.BackOff;

public class ConfigurableOnlineLLMBackOff implements BackOff {
    private int executionCount = 1;
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;

    public ConfigurableOnlineLLMBackOff(AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    @Override
    public void reset() {
        executionCount = 1;
    }

    @Override
    public long nextBackOffMillis() {
        // Back off policy parametrized by networkSettings
        if (executionCount > networkSettings.maxRetries) {
            return BackOff.STOP;
        }

        return OnlineLLMUtils.backoffDelay(networkSettings, ++executionCount);
    }
}
