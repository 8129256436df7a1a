/*
 * Reads and writes a plugin's settings, either global or for one project, for a given user after
 * privilege checks. get loads the stored settings, adds default entries for parameter sets and app
 * templates the plugin describes but the settings lack, and returns a UI view whose admin-only
 * parts are filled only for plugin admins outside a project. save takes that view back and splits
 * each list into created, updated and deleted items by key against the stored settings. It throws
 * on missing admin rights or bad preset names, records fatal messages for changes the user may not
 * make, and writes only when none were recorded. A save can ask for an image rebuild, which the
 * caller runs afterwards through handleSavePostActions or in a background future from
 * getSavePostActionFuture.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService.PluginCodes;
import com.daltetra.dip.plugins.model.AppTemplateSettings;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.ParameterSetSettings;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.projects.apps.LoadedCustomAppTemplate;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.PluginLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginParameterSetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginSettingsAccessService {
    /**
     * Source and sink of the stored settings: get and save read global or project settings here,
     * and save writes them back here.
     */
    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    /**
     * Looks up the plugin's parameter set descriptors, both by plugin id plus name and by full
     * type string.
     */
    @Autowired
    private PluginParameterSetsService pluginParameterSetsService;

    /**
     * Looks up the plugin's app template descriptors by plugin id plus name; used for defaults in
     * get and for registration checks in save.
     */
    @Autowired
    private CustomAppTemplatesService appTemplatesService;

    @Autowired
    private PermissionsService permissionsService;

    /**
     * Consulted by save when the code env changes, and used by the rebuild post action.
     */
    @Autowired
    private CDEImageBuilderService cdeImageBuilderService;

    /**
     * Builds an instance without Spring, setting only the three given services; the app template
     * and image builder services stay unset on instances built here.
     */
    static PluginSettingsAccessService forTests(IPluginsRegistryService pluginsRegistryService,
                                                PermissionsService permissionsService,
                                                PluginParameterSetsService pluginPresetsService) {
        PluginSettingsAccessService ret = new PluginSettingsAccessService();
        ret.permissionsService = permissionsService;
        ret.pluginsRegistryService = pluginsRegistryService;
        ret.pluginParameterSetsService = pluginPresetsService;
        return ret;
    }

    /**
     * UI form of a preset; save keys it by type and name joined with a dot and copies selected
     * fields onto the stored preset.
     */
    public static class PluginUIPreset {
        public String type;
        public String name;
        public String description;
        public String owner;
        public PluginPreset.PermissionItem defaultPermission;
        public List<PluginPreset.PermissionItem> permissions;
        public JsonObject pluginConfig;
        public JsonObject config;
    }

    /**
     * UI form of one parameter set's settings, keyed by name in save; type is filled by get from
     * makeType.
     */
    public static class ParameterSetUISettings {
        public String name;
        public String type;
        public ParameterSetSettings.PermissionItem defaultPermission;
        public List<ParameterSetSettings.PermissionItem> permissions;
    }

    /**
     * UI form of one app template's settings; remapping starts non-null so a freshly built object
     * always carries an empty remapping.
     */
    public static class AppTemplateUISettings {
        public String name;
        public String type;
        /**
         * In checkNoAppTemplateChange a null remapping counts as unchanged, so this default makes
         * an unset remapping compare against the stored one.
         */
        public ProjectRemappingSettings remapping = new ProjectRemappingSettings();
    }

    /**
     * The view exchanged between get and save; the lists start empty, so a non-admin view has
     * empty parameter set and app template lists rather than nulls.
     */
    public static class PluginUISettings {
        /**
         * Set by get when the admin-only fields were left out; save reads it to null those fields
         * so they are treated as untouched.
         */
        public boolean detailsNotVisible;
        /**
         * Descriptors the user may use; save also reads this list to find which preset params to
         * encrypt.
         */
        public List<LoadedParameterSet> accessibleParameterSetDescs = Lists.newArrayList();

        public PluginSettings.PermissionItem defaultPermission;
        public List<PluginSettings.PermissionItem> permissions;
        public JsonObject config;
        public String codeEnvName;
        public boolean excludedFromCDE;
        public List<PluginUIPreset> presets = Lists.newArrayList();
        public List<ParameterSetUISettings> parameterSets = Lists.newArrayList();
        public List<AppTemplateUISettings> appTemplates = Lists.newArrayList();
    }

    /**
     * Follow-up work that save asks for but does not run itself.
     */
    public enum PluginSettingsSavePostAction {
        REBUILD_CDE_IMAGE
    }

    /**
     * Result of a save, holding the post actions that still have to run, either directly
     * through handleSavePostActions or in background through getSavePostActionFuture.
     */
    public static class PluginSettingsSaveResult {
        private final InfoMessages messages;
        /**
         * Filled during save even when fatal messages stop the write, so callers can check the
         * messages before running these.
         */
        private final Set<PluginSettingsSavePostAction> postActions;

        private PluginSettingsSaveResult(InfoMessages messages, Set<PluginSettingsSavePostAction> postActions) {
            this.messages = messages;
            this.postActions = postActions;
        }

        public Set<PluginSettingsSavePostAction> getPostActions() {
            return postActions;
        }

        public InfoMessages getMessages() {
            return messages;
        }
    }

    /**
     * Requires project admin when a project key is given, otherwise plugin admin, and throws
     * DKUSecurityException if missing. The stored settings are then enriched with default entries
     * and copied into a UI view. For example a project admin asking for project settings gets
     * presets and override-filtered descriptors but detailsNotVisible=true, even if also a plugin
     * admin.
     */
    public PluginUISettings get(AuthCtx authCtx, String pluginId, String projectKey) throws IOException, DKUSecurityException {
        // Both rights are computed up front; canAdminPlugin also gates the detailed part of the
        // view below, canAdminProject is false whenever the key is blank.
        boolean canAdminPlugin = permissionsService.hasPluginPrivilege(authCtx, pluginId, PluginLevelPrivilegeType.ADMIN);
        boolean canAdminProject = StringUtils.isNotBlank(projectKey) && permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);

        if (StringUtils.isNotBlank(projectKey)) {
            if (!canAdminProject) {
                throw new DKUSecurityException("Cannot retrieve project-level settings for plugin");
            }
        } else {
            if (!canAdminPlugin) {
                throw new DKUSecurityException("Cannot retrieve settings for plugin");
            }
        }
        // Only used at the end, for the list of descriptors offered to the UI.
        InstalledPluginDesc pluginDesc = pluginsRegistryService.getInstalledDesc(pluginId);
        PluginSettings settings = StringUtils.isBlank(projectKey) ?
                pluginsRegistryService.getSettings(pluginId) :
                pluginsRegistryService.getProjectSettings(pluginId, projectKey);

        // Enrich with defaults
        for (LoadedParameterSet parameterSetDesc : pluginParameterSetsService.listDescs(pluginId)) {
            // Linear scan of the stored list for each descriptor; an entry is added only when no
            // stored entry has the descriptor's id as name.
            boolean found = false;
            for (ParameterSetSettings parameterSetSettings : settings.parameterSets) {
                if (StringUtils.equals(parameterSetSettings.name, parameterSetDesc.id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ParameterSetSettings parameterSet = new ParameterSetSettings();
                parameterSet.name = parameterSetDesc.id;
                // A new entry gets a fresh default permission and an empty permission list, so the
                // UI never sees nulls there.
                parameterSet.defaultPermission = new ParameterSetSettings.PermissionItem();
                parameterSet.permissions = Lists.newArrayList();

                // Defaults come from the descriptor's own default flags, so a parameter set never
                // configured still shows its declared defaults.
                parameterSet.defaultPermission.definableInline = parameterSetDesc.desc.defaultDefinableInline;
                parameterSet.defaultPermission.definableAtProjectLevel = parameterSetDesc.desc.defaultDefinableAtProjectLevel;
                settings.parameterSets.add(parameterSet);
            }
        }

        // Same enrichment for app templates; added entries carry only a name and whatever defaults
        // AppTemplateSettings sets.
        for (LoadedCustomAppTemplate appTemplateDesc : appTemplatesService.listDescs(pluginId)) {
            boolean found = false;
            for (AppTemplateSettings appTemplateSettings : settings.appTemplates) {
                if (StringUtils.equals(appTemplateSettings.name, appTemplateDesc.id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                AppTemplateSettings appTemplate = new AppTemplateSettings();
                appTemplate.name = appTemplateDesc.id;
                settings.appTemplates.add(appTemplate);
            }
        }


        // Generate a filtered UI settings
        PluginUISettings uiSettings = new PluginUISettings();
        // Admin-only part: filled only for a plugin admin editing global settings, not for any
        // project-level request.
        if (canAdminPlugin && StringUtils.isBlank(projectKey)) {
            uiSettings.codeEnvName = settings.codeEnvName;
            uiSettings.excludedFromCDE = settings.excludedFromCDE;
            uiSettings.config = settings.config;
            uiSettings.defaultPermission = settings.defaultPermission;
            uiSettings.permissions = settings.permissions;

            for (ParameterSetSettings parameterSetSettings : settings.parameterSets) {
                // Stored entries whose parameter set is no longer registered by the plugin are
                // skipped with a warning, so the UI only shows live ones.
                LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(pluginId, parameterSetSettings.name);
                if (parameterSetDesc == null) {
                    logger.warn("Parameter set  of unregistered type " + parameterSetSettings.name);
                    continue;
                }

                ParameterSetUISettings uiParameterSet = new ParameterSetUISettings();
                uiParameterSet.name = parameterSetSettings.name;
                // The UI gets the full type string built from plugin id and name, while save keys
                // entries by the bare name.
                uiParameterSet.type = pluginParameterSetsService.makeType(pluginId, parameterSetSettings.name);
                uiParameterSet.defaultPermission = parameterSetSettings.defaultPermission;
                uiParameterSet.permissions = parameterSetSettings.permissions;
                uiSettings.parameterSets.add(uiParameterSet);
            }

            for (AppTemplateSettings appTemplateSettings : settings.appTemplates) {
                LoadedCustomAppTemplate appTemplate = appTemplatesService.getOrNull(pluginId, appTemplateSettings.name);
                if (appTemplate == null) {
                    logger.warn("App template  of unregistered type " + appTemplateSettings.name);
                    continue;
                }

                AppTemplateUISettings uiAppTemplate = new AppTemplateUISettings();
                uiAppTemplate.name = appTemplateSettings.name;
                uiAppTemplate.type = appTemplatesService.makeType(pluginId, appTemplateSettings.name);
                // The UI object refers to the same remapping object held by the loaded settings.
                uiAppTemplate.remapping = appTemplateSettings.remapping;
                uiSettings.appTemplates.add(uiAppTemplate);
            }
        } else {
            // Tells save that the admin-only fields were not sent, so their empty values must not
            // be read as changes.
            uiSettings.detailsNotVisible = true;
        }
        // Presets go to every caller that passed the checks above, admin or not.
        for (PluginPreset preset : settings.presets) {
            // Unlike the loops above, presets are looked up by their full type string; presets of
            // unregistered types are skipped with a warning.
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(preset.type);
            if (parameterSetDesc == null) {
                logger.warn("Preset " + preset.name + " of unregistered type " + preset.type);
                continue;
            }
            PluginUIPreset uiPreset = new PluginUIPreset();
            uiPreset.name = preset.name;
            uiPreset.type = preset.type;
            uiPreset.owner = preset.owner;
            uiPreset.description = preset.description;
            uiPreset.defaultPermission = preset.defaultPermission;
            uiPreset.permissions = preset.permissions;

            uiPreset.pluginConfig = preset.pluginConfig;
            uiPreset.config = preset.config;
            uiSettings.presets.add(uiPreset);
        }

        // Descriptors come from the installed plugin description, not from the stored settings.
        for (LoadedParameterSet parameterSetDesc : pluginDesc.customParameterSets) {
            // At project level a descriptor is offered only if the user holds OVERRIDE on it;
            // outside a project all are offered.
            if (StringUtils.isNotBlank(projectKey)) {
                // Check that the user would also be able to override the param set
                if (permissionsService.hasPluginParameterSetPrivilege(authCtx, pluginId, parameterSetDesc.id,
                        PluginParameterSetLevelPrivilegeType.OVERRIDE)) {
                    uiSettings.accessibleParameterSetDescs.add(parameterSetDesc);
                }
            } else {
                uiSettings.accessibleParameterSetDescs.add(parameterSetDesc);
            }
        }
        return uiSettings;
    }

    /**
     * Splits two lists into created, updated and deleted items by comparing string keys: keys only
     * in the new list are created, keys only in the old list deleted, and keys in both give an
     * old/new pair.
     */
    private static abstract class CRUDSeparator<TNew, TOld> {
        public List<TNew> created = Lists.newArrayList();
        public List<Pair<TOld, TNew>> updated = Lists.newArrayList();
        public List<TOld> deleted = Lists.newArrayList();

        public abstract String getNewItemKey(TNew item);

        public abstract String getOldItemKey(TOld item);

        /**
         * The key methods are called from this constructor, before any subclass fields are set, so
         * implementations must compute the key from the item alone.
         */
        public CRUDSeparator(List<TNew> newItems, List<TOld> oldItems) {
            Map<String, TNew> newItemsByKey = Maps.newHashMap();
            Map<String, TOld> oldItemsByKey = Maps.newHashMap();
            for (TNew item : newItems) {
                // With duplicate keys the later item overwrites the earlier one, so only the last
                // of each key takes part in the split.
                newItemsByKey.put(getNewItemKey(item), item);
            }
            for (TOld item : oldItems) {
                oldItemsByKey.put(getOldItemKey(item), item);
            }
            // Result order follows hash set iteration, not input order; callers that need a stable
            // order sort afterwards.
            for (String key : Sets.difference(newItemsByKey.keySet(), oldItemsByKey.keySet())) {
                created.add(newItemsByKey.get(key));
            }
            for (String key : Sets.difference(oldItemsByKey.keySet(), newItemsByKey.keySet())) {
                deleted.add(oldItemsByKey.get(key));
            }
            // For [a,b] old and [b,c] new this yields created=[c], deleted=[a], updated=[(old b,
            // new b)].
            for (String key : Sets.intersection(oldItemsByKey.keySet(), newItemsByKey.keySet())) {
                updated.add(new Pair<>(oldItemsByKey.get(key), newItemsByKey.get(key)));
            }
        }
    }

    /**
     * Reads and writes one boolean right on a permission item, and tells whether the current user
     * may change it.
     */
    private static interface IPermissionItemRightAccessor<T> {
        boolean get(T perm);

        void set(T perm, boolean to);

        boolean canChange();
    }

    /**
     * Reflection-based accessor naming the right by field name, so one updater can handle several
     * permission classes.
     */
    private static class PermissionItemRightAccessor<T> implements IPermissionItemRightAccessor<T> {
        private final Field field;
        private final boolean canChange;

        public PermissionItemRightAccessor(Class<? extends T> clazz, String fieldName, boolean canChange) {
            this.canChange = canChange;
            try {
                // getDeclaredField finds only fields declared directly on the given class, not
                // inherited ones; a wrong name fails at construction.
                this.field = clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException | SecurityException e) {
                // An Error rather than a checked exception, since a missing field means the field
                // name no longer matches the class, not bad input.
                throw new Error("Failed to create right accessor, class probably changed", e);
            }
        }

        @Override
        public boolean get(T perm) {
            try {
                // The field value is cast to boolean and unboxed.
                return (boolean) this.field.get(perm);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new Error("Failed to use right accessor, class probably changed", e);
            }
        }

        @Override
        public void set(T perm, boolean to) {
            try {
                this.field.set(perm, to);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new Error("Failed to use right accessor, class probably changed", e);
            }
        }

        @Override
        public boolean canChange() {
            return canChange;
        }
    }

    /**
     * Merges a permission list from the UI into the stored one, items keyed by group, letting the
     * user change only the rights their accessor marks as changeable.
     */
    private static abstract class PermissionItemUpdater<T> {
        private final List<PermissionItemRightAccessor<T>> rights;

        public PermissionItemUpdater(List<PermissionItemRightAccessor<T>> rights) {
            this.rights = rights;
        }

        public abstract String getGroup(T perm);

        public abstract boolean any(T perm);

        /**
         * Example with one changeable right admin: old [{g1 admin}] and new [{g2 admin}] give [g2
         * admin] since g1 loses admin and is dropped. If admin is not changeable, g2 is kept with
         * admin wiped and g1 is kept unchanged, giving [g1 admin, g2].
         */
        public List<T> update(List<T> newPerms, List<T> oldPerms) {
            // Both sides are keyed by group, so two items with the same group collapse into the
            // last one.
            CRUDSeparator<T, T> permsCRUD = new CRUDSeparator<T, T>(newPerms, oldPerms) {
                @Override
                public String getNewItemKey(T item) {
                    return getGroup(item);
                }

                @Override
                public String getOldItemKey(T item) {
                    return getGroup(item);
                }
            };
            List<T> perms = Lists.newArrayList();
            for (T created : permsCRUD.created) {
                for (PermissionItemRightAccessor<T> right : rights) {
                    // If a created permission has a right to be changed, let the user choose
                    //  but otherwise, wipe it out
                    right.set(created, right.get(created) && right.canChange());
                }
                perms.add(created);
            }
            // A deleted group loses only the rights the user may change; other rights stay.
            for (T deleted : permsCRUD.deleted) {
                for (PermissionItemRightAccessor<T> right : rights) {
                    if (right.canChange()) {
                        right.set(deleted, false);
                    }
                }
                // The deleted group is kept if any right still holds after clearing, so a group
                // holding rights the user cannot change survives deletion.
                if (any(deleted)) {
                    perms.add(deleted);

                }
            }
            // The stored item is kept and only its changeable rights take the new values, so
            // unchangeable rights ignore what the UI sent.
            for (Pair<T, T> updated : permsCRUD.updated) {
                T oldPerm = updated.first;
                T newPerm = updated.second;
                for (PermissionItemRightAccessor<T> right : rights) {
                    if (right.canChange()) {
                        right.set(oldPerm, right.get(newPerm));
                    }
                }
                perms.add(oldPerm);
            }
            // Sorted by group name for a stable stored order, since the split above returns hash
            // order.
            Collections.sort(perms, new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    return getGroup(a).compareTo(getGroup(b));
                }
            });
            return perms;
        }
    }

    /**
     * Turns a UI view back into stored settings for the plugin or, with a project key, for that
     * project. Throws for blank or duplicate preset names and for missing admin rights; disallowed
     * changes become fatal messages instead, and any fatal message prevents the write. Returns the
     * messages with the post actions collected on the way.
     */
    public PluginSettingsSaveResult save(AuthCtx authCtx,
                                         String pluginId,
                                         String projectKey,
                                         PluginUISettings data) throws IOException, DKUSecurityException, InterruptedException {
        InfoMessages messages = new InfoMessages();
        Set<PluginSettingsSavePostAction> postActions = new HashSet<>();

        // Encrypt the secure fields of the preset configs
        for (PluginUIPreset preset : data.presets) {
            for (LoadedParameterSet accessibleParameterSetDesc : data.accessibleParameterSetDescs) {
                if (preset.type.equals(accessibleParameterSetDesc.getType())
                        && accessibleParameterSetDesc.desc != null) {
                    preset.pluginConfig = PluginConfigUtils.encryptParameters(
                            authCtx, preset.pluginConfig, accessibleParameterSetDesc.desc.pluginParams);
                    preset.config = PluginConfigUtils.encryptParameters(
                            authCtx, preset.config, accessibleParameterSetDesc.desc.params);
                }
            }
        }
        // Logged after the encryption step, so preset configs appear in the form returned by
        // encryptParameters.
        logger.info("Save plugin settings for user " + authCtx.toString() + " in project " + projectKey + " : " + JSON.log(data));

        // A view built without admin details sends empty values here; nulling them makes the
        // checks and merges below treat these fields as untouched.
        if (data.detailsNotVisible) {
            // Wipe out data
            data.defaultPermission = null;
            data.permissions = null;
            data.config = null;
            data.parameterSets = null;
            data.appTemplates = null;
        }

        // Check UI consistency
        Set<String> presetNames = Sets.newHashSet();
        for (PluginUIPreset preset : data.presets) {
            if (StringUtils.isBlank(preset.name)) {
                throw new IllegalArgumentException("Preset name not set");
            }
            if (presetNames.contains(preset.type + "." + preset.name)) {
                throw new IllegalArgumentException("Preset names are not unique");
            }
            presetNames.add(preset.type + "." + preset.name);
        }

        // General admin-level checks
        boolean canAdminPlugin = permissionsService.hasPluginPrivilege(authCtx, pluginId, PluginLevelPrivilegeType.ADMIN);
        boolean canAdminProject = StringUtils.isNotBlank(projectKey) && permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);

        if (StringUtils.isNotBlank(projectKey)) {
            if (!canAdminProject) {
                throw new DKUSecurityException("Cannot set project-level settings for plugin");
            }
        } else {
            if (!canAdminPlugin) {
                throw new DKUSecurityException("Cannot set settings for plugin");
            }
        }

        logger.info("User " + authCtx.toString() + " has rights canAdminPlugin=" + canAdminPlugin + " canAdminProject=" + canAdminProject);

        // The old settings stay unchanged and serve as the reference for every comparison below.
        PluginSettings oldSettings = StringUtils.isBlank(projectKey) ?
                pluginsRegistryService.getSettings(pluginId) :
                pluginsRegistryService.getProjectSettings(pluginId, projectKey);
        // A deep copy, so edits to the new settings never touch the old settings used for
        // comparisons.
        PluginSettings newSettings = (PluginSettings) JSON.deepCopy(oldSettings);

        // Plugin global settings
        if (canAdminPlugin && StringUtils.isBlank(projectKey)) {
            newSettings.config = data.config;

            newSettings.codeEnvName = data.codeEnvName;
            newSettings.excludedFromCDE = data.excludedFromCDE;

            // A rebuild is asked for only when the code env name actually changed and the image
            // builder says this plugin needs it.
            if (!StringUtils.equals(oldSettings.codeEnvName, data.codeEnvName)) {
                if (cdeImageBuilderService.shouldRebuildCDEOnPluginCodeEnvChange(pluginId)) {
                    postActions.add(PluginSettingsSavePostAction.REBUILD_CDE_IMAGE);
                }
            }

            // Plugin permission
            List<PermissionItemRightAccessor<PluginSettings.PermissionItem>> pluginRights = Lists.newArrayList();
            pluginRights.add(new PermissionItemRightAccessor<PluginSettings.PermissionItem>(PluginSettings.PermissionItem.class, "admin", canAdminPlugin));
            pluginRights.add(new PermissionItemRightAccessor<PluginSettings.PermissionItem>(PluginSettings.PermissionItem.class, "canViewComponents", canAdminPlugin));

            PermissionItemUpdater<PluginSettings.PermissionItem> pluginPermissionsUpdater = new PermissionItemUpdater<PluginSettings.PermissionItem>(pluginRights) {
                @Override
                public String getGroup(PluginSettings.PermissionItem perm) {
                    return perm.group;
                }

                @Override
                public boolean any(PluginSettings.PermissionItem perm) {
                    return perm.any();
                }
            };
            // A null default permission or list means not sent, so the copied old value stays.
            if (data.defaultPermission != null) {
                newSettings.defaultPermission = data.defaultPermission;
            }
            if (data.permissions != null) {
                newSettings.permissions = pluginPermissionsUpdater.update(data.permissions, oldSettings.permissions);
            }
            // The merged lists replace the stored ones; items whose type is no longer registered
            // add fatal messages.
            if (data.parameterSets != null) {
                newSettings.parameterSets = updateParameterSets(pluginId, messages, canAdminPlugin, oldSettings.parameterSets, data.parameterSets);
            }
            if (data.appTemplates != null) {
                newSettings.appTemplates = updateAppTemplates(pluginId, messages, canAdminPlugin, oldSettings.appTemplates, data.appTemplates);
            }
        } else {
            // Can we update stuff without having admin rights on the plugin ?
            // General settings
            if (data.config != null && data.config.entrySet().size() > 0) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Modifying the plugin settings requires admin right on the plugin");
            }
            // Sending the stored code env name or a blank one is accepted; only a different
            // non-blank name is refused.
            if (StringUtils.isNotBlank(data.codeEnvName) && !StringUtils.equals(data.codeEnvName, oldSettings.codeEnvName)) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Modifying the plugin's code env requires admin right on the plugin");
            }
            // Equality is checked on the JSON form, so a resent but unchanged default permission
            // passes.
            if (data.defaultPermission != null && !JSON.jsonEquals(data.defaultPermission, oldSettings.defaultPermission)) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Modifying the plugin's default permissions requires admin right on the plugin");
            }
            // Compared ignoring order, since the UI may send the groups in another order than
            // stored.
            if (data.permissions != null && !pluginPermissionsEquals(data.permissions, oldSettings.permissions)) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Modifying the plugin's permissions requires admin right on the plugin");
            }
            // Any created, deleted or changed parameter set or app template entry is refused for a
            // non-admin.
            if (data.parameterSets != null) {
                checkNoParameterSetChange(data.parameterSets, oldSettings.parameterSets, messages);
            }
            if (data.appTemplates != null) {
                checkNoAppTemplateChange(data.appTemplates, oldSettings.appTemplates, messages);
            }
        }

        // Presets are keyed by type and name joined with a dot, the same key as the uniqueness
        // check above.
        CRUDSeparator<PluginUIPreset, PluginPreset> presetsCRUD = new CRUDSeparator<PluginUIPreset, PluginPreset>(data.presets, oldSettings.presets) {
            @Override
            public String getNewItemKey(PluginUIPreset item) {
                return item.type + "." + item.name;
            }

            @Override
            public String getOldItemKey(PluginPreset item) {
                return item.type + "." + item.name;
            }
        };


        // Presets
        newSettings.presets = Lists.newArrayList();

        // The new preset list is rebuilt from scratch, so deleted presets are removed simply by
        // not being added.
        for (Pair<PluginPreset, PluginUIPreset> updated : presetsCRUD.updated) {
            PluginPreset oldPreset = updated.first;
            PluginUIPreset newPreset = updated.second;
            // Types can differ here only when dots shift between type and name, e.g. type a.b with
            // name c and type a with name b.c both give key a.b.c.
            if (!StringUtils.equals(oldPreset.type, newPreset.type)) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Preset type of %s cannot be changed after creation (old=%s new=%s)", oldPreset.name, oldPreset.type, newPreset.type);
                continue;
            }
            // A preset whose type is no longer registered cannot be updated, which makes the whole
            // save fail.
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(oldPreset.type);
            if (parameterSetDesc == null) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                        "Preset type of %s not registered : %s", oldPreset.name, oldPreset.type);
                continue;
            }
            // Never set to false in this method, so the use right below is always changeable.
            boolean canAdminPreset = true;
            boolean isError = false;
            // A non-admin may resend an empty or unchanged plugin-level config, but not a
            // different one.
            if (!canAdminPlugin) {
                if (newPreset.pluginConfig != null && newPreset.pluginConfig.entrySet().size() > 0 &&
                    !JSON.jsonEquals(newPreset.pluginConfig, oldPreset.pluginConfig)) {
                    messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                            "Modifying the plugin-level settings in preset %s requires admin right on the preset", oldPreset.name);
                    isError = true;
                }
            }

            if (isError) {
                continue;
            }

            // Starting from a deep copy of the stored preset keeps any fields the UI form does not
            // carry.
            PluginPreset preset = (PluginPreset) JSON.deepCopy(oldPreset);
            // Plugin-level config is taken only from admins; for others the stored value stays,
            // matching the check above.
            if (canAdminPlugin) {
                preset.pluginConfig = newPreset.pluginConfig;
            }
            // A blank owner from the UI keeps the stored owner.
            if (StringUtils.isNotBlank(newPreset.owner)) {
                preset.owner = newPreset.owner;
            }
            // Description and config are taken as sent, with no privilege check.
            preset.description = newPreset.description;
            preset.config = newPreset.config;

            List<PermissionItemRightAccessor<PluginPreset.PermissionItem>> presetRights = Lists.newArrayList();
            presetRights.add(new PermissionItemRightAccessor<PluginPreset.PermissionItem>(PluginPreset.PermissionItem.class, "use", canAdminPreset));

            PermissionItemUpdater<PluginPreset.PermissionItem> presetPermissionsUpdater = new PermissionItemUpdater<PluginPreset.PermissionItem>(presetRights) {
                @Override
                public String getGroup(PluginPreset.PermissionItem perm) {
                    return perm.group;
                }
                @Override
                public boolean any(PluginPreset.PermissionItem perm) {
                    return perm.any();
                }
            };
            // Only the use flag is copied; the rest of the stored default permission stays as
            // stored.
            if (newPreset.defaultPermission != null) {
                preset.defaultPermission.use = newPreset.defaultPermission.use;
            }
            if (newPreset.permissions != null) {
                preset.permissions = presetPermissionsUpdater.update(newPreset.permissions, oldPreset.permissions);
            }
            newSettings.presets.add(preset);
        }
        // New presets need a registered type, OVERRIDE rights at project level, and for non-admins
        // no plugin-level config.
        for (PluginUIPreset created : presetsCRUD.created) {
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(created.type);
            if (parameterSetDesc == null) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                        "Preset type of %s not registered : %s", created.name, created.type);
                continue;
            }

            // Mirrors the filter in get on accessibleParameterSetDescs.
            if (StringUtils.isNotBlank(projectKey)) {
                // Only users who can 'OVERRIDE' the param set can create the corresponding preset
                boolean canOverrideParamSet = permissionsService.hasPluginParameterSetPrivilege(authCtx, pluginId, parameterSetDesc.id,
                        PluginParameterSetLevelPrivilegeType.OVERRIDE);
                if (!canOverrideParamSet) {
                    messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                            "Preset type of %s cannot be defined at the project level : %s", created.type, created.name);
                    continue;
                }
            }

            // Unlike updates, any non-empty plugin-level config is refused for a non-admin, since
            // there is no stored value to compare with.
            if (!canAdminPlugin && created.pluginConfig != null && created.pluginConfig.entrySet().size() > 0) {
                messages.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Creating the plugin-level settings in preset %s requires admin right on the preset", created.name);
                continue;
            }


            // The UI preset is serialized to JSON and parsed as a PluginPreset.
            PluginPreset preset = JSON.parse(JSON.json(created), PluginPreset.class);

            // A preset created without an owner is owned by the user saving it.
            if (StringUtils.isNotBlank(created.owner)) {
                preset.owner = created.owner;
            } else {
                preset.owner = authCtx.getAssociatedDSSUser();
            }

            newSettings.presets.add(preset);
        }
        // Deleted presets are already gone from the new list; this loop only warns about stored
        // presets whose type is unregistered.
        for (PluginPreset deleted : presetsCRUD.deleted) {
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(deleted.type);
            if (parameterSetDesc == null) {
                logger.warnV("Unable to find parameter set %s for deleted preset %s, it was likely already deleted from the plugin, but not yet from settings.json", deleted.type, deleted.name);
            }
        }

        // Stored presets are sorted by name only, so presets of different types with the same name
        // end up next to each other.
        Collections.sort(newSettings.presets, new Comparator<PluginPreset>() {
            @Override
            public int compare(PluginPreset a, PluginPreset b) {
                return a.name.compareTo(b.name);
            }
        });
        // Fatal messages block the write but are still returned, with the post actions, so the
        // caller can report them.
        messages.summarize();
        if (messages.anyFatal()) {
            logger.info("Found errors wile preparing updated settings, not saving");
        } else {
            // Writes to the same scope that was read: global settings without a key, project
            // settings with one.
            if (StringUtils.isBlank(projectKey)) {
                pluginsRegistryService.setSettings(pluginId, newSettings);
            } else {
                pluginsRegistryService.setProjectSettings(pluginId, projectKey, newSettings);
            }
        }

        return new PluginSettingsSaveResult(messages, postActions);
    }

    /**
     * Runs the collected post actions in set order and appends their output to the save result's
     * own messages, returning that same object.
     */
    public InfoMessages handleSavePostActions(AuthCtx authCtx, PluginSettingsSaveResult result, SmartLogTailBuilder logTailBuilder) throws Exception {
        InfoMessages messages = result.getMessages();
        for (PluginSettingsSavePostAction po: result.getPostActions()) {
            switch (po) {
                // Waits for the image build, writing progress to the given log tail and results to
                // the messages.
                case REBUILD_CDE_IMAGE: {
                    cdeImageBuilderService.waitForManualImageBuild(authCtx, logTailBuilder, messages);
                }
                break;
                // Reached only if a new enum value is added without a case here.
                default: throw new RuntimeException("Unsupported PostAction: "+po);
            }
        }
        return messages;
    }

    /**
     * Wraps handleSavePostActions in a background future so the caller need not block on a
     * rebuild.
     */
    public SimpleFutureThread<InfoMessages> getSavePostActionFuture(AuthCtx authCtx, String pluginId, PluginSettingsSaveResult result) {
        // Created once outside the future so compute writes to the same builder that getLog reads.
        SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return new SimpleFutureThread<InfoMessages>(authCtx) {
            @Override
            protected InfoMessages compute() throws Exception {
                return handleSavePostActions(authCtx, result, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                // The payload names the job kind and the plugin it runs for.
                return FuturePayload.newSimple("plugin_post_save_settings", "Post save settings actions for plugin: " + pluginId);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        };
    }

    /**
     * For non-admins: records a fatal message for every parameter set entry that differs from the
     * stored one, including any added or removed by name. An empty list sent with
     * detailsNotVisible false therefore reports every stored entry as removed.
     */
    private void checkNoParameterSetChange(List<ParameterSetUISettings> newSettings, List<ParameterSetSettings> oldSettings, InfoMessages ret) {
        CRUDSeparator<ParameterSetUISettings, ParameterSetSettings> parameterSetsSettingsCRUD =
                new CRUDSeparator<ParameterSetUISettings, ParameterSetSettings>(newSettings, oldSettings) {
            @Override
            public String getNewItemKey(ParameterSetUISettings item) {
                return item.name;
            }

            @Override
            public String getOldItemKey(ParameterSetSettings item) {
                return item.name;
            }
        };
        for (Pair<ParameterSetSettings, ParameterSetUISettings> updated : parameterSetsSettingsCRUD.updated) {
            ParameterSetSettings oldParameterSet = updated.first;
            ParameterSetUISettings newParameterSet = updated.second;
            // A null default permission or permission list means not sent and counts as unchanged.
            if (newParameterSet.defaultPermission != null && !JSON.jsonEquals(newParameterSet.defaultPermission, oldParameterSet.defaultPermission)) {
                ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Modifying the parameter set's default permissions requires admin right on the plugin");
            }
            if (newParameterSet.permissions != null && !parameterSetPermissionsEquals(newParameterSet.permissions, oldParameterSet.permissions)) {
                ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                        "Modifying the parameter set's permissions requires admin right on the plugin");
            }
        }
        for (ParameterSetUISettings created : parameterSetsSettingsCRUD.created) {
            ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                    "Adding a parameter set's settings for %s requires admin right on the plugin", created.name);
        }
        for (ParameterSetSettings deleted : parameterSetsSettingsCRUD.deleted) {
            ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                    "Removing a parameter set's settings for %s requires admin right on the plugin", deleted.name);
        }
    }

    /**
     * Same check for app templates: only the remapping is compared on matches, and any added or
     * removed name is fatal.
     */
    private void checkNoAppTemplateChange(List<AppTemplateUISettings> newSettings, List<AppTemplateSettings> oldSettings, InfoMessages ret) {
        CRUDSeparator<AppTemplateUISettings, AppTemplateSettings> appTemplatesSettingsCRUD =
                new CRUDSeparator<AppTemplateUISettings, AppTemplateSettings>(newSettings, oldSettings) {
            @Override
            public String getNewItemKey(AppTemplateUISettings item) {
                return item.name;
            }

            @Override
            public String getOldItemKey(AppTemplateSettings item) {
                return item.name;
            }
        };
        for (Pair<AppTemplateSettings, AppTemplateUISettings> updated : appTemplatesSettingsCRUD.updated) {
            AppTemplateSettings oldAppTemplate = updated.first;
            AppTemplateUISettings newAppTemplate = updated.second;
            if (newAppTemplate.remapping != null && !JSON.jsonEquals(newAppTemplate.remapping, oldAppTemplate.remapping)) {
                ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED, "Modifying the app template's remapping requires admin right on the plugin");
            }
        }
        for (AppTemplateUISettings created : appTemplatesSettingsCRUD.created) {
            ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                    "Adding an app template's settings for %s requires admin right on the plugin", created.name);
        }
        for (AppTemplateSettings deleted : appTemplatesSettingsCRUD.deleted) {
            ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_ALLOWED,
                    "Removing an app template's settings for %s requires admin right on the plugin", deleted.name);
        }
    }

    /**
     * Merges parameter set settings for a plugin admin, returning a new list sorted by name.
     * Matches must still be registered, keep their stored data and take the new permissions. New
     * entries must be registered and are taken as sent. Deleted entries are dropped from the
     * returned list.
     */
    private List<ParameterSetSettings> updateParameterSets(String pluginId, InfoMessages ret, boolean canAdminPlugin, List<ParameterSetSettings> oldSettings,
                                                           List<ParameterSetUISettings> newSettings) {
        CRUDSeparator<ParameterSetUISettings, ParameterSetSettings> parameterSetsSettingsCRUD =
                new CRUDSeparator<ParameterSetUISettings, ParameterSetSettings>(newSettings, oldSettings) {
            @Override
            public String getNewItemKey(ParameterSetUISettings item) {
                return item.name;
            }

            @Override
            public String getOldItemKey(ParameterSetSettings item) {
                return item.name;
            }
        };
        List<ParameterSetSettings> parameterSets = Lists.newArrayList();
        for (Pair<ParameterSetSettings, ParameterSetUISettings> updated : parameterSetsSettingsCRUD.updated) {
            ParameterSetSettings oldParameterSet = updated.first;
            ParameterSetUISettings newParameterSet = updated.second;
            // Looked up by plugin id and bare name, unlike presets which use the full type.
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(pluginId, oldParameterSet.name);
            if (parameterSetDesc == null) {
                ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                        "Preset type of %s not registered", oldParameterSet.name);
                continue;
            }

            // The name is the split key, so setting it again leaves the copy's identity unchanged.
            ParameterSetSettings parameterSet = (ParameterSetSettings) JSON.deepCopy(oldParameterSet);
            parameterSet.name = newParameterSet.name;

            // Both rights are changeable only when canAdminPlugin is true; at the call site in
            // save it always is.
            List<PermissionItemRightAccessor<ParameterSetSettings.PermissionItem>> presetRights = Lists.newArrayList();
            presetRights.add(new PermissionItemRightAccessor<ParameterSetSettings.PermissionItem>(ParameterSetSettings.PermissionItem.class, "definableAtProjectLevel", canAdminPlugin));
            presetRights.add(new PermissionItemRightAccessor<ParameterSetSettings.PermissionItem>(ParameterSetSettings.PermissionItem.class, "definableInline", canAdminPlugin));

            PermissionItemUpdater<ParameterSetSettings.PermissionItem> presetPermissionsUpdater = new PermissionItemUpdater<ParameterSetSettings.PermissionItem>(presetRights) {
                @Override
                public String getGroup(ParameterSetSettings.PermissionItem perm) {
                    return perm.group;
                }

                @Override
                public boolean any(ParameterSetSettings.PermissionItem perm) {
                    return perm.any();
                }
            };
            // Both default flags are copied only if a default permission was sent; otherwise the
            // stored one stays.
            if (newParameterSet.defaultPermission != null) {
                parameterSet.defaultPermission.definableAtProjectLevel = newParameterSet.defaultPermission.definableAtProjectLevel;
                parameterSet.defaultPermission.definableInline = newParameterSet.defaultPermission.definableInline;
            }
            if (newParameterSet.permissions != null) {
                parameterSet.permissions = presetPermissionsUpdater.update(newParameterSet.permissions, oldParameterSet.permissions);
            }
            parameterSets.add(parameterSet);
        }
        for (ParameterSetUISettings created : parameterSetsSettingsCRUD.created) {
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(pluginId, created.name);
            if (parameterSetDesc == null) {
                ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                        "Preset type of %s not registered", created.name);
                continue;
            }
            // The UI entry is serialized to JSON and parsed as a ParameterSetSettings.
            ParameterSetSettings preset = JSON.parse(JSON.json(created), ParameterSetSettings.class);
            parameterSets.add(preset);
        }
        // Deleted entries are dropped by not being added; this loop only warns about unregistered
        // ones.
        for (ParameterSetSettings deleted : parameterSetsSettingsCRUD.deleted) {
            LoadedParameterSet parameterSetDesc = pluginParameterSetsService.getOrNull(pluginId, deleted.name);
            if (parameterSetDesc == null) {
                logger.warnV("Unable to find deleted parameter set %s, it was likely already deleted from the plugin, but not yet from settings.json", deleted.name);
            }
        }
        // Sorting by name gives a stable stored order after the hash-ordered split.
        Collections.sort(parameterSets, new Comparator<ParameterSetSettings>() {
            @Override
            public int compare(ParameterSetSettings a, ParameterSetSettings b) {
                return a.name.compareTo(b.name);
            }
        });
        return parameterSets;
    }

    /**
     * Merges app template settings for a plugin admin: matches must still be registered and take
     * the new remapping, new entries must be registered, deleted entries are dropped; the result
     * is sorted by name.
     */
    private List<AppTemplateSettings> updateAppTemplates(String pluginId, InfoMessages ret, boolean canAdminPlugin, List<AppTemplateSettings> oldSettings,
                                                         List<AppTemplateUISettings> newSettings) {
        CRUDSeparator<AppTemplateUISettings, AppTemplateSettings> appTemplatesSettingsCRUD =
                new CRUDSeparator<AppTemplateUISettings, AppTemplateSettings>(newSettings, oldSettings) {
            @Override
            public String getNewItemKey(AppTemplateUISettings item) {
                return item.name;
            }

            @Override
            public String getOldItemKey(AppTemplateSettings item) {
                return item.name;
            }
        };
        List<AppTemplateSettings> appTemplates = Lists.newArrayList();
        for (Pair<AppTemplateSettings, AppTemplateUISettings> updated : appTemplatesSettingsCRUD.updated) {
            AppTemplateSettings oldAppTemplate = updated.first;
            AppTemplateUISettings newAppTemplate = updated.second;
            LoadedCustomAppTemplate appTemplateDesc = appTemplatesService.getOrNull(pluginId, oldAppTemplate.name);
            if (appTemplateDesc == null) {
                ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                        "App template type of %s not registered", oldAppTemplate.name);
                continue;
            }

            AppTemplateSettings appTemplate = (AppTemplateSettings) JSON.deepCopy(oldAppTemplate);
            appTemplate.name = newAppTemplate.name;
            // The remapping is replaced as a whole by the one sent, with no field-level merge.
            appTemplate.remapping = newAppTemplate.remapping;
            appTemplates.add(appTemplate);
        }
        for (AppTemplateUISettings created : appTemplatesSettingsCRUD.created) {
            LoadedCustomAppTemplate appTemplateDesc = appTemplatesService.getOrNull(pluginId, created.name);
            if (appTemplateDesc == null) {
                ret.withFatalV(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                        "App template type of %s not registered", created.name);
                continue;
            }
            // The UI entry is serialized to JSON and parsed as an AppTemplateSettings.
            AppTemplateSettings preset = JSON.parse(JSON.json(created), AppTemplateSettings.class);
            appTemplates.add(preset);
        }
        // Only warns; the deleted entry is already absent from the returned list.
        for (AppTemplateSettings deleted : appTemplatesSettingsCRUD.deleted) {
            LoadedCustomAppTemplate appTemplateDesc = appTemplatesService.getOrNull(pluginId, deleted.name);
            if (appTemplateDesc == null) {
                logger.warnV("Unable to find deleted app template %s, it was likely already deleted from the plugin, but not yet from settings.json", deleted.name);
            }
        }
        Collections.sort(appTemplates, new Comparator<AppTemplateSettings>() {
            @Override
            public int compare(AppTemplateSettings a, AppTemplateSettings b) {
                return a.name.compareTo(b.name);
            }
        });
        return appTemplates;
    }

    /**
     * Order-insensitive comparison: both lists are copied, sorted by group and compared as JSON.
     * For example [g2, g1] equals [g1, g2] when each group's rights match.
     */
    private boolean pluginPermissionsEquals(List<PluginSettings.PermissionItem> a, List<PluginSettings.PermissionItem> b) {
        ArrayList<PluginSettings.PermissionItem> sortedA = Lists.newArrayList(a);
        ArrayList<PluginSettings.PermissionItem> sortedB = Lists.newArrayList(b);
        Comparator<PluginSettings.PermissionItem> compareByGroup = new Comparator<PluginSettings.PermissionItem>() {
            @Override
            public int compare(PluginSettings.PermissionItem x, PluginSettings.PermissionItem y) {
                return x.group.compareTo(y.group);
            }
        };
        // Sorting copies leaves the caller's lists in their original order.
        Collections.sort(sortedA, compareByGroup);
        Collections.sort(sortedB, compareByGroup);
        return JSON.jsonEquals(sortedA, sortedB);
    }

    /**
     * Same order-insensitive comparison for parameter set permission items.
     */
    private boolean parameterSetPermissionsEquals(List<ParameterSetSettings.PermissionItem> a, List<ParameterSetSettings.PermissionItem> b) {
        ArrayList<ParameterSetSettings.PermissionItem> sortedA = Lists.newArrayList(a);
        ArrayList<ParameterSetSettings.PermissionItem> sortedB = Lists.newArrayList(b);
        Comparator<ParameterSetSettings.PermissionItem> compareByGroup = new Comparator<ParameterSetSettings.PermissionItem>() {
            @Override
            public int compare(ParameterSetSettings.PermissionItem x, ParameterSetSettings.PermissionItem y) {
                return x.group.compareTo(y.group);
            }
        };
        Collections.sort(sortedA, compareByGroup);
        Collections.sort(sortedB, compareByGroup);
        return JSON.jsonEquals(sortedA, sortedB);
    }

    /**
     * Shared by all methods above for warnings and save traces.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.plugins");
}
