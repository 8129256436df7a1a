/*
 * Performs the storage-level reads and writes for blueprint permission records, without any
 * authorization. Each method needs a transaction already opened by its caller, such as the admin
 * service. Create and save share validateAndSave. It checks existence against the intended
 * operation, then locks the permissions record, the blueprint and each referenced role, in that
 * order. It then writes the record and reads it back. Delete takes the same locks in the same
 * order before removing the record.
 */
package com.daltetra.gh.core.services.roles.permissions;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BlueprintPermissionsDataService implements IBlueprintPermissionsDataService {

    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;

    @Autowired
    private IRoleDAO roleDAO;

    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions getBlueprintPermissions(String blueprintId) throws IOException {
        return blueprintPermissionsDAO.getMandatory(blueprintId);
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions getBlueprintPermissionsOrNull(String blueprintId) throws IOException {
        return blueprintPermissionsDAO.getOrNull(blueprintId);
    }

    @Override
    @GHMandatoryTransaction
    public List<BlueprintPermissions> listBlueprintPermissions() throws IOException {
        return blueprintPermissionsDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions createBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException {
        return validateAndSave(blueprintPermissions, true);
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintPermissions saveBlueprintPermissions(BlueprintPermissions blueprintPermissions) throws IOException {
        return validateAndSave(blueprintPermissions, false);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteBlueprintPermissions(String blueprintId) throws IOException {
        // Checking existence first gives a ValidationException with a clear message before the
        // mandatory read runs.
        if (!blueprintPermissionsDAO.exists(blueprintId)) {
            throw new ValidationException("Blueprint permissions for blueprint ID: " + blueprintId + " doesn't exist");
        }

        BlueprintPermissions blueprintPermissions = blueprintPermissionsDAO.getMandatory(blueprintId);

        // The locks follow the same order as in validateAndSave. The roles locked here are those
        // in the stored record.
        blueprintPermissionsDAO.lock(blueprintPermissions.blueprintId);

        blueprintDAO.lock(blueprintPermissions.blueprintId);

        for (String roleId : blueprintPermissions.rolePermissions.keySet()) {
            roleDAO.lock(roleId);
        }

        blueprintPermissionsDAO.delete(blueprintId);
    }

    private BlueprintPermissions validateAndSave(BlueprintPermissions blueprintPermissions, boolean creation) throws IOException {
        // One comparison covers both modes. For a create with an existing record (true == true),
        // it fails with "already exists". For a save with no record (false == false), it fails
        // with "doesn't exist".
        if (creation == blueprintPermissionsDAO.exists(blueprintPermissions.blueprintId)) {
            throw new ValidationException(
                "Blueprint permission for blueprint ID: " + blueprintPermissions.blueprintId + (creation ? " already exists" : " doesn't exist"));
        }

        blueprintPermissionsDAO.lock(blueprintPermissions.blueprintId);

        blueprintDAO.lock(blueprintPermissions.blueprintId);

        // The roles locked here come from the incoming permissions, not from any record already
        // stored.
        for (String roleId : blueprintPermissions.rolePermissions.keySet()) {
            roleDAO.lock(roleId);
        }

        if (creation) {
            blueprintPermissionsDAO.create(blueprintPermissions);
        } else {
            blueprintPermissionsDAO.save(blueprintPermissions);
        }

        // The record is read back, so the caller gets the stored state rather than its own input
        // object.
        return blueprintPermissionsDAO.getMandatory(blueprintPermissions.blueprintId);
    }
}
