/*
 * Stands in for the exposed-objects service as a Spring bean. All but one of its
 * IExposedObjectsService methods throw NotImplementedException at once, without reading their
 * arguments or touching any state. isQuickSharingEnabled(SerializedProject, ...) and
 * getQuickSharedObjects declare no checked exceptions yet throw it, so NotImplementedException
 * must be unchecked. Callers that only catch the declared IOException, CodedException or
 * license-limit exceptions will therefore see it propagate. Nothing here keeps state, so calls
 * need no particular order and have no effect on one another.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class NoopExposedObjectsService implements IExposedObjectsService {
    /**
     * Bulk form keyed by source project. It fails even for an empty map or an empty destination
     * set, so callers cannot use an empty request as a harmless no-op.
     */
    @Override
    public void addObjectsExpositions(Map<String, Set<TaggableObjectsService.TaggableObjectRef>> toExposeByProject, Set<String> destinationProjects, ExposedObjectsService.MultiObjectsExposeSettings expositionSettings) throws Exception {
        throw new NotImplementedException();
    }

    /**
     * Per-source-project overload; it throws just like the map-based form, so either overload
     * gives the same outcome.
     */
    @Override
    public void addObjectsExpositions(String sourceProject, Collection<String> targetProjects, Collection<TaggableObjectsService.TaggableObjectRef> objectsToExpose) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    /**
     * No expositions are ever computed, so no ObjectsExpositions value, empty or otherwise, comes
     * back from here.
     */
    @Override
    public ExposedObjectsService.ObjectsExpositions getObjectsExpositions(Set<TaggableObjectsService.TaggableObjectRef> toExposes) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Throws for any fromProjectKey, null included, because the argument is never read.
     */
    @Override
    public SerializedProject.ProjectExposedObjects getEnrichedExposedObjects(String fromProjectKey) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Throws before the AuthCtx is looked at, so this class never raises the DKUSecurityException
     * or the license-limit exception declared here.
     */
    @Override
    public void saveObjectExposition(String projectKey, ITaggingService.TaggableType objectType, String objectId, ExposedObjectsService.ObjectExposition objectExposition, AuthCtx authCtx) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    /**
     * The rename handlers throw too, so a rename flow that calls them stops here rather than
     * skipping the authorization update.
     */
    @Override
    public void renameObjectAuthorizations(String projectKey, ITaggingService.TaggableType type, String oldObjectRef, String newObjectRef) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        throw new NotImplementedException();
    }

    @Override
    public void updateObjectExpositions(String projectKey, ITaggingService.TaggableType type, String objectRef, Collection<String> addExposeToProjects, Collection<String> removeExposeFromProjects) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    @Override
    public void renameObjectDashboardAuthorizations(String projectKey, String objectProjectKey, ITaggingService.TaggableType type, String oldObjectId, String newObjectId) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    /**
     * Both addExposedObject overloads throw, and the single-object form produces no InfoMessage.
     */
    @Override
    public InfoMessage addExposedObject(String projectKey, ITaggingService.TaggableType type, String objectName, String targetProjectKey) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    @Override
    public void addExposedObject(String projectKey, List<ExposedObject> objects) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    /**
     * All three unshare overloads throw, whether or not the project keys or object sets are empty.
     */
    @Override
    public void unshare(String fromProjectKey, List<String> targetProjectKeys) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    @Override
    public void unshare(AuthCtx authCtx, Set<TaggableObjectsService.TaggableObjectRef> objects) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    @Override
    public void unshare(AuthCtx authCtx, Set<TaggableObjectsService.TaggableObjectRef> taggableObjectRefs, String targetProjectKey) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    /**
     * The quick-sharing queries throw rather than answer false, so a caller cannot treat this
     * service as reporting sharing disabled.
     */
    @Override
    public boolean isQuickSharingEnabled(String projectKey, ITaggingService.TaggableType objectType, String objectName) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public boolean isQuickSharingEnabled(SerializedProject project, ITaggingService.TaggableType objectType, String objectName) {
        throw new NotImplementedException();
    }

    @Override
    public Set<TaggableObjectsService.TaggableObjectRef> getQuickSharedObjects(SerializedProject project, ITaggingService.@Nullable TaggableType objectType) {
        throw new NotImplementedException();
    }

    /**
     * Enabling quick sharing throws, so isQuickSharingEnabled has no state to reflect afterwards.
     */
    @Override
    public void enableQuickSharing(String projectKey, ITaggingService.TaggableType objectType, String objectName) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        throw new NotImplementedException();
    }

    @Override
    public ExposedObject getExposedObject(String projectKey, ITaggingService.TaggableType objectType, String objectId) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Removal throws even for an objectId that was never exposed.
     */
    @Override
    public void removeExposedObject(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType type, String objectId) throws CodedException, LimitsStatusComputer.LicenseLimitException, IOException {
        throw new NotImplementedException();
    }

    @Override
    public Stream<TaggableObjectsService.TaggableObjectRef> getAllObjectsSharedToProjectStream(String targetProjectKey) {
        return null;
    }

    /**
     * Throws for every type and object id; no Usages instance is built.
     */
    @Override
    public Usages getUsages(AuthCtx authCtx, String projectKey, String objectId, ITaggingService.TaggableType type) throws IOException, DKUSecurityException {
        throw new NotImplementedException();
    }

    @Override
    public ExposedObjectsService.ObjectAuthorizations getObjectAuthorizations(String projectKey, String objectId, ITaggingService.TaggableType objectType, AuthCtx authCtx) throws IOException, DKUSecurityException {
        throw new NotImplementedException();
    }

    /**
     * The precomputedCanReadObject flag makes no difference, because both getObjectAuthorizations
     * overloads throw.
     */
    @Override
    public ExposedObjectsService.ObjectAuthorizations getObjectAuthorizations(String projectKey, String objectId, ITaggingService.TaggableType objectType, AuthCtx authCtx, boolean precomputedCanReadObject) throws IOException, DKUSecurityException {
        throw new NotImplementedException();
    }
}
