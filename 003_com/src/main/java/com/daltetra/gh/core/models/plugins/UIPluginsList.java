/*
 * UI wrapper for a list of plugin states.
 */
package com.daltetra.gh.core.models.plugins;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIPluginsList {

    public List<PluginStateInfo> plugins = new ArrayList<>();

    public UIPluginsList() {
    }

    public static UIPluginsList build(@Nullable List<PluginStateInfo> plugins) {
        UIPluginsList uiPluginsList = new UIPluginsList();
        if (plugins != null) {
            // Copies the given list so the wrapper owns its own list; null leaves the empty
            // default in place.
            uiPluginsList.plugins = new ArrayList<>(plugins);
        }
        return uiPluginsList;
    }
}
