/*
 * Stores instance actions through IInstanceActionDAO. Each write first locks the action id, then
 * checks whether it exists, then writes. Create and save return the action as read back from the
 * DAO rather than the object passed in. All methods carry @GHMandatoryTransaction, and
 * AdminActionService calls them from its transactional methods.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.instance_actions.IInstanceActionDAO;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class InstanceActionsDataService implements IInstanceActionsDataService {

    @Autowired
    private IInstanceActionDAO instanceActionDAO;

    @Override
    @GHMandatoryTransaction
    public @Nullable InstanceAction getInstanceActionOrNull(String instanceActionId) throws IOException {
        return instanceActionDAO.getOrNull(instanceActionId);
    }

    @Override
    @GHMandatoryTransaction
    public InstanceAction getInstanceAction(String instanceActionId) throws IOException {
        return instanceActionDAO.getMandatory(instanceActionId);
    }

    @Override
    @GHMandatoryTransaction
    public List<InstanceAction> getInstanceActions() throws IOException {
        return instanceActionDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public InstanceAction createInstanceAction(InstanceAction instanceAction) throws IOException {
        // The lock is taken before the existence check, so the check and the create are done under
        // the same lock.
        instanceActionDAO.lock(instanceAction.id);
        if (instanceActionDAO.exists(instanceAction.id)) {
            throw new ValidationException("Action with id `" + instanceAction.id + "` already exists");
        }
        instanceActionDAO.create(instanceAction);
        // Reads the stored action back so the caller gets what the DAO holds, not the input
        // object.
        return instanceActionDAO.getMandatory(instanceAction.id);
    }

    @Override
    @GHMandatoryTransaction
    public InstanceAction saveInstanceAction(InstanceAction instanceAction) throws IOException {
        instanceActionDAO.lock(instanceAction.id);
        // Save only updates: a missing id is a ValidationException, never an implicit create.
        if (!instanceActionDAO.exists(instanceAction.id)) {
            throw new ValidationException("Action with id `" + instanceAction.id + "` does not exist");
        }
        instanceActionDAO.save(instanceAction);
        return instanceActionDAO.getMandatory(instanceAction.id);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteInstanceAction(String instanceActionId) throws IOException {
        instanceActionDAO.lock(instanceActionId);
        // There is no existence check here, unlike in deleteInstanceActionIfExists; what happens
        // for an unknown id is left to the DAO.
        instanceActionDAO.delete(instanceActionId);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteInstanceActionIfExists(String instanceActionId) throws IOException {
        instanceActionDAO.lock(instanceActionId);
        if (instanceActionDAO.exists(instanceActionId)) {
            instanceActionDAO.delete(instanceActionId);
        }
    }

}
