/*
 * Exposes administrator-only operations on blueprint permissions and on the default blueprint
 * permissions. Every method first checks that the caller is an admin, then delegates. Reads run in
 * a read-only transaction and writes in a write transaction. The data service requires a
 * surrounding transaction, so it runs inside these. Create and save validate the permissions with
 * the validation service before the data service writes them. The defaults are not a blueprint
 * permissions record: they are stored as the governance configuration item
 * "default-blueprint-permissions".
 */
package com.daltetra.gh.core.services.roles.permissions;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintPermissionsValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintPermissionsService implements IAdminBlueprintPermissionsService {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IBlueprintPermissionsDataService blueprintPermissionsDataService;

    @Autowired
    private IBlueprintPermissionsValidationService blueprintPermissionsValidationService;

    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    @Autowired
    private IRoleDAO roleDAO;

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        // The admin check comes before any storage access, so nothing is read unless it returns
        // normally.
        permissionsService.checkAdmin(authCtx);

        return blueprintPermissionsDataService.getBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissionsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);

        // Unlike getBlueprintPermissions, this returns null when the blueprint has no permissions
        // record, instead of delegating to the mandatory lookup.
        return blueprintPermissionsDataService.getBlueprintPermissionsOrNull(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<BlueprintPermissions> listBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);

        return blueprintPermissionsDataService.listBlueprintPermissions();
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions createBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);

        // Validation runs inside the same write transaction, before the data service checks
        // existence and takes locks.
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);

        // The data service rejects creation when a record for this blueprint ID already exists,
        // and saving when none exists.
        return blueprintPermissionsDataService.createBlueprintPermissions(blueprintPermissions);
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);

        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);

        return blueprintPermissionsDataService.saveBlueprintPermissions(blueprintPermissions);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);

        // The data service raises a ValidationException when no record exists for this blueprint
        // ID.
        blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getDefaultBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkAdmin(authCtx);

        // The cast throws ClassCastException if the item stored under this key is of another
        // configuration type.
        GovernConfiguration configurationItem = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");

        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveDefaultBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException,
            UnauthorizedException {
        permissionsService.checkAdmin(authCtx);

        // Defaults apply to no particular blueprint, so the ID is cleared on the caller's own
        // object before storing.
        blueprintPermissions.blueprintId = null;

        // Defaults name no blueprint, so only their roles are checked.
        for (String roleId : blueprintPermissions.rolePermissions.keySet()) {
            // The first unknown role ID aborts the save before anything is written. An empty role
            // map passes this check.
            if (!roleDAO.exists(roleId)) {
                throw new ValidationException("Role does not exist: " + roleId);
            }
        }

        // The input is wrapped as a configuration item, and the upsert either creates that item or
        // replaces it.
        GovernConfiguration configurationItem = DefaultBlueprintPermissionsGovernConfiguration.build(blueprintPermissions);

        governConfigurationDataService.upsertConfigurationItem(configurationItem);

        // Returns the value taken from the item just built from the input, not one read back from
        // storage.
        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }
}
