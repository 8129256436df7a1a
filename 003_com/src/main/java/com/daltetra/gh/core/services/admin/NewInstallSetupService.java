/*
 * Sets up a new installation from a JSON resource whose name is the argument. The file is read
 * from govern/new-install-setup/ and holds a list of entries, each for one stored item. Each entry
 * either takes the item written inline in the file (CREATE) or loads the stored item by type and
 * id and turns it into a JsonElement (SAVE). It then applies the entry's changes in order by
 * walking a path into that JSON, and hands the result to the data service for its type. Entries
 * are handled in file order. The whole method is marked with GHMandatoryTransaction.
 */
package com.daltetra.gh.core.services.admin;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.roles.assignments.IBlueprintRoleAssignmentsDataService;
import com.daltetra.gh.core.services.roles.permissions.IBlueprintPermissionsDataService;
import com.daltetra.gh.core.services.roles.IRolesDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsDataService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NewInstallSetupService implements INewInstallSetupService {
    private final DKULogger logger = DKULogger.getLogger("gh.admin.new-install-config-setup");

    @Autowired private IRolesDataService rolesDataService;
    @Autowired private IGovernConfigurationDataService governConfigurationDataService;
    @Autowired private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;
    @Autowired private IBlueprintPermissionsDataService blueprintPermissionsDataService;
    @Autowired private ISignoffsDataService signoffsDataService;

    @Override
    @GHMandatoryTransaction
    public void setup(@Nullable String newInstallSetup) throws IOException {
        // A null name skips setup entirely: no file is read and nothing is stored.
        if (newInstallSetup == null) {
            logger.info("Skipping new install setup as requested");
            return;
        }

        final String PATH = "govern/new-install-setup/";

        // The resource name gets a .json suffix, so "default" resolves to
        // govern/new-install-setup/default.json.
        Path nisPath = DKUApp.getResourceFile(PATH, newInstallSetup + ".json").toPath();
        logger.infoV("Starting new install setup using: %s", nisPath);

        // A missing or unreadable file surfaces as the IOException from readAllBytes. A null parse
        // result is turned into an IllegalStateException.
        var nic = JSON.parse(new String(Files.readAllBytes(nisPath)), NewInstallConfig.class);
        if (nic == null) {
            throw new IllegalStateException("Failed to load default new install setup file: " + nisPath);
        }

        for (var entry : nic.entries) {
            // Get/Compute the base item
            var target = switch (entry.action) {
                // The inline item is used as the base, and the changes below modify it in place.
                case CREATE -> entry.item;
                // Loading the stored object and converting it to JSON lets CREATE and SAVE share
                // the same change logic.
                case SAVE -> getItem(entry.itemType, entry.itemId);
            };

            // Apply the changes
            for (var change : entry.changes) {
                // Paths are resolved from the item's root, so an empty path applies the change to
                // the root itself.
                var subElement = getSubObject(target, change.path);
                switch (change.changeType) {
                    case OBJECT_SET -> {
                        // A null, empty or whitespace-only key is rejected before anything is
                        // modified.
                        if (StringUtils.isBlank(change.key)) {
                            throw new IllegalStateException("Missing key for change of type OBJECT_SET");
                        }
                        // Gson's add replaces a member that already has this key, so this both
                        // adds and overwrites.
                        subElement.getAsJsonObject().add(change.key, change.value);
                    }
                    // The value is appended at the end with no duplicate check, so listing the
                    // same change twice adds the value twice.
                    case ARRAY_ADD -> subElement.getAsJsonArray().add(change.value);
                    default -> throw new IllegalStateException("Unknown change type: " + change.changeType);
                }
            }

            // Persist the resulting item
            switch (entry.action) {
                // The action is switched on a second time to route the modified JSON to the create
                // or the save call of the item's data service.
                case CREATE -> createItem(entry.itemType, target);
                case SAVE -> saveItem(entry.itemType, target);
            }
        }

        logger.info("New install setup finished");
    }

    /**
     * Mirrors the top level of the setup file.
     */
    private static class NewInstallConfig {
        private List<NewInstallConfigEntry> entries = new ArrayList<>();
    }

    /**
     * One step of the setup: itemId is read only for SAVE and item only for CREATE.
     */
    private static class NewInstallConfigEntry {
        private ItemType itemType;
        private Action action;
        @Nullable
        private JsonElement itemId;
        @Nullable
        private JsonElement item;
        private List<Change> changes = new ArrayList<>();
    }

    private enum ItemType {
        ROLE,
        DEFAULT_BLUEPRINT_PERMISSIONS_GOVERN_CONFIGURATION,
        BLUEPRINT_ROLE_ASSIGNMENTS,
        BLUEPRINT_PERMISSIONS,
        SIGNOFF_CONFIGURATION
    }

    private enum Action {
        CREATE,
        SAVE
    }

    private static class Change {
        /**
         * Each element is a string naming an object member or a number indexing an array. For
         * example, ["permissions", 0] reaches the first element of the array under "permissions".
         */
        private List<Object> path = new ArrayList<>();
        private ChangeType changeType;
        @Nullable
        private String key;
        @Nullable
        private JsonElement value;
    }

    private enum ChangeType {
        OBJECT_SET,
        ARRAY_ADD
    }


    // Utils
    private JsonElement getSubObject(JsonElement element, List<Object> path) {
        // An empty remaining path ends the recursion and returns the current element.
        if (path.isEmpty()) {
            return element;
        }

        Object firstPathElement = path.get(0);
        // Gson returns null for a member the object lacks, so a wrong name fails at the next step
        // or when the change is applied.
        if (firstPathElement instanceof String strElement) {
            return getSubObject(element.getAsJsonObject().get(strElement), path.subList(1, path.size()));
        }
        if (firstPathElement instanceof Number nbElement) {
            // intValue drops any fractional part, so a parsed 2.0 or 2.7 both select index 2. An
            // index past the end throws from the array's get.
            return getSubObject(element.getAsJsonArray().get(nbElement.intValue()), path.subList(1, path.size()));
        }
        // Booleans, nested lists and objects are not valid path steps.
        throw new IllegalArgumentException("Invalid path element type: " + firstPathElement.getClass());
    }

    // Item utils
    private void createItem(ItemType itemType, JsonElement item) throws IOException {
        switch (itemType) {
            case ROLE -> {
                Role role = JSON.parse(item, Role.class);
                // The role is created under the id stored in its own parsed data.
                rolesDataService.createRole(role, role.id);
            }
            // This type is upserted, so CREATE and SAVE behave the same for it.
            case DEFAULT_BLUEPRINT_PERMISSIONS_GOVERN_CONFIGURATION ->
                    governConfigurationDataService.upsertConfigurationItem((GovernConfiguration) JSON.parse(item, DefaultBlueprintPermissionsGovernConfiguration.class));
            case BLUEPRINT_ROLE_ASSIGNMENTS ->
                    blueprintRoleAssignmentsDataService.createBlueprintRoleAssignments(JSON.parse(item, BlueprintRoleAssignments.class));
            case BLUEPRINT_PERMISSIONS ->
                    blueprintPermissionsDataService.createBlueprintPermissions(JSON.parse(item, BlueprintPermissions.class));
            case SIGNOFF_CONFIGURATION ->
                    signoffsDataService.storeSignoffConfiguration(JSON.parse(item, SignoffConfiguration.class), true);
            default -> throw new IllegalArgumentException("Invalid item type: " + itemType);
        }
    }

    private void saveItem(ItemType itemType, JsonElement item) throws IOException {
        switch (itemType) {
            case ROLE -> rolesDataService.saveRole(JSON.parse(item, Role.class));
            case DEFAULT_BLUEPRINT_PERMISSIONS_GOVERN_CONFIGURATION ->
                    governConfigurationDataService.upsertConfigurationItem((GovernConfiguration) JSON.parse(item, DefaultBlueprintPermissionsGovernConfiguration.class));
            case BLUEPRINT_ROLE_ASSIGNMENTS ->
                    blueprintRoleAssignmentsDataService.saveBlueprintRoleAssignments(JSON.parse(item, BlueprintRoleAssignments.class));
            case BLUEPRINT_PERMISSIONS ->
                    blueprintPermissionsDataService.saveBlueprintPermissions(JSON.parse(item, BlueprintPermissions.class));
            case SIGNOFF_CONFIGURATION ->
                    signoffsDataService.storeSignoffConfiguration(JSON.parse(item, SignoffConfiguration.class), false);
            default -> throw new IllegalArgumentException("Invalid item type: " + itemType);
        }
    }

    /**
     * Loads the current stored item and converts it to JSON as the SAVE base. The id is parsed as
     * a String for most types and as a SignoffConfigurationId for signoffs.
     */
    private JsonElement getItem(ItemType itemType, JsonElement id) throws IOException {
        return switch (itemType) {
            case ROLE ->
                    JSON.toJsonElement(rolesDataService.getRole(JSON.parse(id, String.class)));
            case DEFAULT_BLUEPRINT_PERMISSIONS_GOVERN_CONFIGURATION ->
                    JSON.toJsonElement(governConfigurationDataService.getConfigurationItem("default-blueprint-permissions"));
            case BLUEPRINT_ROLE_ASSIGNMENTS ->
                    JSON.toJsonElement(blueprintRoleAssignmentsDataService.getBlueprintRoleAssignments(JSON.parse(id, String.class)));
            case BLUEPRINT_PERMISSIONS ->
                    JSON.toJsonElement(blueprintPermissionsDataService.getBlueprintPermissions(JSON.parse(id, String.class)));
            case SIGNOFF_CONFIGURATION ->
                    JSON.toJsonElement(signoffsDataService.getSignoffConfiguration(JSON.parse(id, SignoffConfigurationId.class)));
        };
    }
}
