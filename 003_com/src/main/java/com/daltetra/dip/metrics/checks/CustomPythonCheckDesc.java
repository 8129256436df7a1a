/*
 * Plain data description of a custom Python check: component metadata, parameter settings, and a
 * list of parameter descriptors that starts empty rather than null.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class CustomPythonCheckDesc {

    @JSON.FileTransient
    public String id;

    public DkuComponentMetadata meta;
    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
    public List<ParamDesc> params = new ArrayList<ParamDesc>();

}
