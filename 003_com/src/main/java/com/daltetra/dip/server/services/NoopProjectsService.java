/*
 * Acts as a Spring-managed IProjectsService that supports a single operation, projectDirectory,
 * which computes a project's relative directory from its key. Every other method throws
 * NotImplementedException without reading its arguments or consulting any settings. The class has
 * no fields or state, so results never depend on earlier calls. Callers that reach a lookup,
 * permission check, save or exposition query through this bean get that exception instead of a
 * project, a boolean or a list.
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
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class NoopProjectsService implements IProjectsService {
    /**
     * Both getMandatory variants and getOrNullUnsafe throw, so here the OrNull form does not
     * return null for a missing key.
     */
    @Override
    public SerializedProject getMandatoryUnsafe(String key) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public ProjectsService.HomepageProjectItem getProjectItemWithPermissionChecksFromProject(AuthCtx authCtx, SerializedProject project, boolean lightMode, boolean withTagsFile, boolean includeGitExportPermissions, GeneralSettingsDAO.GeneralSettings generalSettings) throws Exception {
        throw new NotImplementedException();
    }

    /**
     * The key listings throw rather than return an empty list, so a caller iterating over projects
     * fails at the first call.
     */
    @Override
    public List<String> listProjectKeys() throws IOException {
        throw new NotImplementedException();
    }

    /**
     * No key is suggested or checked for availability; the call throws for any input.
     */
    @Override
    public String getAvailableProjectKey(String suggestedProjectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<String> listKeys() throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void enrichHomepageProjectItem_NT(ProjectsService.HomepageProjectItem item, AuthCtx authCtx, boolean lightMode, boolean withGitInfo, Map<String, List<Scenario>> preComputedScenariosList) {
        throw new NotImplementedException();
    }

    /**
     * Throws for any permissions, even an empty varargs array, so the call never grants access and
     * never denies it with a DKUSecurityException.
     */
    @Override
    public void checkPerm(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... permissions) throws DKUSecurityException, IOException {
        throw new NotImplementedException();
    }

    @Override
    public Set<String> collectRelatedProjects(SerializedProject project, boolean includeDownstream, boolean includeUpstream) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Saving throws, and create below does too, so nothing is persisted through this service.
     */
    @Override
    public SerializedProject save(SerializedProject proj, TaggableObjectChangedEvent.ProjectEditSubtype editSubtype) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    /**
     * Builds the path from the key alone, without checking whether the project exists. It
     * therefore works for keys that the other methods here could never resolve.
     */
    @Override
    public RelFile projectDirectory(String projectKey) {
        // StringUtils.isNotBlank rejects null, empty and whitespace-only keys. For example, null
        // or "  " raises an IllegalArgumentException carrying this message before any path is
        // built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        // For the key "SALES" this yields the two segments projects and SALES; the key becomes the
        // second segment exactly as this method received it.
        return new RelFile(new String[]{"projects", projectKey});
    }

    @Override
    public SerializedProject getOrNullUnsafe(String key) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public SerializedProject getMandatory(String key) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * The exposed-object access checks throw instead of granting or denying, in both the typed and
     * the unknown-type forms.
     */
    @Override
    public boolean hasExposedObjectAccess(TaggableType type, AuthCtx u, AnyLoc loc, String projectKey) throws IOException, DKUSecurityException {
        throw new NotImplementedException();
    }

    @Override
    public boolean hasExposedObjectAccessWithUnknownType(AuthCtx u, AnyLoc loc, String contextProjectKey) throws IOException, DKUSecurityException {
        throw new NotImplementedException();
    }

    @Override
    public boolean isObjectAvailableInProject(SmartObjectRef objectRef, String contextProjectKey) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Throws NotImplementedException rather than ForbiddenObjectException, so callers that catch
     * only the forbidden case still see an exception escape.
     */
    @Override
    public void failIfLocNotAvailableInProject(TaggableType type, AnyLoc loc, String contextProjectKey) throws ForbiddenObjectException, IOException {
        throw new NotImplementedException();
    }

    @Override
    public SerializedProject.ProjectDashboardAuthorizations getDashboardAuthorizationsWithNames(SerializedProject sp) throws Exception {
        throw new NotImplementedException();
    }

    /**
     * Both isVisible overloads throw before reading the settings, so passing null settings fails
     * the same way.
     */
    @Override
    public boolean isVisible(SerializedProject sp, GeneralSettingsDAO.GeneralSettings generalSettings) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isVisible(String projectKey, GeneralSettingsDAO.GeneralSettings generalSettings) throws UnauthorizedException {
        throw new NotImplementedException();
    }

    @Override
    public boolean isAccessRequestsEnabled(SerializedProject sp, GeneralSettingsDAO.GeneralSettings generalSettings) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isObjectSharingRequestEnabled(SerializedProject sp) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Throws for any searchResponse, so custom access is neither confirmed nor refused.
     */
    @Override
    public boolean hasCustomProjectAccess(AuthCtx authCtx, JsonObject searchResponse) throws DKUSecurityException {
        throw new NotImplementedException();
    }

    @Override
    public SerializedProject create(String projectKey, String name, String projectFolderId) throws Exception {
        throw new NotImplementedException();
    }

    /**
     * The exposition target queries throw for any project, including one with nothing exposed.
     */
    @Override
    public Set<String> getExpositionTargetProjects(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public Set<String> getObjectExpositionTargetProjects(String projectKey, String objectLocalName) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Each typed exposed-object listing, from datasets through streaming endpoints, throws rather
     * than returning an empty list.
     */
    @Override
    public List<? extends DatasetLoc> getExposedDatasets(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<? extends DatasetLoc> getExposedSavedModels(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<? extends DatasetLoc> getExposedModelEvaluationStores(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<? extends DatasetLoc> getExposedRetrievableKnowledges(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<? extends DatasetLoc> getExposedManagedFolders(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public List<? extends DatasetLoc> getExposedStreamingEndpoints(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * The combined listing throws as well, so it cannot be built from the typed listings here.
     */
    @Override
    public List<ProjectsService.AnyLocWithType> getAllExposedObjects(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Throws, so automatic triggers are not disabled and no boolean result is returned.
     */
    @Override
    public boolean disableAutomaticTriggers(String projectKey) throws IOException {
        throw new NotImplementedException();
    }
}
