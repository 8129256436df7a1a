/*
 * Persists roles through the role DAO and, when a role is deleted, removes it from every
 * blueprint's role assignments and permissions and from the default blueprint permissions
 * configuration item. Every public method carries @GHMandatoryTransaction, and each write locks
 * the records it will change first. Create, save and upsert all go through one private helper that
 * locks, writes, then rereads the stored role. Deletion checks existence, gathers and locks
 * everything it will touch, deletes the role, rewrites the gathered records, notifies signoffs and
 * finally updates the default configuration.
 */
package com.daltetra.gh.core.services.roles;

import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsEventService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class RolesDataService implements IRolesDataService {

    @Autowired
    private IRoleDAO roleDAO;

    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;

    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;

    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    @Autowired
    private ISignoffsEventService signoffsEventService;

    @Override
    @GHMandatoryTransaction
    public List<Role> listRoles() throws IOException {
        return roleDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public Role getRole(String roleId) throws IOException {
        return roleDAO.getOrNull(roleId);
    }

    @Override
    @GHMandatoryTransaction
    public Role createRole(Role role, String roleId) throws IOException {
        return saveRole(role, true);
    }

    @Override
    @GHMandatoryTransaction
    public Role saveRole(Role role) throws IOException {
        return saveRole(role, false);
    }

    @Override
    @GHMandatoryTransaction
    public Role upsertRole(Role role) throws IOException {
        // Picks create or save from whether role.id is already stored: a new id gives exists
        // false, so the creation flag is true.
        return saveRole(role, !roleDAO.exists(role.id));
    }

    @Override
    @GHMandatoryTransaction
    public void deleteRole(String roleId) throws IOException {
        // check the existence of the role
        if(!roleDAO.exists(roleId)) {
            // An unknown id fails here, before any lock is taken or any record changed.
            throw new ValidationException("Role ID: " + roleId + " doesn't exist");
        }
        // The role is locked before the blueprint records that refer to it.
        roleDAO.lock(roleId);

        // clean the assignement and the permission by blueprint
        List<BlueprintRoleAssignments> blueprintRoleAssignmentsToSave = new ArrayList<>();
        // Scans every blueprint's assignments and locks only those whose rule map holds this role;
        // nothing is modified during the scan, so a failure while locking comes before any change.
        for(BlueprintRoleAssignments bra : blueprintRoleAssignmentsDAO.list()) {
            if(bra.roleAssignmentsRules.containsKey(roleId)) {
                blueprintRoleAssignmentsDAO.lock(bra.blueprintId);
                blueprintRoleAssignmentsToSave.add(bra);
            }
        }
        List<BlueprintPermissions> blueprintPermissionsToSave = new ArrayList<>();
        // Same collect-and-lock pass for blueprint permissions keyed by role id.
        for(BlueprintPermissions bp : blueprintPermissionsDAO.list()) {
            if(bp.rolePermissions.containsKey(roleId)) {
                blueprintPermissionsDAO.lock(bp.blueprintId);
                blueprintPermissionsToSave.add(bp);
            }
        }
        // we update the default blueprint permissions if needed
        boolean updateDefaultBpPermissions = false;
        GovernConfiguration defaultBpPermissionsGovernConfig = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
        // The cast requires this item to be a DefaultBlueprintPermissionsGovernConfiguration; any
        // other type raises ClassCastException.
        BlueprintPermissions defaultBpPermissions = ((DefaultBlueprintPermissionsGovernConfiguration)defaultBpPermissionsGovernConfig).defaultBlueprintPermissions;
        if(defaultBpPermissions.rolePermissions.containsKey(roleId)) {
            // Locked only when it names the role, so deleting a role absent from the defaults
            // leaves this item alone.
            governConfigurationDataService.lockConfigurationItem("default-blueprint-permissions");
            updateDefaultBpPermissions = true;
        }

        // delete the role
        roleDAO.delete(roleId);

        // then we can do the real modifications
        for(BlueprintRoleAssignments bra : blueprintRoleAssignmentsToSave) {
            // Removes the key from the objects held since the scan and saves each one back.
            bra.roleAssignmentsRules.remove(roleId);
            blueprintRoleAssignmentsDAO.save(bra);
        }
        for(BlueprintPermissions bp : blueprintPermissionsToSave) {
            bp.rolePermissions.remove(roleId);
            blueprintPermissionsDAO.save(bp);
        }

        // notify signoffs of the role deletion
        signoffsEventService.onRoleDelete(roleId);

        // update the default blueprint permissions if needed
        if(updateDefaultBpPermissions) {
            // Edits the map inside the configuration object fetched earlier and upserts that same
            // object.
            defaultBpPermissions.rolePermissions.remove(roleId);
            governConfigurationDataService.upsertConfigurationItem(defaultBpPermissionsGovernConfig);
        }

    }

    /**
     * The flag picks DAO create or save, and getMandatory rereads the role, so callers get the
     * stored state rather than the object they passed.
     */
    private Role saveRole(Role role, boolean creation) throws IOException {
        roleDAO.lock(role.id);
        if(creation) {
            roleDAO.create(role);
        } else {
            roleDAO.save(role);
        }
        return roleDAO.getMandatory(role.id);
    }

}
