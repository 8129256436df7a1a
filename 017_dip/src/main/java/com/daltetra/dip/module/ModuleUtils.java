/*
 * Walks every module in the boot layer and asks AddOpens to open all of that module's packages.
 * Each outcome is logged at trace level on success or at warn level on failure.
 */
package com.daltetra.dip.module;

import java.util.Set;

import org.apache.log4j.Logger;

public class ModuleUtils {
    
    public static void openAllModules() {
        logger.info("Opening all java modules in " + ModuleUtils.class.getModule());
        Set<Module> modules = ModuleLayer.boot().modules();
        logger.info("Opening java modules");
        for (Module module : modules) {
            // A false result is only logged, and the loop goes on to the remaining modules.
            if (AddOpens.open(module, module.getPackages().toArray(new String[0]))) {
                logger.trace("Opened java module: " + module.getName());
            } else {
                logger.warn("Failed opening all packages for java module: " + module.getName());
            }
        }
    }
    
    private static final Logger logger = Logger.getLogger("dku.modules");
}
