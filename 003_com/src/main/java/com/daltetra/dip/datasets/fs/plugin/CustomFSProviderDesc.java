/*
 * Describes a custom filesystem provider: its metadata, parameter descriptors and the template,
 * module and Python setup used for its parameters; id is annotated JSON.FileTransient.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class CustomFSProviderDesc {
    @JSON.FileTransient
    public String id;
    public DkuComponentMetadata meta;
    public List<ParamDesc> params = new ArrayList<>();
    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
}
