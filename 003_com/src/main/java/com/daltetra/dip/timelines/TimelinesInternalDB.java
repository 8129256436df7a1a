/*
 * Spring service that chooses a concrete timeline storage once at startup. It forwards project
 * creation, project deletion, DAO lookup and connection acquisition to that choice, so callers
 * never see which storage is active.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.exceptions.CodedSQLException;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimelinesInternalDB extends AbstractTimelinesService {
    @Autowired
    private DSSDBConnectionsManagementService internalDBConnectionsService;

    private ITimelinesDBService concreteTimelinesDAO;

    /**
     * Runs once after injection. The internal H2 setup gets MultiTimelinesInternalDB, and any
     * other setup gets SingleTimelinesInternalDB. Each delegating method below dereferences this
     * field, so none of them works before init has run.
     */
    @PostConstruct
    public void init() throws CodedSQLException {
        if (internalDBConnectionsService.isUsingInternalH2()) {
            concreteTimelinesDAO = new MultiTimelinesInternalDB();
        } else {
            concreteTimelinesDAO = new SingleTimelinesInternalDB();
        }
    }

    @Override
    public void createProject(String projectKey) throws CodedSQLException {
        concreteTimelinesDAO.createProject(projectKey);
    }

    @Override
    public void deleteForProject(String projectKey) {
        concreteTimelinesDAO.deleteForProject(projectKey);
    }

    @Override
    public ProjectTimelineBehavior getDao(String projectKey) throws CodedSQLException {
        return concreteTimelinesDAO.getDao(projectKey);
    }

    @Override
    public DSSDBConnection acquireConnection(String projectKey, boolean isReadOnly) throws CodedSQLException {
        return concreteTimelinesDAO.acquireConnection(projectKey, isReadOnly);
    }
}
