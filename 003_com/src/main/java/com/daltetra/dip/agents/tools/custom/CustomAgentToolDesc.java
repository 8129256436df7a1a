/*
 * Holds a plugin agent tool's descriptor as parsed from its JSON file: category metadata, a list
 * of parameter definitions, and the paramsTemplate, paramsModule and paramsPythonSetup strings.
 */
package com.daltetra.dip.agents.tools.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

/* Stored desc */
public class CustomAgentToolDesc {

    /**
     * CustomAgentToolsService.load overwrites this with the element type right after parsing, so
     * the value kept never comes from the file.
     */
    @JSON.FileTransient
    public String id;

    public DkuComponentMetadataWithCategory meta;

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
    public List<ParamDesc> params;

    public CustomAgentToolDesc(String id, DkuComponentMetadataWithCategory meta) {
        this.id = id;
        this.meta = meta;
        // Starts as an empty list, but LoadedCustomAgentTool.getParams still treats null as empty.
        this.params = new ArrayList<>();
    }
}
