package com.daltetra.dip.integrations;

import org.apache.commons.lang.StringUtils;

public abstract class ChannelizableIntegrationParams implements IntegrationParams {
    /**
     * Boxed so that an unset value (null) can be told apart from an explicit false.
     */
    public Boolean useGlobalChannel;
    public String channelId;

    public boolean useGlobalChannel() {
        // When useGlobalChannel is not set, we want to default to
        // true if there is a channel id
        return useGlobalChannel != null ? useGlobalChannel : StringUtils.isNotEmpty(channelId);
    }
}
