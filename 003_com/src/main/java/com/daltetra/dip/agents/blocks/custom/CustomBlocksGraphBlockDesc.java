/*
 * Descriptor of a plugin-provided blocks-graph block, parsed from JSON by
 * CustomBlocksGraphBlocksService. It carries display metadata, a Python class name, parameter
 * settings and parameter definitions.
 */
package com.daltetra.dip.agents.blocks.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class CustomBlocksGraphBlockDesc {
    /**
     * After parsing, the loader overwrites this with the computed element type.
     */
    @JSON.FileTransient
    public String id;
    
    public DkuComponentMetadataWithCategory meta;
    
    public String pyClazzName;

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
    
    public CustomBlocksGraphBlockDesc(String id, DkuComponentMetadataWithCategory meta) {
        this.id = id;
        this.meta = meta;
    }
    
    /**
     * Defaults to empty, but a parsed file can still leave it null, so readers check for null.
     */
    public List<ParamDesc> params = new ArrayList<>();
}
