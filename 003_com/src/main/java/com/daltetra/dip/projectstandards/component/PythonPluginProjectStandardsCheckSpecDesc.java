/*
 * Holds the fields of a plugin's Project Standards check spec, as filled by parsing its JSON file.
 * The id field carries the JSON.FileTransient marker, and tags are the values that checks can be
 * filtered on.
 */
package com.daltetra.dip.projectstandards.component;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class PythonPluginProjectStandardsCheckSpecDesc {

    @JSON.FileTransient
    public String id;

    public DkuComponentMetadata meta;

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;

    // Tags to filter checks on.
    public List<String> tags = new ArrayList<>();

    public List<ParamDesc> params = new ArrayList<>();
}
