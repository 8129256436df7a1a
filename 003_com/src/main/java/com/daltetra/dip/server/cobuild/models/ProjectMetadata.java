/*
 * Builds the metadata shown for a project from its serialized form. It adds edition details taken
 * from the project's creation and version tags, a folder path string built from the list of
 * folders, and the project's custom fields. EditionMetadata compares by the value of its four
 * strings.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

public class ProjectMetadata extends ProjectMetadataWritable {
    public static final class EditionMetadata {
        public String createdBy;
        public String createdOn;
        public String lastModifiedBy;
        public String lastModifiedOn;

        /**
         * Returns null only when both tags are absent. With no versionTag, the last-modified
         * fields fall back to the creation tag, so a project never edited shows its creator as its
         * last editor. With only a versionTag, the created fields stay null.
         */
        public static EditionMetadata from(SerializedProject sp) {
            // 'creationTag' and 'versionTag' contain author info for the project object, 'creationTag' holds info on createdBy/On,
            // 'versionTag' info about lastModifiedBy/On
            if (sp.creationTag == null && sp.versionTag == null) {
                return null;
            }
            EditionMetadata metadata = new EditionMetadata();
            if (sp.creationTag != null) {
                metadata.createdBy = sp.creationTag.getLastAuthor();
                metadata.createdOn = DKUDateUtils.isoFormatUTC(sp.creationTag.getLastModifiedOn());
            }
            if (sp.versionTag != null) {
                metadata.lastModifiedBy = sp.versionTag.getLastAuthor();
                metadata.lastModifiedOn = DKUDateUtils.isoFormatUTC(sp.versionTag.getLastModifiedOn());
            } else if (sp.creationTag != null) {
                metadata.lastModifiedBy = sp.creationTag.getLastAuthor();
                metadata.lastModifiedOn = DKUDateUtils.isoFormatUTC(sp.creationTag.getLastModifiedOn());
            }
            return metadata;
        }

        /**
         * Two instances are equal when all four fields match, with null counting as equal to null;
         * hashCode uses the same four fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof EditionMetadata) {
                EditionMetadata em = (EditionMetadata) o;
                return Objects.equals(createdBy, em.createdBy)
                        && Objects.equals(createdOn, em.createdOn)
                        && Objects.equals(lastModifiedBy, em.lastModifiedBy)
                        && Objects.equals(lastModifiedOn, em.lastModifiedOn);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(createdBy, createdOn, lastModifiedBy, lastModifiedOn);
        }
    }
    public EditionMetadata editionMetadata;
    public String folderPath;
    public JsonObject customFields;

    public ProjectMetadata() {
    }

    public ProjectMetadata(SerializedProject sp, List<ProjectFolder> folderPath) {
        super(sp);
        this.editionMetadata = EditionMetadata.from(sp);
        this.folderPath = ProjectFoldersService.buildFolderPath(folderPath);
        // Assigns the project's own JsonObject rather than a copy, so a change made through either
        // reference shows in both.
        this.customFields = sp.customFields;
    }
}
