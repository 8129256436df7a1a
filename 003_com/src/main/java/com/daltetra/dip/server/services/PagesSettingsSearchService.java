/*
 * Builds the list of settings pages offered to search. refreshSettingsFile loads the base entries
 * from navigation/index.json and then appends one entry per plugin in the plugin store state list.
 * The label, URL, breadcrumb path and required permission are chosen by whether the plugin is in
 * the store, installed, or a development plugin. list returns whatever the last refresh built, so
 * refreshSettingsFile must run first; until then settingsFile is null and list throws
 * NullPointerException.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsSearchService {

    @Autowired
    private PluginStoreService pluginStoreService;

    public static class PageSettings {
        public String label;
        public String url;
        public String path;
        public String scope;
        public String permission;

        public PageSettings(String label, String url, String path, String scope) {
            this(label, url, path, scope, null);
        }
        
        public PageSettings(String label, String url, String path, String scope, String permission) {
            this.label = label;
            this.url = url;
            this.path = path;
            this.scope = scope;
            this.permission = permission;
        }
    }

    public static class PageSettingsFile {
        public List<PageSettings> pages;
    }

    private PageSettingsFile settingsFile;

    public void refreshSettingsFile() throws IOException {
        // Re-parsing the file replaces the whole previous list, so repeated refreshes do not pile
        // up duplicate plugin entries.
        settingsFile = JSON.parseFile(DKUApp.getResourceFile("navigation/index.json"), PageSettingsFile.class);
        PluginStoreService.PluginsStateList stateList = pluginStoreService.getStateListNoCheck();
        for (PluginStoreService.PluginStateInfo plugin : stateList.plugins) {
            String url = String.format("/plugins/%s/summary/", plugin.id);
            String path = "Plugins > Installed";
            String label = plugin.id;
            String permission = null;
            // Cases: in store and not installed uses the store label with URL
            // /plugins-explore/store/<id> under Plugins > Store. In store and installed uses the
            // store label but keeps the installed summary URL. Neither in store nor installed
            // keeps the id as label. Installed only uses the installed label, and a DEV origin
            // switches to the development URL with the user.mayDevelopPlugins permission.
            if (plugin.inStore || !plugin.installed) {
                if (plugin.inStore) {
                    label = plugin.storeDesc.meta.label;
                    if (!plugin.installed) {
                        url = "/plugins-explore/store/" + plugin.id;
                        path = "Plugins > Store";
                    }
                }
            } else {
                label = plugin.installedDesc.desc.meta.label;
                if (plugin.installedDesc.origin == InstalledPluginDesc.PluginOrigin.DEV) {
                    url = String.format("/plugins/development/%s/definition/", plugin.id);
                    path = "Plugins > Development";
                    permission = "user.mayDevelopPlugins";
                }
            }
            // Every plugin entry gets the " plugin" suffix and the Instance scope. For example, a
            // DEV plugin with id foo and label Foo becomes "Foo plugin" at
            // /plugins/development/foo/definition/.
            settingsFile.pages.add(new PageSettings(label + " plugin", url, path, "Instance", permission));
        }
    }
    
    /**
     * The service's own list is returned, so changes a caller makes to it persist until the next
     * refresh.
     */
    public List<PageSettings> list() {
        return settingsFile.pages;
    }
}
