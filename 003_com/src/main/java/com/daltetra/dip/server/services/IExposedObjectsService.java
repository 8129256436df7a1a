/*
 * Declares the operations that create, update, rename, read and remove exposition records for
 * objects. Objects are named either by project key, ITaggingService.TaggableType and object id, or
 * by TaggableObjectsService.TaggableObjectRef. Every writer except the map-based
 * addObjectsExpositions declares LimitsStatusComputer.LicenseLimitException alongside IOException
 * and CodedException, so callers must handle a licence-limit failure as well as I/O errors.
 * Several methods take an AuthCtx, which carries the caller's context into the implementation.
 * Reads come back in three shapes: whole ObjectsExpositions, per-project ProjectExposedObjects, or
 * per-object ObjectAuthorizations and Usages.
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

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public interface IExposedObjectsService {
    
    /**
     * Bulk form: object refs are grouped into sets under String keys, and one groups set and one
     * settings object serve all of them. It declares a bare Exception, so callers have to catch
     * broadly rather than the narrower set of the other writers.
     */
    void addObjectsExpositions(Map<String, Set<TaggableObjectsService.TaggableObjectRef>> objectRefsByProject,
                               Set<String> groups, ExposedObjectsService.MultiObjectsExposeSettings settings) throws Exception;
    
    /**
     * Single-project form: it takes plain Collections rather than Sets, so the signature does not
     * rule out duplicate groups or refs.
     */
    void addObjectsExpositions(String projectKey, Collection<String> groups, Collection<TaggableObjectsService.TaggableObjectRef> objectRefs)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    ExposedObjectsService.ObjectsExpositions getObjectsExpositions(Set<TaggableObjectsService.TaggableObjectRef> streamingTaggableObjectRefs) throws IOException;
    
    SerializedProject.ProjectExposedObjects getEnrichedExposedObjects(String projectKey) throws IOException;
    
    /**
     * The only writer here that adds DKUSecurityException to the usual I/O, licence-limit and
     * coded exceptions, matching its AuthCtx argument.
     */
    void saveObjectExposition(String destProjectKey, ITaggingService.TaggableType objectType, String objectId,
                              ExposedObjectsService.ObjectExposition exposition, AuthCtx authCtx) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    void renameObjectAuthorizations(String projectKey, ITaggingService.TaggableType objectType, String oldName, String newName) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException;
    
    /**
     * Takes additions and removals together, so both changes for one object go through one call
     * instead of two.
     */
    void updateObjectExpositions(String projectKey, ITaggingService.TaggableType objectType, String objectId, Collection<String> groupsToAdd, Collection<String> groupsToRemove)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    void renameObjectDashboardAuthorizations(String projectKey, String oldName, ITaggingService.TaggableType objectType, String oldObjectName, String newObjectName) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    /**
     * The single-group form returns an InfoMessage, while the list overload below returns nothing.
     */
    InfoMessage addExposedObject(String projectKey, ITaggingService.TaggableType objectType, String objectId, String group)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    void addExposedObject(String projectKey, List<ExposedObject> exposedObjects)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    void unshare(String projectKey, List<String> objectIds)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    void unshare(AuthCtx authCtx, Set<TaggableObjectsService.TaggableObjectRef> objectRefs)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;

    /**
     * Adds expectedProjectKey to the AuthCtx-and-refs overload; the other unshare forms take
     * either a project key with bare ids, or refs without an expected key.
     */
    void unshare(AuthCtx authCtx, Set<TaggableObjectsService.TaggableObjectRef> objectRefs, String expectedProjectKey)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    boolean isQuickSharingEnabled(String projectKey, ITaggingService.TaggableType objectType, String objectId) throws IOException;
    
    /**
     * Takes a SerializedProject the caller already holds and declares no checked exception,
     * whereas the key overload above declares IOException.
     */
    boolean isQuickSharingEnabled(SerializedProject project, ITaggingService.TaggableType objectType, String objectId);
    
    Set<TaggableObjectsService.TaggableObjectRef> getQuickSharedObjects(SerializedProject project, ITaggingService.@Nullable TaggableType objectType);
    
    void enableQuickSharing(String projectKey, ITaggingService.TaggableType objectType, String objectId) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException;
    
    ExposedObject getExposedObject(String projectKey, ITaggingService.TaggableType objectType, String objectId) throws IOException;
    
    void removeExposedObject(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId) throws CodedException, LimitsStatusComputer.LicenseLimitException, IOException;
    
    ExposedObjectsService.ObjectAuthorizations getObjectAuthorizations(String projectKey, String srcObjectId, ITaggingService.TaggableType objectType, AuthCtx authCtx)
            throws IOException, DKUSecurityException;
    
    /**
     * Adds the alternateCheck flag to the four-argument form above; both declare the same
     * exceptions.
     */
    ExposedObjectsService.ObjectAuthorizations getObjectAuthorizations(String projectKey, String srcObjectId, ITaggingService.TaggableType objectType,
                                                                       AuthCtx authCtx, boolean alternateCheck)
            throws IOException, DKUSecurityException;
    
    /**
     * Returns a Stream rather than a collection, so a caller can traverse the result only once.
     */
    Stream<TaggableObjectsService.TaggableObjectRef> getAllObjectsSharedToProjectStream(String projectKey) throws IOException;
    
    Usages getUsages(AuthCtx authCtx, String projectKey, String objectId, ITaggingService.TaggableType objectType)
            throws IOException, DKUSecurityException;
}
