/*
 * Runs every workspace-keyed timeline read and write with the same pattern: it looks up the
 * workspace's WorkspaceTimelineBehavior through getDao, opens a connection through
 * acquireConnection, passes that connection to the behavior, and closes it with try-with-resources
 * even when the call throws. Subclasses supply the two-argument acquireConnection, getDao,
 * createWorkspace and deleteForWorkspace, which decide where connections come from and how
 * behaviors are cached. Each method here opens and closes its own connection, so no connection is
 * kept between calls.
 */
package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService;

public abstract class AbstractWorkspaceTimelinesService implements IWorkspaceTimelinesDBService {

    @Override
    public DSSDBConnection acquireConnection(String workspaceKey) throws CodedSQLException {
        // The one-argument form always asks for a writable connection, so inserts, updates and
        // reads here all use read-write connections.
        return acquireConnection(workspaceKey, false);
    }

    @Override
    public void insert(WorkspaceTimelineItem ti) throws CodedSQLException {
        // The connection is opened before getDao runs, so if getDao has to create the workspace's
        // behavior, that happens while this connection is already open.
        try (DSSDBConnection conn = acquireConnection(ti.workspaceKey)) {
            getDao(ti.workspaceKey).insert(conn, ti);
        }
    }

    @Override
    public void update(WorkspaceTimelineItem ti) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection(ti.workspaceKey)) {
            getDao(ti.workspaceKey).update(conn, ti);
        }
    }

    @Override
    public WorkspaceTimelinesService.WorkspaceTimelineWithVersioning getForWorkspace(String workspaceKey, int from, int limit) throws CodedSQLException {
        // In the read methods getDao runs before the connection is opened, so any lazy creation of
        // the behavior finishes first.
        WorkspaceTimelineBehavior dao = getDao(workspaceKey);
        try (DSSDBConnection connection = acquireConnection(workspaceKey)) {
            return dao.getForWorkspace(connection, from, limit);
        }
    }

    @Override
    public WorkspaceTimelineItem getFirstForObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException{
        WorkspaceTimelineBehavior dao = getDao(workspaceKey);
        try (DSSDBConnection connection = acquireConnection(workspaceKey)) {
            return dao.getFirstForObject(connection, objectType, projectKey, objectId);
        }
    }

    @Override
    public WorkspaceTimelineItem getLatestForObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException{
        WorkspaceTimelineBehavior dao = getDao(workspaceKey);
        try (DSSDBConnection conn = acquireConnection(workspaceKey)) {
            return dao.getLatestForObject(conn, objectType, projectKey, objectId);
        }
    }

    @Override
    public WorkspaceTimelineItem getLatestForUser(String workspaceKey, String userId) throws CodedSQLException{
        WorkspaceTimelineBehavior dao = getDao(workspaceKey);
        try (DSSDBConnection conn = acquireConnection(workspaceKey)) {
            return dao.getLatestForUser(conn, userId);
        }
    }

    @Override
    public WorkspaceTimelineItem getLatest(String workspaceKey) throws CodedSQLException {
        WorkspaceTimelineBehavior dao = getDao(workspaceKey);
        try (DSSDBConnection conn = acquireConnection(workspaceKey)) {
            return dao.getLatest(conn);
        }
    }

}
