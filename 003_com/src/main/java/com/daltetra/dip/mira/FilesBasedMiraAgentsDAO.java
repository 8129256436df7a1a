/*
 * Stores each agent's configuration as a file inside a per-agent folder under its infra folder,
 * always through the transaction held by TransactionContext. Reads use the current read
 * transaction, while save and the deletes need a write transaction already open on the thread.
 * Each public read comes as a plain and an "unsafe" pair that both end in readAgentOrNull, which
 * picks readObjectUnsafe or readObject on that flag. Writes also pass old and new tags to the tag
 * index store, and save and delete queue a runtime status refresh event to run after commit.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraAgentsDAO implements MiraAgentsDAO {

    @Override
    public List<KnownAgent> listForInfra(String infraName) throws IOException {
        return listForInfra(infraName, false);
    }

    @Override
    public List<KnownAgent> listForInfraUnsafe(String infraName) throws IOException {
        return listForInfra(infraName, true);
    }

    /**
     * The shared private form behind both public list methods, taking the read transaction at call
     * time.
     */
    private List<KnownAgent> listForInfra(String infraName, boolean unsafe) throws IOException {
        return listForInfra(TransactionContext.retrieveRead(), infraName, unsafe);
    }

    @Override
    public KnownAgent getOrNull(String infraName, String id) throws IOException {
        return getOrNull(infraName, id, false);
    }

    @Override
    public KnownAgent getOrNullUnsafe(String infraName, String id) throws IOException {
        return getOrNull(infraName, id, true);
    }

    @Override
    public KnownAgent getMandatory(String infraName, String id) throws IOException {
        return getMandatory(infraName, id, false);
    }

    @Override
    public KnownAgent getMandatoryUnsafe(String infraName, String id) throws IOException {
        return getMandatory(infraName, id, true);
    }

    /**
     * Builds on getOrNull and turns an absent agent into a NotFoundException naming "infra/id".
     */
    private KnownAgent getMandatory(String infraName, String id, boolean unsafe) throws IOException {
        KnownAgent agent = getOrNull(infraName, id, unsafe);
        if (agent == null) {
            throw new NotFoundException("Mira agent does not exist: " + infraName + "/" + id);
        }
        return agent;
    }

    /**
     * The shared private form behind both public single-agent reads.
     */
    private KnownAgent getOrNull(String infraName, String id, boolean unsafe) throws IOException {
        return readAgentOrNull(TransactionContext.retrieveRead(), infraName, id, unsafe);
    }

    @Override
    public void save(KnownAgent agent) throws IOException {
        // Both identity fields feed the file path, so blank values fail with
        // IllegalArgumentException before anything is read or written.
        Preconditions.checkArgument(StringUtils.isNotBlank(agent.infrastructureName), "Mira agent infrastructure name is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(agent.id), "Mira agent id is not specified");

        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The stored version is read before it is overwritten so its tags can be handed to the
        // index; it is null for a new agent.
        KnownAgent previous = readAgentOrNull(tr, agent.infrastructureName, agent.id, false);
        // Tags are normalized before writing, matching the normalization readAgentOrNull applies
        // on read.
        agent.tags = MiraTagService.normalizeTags(agent.tags);
        tr.writeObject(MiraFilesAndDirectories.getAgentConfigurationFile(agent.infrastructureName, agent.id), agent);
        // Passes the previous tags, or null for a new agent, together with the new tags.
        tagIndexStore.replaceAgentTagsIfInitialized(agent.infrastructureName, agent.id,
                previous == null ? null : previous.tags, agent.tags);
        // The event is registered to run after commit instead of now, so it is not fired while the
        // write is still pending in the transaction.
        tr.onPostCommit(() -> applicationEventPublisher.publishEvent(
                new MiraAgentRuntimeStatusRefreshRequestedEvent(this, agent.infrastructureName, agent.id)));
    }

    @Override
    public void delete(String infraName, String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The existing agent must be read before its folder is deleted, otherwise its tags could
        // no longer be passed to the index.
        KnownAgent existing = readAgentOrNull(tr, infraName, id, false);
        // The whole agent folder is removed, not only the configuration file.
        tr.deleteDirectory(MiraFilesAndDirectories.getAgentConfigurationDirectory(infraName, id));
        tagIndexStore.replaceAgentTagsIfInitialized(infraName, id,
                existing == null ? null : existing.tags, null);
        tr.onPostCommit(() -> applicationEventPublisher.publishEvent(
                new MiraAgentRuntimeStatusRefreshRequestedEvent(this, infraName, id)));
    }

    @Override
    public void deleteForInfra(String infraName) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The agents are listed before the folder is deleted so their tags are still readable;
        // unlike delete, no refresh event is queued here.
        List<KnownAgent> existingAgents = listForInfra(tr, infraName, false);
        tr.deleteDirectory(MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infraName));
        for (KnownAgent existingAgent : existingAgents) {
            tagIndexStore.replaceAgentTagsIfInitialized(infraName, existingAgent.id,
                    existingAgent.tags, null);
        }
    }

    /**
     * Each subfolder of the infra folder is taken as one agent whose id is the folder name; plain
     * files are skipped and a missing infra folder gives an empty list.
     */
    private List<KnownAgent> listForInfra(TransactionRef tr, String infraName, boolean unsafe) throws IOException {
        RelFile infraFolder = MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infraName);
        List<KnownAgent> ret = new ArrayList<>();
        if (!tr.isDirectory(infraFolder)) {
            return ret;
        }
        for (RelFile f : tr.listFiles(infraFolder)) {
            if (!tr.isDirectory(f)) {
                continue;
            }
            // Any exception for one agent is logged and that agent skipped, so one unreadable file
            // does not fail the whole list.
            try {
                String agentId = f.getLeafName();
                KnownAgent agent = readAgentOrNull(tr, infraName, agentId, unsafe);
                if (agent != null) {
                    ret.add(agent);
                }
            } catch (Exception e) {
                logger.errorV(e, "Failed to read MIRA agent file %s", f);
            }
        }
        return ret;
    }

    /**
     * Returns null when the configuration file is absent or the transaction read yields null.
     */
    private KnownAgent readAgentOrNull(TransactionRef tr, String infraName, String id, boolean unsafe)
            throws IOException {
        RelFile agentFile = MiraFilesAndDirectories.getAgentConfigurationFile(infraName, id);
        if (!tr.isFile(agentFile)) {
            return null;
        }
        KnownAgent agent = unsafe
                ? tr.readObjectUnsafe(agentFile, KnownAgent.class)
                : tr.readObject(agentFile, KnownAgent.class);
        if (agent == null) {
            return null;
        }
        // Id and infra name come from the path, not the file content; a file under infra "prod" in
        // folder "a1" always comes back as prod/a1.
        agent.id = id;
        agent.infrastructureName = infraName;
        // Tags are normalized on every read, so callers never see the stored form.
        agent.tags = MiraTagService.normalizeTags(agent.tags);
        return agent;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agents.dao");

    /**
     * Told about tag changes on each save and delete.
     */
    @Autowired
    private MiraTagIndexStore tagIndexStore;

    /**
     * Publishes the post-commit refresh events.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
}
