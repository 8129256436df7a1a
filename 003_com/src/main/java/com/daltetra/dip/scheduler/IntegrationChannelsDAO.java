/*
 * Storage contract for integration channels: list all, look one up by id (nullable or mandatory),
 * or save the whole list at once.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.integrations.IntegrationChannel;

import java.io.IOException;
import java.util.List;

public interface IntegrationChannelsDAO {

    List<IntegrationChannel> list() throws IOException;

    IntegrationChannel getOrNull(String channelId) throws IOException;

    IntegrationChannel getMandatory(String channelId) throws IOException;

    void save(List<IntegrationChannel> data) throws IOException;
}
