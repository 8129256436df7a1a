/*
 * Describes the governance settings requested for each artifact kind, mirroring
 * EffectiveGovernanceSettings. It has no status or suggested configurations, and it offers an
 * optional prefill artifact on every kind except the existing project. Each concrete subclass
 * implements accept by handing itself to the visitor, so code holding the abstract type can branch
 * on the kind without instanceof checks. Factories copy their arguments into fields, and each
 * overload without a prefill argument delegates to the full one with null.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

/**
 * Pairs each of the five concrete subclasses with its TYPE constant, using the same five type
 * strings as the effective settings.
 */
@PolyJSON({
        @Mapping(value = InputGovernanceSettings.ProjectSettings.class, type = InputGovernanceSettings.ProjectSettings.TYPE),
        @Mapping(value = InputGovernanceSettings.ExistingProjectSettings.class, type = InputGovernanceSettings.ExistingProjectSettings.TYPE),
        @Mapping(value = InputGovernanceSettings.ModelSettings.class, type = InputGovernanceSettings.ModelSettings.TYPE),
        @Mapping(value = InputGovernanceSettings.BundleSettings.class, type = InputGovernanceSettings.BundleSettings.TYPE),
        @Mapping(value = InputGovernanceSettings.ModelVersionSettings.class, type = InputGovernanceSettings.ModelVersionSettings.TYPE)
})
@UIModel
public abstract class InputGovernanceSettings {

    // Double dispatch: each subclass calls visitor.visit(this), where the static type of this
    // selects the visit overload for that subclass.
    public abstract void accept(IInputGovernanceSettingsVisitor visitor);

    // Unlike its effective counterpart, this holds only the configuration, and the configuration
    // may be null here.
    public static abstract class CommonProjectSettings extends InputGovernanceSettings {
        public ArtifactAutoGovernanceConfiguration.@Nullable ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration;
    }

    // Has no artifactId. The factories set action, blueprint, business initiative id and prefill,
    // but never the inherited configuration.
    public static class ProjectSettings extends InputGovernanceSettings.CommonProjectSettings {
        public static final String TYPE = "project";
        public @Nullable Artifact prefillArtifact;
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public @Nullable BlueprintVersionId blueprintVersionId;
        public @Nullable String businessInitiativeArtifactId;

        /**
         * Arguments go straight into fields; a null action replaces the DO_NOTHING default.
         */
        public static InputGovernanceSettings.ProjectSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId,
                @Nullable String businessInitiativeArtifactId,
                @Nullable Artifact prefillArtifact) {
            var settings = new InputGovernanceSettings.ProjectSettings();
            settings.action = action;
            settings.blueprintVersionId = blueprintVersionId;
            settings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            settings.prefillArtifact = prefillArtifact;
            return settings;
        }

        /**
         * Same as the four-argument build with prefillArtifact null.
         */
        public static InputGovernanceSettings.ProjectSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId,
                @Nullable String businessInitiativeArtifactId) {
            return build(action, blueprintVersionId, businessInitiativeArtifactId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Build sets only artifactId, so the inherited configuration stays null until assigned.
    public static class ExistingProjectSettings extends InputGovernanceSettings.CommonProjectSettings {
        public static final String TYPE = "existing-project";
        public String artifactId;

        public static InputGovernanceSettings.ExistingProjectSettings build(String projectExistingArtifactId) {
            var settings = new InputGovernanceSettings.ExistingProjectSettings();
            settings.artifactId = projectExistingArtifactId;
            return settings;
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds its own nullable model configuration, which neither build overload sets.
    public static class ModelSettings extends InputGovernanceSettings {
        public static final String TYPE = "model";
        public @Nullable Artifact prefillArtifact;
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public @Nullable BlueprintVersionId blueprintVersionId;
        public ArtifactAutoGovernanceConfiguration.@Nullable ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration;

        public static InputGovernanceSettings.ModelSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId,
                @Nullable Artifact prefillArtifact) {
            var settings = new InputGovernanceSettings.ModelSettings();
            settings.action = action;
            settings.blueprintVersionId = blueprintVersionId;
            settings.prefillArtifact = prefillArtifact;
            return settings;
        }

        /**
         * Same as the three-argument build with no prefill artifact.
         */
        public static InputGovernanceSettings.ModelSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId) {
            return build(action, blueprintVersionId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Unlike the model and project kinds, bundle settings carry no configuration field at all.
    public static class BundleSettings extends InputGovernanceSettings {
        public static final String TYPE = "bundle";
        public @Nullable Artifact prefillArtifact;
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public @Nullable BlueprintVersionId blueprintVersionId;

        public static InputGovernanceSettings.BundleSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId,
                @Nullable Artifact prefillArtifact) {
            var settings = new InputGovernanceSettings.BundleSettings();
            settings.action = action;
            settings.blueprintVersionId = blueprintVersionId;
            settings.prefillArtifact = prefillArtifact;
            return settings;
        }

        public static InputGovernanceSettings.BundleSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId) {
            return build(action, blueprintVersionId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Has the same fields as BundleSettings, declared in a different order, and its factories
    // behave the same way.
    public static class ModelVersionSettings extends InputGovernanceSettings {
        public static final String TYPE = "model-version";
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        public @Nullable Artifact prefillArtifact;
        public @Nullable BlueprintVersionId blueprintVersionId;

        /**
         * Copies action, blueprint and prefill; the two-argument overload below passes null for
         * prefill.
         */
        public static InputGovernanceSettings.ModelVersionSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId,
                @Nullable Artifact prefillArtifact) {
            var settings = new InputGovernanceSettings.ModelVersionSettings();
            settings.action = action;
            settings.blueprintVersionId = blueprintVersionId;
            settings.prefillArtifact = prefillArtifact;
            return settings;
        }

        public static InputGovernanceSettings.ModelVersionSettings build(AutoGovernanceEffectiveAction action,
                @Nullable BlueprintVersionId blueprintVersionId) {
            return build(action, blueprintVersionId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor visitor) {
            visitor.visit(this);
        }
    }
}
