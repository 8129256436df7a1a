/*
 * A reusable prompt template asset made of a prefix, a list of named typed inputs and worked
 * examples. It also has the same identity, tag, version-tag and social-tracking fields and
 * accessors as a plain prompt. Each accessor reads or writes one field, and getVersion returns the
 * constant "0".
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class EnterprisePromptTemplate implements EnterpriseAsset {

    public @NonNull String id;
    public @NonNull String name;
    public @Nullable String description;
    public @NonNull List<String> tags = new ArrayList<>();

    @JSON.FileTransient
    public boolean starred;

    @JSON.FileTransient
    public @Nullable
    EnterpriseAssetSocialTracking socialTracking;

    /**
     * Defaults to the empty string rather than null, as the three lists default to empty, so a new
     * template has no missing values here.
     */
    public @NonNull String promptPrefix = "";

    public @NonNull List<PromptTemplateInput> inputs = new ArrayList<>();

    public @NonNull List<PromptTemplateExample> examples = new ArrayList<>();

    public @Nullable VersionTag creationTag;
    public @Nullable VersionTag versionTag;

    @UIModel
    public static class PromptTemplateInput {
        public String name;
        /**
         * Inputs not given a type count as TEXT.
         */
        public PromptTemplateInputType type = PromptTemplateInputType.TEXT;
    }

    @UIModel
    public enum PromptTemplateInputType {
        /**
         * IMAGE is the only alternative to the default TEXT.
         */
        TEXT,
        IMAGE
    }

    @UIModel
    public static class PromptTemplateExample {
        /**
         * Each example pairs a list of input strings with one expected output string.
         */
        public List<String> inputs = new ArrayList<>();
        public String output;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        // No stored version exists, so this is always "0".
        return "0";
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
        return creationTag;    }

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
