/*
 * Works out which plugin-provided Python custom algorithms and preprocessors a model depends on,
 * then stages those plugins' files into a work directory laid out as an importable Python package
 * tree. The getUsedPlugins variants return a map from plugin id to PluginInfo, and
 * copyNecessaryPluginFiles turns that map into dku-ml-plugins/<pluginId>/ folders holding
 * python-lib, resource and per-element code, each package folder given an empty __init__.py.
 * downloadMlPlugins runs both steps for a single element and streams the result as a tar.
 * getPluginsLibsPath reads such a staged tree back into Python path entries and resource
 * environment variables. The injected plugin registry and the two element services are the shared
 * state, used to check that elements exist and to locate plugin folders.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.exceptions.UnavailableTypeException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.TrueFileFilter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MLPluginsService {

    @Autowired
    private IPluginsRegistryService pluginsService;
    @Autowired
    private CustomPythonPredictionAlgoService customPyAlgorithmsService;
    @Autowired
    private CustomPythonPreprocessorService customPyPreprocessorService;

    /**
     * Gathers, for one plugin id, the element ids of the custom algorithms and preprocessors a
     * model needs. The package-private id is later used as the plugin's folder name when files are
     * copied.
     */
    public static class PluginInfo {
        String pluginId;
        String pluginVersion;
        /**
         * Sets deduplicate element ids, so a preprocessor used by several features is listed and
         * copied once.
         */
        public Set<String> customAlgos = new HashSet<>();
        public Set<String> customPreprocessors = new HashSet<>();

        public PluginInfo(PluginDesc pluginDesc) {
            this.pluginId = pluginDesc.id;
            this.pluginVersion =  pluginDesc.version;
        }

        public PluginInfo(String pluginId, String pluginVersion) {
            this.pluginId = pluginId;
            this.pluginVersion =  pluginVersion;
        }

        /**
         * Null or blank ids are dropped without error, so no empty folder name is later appended
         * to the plugin folder.
         */
        void addCustomAlgo (String customAlgo) {
            if (StringUtils.isNotBlank(customAlgo)) {
                customAlgos.add(customAlgo);
            }
        }

        void addCustomPreprocessor (String customPreprocessor) {
            if (StringUtils.isNotBlank(customPreprocessor)) {
                customPreprocessors.add(customPreprocessor);
            }
        }

        /**
         * Only a null set is skipped here; unlike addCustomAlgo, the entries themselves are added
         * without a blankness check.
         */
        void addCustomAlgos(Set<String> customAlgos) {
            if (customAlgos != null) {
                this.customAlgos.addAll(customAlgos);
            }
        }

        /**
         * A null on either side returns the other argument as is. Otherwise a new instance is
         * built with the first argument's id and version and the union of both custom algo sets and
         * of both custom preprocessor sets.
         * The id check is an assert, so it runs only when assertions are enabled.
         */
        public static PluginInfo merge(PluginInfo pluginInfo1, PluginInfo pluginInfo2) {
            if (pluginInfo1 == null) {
                return pluginInfo2;
            }
            if (pluginInfo2 == null) {
                return pluginInfo1;
            }
            assert pluginInfo1.pluginId.equals(pluginInfo2.pluginId);

            PluginInfo ret = new PluginInfo(pluginInfo1.pluginId, pluginInfo1.pluginVersion);
            ret.addCustomAlgos(pluginInfo1.customAlgos);
            ret.addCustomAlgos(pluginInfo2.customAlgos);
            ret.customPreprocessors.addAll(pluginInfo1.customPreprocessors);
            ret.customPreprocessors.addAll(pluginInfo2.customPreprocessors);
            return ret;
        }
        /**
         * Folds a list of per-source maps into one fresh map keyed by plugin id. A null or empty
         * list gives an empty map and null maps in the list are skipped. The first PluginInfo seen
         * for an id is stored by reference, and a later one for the same id replaces it with a new
         * merged instance, so the input objects are never modified. Example: [{p: algos {a}}, {p:
         * preprocessors {x}}] yields {p: algos {a}, preprocessors {x}}.
         */
        static Map<String, PluginInfo> mergeMapsPluginInfos(List<Map<String, PluginInfo>> usedPluginsList) {
            Map<String, PluginInfo> ret = new HashMap<>();
            if (usedPluginsList == null || usedPluginsList.isEmpty()) {
                return ret;
            }
            for (Map<String, PluginInfo> usedPlugins : usedPluginsList) {
                if (usedPlugins == null) {
                    continue;
                }
                for (Map.Entry<String, PluginInfo> pluginInfoEntry : usedPlugins.entrySet()) {
                    String pluginId = pluginInfoEntry.getKey();
                    PluginInfo pluginInfo = pluginInfoEntry.getValue();

                    if (!ret.containsKey(pluginId)) {
                        ret.put(pluginId, pluginInfo);
                    } else {
                        // The incoming entry is passed first, so the merged instance takes its id
                        // and version from the later map rather than from the stored entry.
                        ret.put(pluginId, PluginInfo.merge(pluginInfo, ret.get(pluginId)));
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Resolves the one element into a PluginInfo, which throws if the element is unknown. It then
     * copies that plugin's files into a temporary folder and writes the folder as a tar attachment
     * named after the folder. The try-with-resources closes the AutoDelete when streaming ends,
     * also when an exception is thrown.
     */
    public void downloadMlPlugins(String pluginId, String elementId, HttpServletResponse resp) throws IOException {
        Map<String, PluginInfo> usedPlugins = getUsedPlugins(pluginId, elementId);

        try (AutoDelete file = DSSTempUtils.getTempFolder("ml-plugins-lib")) {
            copyNecessaryPluginFiles(file, usedPlugins);

            // Status and headers go before the body is written, since a servlet response cannot
            // change them once output has been committed.
            resp.setStatus(200);
            resp.setContentType("application/x-tar");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            RemoteRunFileExchangeService.archiveDirectoryToOutputStream(file, TrueFileFilter.INSTANCE, resp.getOutputStream());
        }
    }

    /**
     * Throws UnavailableTypeException unless the element exists as an algorithm or as a
     * preprocessor of the plugin. When the same id exists as both, it is added to both sets, so
     * both folders are copied.
     */
    private Map<String, PluginInfo> getUsedPlugins(String pluginId, String elementId) {
        if (!customPyAlgorithmsService.exists(pluginId, elementId) && !customPyPreprocessorService.exists(pluginId, elementId)) {
            throw UnavailableTypeException.fromTypeAndPlugin(elementId, pluginId);
        }

        // The version comes from the registry's current descriptor; nothing here compares it with
        // a stored version.
        PluginDesc pluginDesc = pluginsService.getDesc(pluginId);
        PluginInfo pluginInfo = new PluginInfo(pluginDesc);
        if (customPyAlgorithmsService.exists(pluginId, elementId)) {
            pluginInfo.addCustomAlgo(elementId);
        }
        if (customPyPreprocessorService.exists(pluginId, elementId)) {
            pluginInfo.addCustomPreprocessor(elementId);
        }

        Map<String, PluginInfo> ret = new HashMap<>();
        ret.put(pluginId, pluginInfo);
        return ret;
    }

    /**
     * No preprocessing params are passed, so only plugins providing the prediction algorithm are
     * found.
     */
    public Map<String, PluginInfo> getUsedPlugins(PreTrainModelingParams modeling) throws IOException {
        return getUsedPlugins(modeling, null);
    }

    /**
     * Modeling that is not prediction modeling, such as clustering, contributes no algorithm
     * plugins. A null preprocessing yields an empty map. Merging the two maps means a plugin that
     * supplies both the algorithm and a preprocessor ends up as a single entry holding both sets.
     */
    private Map<String, PluginInfo> getUsedPlugins(PreTrainModelingParams modeling, PreprocessingParams preprocessing) throws IOException {
        Map<String, PluginInfo> usedPluginsInfo = new HashMap<>();
        if (modeling instanceof PreTrainPredictionModelingParams) {
            PreTrainPredictionModelingParams predictionModeling = (PreTrainPredictionModelingParams) modeling;
            usedPluginsInfo.putAll(getUsedPredictionAlgoPlugins(predictionModeling));
        }
        return PluginInfo.mergeMapsPluginInfos(List.of(usedPluginsInfo, getUsedPreprocessorPlugins(preprocessing)));
    }

    /**
     * External MLflow model versions return an empty map without reading any files. Otherwise the
     * saved modeling params decide which class the preprocessing file is parsed into: clustering
     * or prediction.
     */
    public Map<String, PluginInfo> getUsedPlugins(FullModelId fmi) throws IOException {
        if (fmi.isExternalMLflowModelVersion())
            return new HashMap<>();

        PreTrainModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainModelingParams.class);
        PreprocessingParams preprocessing;
        if (modeling instanceof PreTrainClusteringModelingParams) {
            preprocessing = fmi.parsePreprocessingFile("rpreprocessing_params.json", ClusteringPreprocessingParams.class);
        } else {
            preprocessing = fmi.parsePreprocessingFile("rpreprocessing_params.json", PredictionPreprocessingParams.class);
        }
        return getUsedPlugins(modeling, preprocessing);
    }

    /**
     * CUSTOM_PLUGIN yields at most one plugin entry. PYTHON_ENSEMBLE recurses over each
     * sub-model's modeling params and merges the results, so ensembles nested inside ensembles are
     * handled by the same recursion. Every other algorithm uses no plugin.
     */
    private Map<String, PluginInfo> getUsedPredictionAlgoPlugins(PreTrainPredictionModelingParams modelingParams) {
        switch (modelingParams.algorithm) {
            case CUSTOM_PLUGIN:
                // A missing grid only logs and yields no plugin, whereas a grid that names an
                // unknown element throws below.
                if (modelingParams.plugin_python_grid == null) {
                    logger.warn("Cannot retrieve used plugin, 'plugin_python_grid' is undefined");
                    return new HashMap<>();
                }
                if (!customPyAlgorithmsService.exists(modelingParams.plugin_python_grid.pluginId, modelingParams.plugin_python_grid.elementId)) {
                    throw UnavailableTypeException.fromTypeAndPlugin(modelingParams.plugin_python_grid.elementId, modelingParams.plugin_python_grid.pluginId);
                }

                PluginDesc pluginDesc = pluginsService.getDesc(modelingParams.plugin_python_grid.pluginId);
                // A version change only warns; the returned PluginInfo carries the registry's
                // current version, not the one the model was created with.
                if (!pluginDesc.version.equals(modelingParams.plugin_python_grid.pluginVersion)) {
                    logger.warn("Using a plugin algorithm ('" + modelingParams.plugin_python_grid.name + "') for which version has changed." +
                            " It was created with version '" + modelingParams.plugin_python_grid.pluginVersion + "'" +
                            " and now it's '" + pluginDesc.version + "'");
                }

                Map<String, PluginInfo> ret = new HashMap<>();
                PluginInfo pluginInfo = new PluginInfo(pluginDesc);
                pluginInfo.addCustomAlgo(modelingParams.plugin_python_grid.elementId);
                ret.put(modelingParams.plugin_python_grid.pluginId, pluginInfo);
                return ret;
            case PYTHON_ENSEMBLE:
                return PluginInfo.mergeMapsPluginInfos(modelingParams.ensemble_params.modeling_params.stream()
                        .map(this::getUsedPredictionAlgoPlugins)
                        .collect(Collectors.toList()));
            default:
                return new HashMap<>();
        }
    }

    /**
     * Only features with one of these roles are scanned. A feature with any other role is ignored
     * even when its handling is set to PLUGIN.
     */
    private final Set<FeaturePreprocessingParams.Role> relevantRoles = Set.of(FeaturePreprocessingParams.Role.INPUT, FeaturePreprocessingParams.Role.INPUT_PAST_ONLY, FeaturePreprocessingParams.Role.PROFILING);
    /**
     * Returns an empty map for null preprocessing. Each feature whose numeric or category handling
     * is PLUGIN adds its element id under its plugin id.
     */
    private Map<String, PluginInfo> getUsedPreprocessorPlugins(PreprocessingParams preprocessing) {
        Map<String, PluginInfo> ret = new HashMap<>();
        if (preprocessing == null) {
            return ret;
        }

        for (FeaturePreprocessingParams p : preprocessing.per_feature.values()) {
            if (!relevantRoles.contains(p.role)) {
                continue;
            }

            // Since && binds tighter than ||, each cast runs only after its own type check has
            // matched, so a feature of another type never reaches the wrong cast.
            if (p.type == FeaturePreprocessingParams.FeatureType.NUMERIC
                    && ((NumFeaturePreprocessingParams) p).numerical_handling == NumFeaturePreprocessingParams.NumericalHandlingMethod.PLUGIN
                    || p.type == FeaturePreprocessingParams.FeatureType.CATEGORY
                    && ((CatFeaturePreprocessingParams) p).category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.PLUGIN) {

                PluginDesc pluginDesc = pluginsService.getDesc(p.pluginId);
                if (!pluginDesc.version.equals(p.pluginVersion)) {
                    logger.warn("Using a plugin preprocessor ('" + pluginDesc.meta.label + "') for which version has changed." +
                            " It was created with version '" + p.pluginVersion + "' and now it is '" + pluginDesc.version + "'");
                }

                // Features that share a plugin accumulate in one PluginInfo, built from the
                // descriptor of the first such feature met.
                if (ret.containsKey(p.pluginId)) {
                    PluginInfo pluginInfo = ret.get(p.pluginId);
                    pluginInfo.addCustomPreprocessor(p.pluginElementId);
                } else {
                    PluginInfo pluginInfo = new PluginInfo(pluginDesc);
                    pluginInfo.addCustomPreprocessor(p.pluginElementId);
                    ret.put(p.pluginId, pluginInfo);
                }
            }
        }
        return ret;
    }

    /**
     * Both copyNecessaryPluginFiles and getPluginsLibsPath rely on this name, so the staged tree
     * and its reader must agree on it.
     */
    private static final String PLUGINS_FOLDER_NAME = "dku-ml-plugins";

    /**
     * The plugin id is appended unchanged; for a plugin folder named foo the variable is
     * DKU_CUSTOM_ML_RESOURCE_FOLDER_foo.
     */
    private static String getMLPluginResourceFolderEnvVar(String pluginId) {
        return "DKU_CUSTOM_ML_RESOURCE_FOLDER_" + pluginId;
    }

    /**
     * Result of getPluginsLibsPath: paths to add to the Python path, and a map from resource
     * environment variable name to absolute resource folder path.
     */
    public static class MLPluginEnvInfo {
        public List<String> additionalPythonPaths;
        public Map<String, String> pluginResourcesEnv;
        MLPluginEnvInfo(List<String> additionalPythonPaths, Map<String, String> pluginResourcesEnv) {
            this.additionalPythonPaths = additionalPythonPaths;
            this.pluginResourcesEnv = pluginResourcesEnv;
        }
    }

    /**
     * Creates the work directory when missing, then wraps it as a native file system so the shared
     * copy logic below can run on it.
     */
    private void copyNecessaryPluginFiles(File workDir, Map<String, PluginInfo> usedPlugins) throws IOException {
        if (!workDir.exists()) {
            DKUFileUtils.mkdirs(workDir);
        }
        copyNecessaryPluginFiles(NativeFS.from(workDir).build(), usedPlugins);
    }

    /**
     * Does nothing on a null or empty map, so no dku-ml-plugins folder is created then. A plugin
     * is skipped when its folder already exists, even if the map now lists elements that were not
     * copied before. Repeated calls therefore add only new plugins.
     */
    public void copyNecessaryPluginFiles(ReadWriteFS workDirFS, Map<String, PluginInfo> usedPlugins) throws IOException {
        if (usedPlugins == null || usedPlugins.isEmpty()) {
            return;
        }

        RelFile pluginsFolder = RelFile.fromPath(PLUGINS_FOLDER_NAME);
        // The root __init__.py is written only when the folder is created here, which makes
        // dku-ml-plugins importable from the work directory.
        if (!workDirFS.exists(pluginsFolder)) {
            workDirFS.makeDirectory(pluginsFolder);
            createEmptyInitPyFile(workDirFS, pluginsFolder);
        }

        for (PluginInfo pluginInfo : usedPlugins.values()) {
            RelFile pluginFolder = pluginsFolder.append(pluginInfo.pluginId);
            if (workDirFS.exists(pluginFolder)) {
                logger.info("ml plugin files for plugin: " + pluginInfo.pluginId + " have already been copied, not copying them again");
            } else {
                logger.info("Adding ml plugin files for plugin: " + pluginInfo.pluginId);
                workDirFS.makeDirectory(pluginFolder);
                createEmptyInitPyFile(workDirFS, pluginFolder);
                File libDir = pluginsService.getPluginPythonlibFolder(pluginInfo.pluginId);
                // python-lib and resource are copied only when the registry returns an existing
                // directory; a null return or a missing folder is simply skipped.
                if (libDir != null && libDir.isDirectory()) {
                    RelFile newLibDir = pluginFolder.append("python-lib");
                    FSUtils.newRecursiveCopy()
                            .from(libDir)
                            .to(workDirFS, newLibDir)
                            .run();
                }

                File resourceDir = pluginsService.getPluginResourceFolder(pluginInfo.pluginId);
                if (resourceDir != null && resourceDir.isDirectory()) {
                    RelFile newResourceDir = pluginFolder.append("resource");
                    FSUtils.newRecursiveCopy()
                            .from(resourceDir)
                            .to(workDirFS, newResourceDir)
                            .run();
                }

                // Element code is copied from <actual plugin folder>/<service folder
                // name>/<element id> to the same relative path under the staged plugin folder. The
                // folder names come from the element services, so the staged layout mirrors the
                // plugin's own layout.
                if (!pluginInfo.customAlgos.isEmpty()) {
                    RelFile customAlgosFolder = pluginFolder.append(customPyAlgorithmsService.getFolderName());
                    workDirFS.makeDirectory(customAlgosFolder);
                    createEmptyInitPyFile(workDirFS, customAlgosFolder);
                    for (String customAlgo : pluginInfo.customAlgos) {
                        RelFile customAlgoFolder = customAlgosFolder.append(customAlgo);
                        FSUtils.newRecursiveCopy()
                                .from(DKUFileUtils.getWithin(pluginsService.getActualPluginFolder(pluginInfo.pluginId), customPyAlgorithmsService.getFolderName(), customAlgo))
                                .to(workDirFS, customAlgoFolder)
                                .run();
                        // Written after the copy, into the folder the copy created, so each
                        // element folder is a Python package.
                        createEmptyInitPyFile(workDirFS, customAlgoFolder);
                    }
                }

                if (!pluginInfo.customPreprocessors.isEmpty()) {
                    RelFile customPreprocessorsFolder = pluginFolder.append(customPyPreprocessorService.getFolderName());
                    workDirFS.makeDirectory(customPreprocessorsFolder);
                    createEmptyInitPyFile(workDirFS, customPreprocessorsFolder);
                    for (String customPreprocessor : pluginInfo.customPreprocessors) {
                        RelFile customPreprocessorFolder = customPreprocessorsFolder.append(customPreprocessor);
                        FSUtils.newRecursiveCopy()
                                .from(DKUFileUtils.getWithin(pluginsService.getActualPluginFolder(pluginInfo.pluginId), customPyPreprocessorService.getFolderName(), customPreprocessor))
                                .to(workDirFS, customPreprocessorFolder)
                                .run();
                        createEmptyInitPyFile(workDirFS, customPreprocessorFolder);
                    }
                }
            }
        }
    }

    /**
     * Empty content is enough, because Python only needs the file to exist for the folder to be a
     * regular package.
     */
    private void createEmptyInitPyFile(ReadWriteFS readWriteFS, RelFile directory) throws IOException {
        readWriteFS.writeStringUTF8(directory.append("__init__.py"), "");
    }

    /**
     * Reads a tree laid out by copyNecessaryPluginFiles. The outer folder goes on the path so
     * dku-ml-plugins imports as a package, each plugin's python-lib goes on the path, and each
     * resource folder is exposed through an environment variable named after its plugin folder.
     * Example: outer/dku-ml-plugins/foo/resource gives DKU_CUSTOM_ML_RESOURCE_FOLDER_foo mapped to
     * that folder's absolute path. If the outer folder is not a directory, both results are empty.
     */
    public static MLPluginEnvInfo getPluginsLibsPath(File mlPluginsOuterFolder) {
        List<String> additionalPythonPaths = new ArrayList<>();
        Map<String, String> resourcePaths = new HashMap<>();
        if (mlPluginsOuterFolder.isDirectory()) {
            additionalPythonPaths.add(mlPluginsOuterFolder.getAbsolutePath());

            File pluginsFolder = DKUFileUtils.getWithin(mlPluginsOuterFolder, PLUGINS_FOLDER_NAME);
            if (pluginsFolder.isDirectory()) {
                // File.listFiles gives no ordering guarantee, so the order of the python-lib
                // entries follows the file system's listing. Plain files at this level are
                // skipped.
                for (File pluginDir : pluginsFolder.listFiles()) {
                    if (pluginDir.isDirectory()) {
                        File pluginLibDir = DKUFileUtils.getWithin(pluginDir, "python-lib");
                        if (pluginLibDir.isDirectory()) {
                            additionalPythonPaths.add(pluginLibDir.getAbsolutePath());
                        }
                        File resourceDir = DKUFileUtils.getWithin(pluginDir, "resource");
                        if (resourceDir.isDirectory()) {
                            resourcePaths.put(MLPluginsService.getMLPluginResourceFolderEnvVar(pluginDir.getName()), resourceDir.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return new MLPluginEnvInfo(additionalPythonPaths, resourcePaths);
    }

    /**
     * Shared by the static and instance methods; used for version-change warnings and copy
     * progress.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.ml.plugins");
}
