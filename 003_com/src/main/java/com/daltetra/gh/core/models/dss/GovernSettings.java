/*
 * Settings object grouping four optional sections: project, bundle, saved model and model version.
 * A null section is left unset. Project settings are polymorphic. A create variant holds a version
 * id and an optional business initiative artifact id. An existing variant holds an artifact id.
 * Both inherit the autoGovernBundles flag. Every class here is filled through static build methods
 * that assign public fields directly, with no validation.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class GovernSettings {

    @UINullable
    public ProjectSettings projectSettings;

    @UINullable
    public BundleSettings bundleSettings;

    @UINullable
    public ModelSettings modelSettings;

    @UINullable
    public ModelVersionSettings modelVersionSettings;

    /**
     * Returns settings with all four sections null.
     */
    public static GovernSettings build() {
        return build(null, null, null, null);
    }

    public static GovernSettings build(
            @Nullable ProjectSettings projectSettings,
            @Nullable BundleSettings bundleSettings,
            @Nullable ModelSettings modelSettings,
            @Nullable ModelVersionSettings modelVersionSettings) {
        GovernSettings governSettings = new GovernSettings();
        governSettings.projectSettings = projectSettings;
        governSettings.bundleSettings = bundleSettings;
        governSettings.modelSettings = modelSettings;
        governSettings.modelVersionSettings = modelVersionSettings;
        return governSettings;
    }

    /**
     * Serialized with a type discriminator taken from the two subclasses' TYPE constants. Changing
     * either constant changes the serialized form, and settings already stored under the old
     * string no longer map to that subclass.
     */
    @PolyJSON({
            @Mapping(value = CreateProjectSettings.class, type = CreateProjectSettings.TYPE),
            @Mapping(value = ExistingProjectSettings.class, type = ExistingProjectSettings.TYPE)
    })
    public static abstract class ProjectSettings {
        // Shared by both project variants; false unless a build method or deserialization sets it.
        public boolean autoGovernBundles;
    }

    public static class CreateProjectSettings extends ProjectSettings {

        public static final String TYPE = "create";

        public String versionId;

        /**
         * May be null when no business initiative artifact is given.
         */
        @UINullable
        public String businessInitiativeArtifactId;

        public static CreateProjectSettings build(String versionId, boolean autoGovernBundles, @Nullable String businessInitiativeArtifactId) {
            CreateProjectSettings createProjectSettings = new CreateProjectSettings();
            createProjectSettings.versionId = versionId;
            createProjectSettings.autoGovernBundles = autoGovernBundles;
            createProjectSettings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            return createProjectSettings;
        }
    }

    public static class ExistingProjectSettings extends ProjectSettings {

        public static final String TYPE = "existing";

        /**
         * Id of an artifact that already exists; build stores it as given, null included.
         */
        public String artifactId;

        public static ExistingProjectSettings build(String artifactId, boolean autoGovernBundles) {
            ExistingProjectSettings existingProjectSettings = new ExistingProjectSettings();
            existingProjectSettings.artifactId = artifactId;
            existingProjectSettings.autoGovernBundles = autoGovernBundles;
            return existingProjectSettings;
        }
    }

    public static class BundleSettings {

        public String versionId;

        public static BundleSettings build(String versionId) {
            BundleSettings bundleSettings = new BundleSettings();
            bundleSettings.versionId = versionId;
            return bundleSettings;
        }
    }

    public static class ModelSettings {

        public String versionId;
        /**
         * Defaults to false when not set through build.
         */
        public boolean autoGovernVersions;

        public static ModelSettings build(String versionId, boolean autoGovernVersions) {
            ModelSettings modelSettings = new ModelSettings();
            modelSettings.versionId = versionId;
            modelSettings.autoGovernVersions = autoGovernVersions;
            return modelSettings;
        }
    }

    public static class ModelVersionSettings {
        public String versionId;

        /**
         * Sets only versionId and stores it as given, null included, like the bundle build method.
         */
        public static ModelVersionSettings build(String versionId) {
            ModelVersionSettings modelVersionSettings = new ModelVersionSettings();
            modelVersionSettings.versionId = versionId;
            return modelVersionSettings;
        }
    }
}
