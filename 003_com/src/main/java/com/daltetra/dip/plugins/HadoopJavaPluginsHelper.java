/*
 * Collects the Java entry point class names of the loaded plugins into a serializable holder, and
 * later instantiates and starts each named class from such a holder. buildState needs the plugin
 * registry bean from the Spring context. load needs only the stored names, so it can run from a
 * deserialized copy.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.PluginEntryPoint;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.server.SpringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class HadoopJavaPluginsHelper {
    private static Logger logger = Logger.getLogger("dku.plugins");

    public static class PluginsWithJavaState implements Serializable {
        private static final long serialVersionUID = 1L;
        public List<String> entryPoints = new ArrayList<>();
    }

    public static PluginsWithJavaState buildState() {
        IPluginsRegistryService ps = (IPluginsRegistryService) SpringUtils.getBean(IPluginsRegistryService.class);
        PluginsWithJavaState pwjs = new PluginsWithJavaState();
        for (InstalledPluginDesc ipd : ps.getLoadedPlugins()) {
            if (ipd.desc.entryPoint != null) {
                pwjs.entryPoints.add(ipd.desc.entryPoint);
            }
        }
        return pwjs;
    }

    public static void load(PluginsWithJavaState pjs) {
        for (String clazz : pjs.entryPoints) {
            try {
                // Each class needs a public no-argument constructor and must implement
                // PluginEntryPoint; any failure, including a missing class or a failed cast, is
                // logged and the loop moves on to the next name.
                PluginEntryPoint pep = (PluginEntryPoint) Class.forName(clazz).newInstance();
                pep.load();
            } catch (Exception e) {
                logger.warn("Failed to initialize plugin entry point " + clazz, e);
            }
        }
    }
}
