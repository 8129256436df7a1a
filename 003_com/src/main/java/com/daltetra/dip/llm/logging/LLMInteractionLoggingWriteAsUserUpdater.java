package com.daltetra.dip.llm.logging;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Static helpers only; the private constructor blocks instantiation. The updates mutate the passed
 * settings in place.
 */
public class LLMInteractionLoggingWriteAsUserUpdater {
    private LLMInteractionLoggingWriteAsUserUpdater() {
    }

    /**
     * Update the user for which interactions will be logged.
     * If the logging settings has changed (or is new) and is enabled, we use the currently impersonated user,
     * otherwise we keep the previous writeAsUser.
     */
    public static void updateWriteAsUser(
            AuthCtx authCtx,
            SavedModel.@NonNull LLMInteractionLoggingSettings currentLoggingSettings,
            SavedModel.@Nullable LLMInteractionLoggingSettings previousLoggingSettings
    ) throws DKUSecurityException {
        String previousDatasetName = previousLoggingSettings == null ? null : previousLoggingSettings.datasetName;
        String previousWriteAsUser = previousLoggingSettings == null ? null : previousLoggingSettings.writeAsUser;

        // The writer changes only when the dataset name changes. StringUtils.equals treats two
        // nulls as equal, so null to null falls through to keeping the previous writer.
        if (!StringUtils.equals(currentLoggingSettings.datasetName, previousDatasetName)) {
            if (StringUtils.isNotBlank(currentLoggingSettings.datasetName)) { // Logging is enabled
                // A changed, non-blank dataset takes the current impersonated user, e.g. renaming
                // "a" to "b" re-binds the writer to whoever saves now.
                currentLoggingSettings.writeAsUser = getInteractionLoggingWriteUser(authCtx);
            } else { // Disable logging
                // Changing to a blank name such as "" counts as disabling, so the writer is
                // cleared.
                currentLoggingSettings.writeAsUser = null;
            }
        } else { // If neither datasets are enabled (or both of them) for logging, we must keep the original user
            // Any writeAsUser value already in the incoming settings is discarded here and
            // replaced by the stored one, or null when nothing was stored.
            currentLoggingSettings.writeAsUser = previousWriteAsUser;
        }
    }

    /**
     * Update all the interaction logging settings of a SavedModel
     *
     * @param previousSavedModel null if the SavedModel is new (= import) or the previously saved model otherwise
     */
    public static void updateWriteAsUser(
            AuthCtx authCtx,
            @NonNull SavedModel currentSavedModel,
            @Nullable SavedModel previousSavedModel,
            @NonNull Map<String, SavedModel.SavedModelInlineVersion> duplicatedVersionsMapping
    ) throws DKUSecurityException {
        // No inline versions means nothing to update.
        if (currentSavedModel.inlineVersions == null) return;
        for (SavedModel.SavedModelInlineVersion currentInlineVersion : currentSavedModel.inlineVersions) {
            SavedModel.LLMInteractionLoggingSelection currentSelection = currentInlineVersion.getInteractionLoggingSelection(currentSavedModel.savedModelType);
            SavedModel.LLMInteractionLoggingSettings currentSettings = currentSelection == null ? null : currentSelection.getExplicitSettings();
            // Versions without explicit settings are left untouched.
            if (currentSettings == null) {
                continue;
            }

            SavedModel.SavedModelInlineVersion previousInlineVersion = getPreviousInlineVersion(previousSavedModel, currentSavedModel, currentInlineVersion, duplicatedVersionsMapping);

            // With no previous model, a version found through duplicatedVersionsMapping is read
            // with the current model type.
            final SavedModel.SavedModelType previousSavedModelType = previousSavedModel == null ? currentSavedModel.savedModelType : previousSavedModel.savedModelType;
            SavedModel.LLMInteractionLoggingSelection previousSelection = previousInlineVersion == null ? null : previousInlineVersion.getInteractionLoggingSelection(previousSavedModelType);
            SavedModel.LLMInteractionLoggingSettings previousSettings = previousSelection == null ? null : previousSelection.getExplicitSettings();

            updateWriteAsUser(authCtx, currentSettings, previousSettings);
        }
    }

    private static SavedModel.@Nullable SavedModelInlineVersion getPreviousInlineVersion(@Nullable SavedModel previousSavedModel, @NonNull SavedModel currentSavedModel, SavedModel.SavedModelInlineVersion currentInlineVersion, @NonNull Map<String, SavedModel.SavedModelInlineVersion> duplicatedVersionsMapping) {
        // After a type change no previous version is matched. Every explicit setting with a
        // non-blank dataset is then treated as new and takes the current user.
        final boolean savedModelTypeChanged = previousSavedModel != null && currentSavedModel.savedModelType != previousSavedModel.savedModelType;
        if (savedModelTypeChanged) {
            return null;
        } else {
            SavedModel.SavedModelInlineVersion previousInlineVersion = previousSavedModel == null ? null : (SavedModel.SavedModelInlineVersion) previousSavedModel.getVersion(currentInlineVersion.versionId).orElse(null);

            /*
             * If the user duplicates a saved model (saved model import) every inline versions under the new savedModel-id
             * would match a model not existing in the previousSavedModel.
             * However, the duplicatedVersionsMapping will give us the matching of the current (before import) saved model version vs the one stored in the database
             */
            if (previousInlineVersion == null) {
                // Used only when lookup by versionId misses, e.g. when every version of a
                // duplicated model has no match in the previous model.
                previousInlineVersion = duplicatedVersionsMapping.get(currentInlineVersion.versionId);
            }

            return previousInlineVersion;
        }
    }

    private static String getInteractionLoggingWriteUser(AuthCtx authCtx) throws DKUSecurityException {
        final String dssUser = authCtx.getDSSUserForImpersonation();
        // Throwing here aborts the loop, but versions processed earlier have already been mutated.
        if (StringUtils.isBlank(dssUser)) {
            throw new UnauthorizedException("LLM interaction logging requires an authentication context impersonating a DSS user. Use a personal API key or a global/project API key impersonating a DSS user.", "llm-interaction-logging-user-required");
        } else {
            return dssUser;
        }
    }
}
