/*
 * Picks one timeline storage implementation at startup and forwards every workspace timeline call
 * to it. After the container has injected the connections service, init selects the
 * multi-workspace store when the internal database is H2 and the single-workspace store otherwise.
 * The other four methods only delegate, so they must not run before init. The choice is made once
 * and kept for the bean's lifetime.
 */
package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.exceptions.CodedSQLException;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkspaceTimelinesInternalDB extends AbstractWorkspaceTimelinesService  {

    @Autowired
    private DSSDBConnectionsManagementService internalDBConnectionsService;

    /**
     * Set only by init; it stays null until post-construction has run.
     */
    private IWorkspaceTimelinesDBService concreteTimelinesDAO;

    @PostConstruct
    public void init() throws CodedSQLException {
        // @TODO: How to handle a removal/addition of internal db ?
        if (internalDBConnectionsService.isUsingInternalH2()) {
            concreteTimelinesDAO = new MultiWorkspaceTimelinesInternalDB();
        } else {
            concreteTimelinesDAO = new SingleWorkspaceTimelinesInternalDB();
        }
    }

    /**
     * Each override passes the workspace key straight through; the selected store decides how that
     * key maps to tables or databases.
     */
    @Override
    public WorkspaceTimelineBehavior getDao(String workspaceKey) throws CodedSQLException {
        return concreteTimelinesDAO.getDao(workspaceKey);
    }

    @Override
    public DSSDBConnection acquireConnection(String workspaceKey, boolean isReadOnly) throws CodedSQLException {
        return concreteTimelinesDAO.acquireConnection(workspaceKey, isReadOnly);
    }

    @Override
    public void createWorkspace(String workspaceKey) throws CodedSQLException {
        concreteTimelinesDAO.createWorkspace(workspaceKey);
    }

    @Override
    public void deleteForWorkspace(String workspaceKey) {
        concreteTimelinesDAO.deleteForWorkspace(workspaceKey);
    }
}
