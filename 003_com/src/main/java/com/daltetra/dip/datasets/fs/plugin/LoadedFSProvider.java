/*
 * Wraps a loaded filesystem-provider descriptor of type Desc with its provider type, id and owning
 * plugin id, and exposes them through the accessors of AbstractElementLoadedDesc.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;

import java.util.List;

public class LoadedFSProvider<Desc extends CustomFSProviderDesc> extends AbstractElementLoadedDesc {
    public Desc desc;
    public String fsProviderType;

    /**
     * Package-private, and the super call takes id before ownerPluginId, the reverse of this
     * constructor's parameter order.
     */
    LoadedFSProvider(String fsProviderType, String ownerPluginId, String id, Desc desc) {
        super(id, ownerPluginId);
        this.fsProviderType = fsProviderType;
        this.desc = desc;
    }

    public Desc getDesc() {
        return desc;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getOwnerPluginId() {
        return ownerPluginId;
    }

    @Override
    public String getType() {
        return fsProviderType;
    }

    /**
     * Reads straight through desc, so desc must be non-null.
     */
    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }
}
