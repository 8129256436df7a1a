/*
 * Settings for the Python UDF step: the mode, inline source code, error handling, kernel and
 * vectorization flags, source columns and the code env choice. The code env name is found in one
 * of two ways. When YarnPythonBinsSetup.isRemote is set, it is the fixedEnvName given through
 * setCodeEnvName. Otherwise CodeEnvSelector picks it from envSelection and the project.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.resources.YarnPythonBinsSetup;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PythonParameter implements StepParams, ParamsWithSelectableCodeEnv, ParamsWithRemoteCodeEnv {
    private static final long serialVersionUID = -1L;

    public PythonUDFMode mode = PythonUDFMode.CELL;
    public String pythonSourceCode = "";
    /**
     * Transient, so Java serialization skips it; it is filled from the variables context when
     * params are expanded.
     */
    public transient Map<String, String> variablesDefinition = Maps.newHashMap();
    public String column = null;
    public String errorColumn = null;
    public boolean stopOnError = false;
    public boolean usePythonUnicode = false;
    public boolean useKernel = false;
    public boolean vectorize = false;
    public int vectorSize = 256;

    @Override
    public void validate() throws IllegalArgumentException {
    }

    @Override
    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }

    @Override
    public void setCodeEnvSelection(CodeEnvSelection envSelection) {
        this.envSelection = envSelection;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
        // Only an explicitly chosen env counts as a usage; other env modes give an empty list.
        if(envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envSelection.envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
        }
        return usages;
    }

    @Override
    public String getCodeEnvName(MetaWithRemoteCodeEnv meta, String projectKey) throws IOException {
        if(YarnPythonBinsSetup.isRemote) {
            logger.info("Use fixed code env " + fixedEnvName);
            // The "__BUILTIN_ENV__" sentinel is returned as null, all other names as they are.
            return "__BUILTIN_ENV__".equals(fixedEnvName) ? null : fixedEnvName; // in remote, fix env from config
        } else {
            logger.info("Pick code env for python udf with " +  JSON.log(envSelection));
            return new CodeEnvSelector().selectForPythonRecipe(projectKey, envSelection);
        }
    }

    @Override
    public void setCodeEnvName(String name){
        // A blank or null name is stored as the sentinel. For example, setCodeEnvName("  ") stores
        // "__BUILTIN_ENV__", and getCodeEnvName in remote mode then returns null.
        fixedEnvName = StringUtils.defaultIfBlank(name, "__BUILTIN_ENV__");       
    }


    public CodeEnvSelection envSelection = new CodeEnvSelection(); 
    /**
     * Only read when running remotely.
     */
    public String fixedEnvName; // based on config in remote
    
    public String sourceColumnsPattern;
    public List<String> sourceColumnsList = Lists.newArrayList();

    protected static Logger logger = Logger.getLogger("dku.shaker.python.param");
}
