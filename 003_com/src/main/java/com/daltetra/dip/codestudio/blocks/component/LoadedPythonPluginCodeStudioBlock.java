/*
 * Wraps a Code Studio block descriptor with its id, owning plugin id and type string, and exposes
 * the descriptor's parameters and Python setup file name.
 */
package com.daltetra.dip.codestudio.blocks.component;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

import java.util.List;

/**
 * A LoadedPythonPluginCodeStudioBlock is a container for the Python-side definition of the Code Studio Block.
 */
public class LoadedPythonPluginCodeStudioBlock extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
    public final PythonPluginCodeStudioBlockDesc desc;
    /**
     * getType returns this constructor argument, not a value from desc.
     */
    public final String elementType;

    public LoadedPythonPluginCodeStudioBlock(String id, String ownerPluginId, String elementType, PythonPluginCodeStudioBlockDesc desc) {
        super(id, ownerPluginId);
        this.desc = desc;
        this.elementType = elementType;
    }

    @Override
    public String getType() {
        return elementType;
    }

    /**
     * Reads desc on each call, so desc must not be null.
     */
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    /**
     * Returns desc.params itself, not a copy.
     */
    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }
}
