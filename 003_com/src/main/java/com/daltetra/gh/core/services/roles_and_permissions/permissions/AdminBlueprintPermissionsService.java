/*
 * Administrative operations on blueprint permissions. Every public method first calls
 * checkIsGovernArchitect on the caller's AuthCtx, then hands off to another service. Reads run
 * under GHReadonlyTransaction and writes under GHWriteTransaction. Permissions for a single
 * blueprint are read and written through the blueprint permissions data service, and create and
 * save pass through the validation service first. The default permissions are kept as the
 * "default-blueprint-permissions" configuration item and wrapped in
 * DefaultBlueprintPermissionsGovernConfiguration.
 */
package com.daltetra.gh.core.services.roles_and_permissions.permissions;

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
public class AdminBlueprintPermissionsService implements IAdminBlueprintPermissionsService {
    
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
    public BlueprintPermissions getBlueprintPermissions(AuthCtx authCtx, String blueprintId)
            throws IOException, UnauthorizedException {
        // The architect check runs before the lookup, so a caller who fails it never reaches the
        // data service.
        permissionsService.checkIsGovernArchitect(authCtx);
        
        return blueprintPermissionsDataService.getBlueprintPermissions(blueprintId);
    }
    
    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getBlueprintPermissionsOrNull(AuthCtx authCtx, String blueprintId)
            throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        // This differs from getBlueprintPermissions only in which data-service lookup it calls,
        // the OrNull variant.
        return blueprintPermissionsDataService.getBlueprintPermissionsOrNull(blueprintId);
    }
    
    
    @Override
    @GHReadonlyTransaction
    public List<BlueprintPermissions> listBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        return blueprintPermissionsDataService.listBlueprintPermissions();
    }
    
    @Override
    @GHWriteTransaction
    public BlueprintPermissions createBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions)
            throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        // Validation runs before the write, so a value that fails validation reaches the data
        // service only if the validator returns normally.
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);
        return blueprintPermissionsDataService.createBlueprintPermissions(blueprintPermissions);
    }
    
    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions)
            throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        blueprintPermissionsValidationService.validateBlueprintPermissions(blueprintPermissions);
        // Save uses the same validation as create. The two methods differ only in the data-service
        // call that persists the value.
        return blueprintPermissionsDataService.saveBlueprintPermissions(blueprintPermissions);
    }
    
    @Override
    @GHWriteTransaction
    public void deleteBlueprintPermissions(AuthCtx authCtx, String blueprintId)
            throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
    }
    
    @Override
    @GHReadonlyTransaction
    public BlueprintPermissions getDefaultBlueprintPermissions(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        // The cast assumes the item stored under this key is a
        // DefaultBlueprintPermissionsGovernConfiguration. Any other GovernConfiguration subtype
        // would throw ClassCastException.
        GovernConfiguration configurationItem = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
        return ((DefaultBlueprintPermissionsGovernConfiguration) configurationItem).defaultBlueprintPermissions;
    }
    
    @Override
    @GHWriteTransaction
    public BlueprintPermissions saveDefaultBlueprintPermissions(AuthCtx authCtx, BlueprintPermissions blueprintPermissions)
            throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        
        // The caller's object is changed in place. The default permissions are stored as a
        // configuration item rather than under a blueprint, so any blueprintId sent in is dropped.
        blueprintPermissions.blueprintId = null;
        
        GovernConfiguration configurationItem = DefaultBlueprintPermissionsGovernConfiguration.build(blueprintPermissions);
        // The result is read from the item that upsertConfigurationItem returns, not from the
        // argument, so the caller sees the state as it was stored.
        GovernConfiguration newConfigurationItem = governConfigurationDataService.upsertConfigurationItem(configurationItem); 
        return ((DefaultBlueprintPermissionsGovernConfiguration) newConfigurationItem).defaultBlueprintPermissions;
    }
}
