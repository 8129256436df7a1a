package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Projects are read through getMandatory, getMandatoryUnsafe and getOrNullUnsafe. Pick the one
 * whose name matches the checks and absence handling you need.
 */
public interface IProjectsService {
    
    SerializedProject getMandatoryUnsafe(String projectKey) throws IOException;
    
    /**
     * Declares a bare Exception. The three boolean flags each opt into extra computation for the
     * returned item.
     */
    ProjectsService.HomepageProjectItem getProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project,
                                                                                      boolean computeMetrics, boolean enrichTags, boolean computeDashboardCount,
                                                                                      GeneralSettingsDAO.GeneralSettings generalSettings)
            throws Exception;
    
    List<String> listProjectKeys() throws IOException;
    
    String getAvailableProjectKey(String importProjectKey) throws IOException;
    
    List<String> listKeys() throws IOException;
    
    /**
     * The _NT variant declares no checked exceptions, unlike
     * getProjectItemWithPermissionChecksFromProject.
     */
    void enrichHomepageProjectItem_NT(ProjectsService.HomepageProjectItem projectItem, AuthCtx authCtx, boolean computeMetrics,
                                      boolean enrichTags, Map<String, List<Scenario>> scenariosByProject);
    
    /**
     * privsToCheck is varargs, so callers may pass zero, one or several privilege types.
     */
    void checkPerm(AuthCtx authCtx, String projectKey,
                   Privileges.ProjectLevelPrivilegeType... privsToCheck)
            throws DKUSecurityException, IOException;
    
    /**
     * The two flags choose which kinds of relation are followed. The result is a Set, so each
     * project key appears at most once.
     */
    Set<String> collectRelatedProjects(SerializedProject fromProject,
                                       boolean includeFlowProjectDeps,
                                       boolean includeObjectExpositions)
            throws IOException;
    
    /**
     * A write, so it declares the licence limit exception as well as IO and coded errors.
     */
    SerializedProject save(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype editSubType)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    RelFile projectDirectory(String projectKey);
    
    SerializedProject getOrNullUnsafe(String projectKey) throws IOException;
    
    SerializedProject getMandatory(String projectKey) throws IOException;
}
