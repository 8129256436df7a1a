/*
 * Base for wrappers around a loaded provider description; getType reads fsProviderType from that
 * loaded entry.
 */
package com.daltetra.dip.datasets.fs.plugin;

public abstract class CustomLoadedFSProvider<LoadedDesc extends LoadedFSProvider<? extends CustomFSProviderDesc>> {
    protected LoadedDesc loaded;

    public CustomLoadedFSProvider(LoadedDesc loaded) {
        this.loaded = loaded;
    }

    public String getType() {
        return loaded.fsProviderType;
    }
}
