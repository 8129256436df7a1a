/*
 * Holds a parameter set's definition: metadata, Python setup file name, two flags that default to
 * false, and two parameter lists that start empty rather than null.
 */
package com.daltetra.dip.plugins.presets;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class ParameterSetDesc {

    @JSON.FileTransient
    public String id;

    public ParameterSetMeta meta;
    public String paramsPythonSetup;
    public boolean defaultDefinableInline = false;
    public boolean defaultDefinableAtProjectLevel = false;
    public List<ParamDesc> pluginParams = new ArrayList<>();
    public List<ParamDesc> params = new ArrayList<>();

    /**
     * Adds a plural label to the shared component metadata.
     */
    public static class ParameterSetMeta extends DkuComponentMetadata{
        public String pluralLabel;
    }
}
