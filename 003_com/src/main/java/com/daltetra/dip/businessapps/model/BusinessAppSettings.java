/*
 * Holds an app's instance defaults: group permissions with use and create flags, the user
 * instances run as, project remapping, and container selection for general and visual-recipe
 * workloads. Every collection and nested object field is initialized, so a freshly constructed
 * instance needs no null checks on them.
 */
package com.daltetra.dip.businessapps.model;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored as `settings.json`
 *
 */
public class BusinessAppSettings {
    public static final String FILENAME = "settings.json";

    /**
     * Sentinel stored in defaultRunAsUser to mean the instance owner rather than a named login.
     */
    public static final String RUN_AS_INSTANCE_OWNER = "%%INSTANCE_OWNER%%";

    /**
     * Has a null group; allows use but not create.
     */
    public PermissionItem defaultPermission = new PermissionItem(null, true, false);
    public List<PermissionItem> permissions = new ArrayList<>();
    
    public String defaultRunAsUser = RUN_AS_INSTANCE_OWNER;
    public boolean allowRunAsUserOverride = false;

    public ProjectRemappingSettings remapping = new ProjectRemappingSettings();

    /**
     * Customization of containers execution (except for visual recipes)
     */
    public ContainerExecSelection container = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT);

    /**
     * Customization of containers execution for visual recipes
     */
    public ContainerExecSelection containerForVisualRecipesWorkloads = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT);

    public static class PermissionItem {
        public String group;
        public boolean use;
        public boolean create;

        /**
         * Leaves group null and both flags false.
         */
        public PermissionItem() {};

        public PermissionItem(String group, boolean use, boolean create) {
            this.group = group;
            this.use = use;
            this.create = create;
        }

        /**
         * Strings are immutable and the flags are primitive, so this copy shares no mutable state
         * with orig.
         */
        public PermissionItem(PermissionItem orig) {
            this.group = orig.group;
            this.use = orig.use;
            this.create = orig.create;
        }

        public PermissionItem deepCopy() {
            return new PermissionItem(this);
        }
    }
}
