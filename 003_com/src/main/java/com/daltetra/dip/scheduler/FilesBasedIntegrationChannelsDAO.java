/*
 * Stores every integration channel as one JSON list in a single global file,
 * messaging-channels.json, going through the transaction that TransactionContext hands out.
 * Lookups and listing ask for a read transaction and treat a missing file as an empty list. Saving
 * asks for a write transaction and replaces the whole list at once. Finding a channel means a
 * linear scan of that list by id.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedIntegrationChannelsDAO implements IntegrationChannelsDAO {

    public FilesBasedIntegrationChannelsDAO() throws IOException {
    }

    /**
     * Root object of the JSON file; its only content is the channel list, which starts empty so a
     * fresh file serialises as an empty list.
     */
    public static class ChannelsFile {
        public List<IntegrationChannel> channels = Lists.newArrayList();
    }

    public RelFile getMessagingChannelsFile() {
        return RelFile.global("messaging-channels.json");
    }

    /**
     * A missing file yields a new empty list rather than null, so callers can iterate without
     * checks.
     */
    private List<IntegrationChannel> read(TransactionRef t) throws IOException {
        RelFile channelsFile = getMessagingChannelsFile();
        if (!t.exists(channelsFile)) {
            return Lists.newArrayList();
        } else {
            return t.readObject(channelsFile, ChannelsFile.class).channels;
        }
    }

    @Override
    public void save(List<IntegrationChannel> data) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile channelsFile = getMessagingChannelsFile();
        ChannelsFile channels = new ChannelsFile();
        // Reading the existing file first lets a null argument keep the stored list; with no file
        // and null data an empty list gets written.
        if (t.exists(channelsFile)) {
            channels = t.readObject(channelsFile, ChannelsFile.class);
        }
        if (data == null) {
            data = channels.channels;
        }
        channels.channels = data;
        t.writeObject(channelsFile, channels);
    }

    @Override
    public IntegrationChannel getOrNull(String channelId) throws IOException {
        // A null id short-circuits before any transaction is requested.
        if (channelId == null) {
            return null;
        }
        TransactionRef t = TransactionContext.retrieveRead();
        List<IntegrationChannel> channels = read(t);
        for (IntegrationChannel channel : channels) {
            if (channel.getId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    @Override
    public IntegrationChannel getMandatory(String channelId) throws IOException {
        // Null, empty or whitespace-only ids such as "  " are rejected here with an
        // IllegalArgumentException, before the file is read.
        Preconditions.checkArgument(StringUtils.isNotBlank(channelId), "Channel id is not specified");
        IntegrationChannel channel = getOrNull(channelId);
        if (channel == null) {
            throw new NotFoundException("The integration channel does not exist: " + channelId);
        }
        return channel;
    }

    @Override
    public List<IntegrationChannel> list() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return read(t);
    }

}
