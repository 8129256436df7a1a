/*
 * Exposes admin-only operations on per-blueprint permission records and on a single default
 * permission set kept as a configuration item. Every public method calls the admin check first and
 * then delegates. Per-blueprint reads, listing, create, save and delete go to the blueprint
 * permissions data service. The default set is read from and upserted into the govern
 * configuration data service under the key "default-blueprint-permissions". Create and save pass
 * the record through the validation service between the admin check and the write.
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
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintPermissionsService implements IBlueprintPermissionsService {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IBlueprintPermissionsDataService blueprintPermissionsDataService;

    @Autowired
    private IBlueprintPermissionsValidationService blueprintPermissionsValidationService;

    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissions(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {

        // The admin check comes before any data access in each method, so a caller it rejects by
        // throwing never reaches the data service.
        permissionsService.checkAdmin(authCtx);

        return blueprintPermissionsDataService.getBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissionsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {

        permissionsService.checkAdmin(authCtx);

        // Differs from getBlueprintPermissions only in calling the data service's OrNull lookup,
        // so callers must handle whatever that lookup returns for an unknown id.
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

        // Validation precedes the write, so if it throws nothing is created; save follows the same
        // order.
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);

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

        blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getDefaultBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException {

        permissionsService.checkAdmin(authCtx);

        // Read
        GovernConfiguration configurationItem = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");

        // The cast assumes the item stored under this key is a
        // DefaultBlueprintPermissionsGovernConfiguration. An item of another type raises
        // ClassCastException, and a null item makes the field access throw NullPointerException.
        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }

    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveDefaultBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions) throws IOException, UnauthorizedException {

        permissionsService.checkAdmin(authCtx);

        // Clears the blueprint id on the caller's own object before storing, since the default set
        // is not tied to one blueprint. Unlike create and save, this path calls no validation
        // service.
        blueprintPermissions.blueprintId = null;

        // Write
        GovernConfiguration configurationItem = DefaultBlueprintPermissionsGovernConfiguration.build(blueprintPermissions);
        governConfigurationDataService.upsertConfigurationItem(configurationItem);
        // Returns the permissions as held by the built configuration item, not the argument
        // itself.
        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }

}
