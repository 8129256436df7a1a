/*
 * Builds the tutorial catalogue and turns a chosen tutorial into a project. getList merges three
 * sources by tutorial id: the built-in list.json, the online list held by the RepeatingListFetcher
 * base class (read under a lock on this service), and each loaded plugin's tutorials/list.json. A
 * tutorial's archive comes from the install folder, a plugin folder or an HTTP download, depending
 * on its archive type. Projects can be created in one step (createProject), or in stages:
 * downloadProject returns an import id, prepareImport unpacks the archive and reports missing
 * plugins, code envs and connections, and the import-id overload of processImport imports the
 * project. Each path ends in the private processImport, which labels the new project as a tutorial
 * and deletes any downloaded archive.
 */
package com.daltetra.dip.projects;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.PluginVersionUtils;
import com.daltetra.dip.plugins.model.ComputedPluginContent;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.StorePluginsList;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.DSSUpdateServiceUtils;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryUsageService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.ManagedDatasetConnection;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.RepeatingListFetcher;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.com.google.common.io.Files;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.util.FileUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TutorialsService extends RepeatingListFetcher<DescList> {

    /**
     * Property holding a comma-separated list of tutorial ids to hide. Entries are matched exactly
     * and are not trimmed, so "a, b" excludes "a" and " b" but not "b".
     */
    public static final String DKU_TUTORIALS_EXCLUDES_CONFIG = "dku.tutorials.excludes";

    /**
     * Base-class hook that filters the fetched online list. The property is read again on every
     * call, so a changed value is applied the next time this runs. A null default means nothing is
     * excluded by id.
     */
    @Override
    public void filterListItems(DescList fetchedList) {
        String excludes = DKUApp.getProperty(DKU_TUTORIALS_EXCLUDES_CONFIG, null);
        filterList(fetchedList, excludes);
    }

    /**
     * Keeps an item only if its instance type suits this deployment and its id is not excluded.
     * Example: excludes "a,b" on a CLOUD deployment keeps an ALL item with id "c" and an ALL item
     * with a null id, drops an ALL item with id "b", and drops a SELF_MANAGED item whatever its
     * id.
     */
    private static void filterList(DescList fetchedList, String excludes) {
        Set<String> names;
        if (StringUtils.isBlank(excludes)) {
            names = Collections.emptySet();
        } else {
            // Duplicate entries, as in a property such as "a,a", are collapsed into one.
            names = Set.copyOf(Arrays.asList(excludes.split(",")));
        }
        // Read once and reused for every item, so the whole list is judged against one deployment
        // mode.
        DeploymentMode deploymentMode = DKUApp.getDeploymentMode();
        List<Desc> filtered = fetchedList.items.stream()
                .filter(item -> {
                    // If tutorial should not be supported on current deployment type => exclude it
                    if (!isTutorialSupportedOnCurrentDeployment(item, deploymentMode)) return false;
                    // Tutorial has no ID => include it
                    if (item.id == null) return true;
                    // Tutorial is included if it's not excluded
                    return !names.contains(item.id);
                })
                .collect(Collectors.toList());
        // The filtered list replaces the items of the object that was passed in, so callers see
        // the result through that same DescList.
        fetchedList.items = filtered;
    }

    /**
     * ALL passes on every deployment. CLOUD passes only on CLOUD. SELF_MANAGED passes on CUSTOM or
     * CLOUDSTACKS. Any other value is logged and kept rather than hidden.
     */
    private static boolean isTutorialSupportedOnCurrentDeployment(Desc item, DeploymentMode deploymentMode) {
        switch (item.supportedInstanceType) {
            case ALL: return true;
            case CLOUD: return deploymentMode.equals(DeploymentMode.CLOUD);
            case SELF_MANAGED: return deploymentMode.equals(DeploymentMode.CUSTOM) || deploymentMode.equals(DeploymentMode.CLOUDSTACKS);
            default:
                logger.warn("Unhandled instance type: " + item.supportedInstanceType);
                return true;
        }
    }

    /**
     * Result of getList. couldFetch is true only when an online list was present at the time of
     * the call. fetchError is the base fetcher's last exception and can be set even when
     * couldFetch is true.
     */
    public static class GlobalList {
        public List<Desc> items = new ArrayList<>();
        public boolean couldFetch;
        public SerializedError fetchError;
    }

    /**
     * The base fetcher gets the online list URL, this class's logger and the type to parse each
     * fetched body into. The logger is a static field, so it is already set when this constructor
     * runs.
     */
    public TutorialsService() {
        super(DSSUpdateServiceUtils.getTutorialsListURL(), logger, DescList.class);
    }

    /**
     * Later sources override earlier ones by id: built-in first, then online, then plugins in the
     * order getLoadedPlugins returns them. For example, if the built-in and online lists both
     * contain "x", only the online "x" remains, and it moves to the end of the list. This method
     * applies no exclusion or deployment filtering of its own. All files are read again on every
     * call.
     */
    public GlobalList getList() throws Exception {
        GlobalList ret = new GlobalList();
        // First, list built-in tutorials
        File builtinListFile = DKUApp.getInstallFile("resources/tutorials/list.json");
        DescList builtinList = JSON.parseFile(builtinListFile, DescList.class);
        ret.items.addAll(builtinList.items);
        // Then, list online tutorials if possible.
        DescList localFetchList;
        // The three fields are copied under the same lock, so couldFetch, the list and the error
        // come from one consistent state. The slower merging then runs outside the lock.
        synchronized (this) {
            ret.couldFetch = this.fetchedList != null;
            localFetchList = this.fetchedList;
            ret.fetchError = this.fetchException;
        }
        // A null list means there is no online list yet. The result then holds only built-in and
        // plugin entries, and couldFetch is false.
        if (localFetchList != null) {
            addOrReplaceItemsInList(ret.items, localFetchList.items);
        }
        // Then, list tutorials from plugins.
        for (InstalledPluginDesc pd : pluginsService.getLoadedPlugins()) {
            File pluginListFile = DKUFileUtils.getWithin(pluginsService.getPluginResourceFolder(pd.desc.id), "tutorials/list.json");
            if (pluginListFile.exists()) {
                // listFile exists
                addOrReplaceItemsInList(ret.items,  JSON.parseFile(pluginListFile, DescList.class).items);
            }
        }
        return ret;
    }

    /**
     * For each new item, any entry with the same id is removed and the new item is appended. The
     * new source therefore wins, and the replaced tutorial moves to the end. If newItems holds the
     * same id twice, only the last copy remains.
     */
    private void addOrReplaceItemsInList(List<Desc> list, List<Desc> newItems) {
        for (Desc newItem : newItems) {
            list.removeIf(item -> item.id.equals(newItem.id));
            list.add(newItem);
        }
    }

    /**
     * Static, so it can be used without a service instance. It returns the plugin's tutorials of
     * the given type as contributions, with label and description taken from the tutorial's name
     * and description. The result is empty when the plugin has no list file.
     */
    public static List<ComputedPluginContent.ContributionWithId> getPluginContent(IPluginsRegistryService pluginsService, InstalledPluginDesc ipd, Desc.Type type) throws IOException {
        List<ComputedPluginContent.ContributionWithId> ret = new ArrayList<>();
        File pluginListFile = DKUFileUtils.getWithin(pluginsService.getPluginResourceFolder(ipd.desc.id), "tutorials/list.json");
        if (pluginListFile.exists()) {
            // listFile exists
            DescList list = JSON.parseFile(pluginListFile, DescList.class);
            for (Desc item : list.items) {
                if (item.type == type) {
                    ComputedPluginContent.ContributionWithId cid = new ComputedPluginContent.ContributionWithId(item.id, new DkuComponentMetadata(), null);
                    cid.meta.label = item.name;
                    cid.meta.description = item.description;
                    ret.add(cid);
                }
            }
        }
        return ret;
    }

    /**
     * Rebuilds the whole merged list on each lookup and returns the first entry whose id matches.
     * An unknown id throws IllegalArgumentException, which every caller in this class catches or
     * passes on as an error result.
     */
    private Desc getDesc(String id) throws Exception {
        for (Desc d : getList().items) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        throw new IllegalArgumentException("Unknown tutorial " + id);
    }

    /**
     * BUILTIN and PLUGIN return an existing archive.zip inside the install or plugin resources
     * folder, and throw a CodedRuntimeException with the plugin-not-installed code if it is
     * absent. FETCH downloads downloadURL into a new temp file on every call, sending the user's
     * tracking headers through the given proxy. Only that downloaded file is deleted later:
     * processImport and TutorialImportFutureThread remove it; the installed archives are left
     * alone.
     */
    private File getArchive(Desc desc, AuthCtx user, ProxySettings proxySettings) throws IOException {
        switch (desc.archiveType) {
            case BUILTIN:
                File f = DKUApp.getInstallFile("resources/tutorials", desc.id, "archive.zip");
                if (!f.exists()) {
                    throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Archive for " + desc.id + " not found : " + f);
                }
                return f;
            case FETCH:
                // The download thread returns this file's name without its extension as the import
                // id. getPreDownloadedArchive later maps that id back to a zip under
                // tmp/tutorial-download.
                f = DSSTempUtils.getTempFile("tutorial-download", desc.id, "zip");
                HTTPClientUtils.downloadToFile(desc.downloadURL, f, settingsService.getCustomHeadersForTracking(user), proxySettings);
                return f;
            case PLUGIN:
                f = DKUFileUtils.getWithin(pluginsService.getPluginResourceFolder(desc.pluginId), "tutorials/" + desc.id + "/archive.zip");
                if (!f.exists()) {
                    throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Archive for " + desc.id + " not found : " + f);
                }
                return f;
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * For BUILTIN and PLUGIN, the zip is opened only to check that
     * project_config/pictures/project-original.png exists. The result is a jar: URL into the
     * archive, for example
     * "jar:file:/x/archive.zip!/project_config/pictures/project-original.png", and the zip is
     * closed before returning. The result is null when the picture is absent. FETCH tutorials use
     * their imageURL, or null if none is set.
     */
    public URL getThumbnailURL(String id) throws Exception {
        Desc desc = getDesc(id);
        switch (desc.archiveType) {
            case BUILTIN:
                File f = DKUApp.getInstallFile("resources/tutorials/", desc.id, "archive.zip");
                if (!f.exists()) {
                    throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Archive for " + desc.id + " not found : " + f);
                }
                try (ZipFile archive = new ZipFile(f)) {
                    ZipEntry image = archive.getEntry("project_config/pictures/project-original.png");
                    if (image != null) {
                        URL zipUrl = f.toURI().toURL();
                        URL entryUrl = new URL("jar:" + zipUrl + "!/project_config/pictures/project-original.png");
                        return entryUrl;
                    }
                    return null;
                }
            case FETCH:
                return desc.imageURL != null ? new URL(desc.imageURL) : null;
            case PLUGIN:
                f = DKUFileUtils.getWithin(pluginsService.getPluginResourceFolder(desc.pluginId), "tutorials/" + desc.id + "/archive.zip");
                if (!f.exists()) {
                    throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Archive for " + desc.id + " not found : " + f);
                }
                try (ZipFile archive = new ZipFile(f)) {
                    ZipEntry image = archive.getEntry("project_config/pictures/project-original.png");
                    if (image != null) {
                        URL zipUrl = f.toURI().toURL();
                        URL entryUrl = new URL("jar:" + zipUrl + "!/project_config/pictures/project-original.png");
                        return entryUrl;
                    }
                    return null;
                }
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * For FETCH, the import id names a zip under tmp/tutorial-download. For example, "abc" becomes
     * tmp/tutorial-download/abc.zip, and existence is not checked here. It returns null when the
     * id is empty or contains a path separator. For any other archive type the import id is
     * ignored and the installed archive is returned, or an exception is thrown if it is missing.
     */
    @Nullable
    private File getPreDownloadedArchive(DSSAuthCtx user, String tutorialId, @Nullable String importId) throws Exception {
        Desc tutorialDesc = getDesc(tutorialId);
        if (tutorialDesc.archiveType == Desc.ArchiveType.FETCH) {
            if (!Strings.isNullOrEmpty(importId)) {
                // The import id names a file in the download folder, it must not point elsewhere
                if (importId.contains("/") || importId.contains("\\")) {
                    return null;
                }
                return DKUApp.getFile("tmp", "tutorial-download", importId +  ".zip");
            }
        }
        else {
            // A null proxy is enough here, because this branch is taken only for non-FETCH types,
            // which read local files and never download.
            return getArchive(tutorialDesc, user, null);
        }
        return null;
    }

    /**
     * Filled by DownloadTutorialFutureThread. importId is set only for FETCH tutorials. projectKey
     * is a key that was free when the download began, offered as a suggestion for the later
     * import.
     */
    public static class DownloadResult {
        public boolean success;
        @Nullable
        public String importId;
        public String projectKey;
        public SerializedError downloadError;
        public String errorMessage;
    }

    /**
     * Chooses which of the three requirement checks prepareImport runs. Checks that are turned off
     * leave their lists in the response empty.
     */
    public static class PrepareImportScope {
        public boolean checkCodeEnvs;
        public boolean checkPlugins;
        public boolean checkConnections;

        public PrepareImportScope(boolean checkCodeEnvs, boolean checkPlugins, boolean checkConnections) {
            this.checkCodeEnvs = checkCodeEnvs;
            this.checkPlugins = checkPlugins;
            this.checkConnections = checkConnections;
        }
    }

    /**
     * Finds the archive, unpacks it into a temporary folder, reads export-manifest.json, then runs
     * the checks selected by the scope. A failure while finding the archive is stored in
     * prepareError. Control still reaches the missing-file test below, which returns with
     * errorMessage set. Failures while unpacking or checking are caught and returned with success
     * false, not thrown.
     */
    public PrepareImportResponse prepareImport(DSSAuthCtx user, String tutorialId, @Nullable String importId, PrepareImportScope scope) throws Exception {
        PrepareImportResponse prepareImportResponse = new PrepareImportResponse();
        Desc tutorialDesc = getDesc(tutorialId);
        File file = null;
        try {
            file = getPreDownloadedArchive(user, tutorialId, importId);
        } catch (Exception e) {
            prepareImportResponse.prepareError = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
        }
        // Non-FETCH callers may pass a null import id. The tutorial id is used instead so the temp
        // folder below gets a name.
        if (tutorialDesc.archiveType != Desc.ArchiveType.FETCH) {
            importId = tutorialId;
        }
        if (file == null || !file.exists()) {
            prepareImportResponse.success = false;
            prepareImportResponse.errorMessage = "Unable to read downloaded tutorial. Missing archive file.";
            return prepareImportResponse;
        }

        ExportedProject ep;
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
        try {
            // AutoDelete removes the unpacked folder when this block exits, including on the early
            // return after a manifest error. Code-env spec files must therefore be read inside
            // this block.
            try (AutoDelete tempFile = DSSTempUtils.getTempFolder("tutorial-download", importId)) {
                logger.info("Unarchiving to " + tempFile.getPath());
                ZipUnzipDir.extractFolder(file, tempFile, false);
                try {
                    ep = JSON.parseFile(DKUFileUtils.getWithin(tempFile, "export-manifest.json"), ExportedProject.class);
                } catch (Exception e) {
                    logger.error("Error while reading tutorial archive file");
                    prepareImportResponse.success = false;
                    prepareImportResponse.prepareError = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                    prepareImportResponse.errorMessage = "Error while reading tutorial archive file";
                    return prepareImportResponse;
                }

                // Connection data is only reported for the user to remap. It never affects
                // success.
                if (scope.checkConnections) {
                    prepareImportResponse.availableConnections = ProjectImporter.collectAvailableConnections(connectionsDAO, user);
                    prepareImportResponse.usedConnections = ProjectImporter.parseUsedConnection(ep.requiredConnections);
                    prepareImportResponse.allowMissingConnections = ep.allowedMissingConnections;
                }
                if (scope.checkPlugins) {
                    checkPluginRequirements(prepareImportResponse, generalSettings, ep);
                }
                if (scope.checkCodeEnvs) {
                    checkCodeEnvRequirements(prepareImportResponse, generalSettings, tempFile, ep);
                }
            }
        } catch (Exception e) {
            logger.error("Error while reading tutorial archive file");
            prepareImportResponse.success = false;
            prepareImportResponse.prepareError = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
            prepareImportResponse.errorMessage = "Error while reading tutorial archive file";
            return prepareImportResponse;
        }

        // Success depends only on the four plugin lists and the missing code-env list. With all
        // checks turned off, or with nothing missing, the result is true.
        prepareImportResponse.success = prepareImportResponse.notInstalledPlugins.isEmpty() && prepareImportResponse.notUpToDatePlugins.isEmpty() && prepareImportResponse.notExistingPlugins.isEmpty() && prepareImportResponse.nonConventionalPluginVersions.isEmpty() && prepareImportResponse.missingCodeEnvs.isEmpty();
        return prepareImportResponse;
    }

    /**
     * Runs only when code-env install requests are enabled, the node is a design node, and the
     * manifest lists used envs. An env is reported only if no env of that name exists here and the
     * archive has a folder for it under project_config/lib/code-envs. Envs missing from both
     * places are not reported. A null language throws, which sends prepareImport to its error
     * response.
     */
    private void checkCodeEnvRequirements(PrepareImportResponse prepareImportResponse, GeneralSettingsDAO.GeneralSettings generalSettings, File codeEnvFolder, ExportedProject ep) throws IOException {
        if (generalSettings.codeEnvInstallRequestsEnabled && ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN && ep.usedCodeEnvRefs != null) {
            // Matching is by exact env name. Language is not compared, so a local env with the
            // same name in another language still counts as existing.
            List<String> existingCodeEnvs = designNodeCodeEnvsService.listCodeEnvs().stream().map(codeEnv -> codeEnv.envName).toList();
            for (CodeEnvModel.UsedCodeEnvRef ref : ep.usedCodeEnvRefs) {
                if (!existingCodeEnvs.contains(ref.envName) && DKUFileUtils.exists(codeEnvFolder, "project_config", "lib", "code-envs", ref.envName)) {
                    if (ref.envLang == null) throw new IllegalArgumentException("Not valid language in code env : " + ref.envName);
                    File codeEnvDirectory = DKUFileUtils.getWithin(codeEnvFolder, "project_config", "lib", "code-envs", ref.envName);
                    File desc = DKUFileUtils.getWithin(codeEnvDirectory, "desc.json");
                    File condaSpecFile = DKUFileUtils.getWithin(codeEnvDirectory, "spec", "environment.spec");
                    File packagesSpecFile = DKUFileUtils.getWithin(codeEnvDirectory, "spec", ref.envLang.getPackageFileName());
                    CodeEnvModel.AbstractDesignUIEnv<?> designUIEnv;
                    switch (ref.envLang) {
                        case PYTHON:
                            designUIEnv = new CodeEnvModel.DesignUIPythonEnv();
                            designUIEnv.envName = ref.envName;
                            ((CodeEnvModel.DesignUIPythonEnv) designUIEnv).desc = JSON.parseFile(desc, CodeEnvModel.DesignNewPythonEnvSpec.class);
                            designUIEnv.envLang = ref.envLang;
                            // Files that are absent leave specPackageList or specCondaEnvironment
                            // unset. The conda spec is read only when the parsed desc has its
                            // conda flag on. The R branch below follows the same steps with R
                            // types.
                            if (packagesSpecFile.exists()) {
                                designUIEnv.specPackageList = DKUFileUtils.readFileToStringUTF8OrEmpty(packagesSpecFile);
                            }
                            if (((CodeEnvModel.PythonEnvDesc) (((CodeEnvModel.DesignUIPythonEnv) designUIEnv).desc)).conda && condaSpecFile.exists()) {
                                designUIEnv.specCondaEnvironment = DKUFileUtils.readFileToStringUTF8OrEmpty(condaSpecFile);
                            }
                            break;
                        case R:
                            designUIEnv = new CodeEnvModel.DesignUIREnv();
                            designUIEnv.envName = ref.envName;
                            ((CodeEnvModel.DesignUIREnv) designUIEnv).desc = JSON.parseFile(desc, CodeEnvModel.DesignNewREnvSpec.class);
                            designUIEnv.envLang = ref.envLang;
                            if (packagesSpecFile.exists()) {
                                designUIEnv.specPackageList = DKUFileUtils.readFileToStringUTF8OrEmpty(packagesSpecFile);
                            }
                            if (((CodeEnvModel.REnvDesc) (((CodeEnvModel.DesignUIREnv) designUIEnv).desc)).conda && condaSpecFile.exists()) {
                                designUIEnv.specCondaEnvironment = DKUFileUtils.readFileToStringUTF8OrEmpty(condaSpecFile);
                            }
                            break;
                        default:
                            throw new NotImplementedException("Code env language not supported : " + ref.envLang);
                    }
                    prepareImportResponse.missingCodeEnvs.add(designUIEnv);
                }
            }
        }
    }

    /**
     * Runs only when plugin install requests are enabled and the project was exported with manual
     * plugin info. Each required plugin goes into at most one list. Not in the store means
     * notExisting. getMandatory throwing means notInstalled. Installed but older than required,
     * with a store version at least the required one, means notUpToDate. A version that cannot be
     * parsed as a number means nonConventional. Example: installed 1.2.0, required 1.3.0 and store
     * 1.4.0 gives notUpToDate. With store 1.2.5 it is not reported.
     */
    private void checkPluginRequirements(PrepareImportResponse prepareImportResponse, GeneralSettingsDAO.GeneralSettings generalSettings, ExportedProject ep) throws Exception {
        if (generalSettings.pluginInstallRequestsEnabled && ep.exportedWithOptions.useManualPluginsInfo && ep.exportedWithOptions.manualPluginsInfo != null) {
            List<ExportedProject.InstalledPluginRef> pluginRequirementList = new ArrayList<>(ep.exportedWithOptions.manualPluginsInfo);
            for (ExportedProject.InstalledPluginRef pluginRequirement : pluginRequirementList) {
                Optional<StorePluginsList.StorePlugin> storePlugin = pluginStoreService.getStorePluginDesc(pluginRequirement.pluginId);

                // Plugins unknown to the store have no label, so the name is null.
                if (!storePlugin.isPresent()) {
                    prepareImportResponse.notExistingPlugins.add(new PluginRequirement(
                            pluginRequirement.pluginId,
                            null,
                            pluginRequirement.version,
                            null));
                    continue;
                }

                try {
                    PluginStoreService.PluginStateInfo pluginStateInfo = pluginStoreService.getMandatory(pluginRequirement.pluginId);
                    try {
                        if (pluginStateInfo.installed && PluginVersionUtils.comparePluginVersion(pluginStateInfo.installedDesc.desc.version, pluginRequirement.version) < 0) {
                            // The installed plugin is older than required: only report it
                            // when the store version satisfies the requirement
                            if (PluginVersionUtils.comparePluginVersion(pluginRequirement.version, storePlugin.get().storeVersion) <= 0) {
                                prepareImportResponse.notUpToDatePlugins.add(new PluginRequirement(
                                        pluginRequirement.pluginId,
                                        pluginStateInfo.storeDesc.meta.label,
                                        pluginRequirement.version,
                                        pluginStateInfo.installedDesc.desc.version));
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        // Plugin seems to have a dev version, in this case don't compare versions automatically, ask user to resolve.
                        prepareImportResponse.nonConventionalPluginVersions.add(new PluginRequirement(
                                pluginRequirement.pluginId,
                                storePlugin.get().meta.label,
                                pluginRequirement.version,
                                pluginStateInfo.installedDesc.desc.version));
                    }
                } catch (CodedRuntimeException cre) {
                    // The plugin is not installed, probably.
                    prepareImportResponse.notInstalledPlugins.add(new PluginRequirement(
                            pluginRequirement.pluginId,
                            storePlugin.get().meta.label,
                            pluginRequirement.version,
                            null
                    ));
                }
            }
        }
    }

    /**
     * Reply of prepareImport. Every list starts empty rather than null, so the success check and
     * clients can read them without null tests.
     */
    public class PrepareImportResponse {
        public boolean success;
        public String errorMessage;
        public SerializedError prepareError;
        public List<PluginRequirement> notInstalledPlugins = new ArrayList<>();
        public List<PluginRequirement> notExistingPlugins = new ArrayList<>();
        public List<PluginRequirement> notUpToDatePlugins = new ArrayList<>();
        public List<PluginRequirement> nonConventionalPluginVersions = new ArrayList<>();
        public List<CodeEnvModel.AbstractDesignUIEnv<?>> missingCodeEnvs = new ArrayList<>();
        public List<DatasetConnectionUtils.UsedConnection> usedConnections = new ArrayList<>();
        public List<ManagedDatasetConnection> availableConnections = new ArrayList<>();
        public List<String> allowMissingConnections = new ArrayList<>();
    }

    /**
     * Plugin requirement reported to the user. name is null for plugins not in the store.
     * installedVersion is null when the plugin is not installed or is unknown to the store.
     * Equality and hash cover all four fields.
     */
    public static class PluginRequirement {

        public String id;
        public String name;
        public String version;
        public String installedVersion;

        public PluginRequirement(String id, String name, String version, String installedVersion) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.installedVersion = installedVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PluginRequirement that = (PluginRequirement) o;
            return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(version, that.version) && Objects.equals(installedVersion, that.installedVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, version, installedVersion);
        }
    }

    /**
     * The single target repeats the tutorial id in the first three slots and is typed "TUTORIAL".
     * action and displayName come from the caller.
     */
    public static FuturePayload buildFuturePayload(String tutorialId, String tutorialType, String action, String displayName) {
        FuturePayload fp = new FuturePayload();
        fp.action = action;
        fp.targets.add(new FuturePayload.FuturePayloadTarget(tutorialId, tutorialId, tutorialId, tutorialType, "TUTORIAL"));
        fp.displayName = displayName;
        return fp;
    }

    /**
     * One-step creation. It finds the tutorial, takes a free project key derived from the tutorial
     * id, gets the archive (downloading it for FETCH), and imports it with no connection
     * remapping. execute writes into the result field that getResult returns. Proxy settings are
     * captured when the thread is built, not when it runs.
     */
    private class CreateTutorialFutureThread extends FutureThread<InstallationResult> {
        private final InstallationResult result = new InstallationResult();
        private final String tutorialId;
        private final String tutorialType;
        private final String projectFolderId;
        private final ProxySettings proxySettings;
        private final FuturePayload futurePayload;

        public CreateTutorialFutureThread(String tutorialId, String tutorialType, String projectFolderId, DSSAuthCtx authCtx) {
            super(authCtx);
            this.tutorialId = tutorialId;
            this.tutorialType = tutorialType;
            this.projectFolderId = projectFolderId;
            this.proxySettings = ApplicationConfigurator.getProxySettings();
            this.futurePayload = buildFuturePayload(this.tutorialId, this.tutorialType,  "create_tutorial", "Installing tutorial");
        }

        @Override
        public FuturePayload getPayload() {
            return this.futurePayload;
        }

        @Override
        public InstallationResult getResult() {
            return this.result;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * Each failing step records its error in the result and returns early. Later steps
         * therefore run only with a resolved desc, project key and archive.
         */
        public void execute() {
            InstallationResult ret = result;
            Desc desc;
            String projectKey;
            try {
                desc = TutorialsService.this.getDesc(tutorialId);
                projectKey = projectsService.getAvailableProjectKey(tutorialId);
            } catch (Exception ex) {
                logger.error("Failed to setup the tutorial's creation", ex);
                ret.success = false;
                ret.installationError = new SerializedError(ex, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                ret.errorMessage = "Could not setup the tutorial creation";
                return;
            }

            File archive;
            try {
                archive = TutorialsService.this.getArchive(desc, owner, proxySettings);
            } catch (Exception ex) {
                logger.error("Failed to retrieve the tutorial's archive", ex);
                ret.success = false;
                ret.installationError = new SerializedError(ex, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                ret.errorMessage = "Could not retrieve the tutorial's files";
                return;
            }

            ProjectImporter.ProjectImportSettings importSettings = new ProjectImporter.ProjectImportSettings();
            importSettings.targetProjectKey = projectKey;
            importSettings.importType = tutorialType;
            importSettings.targetProjectFolderId = projectFolderId;
            ProjectImporter pi = new ProjectImporter(owner, archive, importSettings, true);
            // processImport fills in the result and deletes a downloaded archive, on success or
            // failure.
            processImport(ret, archive, desc, pi, owner, projectKey, tutorialId);
        }
    }

    /**
     * Download step of staged creation. For FETCH it downloads the archive and keeps it, returning
     * its base name as the import id for prepareImport and the later import. Other types download
     * nothing: getArchive only checks that the installed archive exists, and importId stays null.
     */
    private class DownloadTutorialFutureThread extends FutureThread<DownloadResult> {
        private final DownloadResult result = new DownloadResult();
        private final String tutorialId;
        private final ProxySettings proxySettings;
        private final FuturePayload futurePayload;

        public DownloadTutorialFutureThread(String tutorialId, String tutorialType, DSSAuthCtx authCtx) {
            super(authCtx);
            this.tutorialId = tutorialId;
            this.proxySettings = ApplicationConfigurator.getProxySettings();
            this.futurePayload = buildFuturePayload(this.tutorialId, tutorialType, "download_tutorial", "Downloading tutorial");
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public DownloadResult getResult() {
            return result;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        public void execute() {
            DownloadResult ret = result;
            Desc desc;
            try {
                desc = TutorialsService.this.getDesc(tutorialId);
                ret.projectKey = projectsService.getAvailableProjectKey(tutorialId);
            } catch (Exception ex) {
                logger.error("Failed to setup the tutorial's creation", ex);
                ret.success = false;
                ret.downloadError = new SerializedError(ex, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                ret.errorMessage = "Could not setup the tutorial creation";
                return;
            }

            try {
                File archive = TutorialsService.this.getArchive(desc, owner, proxySettings);
                // Files.getNameWithoutExtension turns "abc.zip" into "abc".
                // getPreDownloadedArchive adds ".zip" back to find the same file.
                ret.importId = desc.archiveType == Desc.ArchiveType.FETCH ? Files.getNameWithoutExtension(archive.getName()) : null;
                ret.success = true;
            } catch (Exception ex) {
                logger.error("Failed to retrieve the tutorial's archive", ex);
                ret.success = false;
                ret.downloadError = new SerializedError(ex, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                ret.errorMessage = "Could not retrieve the tutorial's files";
            }
        }
    }

    /**
     * Final step of staged creation. It imports the archive named by the import id into the chosen
     * project key and folder, applying the user's connection remapping. compute builds a new
     * result on each call.
     */
    private class TutorialImportFutureThread extends SimpleFutureThread<InstallationResult> {
        private final String importId;
        private final String tutorialId;
        private final String targetProjectKey;
        private final String targetProjectFolderId;
        private final List<ProjectRemappingSettings.ConnectionRemapping> connectionRemappingList;
        private final FuturePayload futurePayload;

        private TutorialImportFutureThread(String importId, String tutorialId, String targetProjectKey, String targetProjectFolderId, AuthCtx user, List<ProjectRemappingSettings.ConnectionRemapping> connectionRemappingList) {
            super(user);
            this.importId = importId;
            this.tutorialId = tutorialId;
            this.targetProjectKey = targetProjectKey;
            this.targetProjectFolderId = targetProjectFolderId;
            this.futurePayload = buildImportFuturePayload(this.targetProjectKey, this.importId);
            this.connectionRemappingList = connectionRemappingList;
        }

        @Override
        public FuturePayload getPayload() {
            return this.futurePayload;
        }

        @Override
        public InstallationResult compute() throws Exception {
            InstallationResult ret = new InstallationResult();
            File archive = null;
            boolean shouldDeleteArchive = false;
            try {
                Desc desc = getDesc(tutorialId);
                // Decided before the archive lookup, so the finally block knows whether the file
                // is a temporary download, even if the lookup fails.
                shouldDeleteArchive = desc.archiveType == Desc.ArchiveType.FETCH;
                archive = getPreDownloadedArchive(owner, tutorialId, importId);
                // Null means a FETCH tutorial whose import id is empty or contains a path
                // separator.
                if (archive == null) {
                    logger.error("Failed to retrieve the tutorial's archive");
                    ret.success = false;
                    ret.errorMessage = "Could not retrieve the tutorial's files";
                    return ret;
                }

                ProjectImporter.ProjectImportSettings projectImportSettings = new ProjectImporter.ProjectImportSettings();
                // The import type is taken from the tutorial's own type here, while
                // CreateTutorialFutureThread uses the type passed by its caller.
                projectImportSettings.importType = desc.type.name();
                projectImportSettings.targetProjectKey = this.targetProjectKey;
                projectImportSettings.targetProjectFolderId = this.targetProjectFolderId;
                projectImportSettings.remapping.connections = connectionRemappingList;
                // processImport already deletes a downloaded archive. The exists() check in the
                // finally below keeps it from acting twice, and it still cleans up when a failure
                // happens before processImport runs.
                TutorialsService.this.processImport(ret, archive, desc, new ProjectImporter(owner, archive, projectImportSettings, true), owner, targetProjectKey, tutorialId);
                return ret;
            } catch (Exception e) {
                logger.error("Failed to create the tutorial");
                ret.success = false;
                ret.installationError = new SerializedError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
                ret.errorMessage = "Could not create the tutorial";
                return ret;
            } finally {
                // Deleting the temporarily downloaded archive
                if (shouldDeleteArchive && archive != null && archive.exists()) {
                    logger.info("Deleting downloaded archive: " + archive);
                    FileUtils.delete(archive);
                }
            }
        }
    }

    /**
     * Imports the project and throws if the importer reports failure. In one write transaction it
     * then renames the project, for example "Basics for <display name>", marks it as a tutorial,
     * sets the sandbox status when that status is defined, saves it, invalidates the flow graph
     * cache, queues a project-created event and commits. A usage-recording failure is only logged.
     * Every other failure is written into ret, not thrown.
     */
    private void processImport(InstallationResult ret, File archive, Desc desc, ProjectImporter pi, DSSAuthCtx owner, String targetProjectKey, String tutorialId) {
        try {
            ProjectImporter.ProjectImportResult result = pi.importProject(owner);
            if (!result.success) {
                throw new Exception("Tutorial project import failed:\n " + JSON.log(result));
            }

            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {

                // Label project as tutorial
                SerializedProject sp = projectsService.getMandatory(targetProjectKey);
                sp.name = desc.name + " for " + usersService.getUserOrNull_NoLeak(owner.getAssociatedDSSUserMand()).displayName;
                sp.tutorialProject = true;
                sp.tutorialId = tutorialId;

                // If present set tutorial project status to sandbox
                GeneralSettingsDAO.ProjectStatus sandboxStatus = generalSettingsService.getProjectStatusWithName(GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.SANDBOX.projectStatus.name);
                // The sandbox status may be absent from general settings. In that case the status
                // set by the import is kept.
                if(sandboxStatus != null) {
                    sp.projectStatus = sandboxStatus.name;
                }
                projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN);

                flowGraphService.invalidateCache();
                pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, targetProjectKey, targetProjectKey, owner, TaggableObjectChangedEvent.ActionType.PROJECT_CREATE));
                t.commit("Set project as tutorial: " + tutorialId);
            }
            try {
                // Usage is recorded against the project key the importer reports, under the
                // tutorial id. An SQLException here does not undo the import or change success.
                enterpriseAssetLibraryUsageService.recordProjectUse("DALTETRA", tutorialId, result.usedProjectKey, owner.getIdentifier());
            } catch (SQLException e) {
                logger.error("Failed to record usage of tutorial " + tutorialId, e);
            }
            ret.projectKey = targetProjectKey;
            ret.success = true;
        } catch (Exception ex) {
            logger.error("Failed to create the tutorial", ex);
            ret.success = false;
            ret.installationError = new SerializedError(ex, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
            ret.errorMessage = "Could not create the tutorial";
            return;
        } finally {
            // Runs on success and failure alike. Only FETCH archives are temporary downloads.
            // Built-in and plugin archives are installed files and must stay in place.
            if (desc.archiveType == Desc.ArchiveType.FETCH) {
                logger.info("Deleting downloaded archive: " + archive);
                FileUtils.delete(archive);
            }
        }
    }

    /**
     * The target carries the project key and the import id and is typed as a project. The display
     * name includes the import id.
     */
    private static FuturePayload buildImportFuturePayload(String projectKey, String importId) {
        FuturePayload fp = new FuturePayload();
        fp.action = "import_tutorial";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, importId, ITaggingService.TaggableType.PROJECT.name(), null));
        fp.displayName = "Import tutorial " + importId;
        return fp;
    }

    /**
     * The user must be a DSSAuthCtx, or the cast throws before any work starts. The thread runs
     * through FutureService, which returns a FutureResponse parsed with the given type token.
     */
    public FutureResponse<InstallationResult> createProject(AuthCtx user, String id, String type, String projectFolderId) throws Exception {
        CreateTutorialFutureThread ft = new CreateTutorialFutureThread(id, type, projectFolderId, (DSSAuthCtx) user);
        return futureService.runFuture(ft, 50, new TypeToken<FutureResponse<InstallationResult>>() {});
    }

    /**
     * Same cast requirement as createProject. The result's importId is what the staged
     * prepareImport and processImport calls expect next.
     */
    public FutureResponse<DownloadResult> downloadProject(AuthCtx user, String id, String type) throws Exception {
        DownloadTutorialFutureThread ft = new DownloadTutorialFutureThread(id, type, (DSSAuthCtx) user);
        return futureService.runFuture(ft, 50, new TypeToken<FutureResponse<DownloadResult>>() {});
    }

    /**
     * The import id and tutorial id must refer to the same tutorial. For FETCH, the import id must
     * be one returned by downloadProject.
     */
    public FutureResponse<InstallationResult> processImport(AuthCtx user, String importId, String tutorialId, String targetProjectKey, String targetProjectFolderId, List<ProjectRemappingSettings.ConnectionRemapping> connectionRemappingList) throws Exception {
        TutorialImportFutureThread ft = new TutorialImportFutureThread(importId, tutorialId, targetProjectKey, targetProjectFolderId, user, connectionRemappingList);
        return futureService.runFuture(ft, 50, new TypeToken<FutureResponse<InstallationResult>>() {});
    }

    /**
     * Injected by Spring after construction, so neither the constructor nor the base-class setup
     * it triggers may use these services.
     */
    @Autowired
    private UsersService usersService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private IPluginsRegistryService pluginsService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private PluginStoreService pluginStoreService;
    @Autowired
    private DesignNodeCodeEnvsService designNodeCodeEnvsService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService;

    /**
     * Static, so it is set before any instance is built. The constructor depends on this when it
     * passes the logger to super.
     */
    private static Logger logger = Logger.getLogger("dku.tutorials");
}
