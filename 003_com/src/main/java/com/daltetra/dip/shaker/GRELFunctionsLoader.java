/*
 * Registers the formula functions that an installed plugin declares into the shared GREL function
 * registry, creating each implementation reflectively from its class name.
 */
package com.daltetra.dip.shaker;

import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.utils.JSON;
import com.google.refine.grel.Function;
import com.google.refine.grel.GrelControlFunctionRegistry;

import org.apache.log4j.Logger;

public class GRELFunctionsLoader {
    private static Logger logger = Logger.getLogger("dku.formula");

    public static void loadFromPlugin(InstalledPluginDesc ipd) {
        for (PluginDesc.JavaFormulaFunction jcd: ipd.desc.javaFormulaFunctions) {
            logger.info("Loading formula function: " + JSON.log(jcd));
            try {
                // Create the object
                Class<?> clazz = Class.forName(jcd.clazz);
                // Needs an accessible no-argument constructor; a class that is not a Function
                // fails on this cast and is handled below.
                Function func = (Function)clazz.newInstance();
                // Now register
                GrelControlFunctionRegistry.getInstance().registerFunction(jcd.functionName, func);
            } catch (Exception e) {
                // A failing entry is only logged, so the plugin's remaining functions still load.
                logger.warn("Failed to load formula function", e);
            }
        }
    }
}
