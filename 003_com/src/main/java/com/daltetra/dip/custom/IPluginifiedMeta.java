/*
 * Gives the loaded descriptor of the plugin element behind an object.
 */
package com.daltetra.dip.custom;

public interface IPluginifiedMeta {
    public IElementLoadedDesc getLoadedDesc();
}
