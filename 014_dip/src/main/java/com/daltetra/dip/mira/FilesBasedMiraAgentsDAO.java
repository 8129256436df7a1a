/*
 * Stores Mira agent configurations as one object file per agent, grouped in a folder per
 * infrastructure, and reads and writes them through the transaction held by TransactionContext.
 * The public read methods pass into private helpers whose boolean flag picks readObjectUnsafe or
 * readObject. All agent reads go through readAgentOrNull, which takes the agent's identity from
 * its storage path. Writes check their input first, then write or delete, and then register
 * post-commit callbacks that refresh the tag index and publish refresh events, so listeners run
 * only once the change is committed.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraAgentsDAO implements MiraAgentsDAO {

    /**
     * Used only to log an agent folder that failed to load during listing, so one bad entry does
     * not fail the whole listing.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agents.dao");

    /**
     * Refreshed after commit when an agent is deleted, or when a save creates it or changes its
     * tags.
     */
    @Autowired
    private MiraTagIndexStore tagIndexStore;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public List<KnownAgent> listForInfra(String infraName) throws IOException {
        return listForInfra(infraName, false);
    }

    @Override
    public List<KnownAgent> listForInfraUnsafe(String infraName) throws IOException {
        return listForInfra(infraName, true);
    }

    /**
     * Binds the read transaction of the current context, so callers must run inside one.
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
     * Turns a missing agent into NotFoundException, for example "Mira agent does not exist:
     * prod/a1" for infra "prod" and id "a1".
     */
    private KnownAgent getMandatory(String infraName, String id, boolean unsafe) throws IOException {
        KnownAgent agent = getOrNull(infraName, id, unsafe);
        if (agent == null) {
            throw new NotFoundException("Mira agent does not exist: " + infraName + "/" + id);
        }
        return agent;
    }

    private KnownAgent getOrNull(String infraName, String id, boolean unsafe) throws IOException {
        return readAgentOrNull(TransactionContext.retrieveRead(), infraName, id, unsafe);
    }

    @Override
    public void save(KnownAgent agent) throws IOException {
        // Every alert configuration must be non-null with a non-blank ID, and IDs must be
        // distinct; Set.add returns false on a repeat, so IDs ["x","x"] fail at the second entry,
        // before anything is written.
        Set<String> configurationIds = new HashSet<>();
        for (AlertConfiguration configuration : agent.alertConfigurations) {
            if (configuration == null || configuration.id == null || configuration.id.isBlank() || !configurationIds.add(configuration.id)) {
                throw new IllegalArgumentException("Alert configurations require distinct non-empty IDs");
            }
        }
        // Both identity parts build the storage path, so a blank one is rejected with
        // IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(agent.infrastructureName), "Mira agent infrastructure name is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(agent.id), "Mira agent id is not specified");
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The stored version is read before writing, through the unsafe path, so the new tags can
        // be compared with what is already stored.
        KnownAgent previous = readAgentOrNull(tr, agent.infrastructureName, agent.id, true);
        // Tags are normalized before both the write and the comparison, so the stored file and the
        // check below use the same form.
        agent.tags = MiraTagService.normalizeTags(agent.tags);
        tr.writeObject(MiraFilesAndDirectories.getAgentConfigurationFile(agent.infrastructureName, agent.id), agent);
        // The tag index is refreshed only for a new agent or changed tags, keyed as "infra/id",
        // for example "prod/a1".
        if (previous == null || !agent.tags.equals(previous.tags)) {
            String agentRef = agent.infrastructureName + "/" + agent.id;
            tr.onPostCommit(() -> tagIndexStore.refreshAgents(List.of(agentRef)));
        }
        // The runtime status refresh is queued on every save, whether or not the tags changed.
        tr.onPostCommit(() -> applicationEventPublisher.publishEvent(new MiraAgentRuntimeStatusRefreshRequestedEvent(this, agent.infrastructureName, agent.id)));
    }

    @Override
    public void delete(String infraName, String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // The whole agent directory is removed, not only its configuration file.
        tr.deleteDirectory(MiraFilesAndDirectories.getAgentConfigurationDirectory(infraName, id));
        // The tag index is refreshed on every delete so that the removed agent's tags leave the
        // index.
        tr.onPostCommit(() -> tagIndexStore.refreshAgents(List.of(infraName + "/" + id)));
        tr.onPostCommit(() -> applicationEventPublisher.publishEvent(new MiraAgentRuntimeStatusRefreshRequestedEvent(this, infraName, id)));
    }

    @Override
    public void deleteForInfra(String infraName) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // Removes every agent of the infrastructure at once; only an infra overview event is
        // queued here, with no per-agent tag or status callbacks.
        tr.deleteDirectory(MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infraName));
        tr.onPostCommit(() -> applicationEventPublisher.publishEvent(new MiraInfraOverviewRefreshRequestedEvent(infraName)));
    }

    private List<KnownAgent> listForInfra(TransactionRef tr, String infraName, boolean unsafe) throws IOException {
        RelFile infraFolder = MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infraName);
        List<KnownAgent> ret = new ArrayList<>();
        // A missing infra folder yields an empty list rather than an error.
        if (tr.isDirectory(infraFolder)) {
            for (RelFile f : tr.listFiles(infraFolder)) {
                // Each subfolder name is taken as an agent ID; plain files in the infra folder are
                // skipped.
                if (!tr.isDirectory(f)) {
                    continue;
                }
                try {
                    String agentId = f.getLeafName();
                    KnownAgent agent = readAgentOrNull(tr, infraName, agentId, unsafe);
                    // A folder without a configuration file reads as null and is left out.
                    if (agent != null) {
                        ret.add(agent);
                    }
                } catch (Exception e) {
                    logger.errorV(e, "Failed to read MIRA agent file %s", f);
                }
            }
        }
        return ret;
    }

    private KnownAgent readAgentOrNull(TransactionRef tr, String infraName, String id, boolean unsafe) throws IOException {
        RelFile agentFile = MiraFilesAndDirectories.getAgentConfigurationFile(infraName, id);
        if (!tr.isFile(agentFile)) {
            return null;
        }
        KnownAgent agent = unsafe ? tr.readObjectUnsafe(agentFile, KnownAgent.class) : tr.readObject(agentFile, KnownAgent.class);
        // The read itself can yield null, which is treated as absent as well.
        if (agent == null) {
            return null;
        }
        // Identity comes from the storage location, not from the file content
        agent.id = id;
        // Overwriting both fields means a file copied under another path reports its new location.
        agent.infrastructureName = infraName;
        return agent;
    }
}
