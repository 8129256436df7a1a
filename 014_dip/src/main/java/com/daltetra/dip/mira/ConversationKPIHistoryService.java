/*
 * Starts a forced, non-recursive build of an agent's business-KPI dataset over the partitions of
 * its conversations dataset. rebuild_PermissionsUnchecked first loads the agent, its infra and
 * both datasets in one read transaction, checking agent write, dataset read and project write
 * privileges along the way. It then lists the source partitions outside any transaction. buildJob
 * turns the result into a job definition, and a second read transaction starts that job.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConversationKPIHistoryService {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraPermissionsService miraPermissionsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private FlowExecutionService2 flowExecutionService;

    @UIModel
    @PartOfPublicAPI
    public record RebuildResult(
        String projectKey,
        @UINullable
        @Nullable
        String jobId
    ) {
    }

    /**
     * Returns a null job ID when no job was built, which happens when the source is partitioned
     * but has no partitions. Both dataset IDs must be non-blank, else an IllegalArgumentException
     * is thrown before any dataset is read.
     */
    public RebuildResult rebuild_PermissionsUnchecked(AuthCtx authCtx, String infraName, String agentId) throws Exception {
        SerializedDataset conversationsSerialized;
        Dataset conversations;
        SerializedDataset kpis;
        boolean sourcePartitioned;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentWrite(authCtx, infra, agent);
            Preconditions.checkArgument(
                StringUtils.isNotBlank(agent.conversationsDatasetId)
                    && StringUtils.isNotBlank(agent.conversationTraitsDatasetId),
                "Configure conversation and business KPI datasets before rebuilding KPI history"
            );

            DatasetLocUtils.DatasetLoc conversationsLoc = DatasetLocUtils.resolveFull(agent.conversationsDatasetId);
            // Read access is checked on the conversations dataset. The KPI dataset, being rebuilt,
            // instead requires WRITE_CONF on its project.
            permissionsService.checkDatasetPrivileges(authCtx, conversationsLoc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
            conversationsSerialized = datasetsDAO.getMandatoryUnsafe(conversationsLoc);
            // Partitioning is read from the stored definition here and later compared with the KPI
            // dataset's in buildJob.
            sourcePartitioned = conversationsSerialized.isPartitioned();
            conversations = Dataset.fromSerialized(conversationsSerialized);

            DatasetLocUtils.DatasetLoc kpisLoc = DatasetLocUtils.resolveFull(agent.conversationTraitsDatasetId);
            kpis = datasetsDAO.getMandatoryUnsafe(kpisLoc);
            permissionsService.checkProjectPrivileges(
                authCtx,
                kpis.getProjectKey(),
                new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF}
            );
        }

        List<String> partitions;
        // The handler is closed right after listing. With an unpartitioned source this list is
        // ignored by buildJob.
        try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, conversations)) {
            partitions = PartitioningUtils.toIds(handler.listPartitions());
        }
        JobDef job = buildJob(kpis, partitions, sourcePartitioned, authCtx.getIdentifier(), agentId);
        if (job == null) {
            return new RebuildResult(kpis.getProjectKey(), null);
        }
        // Starting the job needs a read transaction; the flow execution service returns the job ID
        // stored in the result.
        try (Transaction ignored = transactionService.beginRead()) {
            return new RebuildResult(
                job.projectKey,
                flowExecutionService.startJob(job, authCtx)
            );
        }
    }

    /**
     * Throws IllegalArgumentException when exactly one of the two datasets is partitioned. It
     * returns null only for a partitioned source with no partitions.
     */
    static @Nullable JobDef buildJob(
        SerializedDataset kpis,
        List<String> partitions,
        boolean sourcePartitioned,
        String initiator,
        String agentId
    ) {
        Preconditions.checkArgument(
            sourcePartitioned == kpis.isPartitioned(),
            "Conversation and business KPI datasets must have matching partitioning"
        );
        if (sourcePartitioned && partitions.isEmpty()) {
            return null;
        }
        JobDef job = new JobDef();
        job.projectKey = kpis.getProjectKey();
        job.name = "Rebuild conversation KPI history for " + agentId;
        // Forced and non-recursive: only the KPI dataset is rebuilt, even if up to date, without
        // building its upstream datasets. The schema is refreshed before each recipe run.
        job.type = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
        job.autoUpdateSchemaBeforeEachRecipeRun = true;
        job.initiationTimestamp = System.currentTimeMillis();
        job.triggeredFrom = JobDef.JobTriggerType.API;
        job.initiator = initiator;
        // Partition IDs are joined with commas, so ["p1", "p2"] gives "p1,p2". For an
        // unpartitioned source the partition spec is null and the whole dataset is built.
        job.outputs.add(new JobDef.JobOutput(
            kpis.getProjectKey(),
            kpis.name,
            sourcePartitioned ? String.join(",", partitions) : null
        ));
        return job;
    }
}
