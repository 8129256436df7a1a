/*
 * Adjusts storage permissions around a job activity. Before the run, sources get read-side ACLs
 * and targets get write-side ACLs, and managed-folder targets also get their partition folder;
 * after the run, targets get usability and deletability ACLs. onPreActivity and onPostActivity
 * walk the activity's subgraph, sources first and then targets, load each dataset through the DAO
 * or take the managed folder, and dispatch by kind to a private handler. Each handler builds a
 * storage handler with the job's auth context inside try-with-resources, so it is closed once the
 * ACL calls finish.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.FilesystemDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.SpringUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

// Hooks for the activity narrowly related to the project flow (HDFS read/write acls, local folder acls, partition folders...)
public class DefaultActivityLifecycleHook {

	@Autowired
	private DatasetsDAO datasetsDAO;

	@Autowired
	private ConnectionsDAO connectionsDAO;

	@Autowired
	private JobAuthCtxService authCtxService;

	/**
	 * Activity whose subgraph supplies the sources, the targets and each target's partition.
	 */
	private final JobActivity activity;

	public DefaultActivityLifecycleHook(JobActivity activity) {
		this.activity = activity;

		// Instances are created with new rather than by Spring, so this call is what fills the
		// three @Autowired fields; without it they would stay null and the first hook call would
		// throw.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * An HDFS-capable source gets gateway access without create rights plus data usability and
	 * deletability ACLs. An uploaded-files dataset stored in HDFS is resolved to its real dataset
	 * and handled again through the same branches; any other dataset is left untouched.
	 */
	private void handleSourceDatasetPre(Dataset dataset) throws Exception {
		if (DatasetInspector.canHDFS(dataset)) {
			// The cast relies on the factory returning an HDFS handler for any dataset that passes
			// canHDFS.
			try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), dataset)) {
				HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
				permHandler.setGatewayACLNoCreate(authCtxService.getAuthCtx());
				permHandler.setDataUsabilityAndDeletabilityACL(authCtxService.getAuthCtx());
			}
		} else if (DatasetInspector.isHDFSInsideUploaded(authCtxService.getAuthCtx(), dataset, connectionsDAO)) {
			try (UploadedFilesDatasetHandler udh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), dataset)) {
				// Recursion on the underlying dataset, so it reaches the canHDFS branch above if
				// that dataset is HDFS-capable.
				handleSourceDatasetPre(udh.getRealDataset());
			}
		}
	}

    /**
     * True only for a "Filesystem" folder whose connection is found and has
     * manageLocalACLsForManagedFolders set; an unknown connection yields false rather than an
     * error, while a connection that is not an FsConnection fails the cast.
     */
    private boolean isFilesystemFolderWithLocalACLManagementEnabled(ManagedFolder folder) throws Exception {
        if ("Filesystem".equals(folder.getType())) {
            FsConnection fsConn = (FsConnection)ConnectionsDAO.get().getConnection(authCtxService.getAuthCtx(), folder.getParams().connection);
            if (fsConn != null && fsConn.params.manageLocalACLsForManagedFolders)
                return true;
        }
        return false;
    }
	/**
	 * Grants read ACLs on a local folder when its connection manages them, and read-side HDFS ACLs
	 * on an "HDFS" folder; other folder types only have their handler opened and closed.
	 */
	private void handleSourceFolderPre(ManagedFolder folder) throws Exception {
		try (ManagedFolderHandler handler = (ManagedFolderHandler)folder.buildHandler(authCtxService.getAuthCtx())) {
	        if (isFilesystemFolderWithLocalACLManagementEnabled(folder))
	            handler.grantReadACLs();

			if ("HDFS".equals(folder.getType())) {
				HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
				permHandler.setGatewayACLNoCreate(authCtxService.getAuthCtx());
				permHandler.setDataUsabilityAndDeletabilityACL(authCtxService.getAuthCtx());
			}
		}
	}

	/**
	 * A "Filesystem" dataset has its connection prepared for writing. An HDFS-capable one gets
	 * gateway access with create rights, and a writability ACL on the target partition only when
	 * it is partitioned; unpartitioned HDFS targets get no data-level ACL before the run.
	 */
	private void handleTargetDatasetPre(Dataset dataset, Partition partition) throws Exception {
		// Prepare filesystem based connections for write
		if ("Filesystem".equals(dataset.getType())) {
			try (FilesystemDatasetHandler handler = (FilesystemDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), dataset)) {
				handler.prepareConnectionForWrite();
			}
		}
		if (DatasetInspector.canHDFS(dataset)) {
			try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), dataset)) {
				HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
				permHandler.setGatewayACLCreate(authCtxService.getAuthCtx());
				if(dataset.getPartitioningSchema().isPartitioned()) {
					permHandler.setDataWritabilityACL(authCtxService.getAuthCtx(), partition);
				}
			}
		}
	}


	/**
	 * The partition folder is ensured before any ACL call. Local folders then get full ACLs rather
	 * than read ACLs, and HDFS folders get gateway create rights plus partition writability when
	 * partitioned.
	 */
	private void handleTargetFolderPre(ManagedFolder folder, Partition partition) throws Exception {
		try (ManagedFolderHandler handler = (ManagedFolderHandler)folder.buildHandler(authCtxService.getAuthCtx())) {
			handler.ensurePartitionFolder(partition);

            if (isFilesystemFolderWithLocalACLManagementEnabled(folder))
                handler.grantFullACLs();

			if ("HDFS".equals(folder.getType())) {
				HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
				permHandler.setGatewayACLCreate(authCtxService.getAuthCtx());
				if(folder.getPartitioningSchema().isPartitioned()) {
					permHandler.setDataWritabilityACL(authCtxService.getAuthCtx(), partition);
				}
			}
		}
	}

	private void handleSourceDatasetPost(Dataset dataset) throws IOException, InterruptedException, DKUSecurityException {}


	private void handleSourceFolderPost(ManagedFolder folder) throws IOException, InterruptedException, DKUSecurityException {}

	/**
	 * After the run, HDFS targets get usability and deletability ACLs on just the written
	 * partition when partitioned, or on the whole data otherwise.
	 */
	private void handleTargetDatasetPost(Dataset dataset, Partition partition) throws Exception {
		if (DatasetInspector.canHDFS(dataset)) {
			try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtxService.getAuthCtx(), dataset)) {
				HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
				if(dataset.getPartitioningSchema().isPartitioned()) {
					permHandler.setDataUsabilityAndDeletabilityACL(authCtxService.getAuthCtx(), partition);
				} else {
					permHandler.setDataUsabilityAndDeletabilityACL(authCtxService.getAuthCtx());
				}
			}
		}
	}

	/**
	 * Same post-run ACLs for "HDFS" managed folders; other folder types, including local ones with
	 * ACL management, get nothing after the run.
	 */
	private void handleTargetFolderPost(ManagedFolder folder, Partition partition) throws Exception {
		if ("HDFS".equals(folder.getType())) {
			try (ManagedFolderHandler handler = (ManagedFolderHandler)folder.buildHandler(authCtxService.getAuthCtx())) {
				HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
				if(folder.getPartitioningSchema().isPartitioned()) {
					permHandler.setDataUsabilityAndDeletabilityACL(authCtxService.getAuthCtx(), partition);
				} else {
					permHandler.setDataUsabilityAndDeletabilityACL(authCtxService.getAuthCtx());
				}
			}
		}
	}

	/**
	 * Computables of other types are skipped. An exception from any handler stops the loops and
	 * propagates, so later sources and targets are left unprepared.
	 */
	public void onPreActivity() throws Exception {
		for (FlowComputable source: activity.getSubgraph().getSources()) {
			if (source.getType() == FlowComputable.FCType.DATASET) {
				handleSourceDatasetPre(((FlowDataset) source).getMandatory(datasetsDAO));
			} else if (source.getType() == FlowComputable.FCType.MANAGED_FOLDER) {
				handleSourceFolderPre(((FlowManagedFolder) source).getManagedFolder());
			}
		}

		for (FlowComputable target: activity.getSubgraph().getTargets()) {
			if (target.getType() == FlowComputable.FCType.DATASET) {
				Dataset dataset = ((FlowDataset) target).getMandatory(datasetsDAO);
				// The partition is looked up per target in the subgraph and passed through to the
				// handler unchanged.
				handleTargetDatasetPre(dataset, activity.getSubgraph().getTargetPartition(target));
			} else if (target.getType() == FlowComputable.FCType.MANAGED_FOLDER) {
				handleTargetFolderPre(((FlowManagedFolder) target).getManagedFolder(),
						activity.getSubgraph().getTargetPartition(target));
			}
		}
	}

	/**
	 * Mirrors onPreActivity. The source handlers have empty bodies, so only targets are changed
	 * here.
	 */
	public void onPostActivity() throws Exception {
		for (FlowComputable source: activity.getSubgraph().getSources()) {
			if (source.getType() == FlowComputable.FCType.DATASET) {
				handleSourceDatasetPost(((FlowDataset) source).getMandatory(datasetsDAO));
			} else if (source.getType() == FlowComputable.FCType.MANAGED_FOLDER) {
				handleSourceFolderPost(((FlowManagedFolder) source).getManagedFolder());
			}
		}

		for (FlowComputable target: activity.getSubgraph().getTargets()) {
			if (target.getType() == FlowComputable.FCType.DATASET) {
				Dataset dataset = ((FlowDataset) target).getMandatory(datasetsDAO);
				handleTargetDatasetPost(dataset, activity.getSubgraph().getTargetPartition(target));
			} else if (target.getType() == FlowComputable.FCType.MANAGED_FOLDER) {
				handleTargetFolderPost(((FlowManagedFolder) target).getManagedFolder(),
						activity.getSubgraph().getTargetPartition(target));
			}
		}
	}
}
