/*
 * Declares project-level operations: loading a SerializedProject by key, listing keys, building
 * and enriching homepage items, and permission checks. It also covers saving, visibility and
 * access-request settings, and queries on objects a project exposes or can reach. Project loading
 * comes in getMandatory, getMandatoryUnsafe and getOrNullUnsafe forms, none of which takes an
 * AuthCtx. Exposure queries return DatasetLoc lists per object kind, or AnyLocWithType entries
 * through getAllExposedObjects.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.google.gson.JsonObject;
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

public interface IProjectsService {
    
    SerializedProject getMandatoryUnsafe(String projectKey) throws IOException;
    
    /**
     * Takes an already loaded project and settings, with three flags choosing the extra work; it
     * declares a bare Exception.
     */
    ProjectsService.HomepageProjectItem getProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project,
                                                                                      boolean computeMetrics, boolean enrichTags, boolean computeDashboardCount,
                                                                                      GeneralSettingsDAO.GeneralSettings generalSettings)
            throws Exception;
    
    /**
     * listProjectKeys and listKeys below have identical signatures, so this interface alone does
     * not distinguish them.
     */
    List<String> listProjectKeys() throws IOException;
    
    String getAvailableProjectKey(String importProjectKey) throws IOException;
    
    List<String> listKeys() throws IOException;
    
    /**
     * Declares no checked exception and takes a prebuilt scenario map keyed by String, so one
     * scenario lookup can serve many items.
     */
    void enrichHomepageProjectItem_NT(ProjectsService.HomepageProjectItem projectItem, AuthCtx authCtx, boolean computeMetrics,
                                      boolean enrichTags, Map<String, List<Scenario>> scenariosByProject);
    
    /**
     * Varargs: any number of privileges may be passed; passing none gives an empty array.
     */
    void checkPerm(AuthCtx authCtx, String projectKey,
                   Privileges.ProjectLevelPrivilegeType... privsToCheck)
            throws DKUSecurityException, IOException;
    
    /**
     * The two flags choose which kinds of links are followed; the result is a Set, so each related
     * project key appears once.
     */
    Set<String> collectRelatedProjects(SerializedProject fromProject,
                                       boolean includeFlowProjectDeps,
                                       boolean includeObjectExpositions)
            throws IOException;
    
    /**
     * Returns a SerializedProject rather than void, and declares the licence-limit exception like
     * the exposition writers.
     */
    SerializedProject save(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype editSubType)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    RelFile projectDirectory(String projectKey);
    
    SerializedProject getOrNullUnsafe(String projectKey) throws IOException;
    
    SerializedProject getMandatory(String projectKey) throws IOException;

    /**
     * Needs a TaggableType; the WithUnknownType form below drops it and names its project
     * parameter contextProjectKey.
     */
    boolean hasExposedObjectAccess(TaggableType type, AuthCtx u, AnyLoc loc, String projectKey) throws IOException, DKUSecurityException;

    boolean hasExposedObjectAccessWithUnknownType(AuthCtx u, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException;

    boolean isObjectAvailableInProject(SmartObjectRef objectRef, String contextProjectKey) throws IOException;

    /**
     * Reports failure through ForbiddenObjectException, where isObjectAvailableInProject above
     * answers with a boolean.
     */
    void failIfLocNotAvailableInProject(TaggableType type, AnyLoc loc, String contextProjectKey) throws ForbiddenObjectException, IOException;

    SerializedProject.ProjectDashboardAuthorizations getDashboardAuthorizationsWithNames(SerializedProject sp) throws Exception;

    /**
     * The SerializedProject overload declares no checked exception, while the key overload below
     * declares UnauthorizedException.
     */
    boolean isVisible(SerializedProject sp, GeneralSettingsDAO.GeneralSettings generalSettings);

    boolean isVisible(String projectKey, GeneralSettingsDAO.GeneralSettings generalSettings) throws UnauthorizedException;

    boolean isAccessRequestsEnabled(SerializedProject sp, GeneralSettingsDAO.GeneralSettings generalSettings);

    boolean isObjectSharingRequestEnabled(SerializedProject sp) throws IOException;

    boolean hasCustomProjectAccess(AuthCtx authCtx, JsonObject searchResponse) throws DKUSecurityException;

    /**
     * Declares a bare Exception, so callers must catch broadly.
     */
    SerializedProject create(String projectKey, String name, String projectFolderId) throws Exception;

    Set<String> getExpositionTargetProjects(String projectKey) throws IOException;

    Set<String> getObjectExpositionTargetProjects(String projectKey, String objectLocalName) throws IOException;

    /**
     * The six per-kind queries share this shape, each returning a list of some DatasetLoc subtype.
     */
    List<? extends DatasetLoc> getExposedDatasets(String projectKey) throws IOException;

    List<? extends DatasetLoc> getExposedSavedModels(String projectKey) throws IOException;

    List<? extends DatasetLoc> getExposedModelEvaluationStores(String projectKey) throws IOException;

    List<? extends DatasetLoc> getExposedRetrievableKnowledges(String projectKey) throws IOException;

    List<? extends DatasetLoc> getExposedManagedFolders(String projectKey) throws IOException;

    List<? extends DatasetLoc> getExposedStreamingEndpoints(String projectKey) throws IOException;

    List<ProjectsService.AnyLocWithType> getAllExposedObjects(String projectKey) throws IOException;

    /**
     * Returns a boolean and declares IOException.
     */
    boolean disableAutomaticTriggers(String projectKey) throws IOException;
}
