/*
 * Wraps an ExpositionDesc with its exposition type, id and owner plugin id, passing id and owner
 * to the superclass, and answers the loaded-element queries by reading fields of that desc.
 */
package com.daltetra.dip.exposition.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;
import com.daltetra.dip.exposition.ExpositionDesc;

import java.util.List;

public class LoadedExposition extends AbstractElementLoadedDesc implements ICustomJavaElementLoadedDesc {
    public final ExpositionDesc desc;
    public final String expositionType;

    /**
     * Package-private, so instances can be built only from this package.
     */
    LoadedExposition(String expositionType, String ownerPluginId, String id, ExpositionDesc desc) {
        super(id, ownerPluginId);
        this.expositionType = expositionType;
        this.desc = desc;
    }

    public ExpositionDesc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return expositionType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Hands back the desc's own list rather than a copy.
        return desc.params;
    }
}
