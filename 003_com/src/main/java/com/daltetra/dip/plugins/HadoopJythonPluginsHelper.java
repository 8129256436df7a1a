/*
 * Captures the Jython processor steps known to the Spring-managed processors service into a
 * serializable state object. From such a state, it registers each step as a built-in processor.
 * buildState needs the Spring context, while load only reads the state it is given.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorMeta;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.shaker.processors.udf.LoadedJythonProcessor;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class HadoopJythonPluginsHelper {

    private static Logger logger = Logger.getLogger("dku.plugins");

    public static class PluginsWithJythonState implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * buildState fills this by copying the service's list at that moment, so later changes in
         * the service are not reflected.
         */
        public List<LoadedJythonProcessor> steps = Lists.newArrayList();
    }

    public static PluginsWithJythonState buildState() {
        CustomJythonProcessorsService ps = SpringUtils.getBean(CustomJythonProcessorsService.class);

        PluginsWithJythonState pwjs = new PluginsWithJythonState();
        pwjs.steps.addAll(ps.list());

        return pwjs;
    }

    public static void load(PluginsWithJythonState pjs) {
        for (LoadedJythonProcessor loaded : pjs.steps) {
            // A step that fails is logged with its JSON form and skipped, so the remaining steps
            // still register.
            try {
                CustomJythonProcessorMeta meta = new CustomJythonProcessorMeta(loaded);

                BaseProcessorsFactory.addBuiltinProcessor(meta);
            } catch (Exception e) {
                logger.warn("Failed to initialize plugin step " + JSON.log(loaded), e);
            }
        }
    }

}
