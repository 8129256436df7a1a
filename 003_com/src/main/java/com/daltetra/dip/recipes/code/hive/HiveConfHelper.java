/*
 * Builds the resolved list of Hive configuration key/value pairs for a project. It picks a named
 * Hive execution config from the cluster settings selected for the project, applies override
 * entries on top of it, and expands project variables in every value. The three public entry
 * points differ only in where the config name comes from: the recipe params, an explicit name, or
 * the cluster's configForHiveRuntime setting.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveExecutionConfig;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta.HiveRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveConfHelper {
    @Autowired private VariablesService variablesService;

    /**
     * Autowires itself, so variablesService is populated even when the helper is created with new.
     */
    public HiveConfHelper() {
        SpringUtils.getInstance().autowire(this);
    }

    public List<SimpleKeyValue> getResolvedConf(AuthCtx authCtx, String projectKey, HiveRecipeParams params) throws IOException, DKUSecurityException {
        // Uses params.inheritConf as the config name and params.hiveconf as the overrides.
        HiveExecutionConfig baseConf = getSelectedExecConf(authCtx, projectKey, params.inheritConf, false);
        return getResolvedConf(projectKey, baseConf.conf.getAsSimpleKeyValueList(), params.hiveconf);
    }

    public List<SimpleKeyValue> getResolvedConf(AuthCtx authCtx, String projectKey, String configToUse, List<SimpleKeyValue> override) throws IOException, DKUSecurityException {
        HiveExecutionConfig baseConf = getSelectedExecConf(authCtx, projectKey, configToUse, false);
        return getResolvedConf(projectKey, baseConf.conf.getAsSimpleKeyValueList(), override);
    }

    public List<SimpleKeyValue> getResolvedHiveRuntimeConf(AuthCtx authCtx, String projectKey, List<SimpleKeyValue> override) throws IOException, DKUSecurityException {
        HiveExecutionConfig baseConf = getSelectedExecConf(authCtx, projectKey, null, true);
        return getResolvedConf(projectKey, baseConf.conf.getAsSimpleKeyValueList(), override);
    }


    /**
     * When forHiveRuntime is true, the cluster's configForHiveRuntime replaces the configToUse
     * argument. The first config whose non-null name equals the wanted name is chosen, so a null
     * name never matches. Without a match, the method falls back to the first config. If there are
     * no configs at all, it uses a new config with the generic overrides applied.
     */
    private HiveExecutionConfig getSelectedExecConf(AuthCtx authCtx, String projectKey, String configToUse, boolean forHiveRuntime) throws IOException, DKUSecurityException {
        HiveSettings hs = new ClusterSelector().selectForProject(authCtx, projectKey).getHiveSettings();
        if (forHiveRuntime) {
            configToUse = hs.configForHiveRuntime;
        }
        HiveExecutionConfig found = null;
        for (HiveExecutionConfig hec: hs.executionConfigs) {
            if (hec.name != null && hec.name.equals(configToUse)) {
                found = hec;
                break;
            }
        }
        logger.infoV("Resolving HiveConf configToUse=%s configToUseResolved=%s", configToUse, JSON.json(found));

        if (found == null) {
            if (hs.executionConfigs.size() == 0) {
                logger.warn("No valid Hive execution config");
                found = new HiveExecutionConfig();
                found.conf = found.conf.getOverriden(hs.executionConfigsGenericOverrides);
            } else  {
                logger.warnV("Hive execution config %s not found, falling back to first one", configToUse);
                found = hs.executionConfigs.get(0);
            }
        }
        return found;
    }


    /**
     * Merges base and overrides into an insertion-ordered map. Blank keys are dropped, null values
     * become "", and a later entry replaces an earlier one with the same key but keeps that key's
     * original position. For example, base [a=1, b=null] with overrides [b=2, c=v] gives a=1, b=2,
     * c=v in that order.
     */
    private List<SimpleKeyValue> getResolvedConf(String projectKey, List<SimpleKeyValue> baseConf, List<SimpleKeyValue> override) {

        Map<String, String> resolvedConfig = new LinkedHashMap<>();
        for (SimpleKeyValue base : baseConf) {
            if (StringUtils.isBlank(base.key))
                continue;
            resolvedConfig.put(base.key, base.value == null ? "" : base.value);
        }

        if (override != null)
            for (SimpleKeyValue overriden : override) {
                if (StringUtils.isBlank(overriden.key))
                    continue;
                resolvedConfig.put(overriden.key, overriden.value == null ? "" : overriden.value);
            }

        List<SimpleKeyValue> ret = new ArrayList<>();
        VariablesContext vc = variablesService.getContext(projectKey);
        for (Entry<String, String> e : resolvedConfig.entrySet()) {
            // Each merged value, including each override, is expanded against the project's
            // variables context before being returned.
            String resolvedValue = vc.expandAllowUnresolved(e.getValue());
            // Also resolve variables in the confs
            ret.add(new SimpleKeyValue(e.getKey(), resolvedValue));
        }
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.hive.conf");
}
