/*
 * Declares storage operations for instance actions by id: read with or without a null result, list
 * all, create, save, and delete either strictly or only if present.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.gh.core.models.actions.InstanceAction;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface IInstanceActionsDataService {

    @Nullable InstanceAction getInstanceActionOrNull(String instanceActionId) throws IOException;
    InstanceAction getInstanceAction(String instanceActionId) throws IOException;

    List<InstanceAction> getInstanceActions() throws IOException;

    InstanceAction createInstanceAction(InstanceAction instanceAction) throws IOException;

    InstanceAction saveInstanceAction(InstanceAction instanceAction) throws IOException;

    void deleteInstanceAction(String instanceActionId) throws IOException;

    void deleteInstanceActionIfExists(String instanceActionId) throws IOException;

}
