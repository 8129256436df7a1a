/*
 * Finds and lists UI themes, each a folder holding a theme.json, from three sources: user themes
 * under resources/themes, a themes folder in each loaded plugin's resources, and built-in themes
 * from the application resources. get searches these sources in that order and returns the first
 * folder matching the id. list gathers every theme from all three sources in the same order. Both
 * go through readTheme, which parses the JSON and then sets the id from the folder name, the
 * origin, and the plugin id for plugin themes.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThemesService {

    @Autowired
    IPluginsRegistryService pluginsService;

    /**
     * Filled from theme.json; readTheme then overwrites id and origin, and pluginId only for
     * plugin themes, so file values for id and origin do not survive.
     */
    public static class Theme {
        public String id;
        public String name;
        public String author;
        public String background;
        public String thumbnail;
        public String origin;
        public String pluginId;
        public String favicon;
        public boolean isUnitedColorBg;
    }

    public enum ThemeOrigin { BUILTIN, USER, PLUGIN };

    /**
     * A user theme shadows a plugin theme with the same id, which in turn shadows a built-in one;
     * an id found in no source throws IllegalArgumentException.
     */
    public Theme get(String themeId) throws IOException {
        File themesFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getFile("resources", "themes"), themeId);
        if (themesFolder.isDirectory()) {
            return readTheme(themesFolder, ThemeOrigin.USER);
        }
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            File pluginResourceDirectory =  pluginsService.getPluginResourceFolder(ipd.desc.id);
            File pluginThemesDirectory = new File(pluginResourceDirectory, "themes");

            File pluginThemeDirectory = DKUFileUtils.getWithin(pluginThemesDirectory, themeId);
            if (pluginThemeDirectory.isDirectory()) {
                return readTheme(pluginThemeDirectory, ThemeOrigin.PLUGIN, ipd.desc.id);
            }
        }

        File builtinThemeFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getResourceFile("themes"), themeId);
        if (builtinThemeFolder.isDirectory()) {
            return readTheme(builtinThemeFolder, ThemeOrigin.BUILTIN);
        }
        
        throw new IllegalArgumentException("Unknown theme: " + themeId);
    }

    /**
     * Unlike get, this does not deduplicate ids: a theme present in several sources appears once
     * per source. A folder whose theme.json fails to read is logged and skipped, so one broken
     * theme does not fail the whole listing.
     */
    public List<Theme> list(AuthCtx user) throws IOException {
        List<Theme> list = new ArrayList<>();

        File themesFolder = ApplicationConfigurator.getFile("resources", "themes");
        if (themesFolder.isDirectory()) {
            File[] files = themesFolder.listFiles();
            if (files != null) {
                for (File themeFolder : files) {
                    if (themeFolder.isDirectory()) {
                        try {
                            list.add(readTheme(themeFolder, ThemeOrigin.USER));
                        } catch (Exception e) {
                            logger.warn("Failed to read theme from " + themeFolder, e);
                        }
                    }
                }
            }
        }
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            logger.info("Checking for themes in plugin " + ipd.desc.id);
            File pluginResourceDirectory =  pluginsService.getPluginResourceFolder(ipd.desc.id);
            // Plugins without a resource folder or without a themes subfolder are skipped.
            if (pluginResourceDirectory.isDirectory()) {
                File pluginThemeDirectory = new File(pluginResourceDirectory, "themes");
                if (pluginThemeDirectory.isDirectory()) {   
                    logger.info("Plugin " + ipd.desc.id + " has themes : " + pluginThemeDirectory);
                    File[] files = pluginThemeDirectory.listFiles();
                    if (files != null) {
                        for (File themeFolder : files) {
                            if (themeFolder.isDirectory()) {
                                try {
                                    list.add(readTheme(themeFolder, ThemeOrigin.PLUGIN, ipd.desc.id));
                                } catch (Exception e) {
                                    logger.warn("Failed to read theme from " + themeFolder, e);
                                }
                            }
                        }
                    }
                }
            }
        }

        File builtInSnippetFolder = ApplicationConfigurator.getResourceFile("themes");

        if (builtInSnippetFolder.isDirectory()) {
            File[] files = builtInSnippetFolder.listFiles();
            if (files != null) {
                for (File themeFolder : files) {
                    if (themeFolder.isDirectory()) {
                        try {
                            list.add(readTheme(themeFolder, ThemeOrigin.BUILTIN));
                        } catch (Exception e) {
                            logger.warn("Failed to read theme from " + themeFolder, e);
                        }
                    }
                }
            }
        }
        return list;
    }

    private Theme readTheme(File folder, ThemeOrigin themeOrigin) throws IOException {
        Theme theme = JSON.parseFile(new File(folder, "theme.json"), Theme.class);
        // The folder name becomes the id and the enum constant name (BUILTIN, USER or PLUGIN)
        // becomes the origin, replacing whatever the JSON held.
        theme.id = folder.getName();
        theme.origin = themeOrigin.toString();
        return theme;
    }

    private Theme readTheme(File folder, ThemeOrigin themeOrigin, String pluginId) throws IOException {
        Theme theme = readTheme(folder, themeOrigin);
        theme.pluginId = pluginId;
        return theme;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.themes");
}
