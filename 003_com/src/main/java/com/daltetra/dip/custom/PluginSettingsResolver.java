/*
 * Works out the configuration a plugin element runs with. It copies the element's own config and
 * the plugin's settings, merging project-level presets over instance-level ones when a project key
 * is set. Each preset-type parameter is then replaced with the chosen preset's config, an inlined
 * config, or an empty value. When remote resolution has been set up through the static method, the
 * element resolution goes to a remote intercom endpoint instead, and no local services are looked
 * up. Preset use is checked by static permission methods that pick a local PermissionsService call
 * or an HTTP intercom call from the current cluster context. The remote settings are static and
 * shared by every instance in the process, while the auth context and project key belong to each
 * instance.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.intercom.t.PermissionsIntercomController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class PluginSettingsResolver {
    /**
     * Written only by setupRemoteResolution and read by every instance; a non-blank remoteURL
     * sends getPluginSettings to the remote endpoint, and remoteIsJEK picks the URL path prefix.
     */
    private static boolean remoteIsJEK;
    private static String  remoteURL;
    private static String  remoteTicket;
    private static String  remoteCert;
    /**
     * Either supplied through withPluginsRegistry or looked up lazily by ensureInjected; the
     * presets service is only ever looked up lazily.
     */
    private IPluginsRegistryService pluginsRegistryService;
    private PluginParameterSetsService pluginPresetsService;

    private final AuthCtx authCtx;
    /**
     * May be null; a blank key means no project-level preset merge and no config expansion.
     */
    private final String projectKey;

    /**
     * Affects all resolvers in the process from then on. Only getPluginSettings consults these
     * values; getAndMergePluginSettings always resolves locally.
     */
    public static void setupRemoteResolution(boolean remoteIsJEK, String remoteURL, String remoteCert, String remoteTicket) {
        logger.info("Setting up remote plugin settings access to " + remoteURL + " jek=" + remoteIsJEK);
        PluginSettingsResolver.remoteIsJEK = remoteIsJEK;
        PluginSettingsResolver.remoteURL = remoteURL;
        PluginSettingsResolver.remoteCert = remoteCert;
        PluginSettingsResolver.remoteTicket = remoteTicket;
    }

    /**
     * Pairs the resolved element config with the resolved plugin config; it is also the type the
     * remote endpoint's JSON response is parsed into.
     */
    public static class ResolvedSettings {
        public final JsonObject config;
        public final JsonObject pluginConfig;

        public ResolvedSettings(JsonObject config, JsonObject pluginConfig) {
            this.config = config;
            this.pluginConfig = pluginConfig;
        }

        /**
         * Equality compares both JSON trees by value through Gson's structural JsonObject
         * equality, with null fields equal only to null.
         */
        @Override
        public final boolean equals(Object o) {
            if (o instanceof ResolvedSettings that) {
                return java.util.Objects.equals(this.config, that.config) &&
                         java.util.Objects.equals(this.pluginConfig, that.pluginConfig);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(config);
            result = 31 * result + Objects.hashCode(pluginConfig);
            return result;
        }
    }

    public PluginSettingsResolver(AuthCtx authCtx, @Nullable String projectKey) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
    }

    /**
     * Lets a caller provide the registry so ensureInjected keeps it instead of fetching one from
     * Spring; returns this for chaining.
     */
    public PluginSettingsResolver withPluginsRegistry(IPluginsRegistryService pluginsRegistryService) {
        this.pluginsRegistryService = pluginsRegistryService;
        return this;
    }

    /**
     * Each service is fetched only while its field is still null, so values set earlier win; every
     * local resolution path calls this before touching either service.
     */
    private void ensureInjected() {
        if (pluginsRegistryService == null) {
            pluginsRegistryService = SpringUtils.getBean(IPluginsRegistryService.class);
        }
        if (pluginPresetsService == null) {
            pluginPresetsService = SpringUtils.getBean(PluginParameterSetsService.class);
        }
    }

    /**
     * The remote branch returns before ensureInjected, so no Spring lookup happens in a process
     * set up for remote resolution.
     */
    public ResolvedSettings getPluginSettings(List<ParamDesc> params, JsonObject elementConfig, String pluginId) throws IOException, DKUSecurityException {
        if (StringUtils.isNotBlank(remoteURL)) {
            return getSettingsViaAPI(params, elementConfig, pluginId);
        }
        ensureInjected();
        return getPluginSettings_internal(params, elementConfig, pluginId);
    }

    /**
     * Never goes remote, whatever setupRemoteResolution was given.
     */
    public PluginSettings getAndMergePluginSettings(String pluginId) throws IOException, DKUSecurityException {
        ensureInjected();
        return getAndMergeSettings_internal(pluginId);
    }

    /**
     * How a preset parameter is filled: NONE leaves it empty, PRESET looks up a stored preset by
     * name, INLINE uses configs carried inside the choice itself.
     */
    public enum PresetChoiceMode {
        NONE,
        PRESET,
        INLINE,
    }
    /**
     * Shape of a preset parameter's value in the element config, bound from JSON; name is read
     * only for PRESET and the inlined configs only for INLINE.
     */
    public static class PresetChoice {
        public PresetChoiceMode mode;
        public String name;
        public JsonObject inlinedConfig;
        public JsonObject inlinedPluginConfig;
    }

    private ResolvedSettings getSettingsViaAPI(List<ParamDesc> params, JsonObject elementConfig, String pluginId) throws IOException {
        logger.info("Retrieve plugin settings via api on " + remoteURL + " (" + (remoteIsJEK ? "jek" : "backend") + "), for " + pluginId + " in " + projectKey);
        // The client is closed by try-with-resources once the single call returns or throws.
        try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient(remoteURL, remoteCert, remoteTicket)) {
            // For example, a non-JEK remote gets its POST at
            // /dip/api/tintercom/plugins/get-plugin-settings; params and elementConfig travel as
            // JSON strings in form fields.
            var apiPath = remoteIsJEK ? "/kernel" : "/dip/api";
            return apiClient.postFormToJSON(apiPath + "/tintercom/plugins/get-plugin-settings", ResolvedSettings.class,
                    "projectKey", projectKey,
                    "params", JSON.json(params),
                    "elementConfig", JSON.json(elementConfig),
                    "pluginId", pluginId);
        }
    }

    private ResolvedSettings getPluginSettings_internal(List<ParamDesc> params, JsonObject elementConfig, String pluginId) throws IOException, DKUSecurityException {
        // Repeats the remote test so any caller reaching this method with remote resolution
        // configured is still served remotely.
        if (StringUtils.isNotBlank(remoteURL)) {
            return getSettingsViaAPI(params, elementConfig, pluginId);
        }

        // Merged settings are needed first because preset lookups below search their merged preset
        // list.
        PluginSettings settings = getAndMergeSettings_internal(pluginId);
        // Deep copies keep the writes below from changing the caller's elementConfig or the
        // settings object returned by the registry.
        JsonObject config = (JsonObject)JSON.deepCopy(elementConfig);
        JsonObject pluginConfig = (JsonObject)JSON.deepCopy(settings.config);
        // The plugin descriptor's params are used at the end to expand pluginConfig.
        PluginDesc pluginDesc = pluginsRegistryService.getDesc(pluginId);

        // Only PRESET and PRESETS parameters are rewritten; every other parameter keeps its copied
        // value.
        for (ParamDesc param : params) {
            if (param.type == ParamDesc.Type.PRESET) {
                JsonElement paramValue = elementConfig.get(param.name);
                // A missing or JSON-null value becomes an empty object under the parameter's name
                // in both config and pluginConfig, so the key is always present.
                if (paramValue == null || paramValue.isJsonNull()) {
                    logger.debug("Preset is not defined, keeping as null");
                    config.add(param.name, new JsonObject());
                    pluginConfig.add(param.name, new JsonObject());
                } else {
                    // Round-trips the element through a JSON string to bind it to PresetChoice.
                    PresetChoice choice = JSON.parse(JSON.json(paramValue), PresetChoice.class);
                    handlePreset(param, choice, pluginId, settings, config, pluginConfig);
                }

            } else if (param.type == ParamDesc.Type.PRESETS) {
                // A missing or JSON-null list becomes an empty array in both trees.
                JsonElement paramValue = elementConfig.get(param.name);
                if (paramValue == null || paramValue.isJsonNull()) {
                    logger.debug("Preset list is not defined, keeping as null");
                    config.add(param.name, new JsonArray());
                    pluginConfig.add(param.name, new JsonArray());
                } else {
                    List<PresetChoice> choices = JSON.parse(JSON.json(paramValue), new TypeToken<List<PresetChoice>>(){});
                    JsonArray configs = new JsonArray();
                    JsonArray pluginConfigs = new JsonArray();
                    for (PresetChoice choice : choices) {
                        // Each choice is resolved into a scratch pair of objects, because
                        // handlePreset writes under param.name; the value is then pulled out and
                        // appended. For example, choices [NONE, PRESET "p"] give configs [{},
                        // resolved config of p] in the same order.
                        JsonObject subConfig = new JsonObject();
                        JsonObject subPluginConfig = new JsonObject();
                        handlePreset(param, choice, pluginId, settings, subConfig, subPluginConfig);
                        configs.add(subConfig.get(param.name));
                        pluginConfigs.add(subPluginConfig.get(param.name));
                    }
                    config.add(param.name, configs);
                    pluginConfig.add(param.name, pluginConfigs);
                }
            }
        }

        // Expansion runs after all preset replacement, on both whole trees: pluginConfig with the
        // plugin's declared params and config with the element's params. Without a project key
        // both are returned unexpanded.
        if (StringUtils.isNotBlank(projectKey)) {
            pluginConfig = PluginConfigUtils.getExpanded(authCtx, pluginConfig, pluginDesc.params, projectKey);
            config = PluginConfigUtils.getExpanded(authCtx, config, params, projectKey);
        }

        return new ResolvedSettings(config, pluginConfig);
    }

    /**
     * Writes the resolved value under param.name into the given config and pluginConfig. It throws
     * IllegalArgumentException for an unknown preset or type, and DKUSecurityException when the
     * caller lacks the needed privilege.
     */
    private void handlePreset(ParamDesc param, PresetChoice choice, String pluginId, PluginSettings settings, JsonObject config, JsonObject pluginConfig) throws IOException, DKUSecurityException {
        // A choice whose JSON has no mode is treated like NONE.
        if (choice.mode == null) {
            logger.debug("Preset type not set, keeping as null");
            config.add(param.name, new JsonObject());
            pluginConfig.add(param.name, new JsonObject());

        } else {
            switch (choice.mode) {
                case NONE:
                    logger.debug("Preset is set to empty, keeping as null");
                    config.add(param.name, new JsonObject());
                    pluginConfig.add(param.name, new JsonObject());
                    break;

                case PRESET:
                    String presetName = choice.name;
                    if (StringUtils.isBlank(presetName)) {
                        logger.debug("Preset name is empty, keeping as null");
                        config.add(param.name, new JsonObject());
                        pluginConfig.add(param.name, new JsonObject());
                    } else {
                        logger.info("Looking for preset " + presetName + " in parameter-set " + param.parameterSetId);
                        // Searches the merged list, where a project preset replaces an instance
                        // preset of the same name and type.
                        PluginPreset preset = pluginPresetsService.findPresetInListOfPresets(presetName, param.parameterSetId, settings.presets);
                        if (preset == null) {
                            throw new IllegalArgumentException("Preset " + presetName + " in parameter-set " + param.parameterSetId + " does not exist");
                        }
                        // The preset's own type selects the parameter set description used for
                        // privilege checks and resolution.
                        LoadedParameterSet parameterSetDesc = pluginPresetsService.getOrNull(preset.type);
                        if (parameterSetDesc == null) {
                            throw new IllegalArgumentException("Preset " + preset.name + " is of unregistered type");
                        }
                        // Allowed if the caller is plugin ADMIN or holds USE on this preset. The
                        // ADMIN check runs first and short-circuits, so admins skip the preset
                        // check; each check may make an intercom call depending on the cluster
                        // context.
                        if (!hasPluginPrivilege(authCtx, pluginId, Privileges.PluginLevelPrivilegeType.ADMIN) && !hasPluginPresetPrivilege(authCtx, pluginId, projectKey, presetName, parameterSetDesc.id, Privileges.PluginPresetLevelPrivilegeType.USE)) {
                            throw new DKUSecurityException("Preset " + presetName + " is not freely usable by " + authCtx.toString());
                        }
                        // With a project key, config is expanded and resolved and pluginConfig is
                        // expanded; without one, config is only resolved and pluginConfig is used
                        // as stored.
                        if (StringUtils.isNotBlank(projectKey)) {
                            config.add(param.name, PluginConfigUtils.getExpandedAndResolved(authCtx, preset.config, parameterSetDesc.desc.params, projectKey, pluginId, parameterSetDesc.id, preset.name));
                            pluginConfig.add(param.name, PluginConfigUtils.getExpanded(authCtx, preset.pluginConfig, parameterSetDesc.desc.pluginParams, projectKey));
                        } else {
                            config.add(param.name, PluginConfigUtils.getResolved(authCtx, preset.config, parameterSetDesc.desc.params, pluginId, parameterSetDesc.id, preset.name));
                            pluginConfig.add(param.name, preset.pluginConfig);
                        }
                    }
                    break;

                case INLINE:
                    // The registered type name is built from the plugin and parameter set ids, for
                    // example pluginId "geo" and parameterSetId "conn" give
                    // "parameter-set-geo-conn".
                    String elementType = "parameter-set-" + pluginId + "-" + param.parameterSetId;
                    LoadedParameterSet parameterSetDesc = pluginPresetsService.getOrNull(elementType);
                    if (parameterSetDesc == null) {
                        throw new IllegalArgumentException(elementType + " is not a registered preset type");
                    }
                    // Requires the INLINE privilege on the parameter set; unlike the PRESET
                    // branch, plugin ADMIN is not checked as an alternative.
                    if (!hasPluginParameterSetPrivilege(authCtx, pluginId, parameterSetDesc.id, Privileges.PluginParameterSetLevelPrivilegeType.INLINE)) {
                        throw new DKUSecurityException("Preset type " + elementType + " cannot be inline");
                    }
                    // Inlined configs are stored as given, with no resolution here; a null inlined
                    // config is stored by Gson's JsonObject.add as JsonNull.
                    config.add(param.name, choice.inlinedConfig);
                    pluginConfig.add(param.name, choice.inlinedPluginConfig);
                    break;

                default:
                    // Reached only if PresetChoiceMode gains a constant this switch does not
                    // handle.
                    throw new Error("Unreachable");
            }
        }
    }

    private PluginSettings getAndMergeSettings_internal(String pluginId) throws IOException {
        // Starts from the instance-level settings; without a project key they are returned with
        // their preset list unchanged.
        PluginSettings settings = pluginsRegistryService.getSettings(pluginId);

        if (StringUtils.isNotBlank(projectKey)) {
            logger.trace("Checking project-level settings for overriden presets and additional presets");
            PluginSettings projectSettings = pluginsRegistryService.getProjectSettings(pluginId, projectKey);

            // Presets are keyed by name, so if the project list repeats a name the later entry
            // wins.
            Map<String, PluginPreset> projectPresets = Maps.newHashMap();
            for (PluginPreset preset : projectSettings.presets) {
                projectPresets.put(preset.name, preset);
            }

            List<PluginPreset> presets = Lists.newArrayList();
            // Project presets come first, in HashMap iteration order, which is unspecified.
            presets.addAll(projectPresets.values());
            for (PluginPreset preset : settings.presets) {
                // An instance preset is dropped only when a project preset has the same name and
                // the same type. For example, project "db" of type A hides instance "db" of type
                // A, but instance "db" of type B is kept alongside it.
                if (!projectPresets.containsKey(preset.name) || !projectPresets.get(preset.name).type.equals(preset.type)) {
                    presets.add(preset);
                }
            }
            // The merged list replaces presets on the settings object the registry returned.
            settings.presets = presets;
        }

        return settings;
    }

    // Permission-checking methods, they must account for the current cluster context as they can be run remotely

    public static boolean hasPluginPrivilege(AuthCtx authCtx, String pluginId, Privileges.PluginLevelPrivilegeType privilege) throws IOException, DKUSecurityException {
        // The cluster context decides whether the check runs in-process or as an intercom call to
        // the backend.
        var context = ClusterSelector.getContext();
        switch (context) {
            case BACKEND:
            case APIMAIN:
                // In-process contexts ask PermissionsService directly with the given auth context.
                PermissionsService permissionsService = SpringUtils.getBean(PermissionsService.class);
                return permissionsService.hasPluginPrivilege(authCtx, pluginId, privilege);

            case CDE: {
                // A single ticket is held open for the duration of the call, and the client comes
                // from CDEProcessUtils; the path here has no /dip/api prefix.
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                    return apiClient.postFormToJSON("/tintercom/permissions/has-plugin-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "pluginId", pluginId,
                            "privilege", privilege.toString()).ok;

                } catch (IOException | DKUSecurityException e) {
                    // IO and security failures propagate unchanged; any other exception, such as
                    // one raised while closing the ticket usage or client, is wrapped as a
                    // security exception.
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
            }

            case FEK:
            case CAK: {
                // The backend port comes from the DKU_BACKEND_PORT environment variable; if it is
                // unset, Integer.parseInt throws NumberFormatException. Only this branch sends the
                // auth context in the form.
                int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
                try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                    return apiClient.postFormToJSON("/dip/api/intercom/permissions/has-plugin-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "authCtx", JSON.json(authCtx),
                            "pluginId", pluginId,
                            "privilege", privilege.toString()).ok;
                }
            }

            case DKU:
            case JEK: {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                // The localhost client is built from the secret of the ticket acquired in the same
                // resource list, so the ticket is closed only after the client.
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                    return apiClient.postFormToJSON("/dip/api/tintercom/permissions/has-plugin-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "pluginId", pluginId,
                            "privilege", privilege.toString()).ok;

                } catch (IOException | DKUSecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
            }

            // A process whose context was never set cannot route the check, so it fails hard with
            // an Error instead of returning false.
            case UNKNOWN: throw new Error("DSS Process type not set, cannot check cluster access");

            default: throw new Error("Unreachable");
        }
    }

    /**
     * Uses the same routing as hasPluginPrivilege, with the project, preset name and parameter set
     * id added to every request.
     */
    public static boolean hasPluginPresetPrivilege(AuthCtx authCtx, String pluginId, String projectKey, String presetName, String parameterSetId, Privileges.PluginPresetLevelPrivilegeType privilege) throws IOException, DKUSecurityException {
        var context = ClusterSelector.getContext();
        switch (context) {
            case BACKEND:
            case APIMAIN:
                PermissionsService permissionsService = SpringUtils.getBean(PermissionsService.class);
                // Only in-process contexts open or join a read transaction around the check, and
                // try-with-resources closes it afterwards.
                try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
                    return permissionsService.hasPluginPresetPrivilege(authCtx, pluginId, projectKey, presetName, parameterSetId, privilege);
                }

            case CDE: {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                    return apiClient.postFormToJSON("/tintercom/permissions/has-plugin-preset-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "pluginId", pluginId,
                            "projectKey", projectKey,
                            "presetName", presetName,
                            "parameterSetId", parameterSetId,
                            "privilege", privilege.toString()).ok;

                } catch (IOException | DKUSecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
            }

            case FEK:
            case CAK: {
                int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
                // As in the other checks, the serialized auth context is sent only on this local
                // privileged route.
                try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                    return apiClient.postFormToJSON("/dip/api/intercom/permissions/has-plugin-preset-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "authCtx", JSON.json(authCtx),
                            "pluginId", pluginId,
                            "projectKey", projectKey,
                            "presetName", presetName,
                            "parameterSetId", parameterSetId,
                            "privilege", privilege.toString()).ok;
                }
            }

            case DKU:
            case JEK: {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                    return apiClient.postFormToJSON("/dip/api/tintercom/permissions/has-plugin-preset-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "pluginId", pluginId,
                            "projectKey", projectKey,
                            "presetName", presetName,
                            "parameterSetId", parameterSetId,
                            "privilege", privilege.toString()).ok;

                } catch (IOException | DKUSecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
            }

            case UNKNOWN: throw new Error("DSS Process type not set, cannot check cluster access");

            default: throw new Error("Unreachable");
        }
    }

    /**
     * Uses the same routing as the other checks, keyed on the parameter set id, which handlePreset
     * passes here as parameterSetName.
     */
    public static boolean hasPluginParameterSetPrivilege(AuthCtx authCtx, String pluginId, String parameterSetName, Privileges.PluginParameterSetLevelPrivilegeType privilege) throws IOException, DKUSecurityException {
        var context = ClusterSelector.getContext();
        switch (context) {
            case BACKEND:
            case APIMAIN:
                PermissionsService permissionsService = SpringUtils.getBean(PermissionsService.class);
                return permissionsService.hasPluginParameterSetPrivilege(authCtx, pluginId, parameterSetName, privilege);

            case CDE: {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                    return apiClient.postFormToJSON("/tintercom/permissions/has-plugin-parameter-set-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "pluginId", pluginId,
                            "parameterSetName", parameterSetName,
                            "privilege", privilege.toString()).ok;

                } catch (IOException | DKUSecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
            }

            case FEK:
            case CAK: {
                // A missing DKU_BACKEND_PORT fails here in the same way as in the other checks.
                int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
                try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                    return apiClient.postFormToJSON("/dip/api/intercom/permissions/has-plugin-parameter-set-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "authCtx", JSON.json(authCtx),
                            "pluginId", pluginId,
                            "parameterSetName", parameterSetName,
                            "privilege", privilege.toString()).ok;
                }
            }

            case DKU:
            case JEK: {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                    return apiClient.postFormToJSON("/dip/api/tintercom/permissions/has-plugin-parameter-set-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "pluginId", pluginId,
                            "parameterSetName", parameterSetName,
                            "privilege", privilege.toString()).ok;

                } catch (IOException | DKUSecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
            }

            case UNKNOWN: throw new Error("DSS Process type not set, cannot check cluster access");

            default: throw new Error("Unreachable");
        }
    }

    /**
     * Declared last but only used inside methods, so static initialization order does not matter;
     * messages go to the "dip.plugin.presets" category.
     */
    private static Logger logger = Logger.getLogger("dip.plugin.presets");
}
