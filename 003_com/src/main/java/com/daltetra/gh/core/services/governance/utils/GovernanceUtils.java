/*
 * Helpers for governance decisions on Daltetra item artifacts: they map an item's blueprint to its
 * default Govern blueprint, read the governed and hidden flags from the artifact's field map, and
 * collect child item ids from reference fields. A second group reads values out of an
 * InputGovernanceSettings variant through anonymous visitors. Each visitor writes into a
 * one-element array and the method returns that slot after accept finishes. Every method is static
 * and keeps no state between calls.
 */
package com.daltetra.gh.core.services.governance.utils;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.IInputGovernanceSettingsVisitor;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class GovernanceUtils {

    /**
     * Maps a Daltetra item blueprint to the Govern blueprint that governs it by default. Checks run
     * in this order and the first match wins; any other blueprint throws a ValidationException.
     */
    public static String getDefaultGoverningBlueprintIdForDSSArtifact(Artifact artifact) {
        // Only the blueprint id is passed here, not the full BlueprintVersionId, so each check is
        // made on the blueprint id alone.
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_PROJECT.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_BUNDLE.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_DATASET.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_MODEL.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId;
        }

        throw new ValidationException("Not default governing BlueprintVersionId found for " + artifact.blueprintVersionId.blueprintId);
    }

    public static boolean isGoverned(Artifact artifact) {
        // The value is cast to String, so a non-string value in "governed_by" fails with
        // ClassCastException. A null, empty or whitespace-only value counts as not governed.
        return StringUtils.isNotBlank((String) artifact.fields.get("governed_by"));
    }

    public static boolean isHidden(Artifact artifact) {
        // Only a stored Boolean true counts as hidden. A missing field, false, or the string
        // "true" all give false.
        return Objects.equals(artifact.fields.get("hidden_in_governable_items_table"), Boolean.valueOf(true));
    }

    public static @Nullable BlueprintVersionId extractGoverningBlueprintVersion(
        InputGovernanceSettings inputGovernanceSettings
    ) {
        // The array lets the anonymous visitor hand back a result, because a captured local must
        // be effectively final. It starts as null, and that null is returned when none of the four
        // visits below runs.
        BlueprintVersionId[] daltetraItemBlueprintVersionId = new BlueprintVersionId[]{null};
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }

            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }
        });
        return daltetraItemBlueprintVersionId[0];
    }

    public static @Nullable Artifact extractPrefilledGovernArtifact(
        InputGovernanceSettings inputGovernanceSettings
    ) {
        // Works like extractGoverningBlueprintVersion but reads the prefill artifact, so the
        // result is null either when the chosen variant holds none or when no visit below runs.
        Artifact[] prefilledGovernArtifact = new Artifact[]{null};
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }

            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }
        });
        return prefilledGovernArtifact[0];
    }

    public static AutoGovernanceEffectiveAction extractAction(
        InputGovernanceSettings inputGovernanceSettings
    ) {
        // Four variants copy their own action. Existing-project settings carry no action field and
        // always map to GOVERN. A variant with no visit here leaves the slot null, even though the
        // return type is not marked nullable.
        AutoGovernanceEffectiveAction[] action = new AutoGovernanceEffectiveAction[]{null};
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }

            @Override
            public void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
                action[0] = AutoGovernanceEffectiveAction.GOVERN;
            }

            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }
        });
        return action[0];
    }

    public static @Nullable ArtifactAutoGovernanceConfiguration extractArtifactAutoGovernanceConfigurationToUpdate(
        InputGovernanceSettings inputGovernanceSettings
    ) {
        ArtifactAutoGovernanceConfiguration[] config = new ArtifactAutoGovernanceConfiguration[]{null};
        // Only project, existing-project and model settings carry a configuration to update.
        // Bundle and model-version settings leave the result null.
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                config[0] = governanceSettings.projectAutoGovernanceConfiguration;
            }

            @Override
            public void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
                config[0] = governanceSettings.projectAutoGovernanceConfiguration;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                config[0] = governanceSettings.modelAutoGovernanceConfiguration;
            }
        });
        return config[0];
    }

    /**
     * Returns false in exactly two cases and true for everything else. The first is a saved model
     * whose model_type is the string "LLM_GENERIC_RAW". The second is a saved model version whose
     * versionId is in the restricted set. For example, a dataset artifact, or a saved model with
     * model_type "PREDICTION", returns true.
     */
    public static boolean artifactIsGovernableWithAdvancedLicense(Artifact artifact) {
        BlueprintVersionId blueprintVersionId = artifact.blueprintVersionId;

        Object modelType = artifact.fields.get("model_type");
        // The instanceof check keeps a missing or non-string model_type from reaching the cast.
        // Such an artifact falls through to true unless the version rule applies.
        if (
            (
                SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(blueprintVersionId) &&
                modelType instanceof String && StringUtils.equals((String)modelType, "LLM_GENERIC_RAW")
            ) ||
            (
                SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(blueprintVersionId) &&
                SystemProvidedConstants.RESTRICTED_TO_ADVANCED_LICENSE_SAVED_MODEL_VERSIONS.contains(blueprintVersionId.versionId)
            )
        ) {
            return false;
        }
        return true;
    }

    public static List<String> getDaltetraItemChildrenIds(Artifact daltetraArtifact) {
        // Projects read two reference fields, bundles first and then saved models. Saved models
        // read their versions. Any other blueprint reads no fields, so the result is an empty
        // list.
        List<String> childrenFields = SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(daltetraArtifact.blueprintVersionId)
            ? List.of(
                "daltetra_bundles",
                "daltetra_saved_models"
            )
            : SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(daltetraArtifact.blueprintVersionId)
                ? List.of("daltetra_saved_model_versions")
                : List.of();

        // Ids are concatenated in field order with duplicates kept. For example, bundles ["b1"]
        // and saved models ["m1","m2"] give ["b1","m1","m2"].
        return childrenFields.stream()
            .flatMap(field -> safeReferencesKeys(daltetraArtifact, field).stream())
            .toList();
    }

    // Returns the non-null string references stored in the field, or an empty list if the field is not a list of strings
    private static List<String> safeReferencesKeys(Artifact artifact, String fieldId) {
        // An absent field and a non-list value both take the orElse branch and yield a new empty
        // list.
        return Optional.ofNullable(artifact.fields.get(fieldId))
                .filter(List.class::isInstance)
                .map(m -> (List<String>) m)
                .map(l -> {
                    // removeIf runs on the list object held in artifact.fields, so nulls are
                    // removed from the artifact itself and not from a copy.
                    l.removeIf(Objects::isNull);
                    return l;
                })
                .filter(list -> list.isEmpty() || list.get(0) instanceof String)
                .map(l -> l)
                .orElse(new ArrayList<>());
    }
}
