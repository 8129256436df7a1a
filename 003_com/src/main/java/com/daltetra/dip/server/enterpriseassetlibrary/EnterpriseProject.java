/*
 * Turns a project descriptor into an enterprise asset by adding a version, version tags, tags, a
 * starred flag and social tracking. The descriptor constructor copies a fixed list of descriptor
 * fields and takes the version from the store version. The copy constructor reuses it and then
 * copies the asset fields, so any descriptor field left out of that list is also missing from
 * copies. Getters and setters read and replace the fields directly.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.projects.Desc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class EnterpriseProject extends Desc implements EnterpriseAsset {
    /**
     * Set from the descriptor's store version on conversion; getVersion returns it unchanged,
     * including null.
     */
    public String version;

    public @Nullable VersionTag creationTag;
    public @Nullable VersionTag versionTag;

    public @NonNull List<String> tags = new ArrayList<>();

    @JSON.FileTransient
    public boolean starred;

    @JSON.FileTransient
    public @Nullable EnterpriseAssetSocialTracking socialTracking;

    public EnterpriseProject() {
    }

    /**
     * Copies each listed descriptor field by reference; tags, version tags, starred and social
     * tracking keep their defaults of empty list, null, false and null.
     */
    public EnterpriseProject(Desc desc) {

        this.id = desc.id;
        this.sectionName = desc.sectionName;
        this.solutionCategories = desc.solutionCategories;
        this.solutionType = desc.solutionType;
        this.solutionLineOfBusiness = desc.solutionLineOfBusiness;
        this.name = desc.name;
        this.description = desc.description;
        this.long_description = desc.long_description;
        this.flagRelease = desc.flagRelease;
        this.flagMaxDate = desc.flagMaxDate;
        this.archiveType = desc.archiveType;
        this.supportedInstanceType = desc.supportedInstanceType;
        this.documentationURL = desc.documentationURL;
        this.type = desc.type;
        this.completionTimeMinutes = desc.completionTimeMinutes;
        this.imageURL = desc.imageURL;
        this.storeVersion = desc.storeVersion;

        this.version = desc.storeVersion;
    }

    /**
     * The cast selects the Desc constructor, so descriptor fields are copied first and version is
     * then overwritten with the source's own version. The tags list is shared with the source,
     * while social tracking is rebuilt through its copy constructor.
     */
    public EnterpriseProject(EnterpriseProject enterpriseProjet) {
        this((Desc) enterpriseProjet);
        this.tags = enterpriseProjet.tags;
        this.version = enterpriseProjet.version;
        this.creationTag = enterpriseProjet.creationTag;
        this.versionTag = enterpriseProjet.versionTag;
        this.starred = enterpriseProjet.starred;
        this.socialTracking = enterpriseProjet.socialTracking == null
                ? null
                : new EnterpriseAssetSocialTracking(enterpriseProjet.socialTracking);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public @NonNull List<String> getTags() {
        return tags;
    }

    @Override
    public @Nullable EnterpriseAssetSocialTracking getSocialTracking() {
        return socialTracking;
    }

    @Override
    public @Nullable VersionTag getVersionTag() {
        return versionTag;
    }

    @Override
    public @Nullable VersionTag getCreationTag() {
        return creationTag;
    }

    @Override
    public void setSocialTracking(@NonNull EnterpriseAssetSocialTracking socialTracking) {
        this.socialTracking = socialTracking;
    }

    @Override
    public void setVersionTag(@NonNull VersionTag versionTag) {
        this.versionTag = versionTag;
    }

    @Override
    public void setCreationTag(@Nullable VersionTag creationTag) {
        this.creationTag = creationTag;
    }

    @Override
    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
