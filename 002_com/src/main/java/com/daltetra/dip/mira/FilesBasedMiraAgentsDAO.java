/*
 * Stores Mira agent configurations as objects in files, one directory per agent beneath its
 * infrastructure's directory. Reads use the current read transaction from TransactionContext and
 * writes use the current write transaction, so callers must already have one open. Each public
 * method delegates to a private variant whose unsafe flag picks readObjectUnsafe over readObject.
 * Saves and deletes register work with onPostCommit, so tag index refreshes and refresh events are
 * triggered by the transaction's commit rather than by the call itself.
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
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.agents.dao");

	@Autowired
	private MiraTagIndexStore tagIndexStore;
	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Override
	public List<KnownAgent> listForInfra(String infraName) throws IOException {
		return this.listForInfra(infraName, false);
	}

	@Override
	public List<KnownAgent> listForInfraUnsafe(String infraName) throws IOException {
		return this.listForInfra(infraName, true);
	}

	private List<KnownAgent> listForInfra(String infraName, boolean unsafe) throws IOException {
		return this.listForInfra(TransactionContext.retrieveRead(), infraName, unsafe);
	}

	@Override
	public KnownAgent getOrNull(String infraName, String id) throws IOException {
		return this.getOrNull(infraName, id, false);
	}

	@Override
	public KnownAgent getOrNullUnsafe(String infraName, String id) throws IOException {
		return this.getOrNull(infraName, id, true);
	}

	@Override
	public KnownAgent getMandatory(String infraName, String id) throws IOException {
		return this.getMandatory(infraName, id, false);
	}

	@Override
	public KnownAgent getMandatoryUnsafe(String infraName, String id) throws IOException {
		return this.getMandatory(infraName, id, true);
	}

	/**
	 * Turns a missing agent into a NotFoundException naming infra/id, so callers never receive
	 * null.
	 */
	private KnownAgent getMandatory(String infraName, String id, boolean unsafe) throws IOException {
		KnownAgent agent = this.getOrNull(infraName, id, unsafe);
		if (agent == null) {
			throw new NotFoundException("Mira agent does not exist: " + infraName + "/" + id);
		}
		return agent;
	}

	private KnownAgent getOrNull(String infraName, String id, boolean unsafe) throws IOException {
		return this.readAgentOrNull(TransactionContext.retrieveRead(), infraName, id, unsafe);
	}

	@Override
	public void save(KnownAgent agent) throws IOException {
		// Rejects null configurations, blank IDs and duplicates; for example IDs a, b, a fail on
		// the third entry, because HashSet.add returns false for the repeated a.
		Set<String> configurationIds = new HashSet<>();
		for (AlertConfiguration configuration : agent.alertConfigurations) {
			if (configuration == null
					|| configuration.id == null
					|| configuration.id.isBlank()
					|| !configurationIds.add(configuration.id)) {
				throw new IllegalArgumentException("Alert configurations require distinct non-empty IDs");
			}
		}
		// Both checks run before the write transaction is retrieved, so an invalid agent causes
		// nothing to be written.
		Preconditions.checkArgument(StringUtils.isNotBlank(agent.infrastructureName), "Mira agent infrastructure name is not specified");
		Preconditions.checkArgument(StringUtils.isNotBlank(agent.id), "Mira agent id is not specified");
		RWTransactionRef tr = TransactionContext.retrieveWrite();
		// The stored copy is read with the unsafe variant to tell a new agent from an update and
		// to compare tags.
		KnownAgent previous = this.readAgentOrNull(tr, agent.infrastructureName, agent.id, true);
		// A newly created agent is forced to inherit canary scan inclusion from its
		// infrastructure; an update keeps the value the caller supplied.
		if (previous == null) {
			agent.inheritCanaryScanFromInfra = true;
		}
		// Tags are normalized before both the write and the comparison below, so the stored form
		// and the change check agree.
		agent.tags = MiraTagService.normalizeTags(agent.tags);
		tr.writeObject(MiraFilesAndDirectories.getAgentConfigurationFile(agent.infrastructureName, agent.id), agent);
		// The tag index is refreshed only for a new agent or when its normalized tags differ from
		// the stored ones.
		if (previous == null || !agent.tags.equals(previous.tags)) {
			final String agentRef = agent.infrastructureName + "/" + agent.id;
			tr.onPostCommit(() -> tagIndexStore.refreshAgents(List.of(agentRef)));
		}
		// A runtime status refresh is requested after every committed save, whether or not
		// anything changed.
		tr.onPostCommit(() -> applicationEventPublisher.publishEvent(
				new MiraAgentRuntimeStatusRefreshRequestedEvent(this, agent.infrastructureName, agent.id)));
	}

	@Override
	public void delete(String infraName, String id) throws IOException {
		RWTransactionRef tr = TransactionContext.retrieveWrite();
		// Removes the agent's whole directory, not just its configuration file, then refreshes its
		// tag index entry and runtime status after commit.
		tr.deleteDirectory(MiraFilesAndDirectories.getAgentConfigurationDirectory(infraName, id));
		tr.onPostCommit(() -> tagIndexStore.refreshAgents(List.of(infraName + "/" + id)));
		tr.onPostCommit(() -> applicationEventPublisher.publishEvent(
				new MiraAgentRuntimeStatusRefreshRequestedEvent(this, infraName, id)));
	}

	@Override
	public void deleteForInfra(String infraName) throws IOException {
		RWTransactionRef tr = TransactionContext.retrieveWrite();
		// Removes all agents of the infrastructure in one step; only an infra overview refresh is
		// published, with no per-agent tag index refresh.
		tr.deleteDirectory(MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infraName));
		tr.onPostCommit(() -> applicationEventPublisher.publishEvent(
				new MiraInfraOverviewRefreshRequestedEvent(infraName)));
	}

	/**
	 * A missing infra directory yields an empty list; each subdirectory name is taken as an agent
	 * id and plain files are skipped.
	 */
	private List<KnownAgent> listForInfra(TransactionRef tr, String infraName, boolean unsafe) throws IOException {
		RelFile infraFolder = MiraFilesAndDirectories.getInfraAgentConfigurationsDirectory(infraName);
		List<KnownAgent> ret = new ArrayList<>();
		if (tr.isDirectory(infraFolder)) {
			for (RelFile f : tr.listFiles(infraFolder)) {
				if (!tr.isDirectory(f)) {
					continue;
				}
				try {
					String agentId = f.getLeafName();
					KnownAgent agent = this.readAgentOrNull(tr, infraName, agentId, unsafe);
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

	/**
	 * Returns null when the configuration file is absent or deserializes to null.
	 */
	private KnownAgent readAgentOrNull(TransactionRef tr, String infraName, String id, boolean unsafe) throws IOException {
		RelFile agentFile = MiraFilesAndDirectories.getAgentConfigurationFile(infraName, id);
		if (!tr.isFile(agentFile)) {
			return null;
		}
		KnownAgent agent = unsafe ? tr.readObjectUnsafe(agentFile, KnownAgent.class) : tr.readObject(agentFile, KnownAgent.class);
		if (agent == null) {
			return null;
		}
		// Id and infrastructure name are overwritten from the path, so values inside the stored
		// file never decide them.
		agent.id = id;
		agent.infrastructureName = infraName;
		return agent;
	}
}
