/*
 * Guards and carries out changes to instance actions. Each write that takes an AuthCtx first
 * passes a license check and an architect permission check, then validates the action and hands it
 * to IInstanceActionsDataService for storage. Export checks only permission, and wraps one stored
 * action, with its ids in template form, in a fresh MultiExportContainer. Import is split into a
 * checked entry point and a _NoCheck body, so callers that have done their own checks can reuse
 * the id rules and the create-or-update logic.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.import_export.TemplateUtils;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IInstanceActionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminActionService implements IAdminActionService {

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IInstanceActionsDataService instanceActionsDataService;
    @Autowired
    private IInstanceActionValidationService instanceActionValidationService;

    @Override
    @GHWriteTransaction
    public InstanceAction createInstanceAction(AuthCtx authCtx, InstanceAction instanceAction, String newIdentifier) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        licenseEnforcementService.checkGovernActionDesignerAllowed();
        permissionsService.checkIsGovernArchitect(authCtx);
        // The id is always derived from newIdentifier below, so a caller-supplied id is rejected
        // rather than silently replaced.
        if (instanceAction.id != null) {
            throw new ValidationException("action.id `" + instanceAction.id + "` cannot be set in creation");
        }
        // The id is set on the passed object before validation, so the validator and the data
        // service see the final id; the caller's instance is changed in place.
        instanceAction.id = IdentifiersUtils.buildInstanceActionId(newIdentifier);

        instanceActionValidationService.validateInstanceAction(instanceAction);

        // Creation fails if an action with this id is already stored, so creating the same
        // identifier twice throws.
        return instanceActionsDataService.createInstanceAction(instanceAction);
    }

    @Override
    @GHWriteTransaction
    public InstanceAction saveInstanceAction(AuthCtx authCtx, InstanceAction instanceAction) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        licenseEnforcementService.checkGovernActionDesignerAllowed();
        permissionsService.checkIsGovernArchitect(authCtx);
        // Unlike creation, the id is taken as given, and saving fails if no action with that id is
        // stored.
        instanceActionValidationService.validateInstanceAction(instanceAction);
        return instanceActionsDataService.saveInstanceAction(instanceAction);
    }

    @Override
    @GHWriteTransaction
    public void deleteInstanceAction(AuthCtx authCtx, String instanceActionId) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        permissionsService.checkIsGovernArchitect(authCtx);
        instanceActionsDataService.deleteInstanceAction(instanceActionId);
    }

    @Override
    @GHReadonlyTransaction
    public MultiExportContainer exportInstanceAction(AuthCtx authCtx, String instanceActionId) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);

        MultiExportContainer multiExportContainer = MultiExportContainer.buildEmpty();
        // The stored action is read with getInstanceAction and passed through templatizeIds before
        // it is added, so the container holds just this one action.
        multiExportContainer.entities.instanceActions.add(TemplateUtils.templatizeIds(instanceActionsDataService.getInstanceAction(instanceActionId), InstanceAction.class));
        return multiExportContainer;
    }

    @Override
    @GHWriteTransaction
    public InstanceAction importInstanceAction(AuthCtx authCtx, InstanceAction instanceAction, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        licenseEnforcementService.checkGovernActionDesignerAllowed();
        permissionsService.checkIsGovernArchitect(authCtx);
        return importInstanceAction_NoCheck(instanceAction, importSource, pluginId, upsert);
    }

    @Override
    @GHWriteTransaction
    public InstanceAction importInstanceAction_NoCheck(InstanceAction instanceAction, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException {
        // Validation runs before the source-specific id checks, so a malformed action fails here
        // whatever its source.
        instanceActionValidationService.validateInstanceAction(instanceAction);
        switch (importSource) {
            case API -> {
                if (!IdentifiersUtils.isValidCustomActionId(instanceAction.id)) {
                    throw new ValidationException("Cannot import a non-custom action");
                }
            }
            case PLUGIN -> {
                // A plugin import needs the plugin id to check that the action id belongs to that
                // plugin; null, empty and whitespace-only values are all rejected.
                if (StringUtils.isBlank(pluginId)) {
                    throw new ValidationException("PluginId is required");
                }
                if (!IdentifiersUtils.isValidPluginActionId(instanceAction.id, pluginId)) {
                    throw new ValidationException("Cannot import a non-plugin action");
                }
            }
            // Sources other than API and PLUGIN get no id restriction beyond validation.
            default -> {
                // Do nothing
            }
        }
        // With upsert, an id that is already stored is updated in place. Otherwise, or when
        // nothing is stored yet, the action is created, and creating an id that already exists
        // throws, so a non-upsert import of a duplicate fails.
        if (upsert && instanceActionsDataService.getInstanceActionOrNull(instanceAction.id) != null) {
            return instanceActionsDataService.saveInstanceAction(instanceAction);
        } else {
            return instanceActionsDataService.createInstanceAction(instanceAction);
        }
    }

}
