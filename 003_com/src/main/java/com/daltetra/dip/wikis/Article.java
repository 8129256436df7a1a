/*
 * Holds a wiki article's persisted fields, its attachments and a summary form, and exposes the
 * article to the tagging layer as a taggable object of type ARTICLE. The project key and id are
 * marked file-transient, and the file-based DAO fills them from the file location after each read.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class Article extends TaggableObjectsService.TaggableObject {
    public enum ArticleLayout {
        WIKI_ARTICLE, FOLDER
    }

    @JSON.FileTransient
    public String projectKey;

    @JSON.FileTransient
    public String id;

    public String name;

    public ArticleLayout layout;

    /**
     * Initialised to an empty list for newly created articles.
     */
    public List<ArticleAttachment> attachments = new ArrayList<>();

    public enum ArticleAttachmentType {
        DSS_OBJECT, FILE
    }

    /**
     * Attachment that can be enriched by smart id. The getters below expose its stored taggable
     * type, smart id, attaching user login and details object.
     */
    public static class ArticleAttachment implements EnrichmentService.EnrichableSmartId {
        public ArticleAttachmentType attachmentType;
        public ITaggingService.TaggableType taggableType;
        public String smartId;
        public String description;
        /**
         * Starts as an empty object, so getFileDisplayName can look up keys without first checking
         * details for null.
         */
        public JsonObject details = new JsonObject();
        public String attachedBy;
        public long attachedOn;

        @Override
        public ITaggingService.TaggableType getTaggableType() { return taggableType; }

        @Override
        public String getObjectSmartId() { return smartId; }

        @Override
        public String getUserLogin() {
            return attachedBy;
        }

        @Override
        public JsonObject getDetails() {
            return details;
        }

        /**
         * Returns the "objectDisplayName" entry of details as a string, or null when that key is
         * absent.
         */
        public @Nullable String getFileDisplayName() {
            JsonElement displayName = details.get("objectDisplayName");
            return displayName == null ? null : displayName.getAsString();
        }
    }

    public static class ArticleSummary extends TaggableObjectsService.TaggableObjectSummary {
        public String payload;
        public long lastModifiedOn;
        public PublicUser lastModifiedBy;
        public long createdOn;
        public PublicUser createdBy;
    }

    /**
     * Fixed type: every article reports ARTICLE whatever its layout.
     */
    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.ARTICLE;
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
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

}
