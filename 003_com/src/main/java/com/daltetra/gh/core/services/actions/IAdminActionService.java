/*
 * Declares the admin operations on instance actions: create, save, delete, export and import, each
 * taking an AuthCtx for its checks, plus one import variant that takes none.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface IAdminActionService {

    /**
     * newIdentifier is turned into the action id, and the action passed in must not have an id
     * yet.
     */
    InstanceAction createInstanceAction(AuthCtx authCtx, InstanceAction instanceAction, String newIdentifier) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    InstanceAction saveInstanceAction(AuthCtx authCtx, InstanceAction instanceAction) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    void deleteInstanceAction(AuthCtx authCtx, String instanceActionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    MultiExportContainer exportInstanceAction(AuthCtx authCtx, String instanceActionId) throws IOException, DKUSecurityException;

    InstanceAction importInstanceAction(AuthCtx authCtx, InstanceAction instanceAction, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * Takes no AuthCtx: in AdminActionService it skips the license and permission checks and keeps
     * only validation, the source id rules and upsert, so any access check is left to the caller.
     */
    InstanceAction importInstanceAction_NoCheck(InstanceAction instanceAction, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException;

}
