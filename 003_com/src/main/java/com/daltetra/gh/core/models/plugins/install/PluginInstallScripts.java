/*
 * Holds a plugin's install scripts in one list per lifecycle stage: pre-install, install,
 * post-install and uninstall, each starting empty.
 */
package com.daltetra.gh.core.models.plugins.install;

import java.util.ArrayList;
import java.util.List;

public class PluginInstallScripts {
    public List<PluginInstallScript> preinstall = new ArrayList<>();
    public List<PluginInstallScript> install = new ArrayList<>();
    public List<PluginInstallScript> postinstall = new ArrayList<>();
    public List<PluginInstallScript> uninstall = new ArrayList<>();

}
