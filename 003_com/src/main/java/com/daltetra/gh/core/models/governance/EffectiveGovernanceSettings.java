/*
 * Holds the resolved governance settings for five kinds of artifact: a new project, an existing
 * project, a model, a bundle and a model version. There is one abstract type with a concrete
 * subclass per kind. Each subclass exposes public fields and a static build factory that copies
 * its arguments straight into a fresh instance, with nothing validated or computed. The two
 * project kinds share their auto-governance configuration, its source and a suggested
 * configuration through an abstract intermediate class. Field initializers give action DO_NOTHING
 * and status AUTO, but every factory overwrites whichever of these its subclass has.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

/**
 * Pairs each of the five concrete subclasses with its TYPE constant; the abstract
 * CommonProjectSettings has no entry and no TYPE of its own.
 */
@PolyJSON({
        @Mapping(value = EffectiveGovernanceSettings.ProjectSettings.class, type = EffectiveGovernanceSettings.ProjectSettings.TYPE),
        @Mapping(value = EffectiveGovernanceSettings.ExistingProjectSettings.class, type = EffectiveGovernanceSettings.ExistingProjectSettings.TYPE),
        @Mapping(value = EffectiveGovernanceSettings.ModelSettings.class, type = EffectiveGovernanceSettings.ModelSettings.TYPE),
        @Mapping(value = EffectiveGovernanceSettings.BundleSettings.class, type = EffectiveGovernanceSettings.BundleSettings.TYPE),
        @Mapping(value = EffectiveGovernanceSettings.ModelVersionSettings.class, type = EffectiveGovernanceSettings.ModelVersionSettings.TYPE)
})
@UIModel
public abstract class EffectiveGovernanceSettings {

    // Shared base for the two project kinds, holding the configuration fields both need; being
    // abstract, only its subclasses are ever instantiated.
    public static abstract class CommonProjectSettings extends EffectiveGovernanceSettings {
        public ArtifactAutoGovernanceConfiguration.ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration;
        public AutoGovernanceConfigurationSource autoGovernanceConfigurationSource;
        /**
         * Neither project factory assigns this, so it stays null unless set after build.
         */
        public ArtifactAutoGovernanceConfiguration.@Nullable ProjectAutoGovernanceConfiguration suggestedProjectAutoGovernanceConfiguration;
    }

    // Unlike ExistingProjectSettings this has no artifactId, but it carries action, blueprint
    // version and the only businessInitiativeArtifactId field among the five kinds.
    public static class ProjectSettings extends EffectiveGovernanceSettings.CommonProjectSettings {
        public static final String TYPE = "project";
        /**
         * These defaults only hold for an instance made with new and left unset; build replaces
         * them, even when the argument is null.
         */
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;
        public @Nullable BlueprintVersionId blueprintVersionId;
        public @Nullable String businessInitiativeArtifactId;

        /**
         * Copies all six arguments one to one; the inherited suggested configuration is not a
         * parameter, so it is null on the returned object.
         */
        public static EffectiveGovernanceSettings.ProjectSettings build(AutoGovernanceEffectiveAction action,
                                                                        AutoGovernanceStatus status,
                                                                        @Nullable BlueprintVersionId blueprintVersionId,
                                                                        @Nullable String businessInitiativeArtifactId,
                                                                        ArtifactAutoGovernanceConfiguration.ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration,
                                                                        AutoGovernanceConfigurationSource autoGovernanceConfigurationSource) {
            var settings = new EffectiveGovernanceSettings.ProjectSettings();
            settings.action = action;
            settings.status = status;
            settings.blueprintVersionId = blueprintVersionId;
            settings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            settings.projectAutoGovernanceConfiguration = projectAutoGovernanceConfiguration;
            settings.autoGovernanceConfigurationSource = autoGovernanceConfigurationSource;
            return settings;
        }
    }

    // Identifies the project by artifactId and, unlike the other kinds, has no action or
    // blueprintVersionId field.
    public static class ExistingProjectSettings extends EffectiveGovernanceSettings.CommonProjectSettings {
        public static final String TYPE = "existing-project";
        public String artifactId;
        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;

        /**
         * Sets artifactId, status and the two inherited configuration fields; the suggested
         * configuration is left null.
         */
        public static EffectiveGovernanceSettings.ExistingProjectSettings build(String artifactId,
                                                                                AutoGovernanceStatus status,
                                                                                ArtifactAutoGovernanceConfiguration.ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration,
                                                                                AutoGovernanceConfigurationSource autoGovernanceConfigurationSource) {
            var existingProjectSettings = new EffectiveGovernanceSettings.ExistingProjectSettings();
            existingProjectSettings.artifactId = artifactId;
            existingProjectSettings.status = status;
            existingProjectSettings.projectAutoGovernanceConfiguration = projectAutoGovernanceConfiguration;
            existingProjectSettings.autoGovernanceConfigurationSource = autoGovernanceConfigurationSource;
            return existingProjectSettings;
        }
    }

    // Model counterpart of ProjectSettings, with the same action, status and blueprint fields, but
    // its model-specific configuration and source are declared here rather than inherited.
    public static class ModelSettings extends EffectiveGovernanceSettings {
        public static final String TYPE = "model";
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;
        public @Nullable BlueprintVersionId blueprintVersionId;
        public ArtifactAutoGovernanceConfiguration.ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration;
        public AutoGovernanceConfigurationSource autoGovernanceConfigurationSource;
        /**
         * As with the project suggestion, no factory assigns this, so it is null after build.
         */
        public ArtifactAutoGovernanceConfiguration.@Nullable ModelAutoGovernanceConfiguration  suggestedModelAutoGovernanceConfiguration;

        /**
         * Copies its five arguments; suggestedModelAutoGovernanceConfiguration is not among them.
         */
        public static EffectiveGovernanceSettings.ModelSettings build(AutoGovernanceEffectiveAction action,
                                                                     AutoGovernanceStatus status,
                                                                     @Nullable BlueprintVersionId blueprintVersionId,
                                                                     ArtifactAutoGovernanceConfiguration.ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration,
                                                                     AutoGovernanceConfigurationSource autoGovernanceConfigurationSource) {
            var settings = new EffectiveGovernanceSettings.ModelSettings();
            settings.action = action;
            settings.status = status;
            settings.blueprintVersionId = blueprintVersionId;
            settings.modelAutoGovernanceConfiguration = modelAutoGovernanceConfiguration;
            settings.autoGovernanceConfigurationSource = autoGovernanceConfigurationSource;
            return settings;
        }
    }

    // Carries only action, status and blueprint version, with no configuration or configuration
    // source.
    public static class BundleSettings extends EffectiveGovernanceSettings {
        public static final String TYPE = "bundle";
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;
        public @Nullable BlueprintVersionId blueprintVersionId;

        /**
         * Each argument goes straight into the matching field, replacing the initializer defaults.
         */
        public static EffectiveGovernanceSettings.BundleSettings build(AutoGovernanceEffectiveAction action,
                                                                       AutoGovernanceStatus status,
                                                                       @Nullable BlueprintVersionId blueprintVersionId) {
            var settings = new EffectiveGovernanceSettings.BundleSettings();
            settings.action = action;
            settings.status = status;
            settings.blueprintVersionId = blueprintVersionId;
            return settings;
        }
    }

    // Has the same three fields as BundleSettings but is a separate class, so it is mapped under
    // its own TYPE.
    public static class ModelVersionSettings extends EffectiveGovernanceSettings {
        public static final String TYPE = "model-version";
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;
        public @Nullable BlueprintVersionId blueprintVersionId;

        /**
         * Mirrors BundleSettings.build field for field.
         */
        public static EffectiveGovernanceSettings.ModelVersionSettings build(AutoGovernanceEffectiveAction action,
                                                                             AutoGovernanceStatus status,
                                                                             @Nullable BlueprintVersionId blueprintVersionId) {
            var settings = new EffectiveGovernanceSettings.ModelVersionSettings();
            settings.action = action;
            settings.status = status;
            settings.blueprintVersionId = blueprintVersionId;
            return settings;
        }
    }
}
