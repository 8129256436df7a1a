/*
 * Holds one custom processor step's settings. The output and error columns, source columns, vector
 * size and custom config are serialized, while the transient maps, such as the context variables,
 * are filled at run time. It also picks the code environment. On remote execution it returns the
 * name stored by setCodeEnvName, and otherwise it asks CodeEnvSelector for the owning plugin's
 * environment.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.resources.YarnPythonBinsSetup;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomJythonStepParams implements StepParams, ParamsWithRemoteCodeEnv {
    private static final long serialVersionUID = -1L;

    public String outputColumn;

    public String errorColumn;

    public Map<String, Object> customConfig = new HashMap<>();

    public transient Map<String, Object> resolvedConfig = new HashMap<>();

    public transient Map<String, Object> pluginConfig = new HashMap<>();

    public transient Map<String, String> variablesDefinition = Maps.newHashMap();

    public int vectorSize = 32;

    public String sourceColumnsPattern;

    public List<String> sourceColumnsList = Lists.newArrayList();

    @Override
    public void validate() throws IllegalArgumentException {
        // no-op
    }

    @Override
    public String getCodeEnvName(MetaWithRemoteCodeEnv meta, String projectKey) throws IOException {
        if (YarnPythonBinsSetup.isRemote) {
            logger.info("Use fixed code env " + fixedEnvName);
            // The __BUILTIN_ENV__ marker maps back to null, so a blank name passed to
            // setCodeEnvName ends as null. If setCodeEnvName was never called, fixedEnvName is
            // null and null is returned.
            return "__BUILTIN_ENV__".equals(fixedEnvName) ? null : fixedEnvName;
        } else {
            logger.info("Pick code env for custom python udf");
            CustomJythonProcessorMeta customMeta = (CustomJythonProcessorMeta) meta;
            return new CodeEnvSelector().selectForCustomPythonRecipe(customMeta.getLoadedDesc().getOwnerPluginId());
        }
    }

    public String fixedEnvName;

    @Override
    public void setCodeEnvName(String envName) {
        this.fixedEnvName = StringUtils.defaultIfBlank(envName, "__BUILTIN_ENV__");
    }

    protected static Logger logger = Logger.getLogger("dku.shaker.python.param");
}
