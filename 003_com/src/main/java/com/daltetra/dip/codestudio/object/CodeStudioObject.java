/*
 * Models a code studio as a taggable object that carries its project key, id, display name,
 * library folder name, template id, parameters and owner, and adds three lighter types used to
 * describe, summarise and list it. The overridden getters and setters expose the project key and
 * id, which are the two fields carrying the FileTransient mark. ListItem takes the template id and
 * owner from a full object when constructed. Its other fields, and those of ObjectSummary, are
 * left for callers to fill.
 */
package com.daltetra.dip.codestudio.object;

import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;

import java.util.List;

public class CodeStudioObject extends TaggableObjectsService.TaggableObject {
    @JSON.FileTransient public String projectKey;
    @JSON.FileTransient public String id;
    public String name;
    /**
     * Folder name of this code studio's resources; the code studio resources sync zone joins it
     * after the project key to build both its relative and absolute roots.
     */
    public String libName;
    public String templateId;
    public CodeStudioObjectParams params;
    public String owner;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.CODE_STUDIO;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * The tagging layer shows the plain name field as the label, so a null name gives a null
     * display name.
     */
    @Override
    public String getDisplayName() {
        return name;
    }

    public String getOwner() { return owner; }

    /**
     * Describes a template kind for display; ObjectSummary and ListItem each hold one in their
     * desc field.
     */
    public static class CodeStudioObjectType {
        /** Template type. */
        public String type;
        /** Template ID */
        public String templateId;
        public String label;
        public String shortDesc;
        public String icon;
    }

    public static class ObjectSummary extends TaggableObjectsService.TaggableObjectSummary {
        public String  templateType;
        public boolean templateWasDeleted;
        public CodeStudioObjectType desc;
    }

    public static class ListItem extends TaggableObjectsService.TaggableListItem {
        public String templateId;
        public String owner;
        public CodeStudioRuntime.CodeStudioUIState uiState;
        public boolean templateWasDeleted;
        public boolean templateNeedRebuild;
        public CodeStudioObjectType desc;

        public List<CodeStudioMeta.SyncZoneInstance> syncedZones;

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.CODE_STUDIO;
        }

        /**
         * Only the template id and owner are copied here; the remaining list fields stay at their
         * defaults until the caller sets them.
         */
        public ListItem(CodeStudioObject codeStudio) {
            super(codeStudio);
            this.templateId = codeStudio.templateId;
            this.owner = codeStudio.getOwner();
        }
    }
}
