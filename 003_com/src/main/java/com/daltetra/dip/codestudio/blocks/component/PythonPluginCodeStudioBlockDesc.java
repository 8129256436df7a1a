/*
 * Holds a plugin code studio block's descriptor as parsed from its JSON file by the service's
 * load: display flags, parameter definitions, per-key open-file settings and restart scripts.
 */
package com.daltetra.dip.codestudio.blocks.component;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PythonPluginCodeStudioBlockDesc {

    public static class PythonPluginCodeStudioBlockOpenFileConf {
        public String openFileURL;
        public String openFileScript;
    }

    @JSON.FileTransient
    public String id;
    public DkuComponentMetadata meta;
    public String longDescription;

    /**
     * These flags are boxed, so they may be null, and getBlockType copies them into the block type
     * unchanged.
     */
    public Boolean isUnique;
    public Boolean isLocked;
    public Boolean isAdvanced;
    public int uiDisplayPriority;
    public String aiAssistant;

    /**
     * The collections start empty, but validate still null-checks params before it checks them.
     */
    public List<ParamDesc> params = new ArrayList<>();

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;

    public Map<String, PythonPluginCodeStudioBlockOpenFileConf> openFileConfs = new HashMap<>();

    public Map<String, String> restartScript = new HashMap<>();

}
