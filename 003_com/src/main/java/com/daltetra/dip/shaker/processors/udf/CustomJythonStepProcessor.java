/*
 * Runs a plugin-defined Python step through the AbstractPythonUDF pipeline, with "process" as the
 * Python entry point. The loaded step descriptor decides whether a kernel and vectorization are
 * used; the step params supply the columns, vector size and variables. The step needs its calls in
 * a set order. gatherRequirements names the code file. setRequiredFiles stores it in codeFile,
 * which getPythonSourceCode then reads. resolve expands the custom config into
 * params.resolvedConfig and params.pluginConfig, and initInterpreter (Jython) or initKernel
 * (kernel) later hands these to the Python code.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.python.core.PyDictionary;
import org.python.util.PythonInterpreter;

public class CustomJythonStepProcessor extends AbstractPythonUDF implements ProcessorWithResourceFiles, ProcessorWithResolvedParams {

    protected final LoadedJythonProcessor loaded;
    protected final CustomJythonStepParams params;

    public CustomJythonStepProcessor(CustomJythonProcessorMeta meta, LoadedJythonProcessor loaded, CustomJythonStepParams params, PythonUDFModeHandler modeHandler) {
        // Unicode passing is always on and stop-on-error always off for plugin steps; only the
        // kernel and vectorize flags come from the plugin's descriptor.
        super(meta, // IMeta meta
                true, // boolean usePythonUnicode
                false, // boolean stopOnError
                loaded.desc.useKernel, // boolean useKernel
                params.sourceColumnsPattern, // String sourceColumnsPattern
                params.sourceColumnsList, // List<String> sourceColumnsList
                loaded.desc.vectorize, // boolean vectorize
                params.vectorSize, // Integer vectorSize
                params.variablesDefinition, // final Map<String, String> userVariables,
                "process", // String entryPointName
                modeHandler); // PythonUDFModeHandler modeHandler
        this.loaded = loaded;
        this.params = params;
    }

    @Override
    public String getPythonSourceCode() throws IOException {
        // codeFile is only assigned in setRequiredFiles, so this must run after it; the file is
        // decoded as UTF-8.
        return FileUtils.readFileToString(codeFile, StandardCharsets.UTF_8);
    }

    @Override
    public String getCodeEnvName(MetaWithRemoteCodeEnv meta, String projectKey) throws IOException {
        return params.getCodeEnvName(meta, projectKey);
    }

    @Override
    public void initInterpreter(PythonInterpreter interpreter) {
        // Each config map is copied entry by entry into a fresh PyDictionary and bound to the
        // Python global "params" or "plugin_params"; a null map leaves that global unset.
        if (params.resolvedConfig != null) {
            PyDictionary paramsDict = new PyDictionary();
            for (Map.Entry<String, Object> entry : params.resolvedConfig.entrySet()) {
                paramsDict.put(entry.getKey(), entry.getValue());
            }
            interpreter.set("params", paramsDict);
        }

        if (params.pluginConfig != null) {
            PyDictionary paramsDict = new PyDictionary();
            for (Map.Entry<String, Object> entry : params.pluginConfig.entrySet()) {
                paramsDict.put(entry.getKey(), entry.getValue());
            }
            interpreter.set("plugin_params", paramsDict);
        }
    }

    @Override
    public void initKernel(ImpersonablePythonUDFKernel.PythonCommand command) {
        // Both configs are sent as JSON objects only once resolve has filled resolvedConfig; the
        // plugin config goes along in the same branch.
        if (params.resolvedConfig != null) {
            command.params = JSON.toJsonObject(params.resolvedConfig);
            command.pluginParams = JSON.toJsonObject(params.pluginConfig);
        }
    }

    /* ***********************************************
     * Resources 
     *************************************************/

    static final protected DKULogger logger = DKULogger.getLogger("dku.plugins.shaker.jython");

    private File codeFile;

    @Override
    public Map<String, File> gatherRequirements() {
        Map<String, File> requirements = new HashMap<>();
        CustomJythonProcessorsService service = SpringUtils.getBean(CustomJythonProcessorsService.class);
        // The key is built from the step type; setRequiredFiles looks the file up with the same
        // string, so the two must stay identical.
        requirements.put("dku.custom-jython-step." + loaded.getType() + ".code", service.getCodeFile(loaded.getType()));
        return requirements;
    }

    @Override
    public void setRequiredFiles(Map<String, File> requiredFiles) {
        // A map without this key leaves codeFile null.
        codeFile = requiredFiles.get("dku.custom-jython-step." + loaded.getType() + ".code");
    }

    @Override
    public void resolve(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        // Expands the step's parameter descriptors against the user's custom config for the owning
        // plugin, within the given auth context and project.
        PluginSettingsResolver.ResolvedSettings expandedSettings = new PluginSettingsResolver(authCtx, projectKey).getPluginSettings(loaded.getParams(),
                JSON.toJsonObject(params.customConfig), loaded.getOwnerPluginId());
        // Serializing to JSON text and parsing it back turns the resolved settings into a plain
        // Map<String, Object> that the interpreter and kernel setup can copy.
        params.resolvedConfig = JSON.parse(JSON.json(expandedSettings.config), new TypeToken<Map<String, Object>>() {
        });
        params.pluginConfig = JSON.parse(JSON.json(expandedSettings.pluginConfig), new TypeToken<Map<String, Object>>() {
        });
    }

    @Override
    protected void enrichPythonLibsForLocalExecution(Map<String, String> pythonLibs) {
        // The caller supplies the map; this adds the plugin's lib folder under "plugin-python-lib"
        // so local execution can import from it.
        assert pythonLibs != null;
        // Link the current plugin's "python-lib" folder
        CustomJythonProcessorsService service = SpringUtils.getBean(CustomJythonProcessorsService.class);
        pythonLibs.put("plugin-python-lib", service.getLibFolder(loaded.getType()));
    }
}
