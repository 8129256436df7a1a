/*
 * Role storage runs through the role DAO, and every method requires an existing transaction
 * (GHMandatoryTransaction). Create, save and upsert share a private saveRole, which locks the id,
 * writes the role and reads it back. deleteRole removes a role along with every reference to its
 * id. It does this in two phases. First it locks the role and each blueprint role assignment,
 * blueprint permission, default-permissions configuration item and artifact role assignment that
 * names the role. Then it deletes, strips the id from each locked record, saves the records and
 * notifies the signoffs event service.
 */
package com.daltetra.gh.core.services.roles_and_permissions.roles;

import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsEventService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.roles.assignments.IArtifactRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RolesDataService implements IRolesDataService {
    
    @Autowired
    private IRoleDAO roleDAO;
    
    @Autowired
    private IBlueprintRoleAssignmentsDAO blueprintRoleAssignmentsDAO;
    
    @Autowired
    private IBlueprintPermissionsDAO blueprintPermissionsDAO;
    
    @Autowired
    private IArtifactRoleAssignmentsDAO artifactRoleAssignmentsDAO;
    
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
        // This returns the DAO's getOrNull result, so a missing id is not reported as an error
        // here.
        return roleDAO.getOrNull(roleId);
    }
    
    @Override
    @GHMandatoryTransaction
    public Role createRole(Role role) throws IOException {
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
        // Create or save is chosen by existence. For example, an id not yet stored makes exists
        // return false, so creation is true and roleDAO.create is used.
        return saveRole(role, !roleDAO.exists(role.id));
    }
    
    @Override
    @GHMandatoryTransaction
    public void deleteRole(String roleId) throws IOException {
        // An unknown id stops the delete with a ValidationException before any lock is taken or
        // any record is changed.
        if (!roleDAO.exists(roleId))
            throw new ValidationException("Role ID: " + roleId + " doesn't exist");
        
        roleDAO.lock(roleId);
        
        List<BlueprintRoleAssignments> blueprintRoleAssignmentsToSave = new ArrayList<>();
        // Every blueprint role assignment is scanned. Only those whose rules map has the role id
        // as a key are locked and queued for rewriting.
        for(BlueprintRoleAssignments bra: blueprintRoleAssignmentsDAO.list()) {
            if (bra.roleAssignmentsRules.containsKey(roleId)) {
                blueprintRoleAssignmentsDAO.lock(bra.blueprintId);
                blueprintRoleAssignmentsToSave.add(bra);
            }
        }
        
        List<BlueprintPermissions> blueprintPermissionsToSave = new ArrayList<>();
        // Blueprint permissions are collected the same way, keyed on the role id in
        // rolePermissions.
        for(BlueprintPermissions bp: blueprintPermissionsDAO.list()) {
            if (bp.rolePermissions.containsKey(roleId)) {
                blueprintPermissionsDAO.lock(bp.blueprintId);
                blueprintPermissionsToSave.add(bp);
            }
        }
        
        boolean updateDefaultBpPermissions = false;
        // The default permissions are always loaded, but the configuration item is locked only
        // when it refers to the role. The flag records this for the write phase.
        GovernConfiguration defaultBpPermissionsGovernConfig = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
        BlueprintPermissions defaultBpPermissions = ((DefaultBlueprintPermissionsGovernConfiguration) defaultBpPermissionsGovernConfig).defaultBlueprintPermissions;
        if (defaultBpPermissions.rolePermissions.containsKey(roleId)) {
            governConfigurationDataService.lockConfigurationItem("default-blueprint-permissions");
            updateDefaultBpPermissions = true;
        }
        
        // Artifact role assignments are filtered first and then locked one by one. The same
        // filtered list is reused in the write phase, so the records locked are exactly those that
        // get rewritten.
        List<ArtifactRoleAssignments> artifactRoleAssignments = artifactRoleAssignmentsDAO.list().stream()
                .filter(assignment -> assignment.roleAssignmentsRules.containsKey(roleId))
                .toList();
        for(ArtifactRoleAssignments ara: artifactRoleAssignments) {
            artifactRoleAssignmentsDAO.lock(ara.artifactId);
        }
        
        // Let's go off of locked state and persist
        
        roleDAO.delete(roleId);
        
        // All records were fetched and locked above. Here each one is changed in memory and saved,
        // so nothing is written before every lock is held.
        for (BlueprintRoleAssignments bra: blueprintRoleAssignmentsToSave) {
            bra.roleAssignmentsRules.remove(roleId);
            blueprintRoleAssignmentsDAO.save(bra);
        }
        
        for (BlueprintPermissions bp: blueprintPermissionsToSave) {
            bp.rolePermissions.remove(roleId);
            blueprintPermissionsDAO.save(bp);
        }
        
        // The signoffs service is notified after the blueprint records are rewritten and before
        // the default permissions and artifact assignments are updated.
        signoffsEventService.onRoleDelete(roleId);
        
        if (updateDefaultBpPermissions) {
            // The removal edits the map held inside the fetched configuration object, so upserting
            // that same object stores the role's absence.
            defaultBpPermissions.rolePermissions.remove(roleId);
            governConfigurationDataService.upsertConfigurationItem(defaultBpPermissionsGovernConfig);
        }
        
        // Artifact role assignments are updated last, in the order the filtered list holds them.
        for (ArtifactRoleAssignments ara: artifactRoleAssignments) {
            ara.roleAssignmentsRules.remove(roleId);
            artifactRoleAssignmentsDAO.save(ara);
        }
    }
    
    /**
     * The id is locked before the write. The result comes from getMandatory, so the caller gets
     * the role as stored rather than the object it passed in.
     */
    private Role saveRole(Role role, boolean creation) throws IOException {
        roleDAO.lock(role.id);
        if (creation) {
            roleDAO.create(role);
        } else {
            roleDAO.save(role);
        }
        return roleDAO.getMandatory(role.id);
    }
    
}
