package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService;

/**
 * Storage contract for workspace timelines, keyed by workspace key. The implementations keep
 * either one database per workspace or one database shared by all workspaces.
 */
public interface IWorkspaceTimelinesDBService {

    /**
     * workspaceKey picks the database when each workspace has its own. An implementation with a
     * shared database may ignore it.
     */
    DSSDBConnection acquireConnection(String workspaceKey, boolean isReadOnly) throws CodedSQLException;

    DSSDBConnection acquireConnection(String workspaceKey) throws CodedSQLException;

   /**
     * Create the workspace timeline when creating a workspace
     * @param workspaceKey      Key of the workspace
     */
    void createWorkspace(String workspaceKey) throws CodedSQLException;

     /**
     * Delete an existing workspace timeline when deleting a workspace
     * @param workspaceKey      Key of the workspace
     */
    void deleteForWorkspace(String workspaceKey);

    /**
     * Persist a new workspace timeline item
     * @param ti                Timeline item to persist
     */
    void insert(WorkspaceTimelineItem ti) throws CodedSQLException;

    /**
     * Update an existing workspace timeline item
     * @param ti                Timeline item to update
     */
    void update(WorkspaceTimelineItem ti) throws CodedSQLException;

    /**
     * Get timelines from workspace
     * @param workspaceKey          Workspace key
     * @param from                  Oldest timeline to fetch
     * @param count                 Max number of timeline items to fetch
     * @return                      the workspace timeline items with versioning
     * @throws CodedSQLException
     */
    WorkspaceTimelinesService.WorkspaceTimelineWithVersioning getForWorkspace(String workspaceKey, int from, int count) throws CodedSQLException;

    /**
     * Returns the query object for one workspace. Both implementations create it on first request,
     * so this call can also create the timeline.
     */
    WorkspaceTimelineBehavior getDao(String workspaceKey) throws CodedSQLException;

    /**
     * Get first workspace timeline item corresponding to an object (data code, metric, etc.)
     * @param objectType            Type of the object
     * @param projectKey            Object project key
     * @param objectId              Object ID
     * @return                      a WorkspaceTimelineItem
     * @throws CodedSQLException
     */
    WorkspaceTimelineItem getFirstForObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException;

    /**
     * Counterpart of getFirstForObject, returning the most recent matching item.
     */
    WorkspaceTimelineItem getLatestForObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException;

    WorkspaceTimelineItem getLatestForUser(String workspaceKey, String userId) throws CodedSQLException;

    /**
     * Most recent item in the workspace, whatever its object or user.
     */
    WorkspaceTimelineItem getLatest(String workspaceKey) throws CodedSQLException;
}
