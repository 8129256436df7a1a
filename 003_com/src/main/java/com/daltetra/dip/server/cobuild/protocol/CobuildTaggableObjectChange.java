/*
 * Records that one taggable object was created, updated or removed. The record is the object's
 * reference (project key, type, id and optional workspace key) plus a changeType string. Every
 * constructor chains down to the five-argument one, and the static factories wrap an existing
 * reference with one of the three constants.
 */
package com.daltetra.dip.server.cobuild.protocol;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.j2ts.annotations.UIModel;

import javax.annotation.Nullable;

@UIModel
public class CobuildTaggableObjectChange extends TaggableObjectsService.TaggableObjectRef {
    public static final String CREATED = "created";

    public static final String UPDATED = "updated";

    public static final String REMOVED = "removed";

    /**
     * Not validated: the constructors accept any string, not only CREATED, UPDATED or REMOVED.
     */
    public final String changeType;


    public CobuildTaggableObjectChange(String projectKey, ITaggingService.TaggableType type, String id, @Nullable String workspaceKey, String changeType) {
        super(projectKey, type, id, workspaceKey);
        this.changeType = changeType;
    }

    /**
     * Leaves workspaceKey null for objects that have no workspace.
     */
    public CobuildTaggableObjectChange(String projectKey, ITaggingService.TaggableType type, String id, String changeType) {
        this(projectKey, type, id, null, changeType);
    }

    /**
     * Reads the four reference fields once, so reassigning objectRef's fields later does not
     * change this object.
     */
    public CobuildTaggableObjectChange(TaggableObjectsService.TaggableObjectRef objectRef, String changeType) {
        this(objectRef.projectKey, objectRef.type, objectRef.id, objectRef.workspaceKey, changeType);
    }

    /**
     * For example, created(ref) on a ref with projectKey "P" and id "x" yields a change with
     * projectKey "P", id "x" and changeType "created".
     */
    public static CobuildTaggableObjectChange created(TaggableObjectsService.TaggableObjectRef objectRef) {
        return new CobuildTaggableObjectChange(objectRef, CREATED);
    }

    public static CobuildTaggableObjectChange updated(TaggableObjectsService.TaggableObjectRef objectRef) {
        return new CobuildTaggableObjectChange(objectRef, UPDATED);
    }

    public static CobuildTaggableObjectChange removed(TaggableObjectsService.TaggableObjectRef objectRef) {
        return new CobuildTaggableObjectChange(objectRef, REMOVED);
    }
}
