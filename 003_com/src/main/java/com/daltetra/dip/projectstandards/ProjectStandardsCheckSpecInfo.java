package com.daltetra.dip.projectstandards;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/** Provider-side metadata describing a check specification. */
@UIModel
@PartOfPublicAPI
public class ProjectStandardsCheckSpecInfo {
    /** The type of check, typically the ID of a builtin check,
     * the name of a custom check, or the ID of a plugin check */
    public String elementType;
    /** The user friendly label for this check */
    public String label;
    /** The description to be shown in the configuration UI */
    public String description;

    /**
     * No default, so it is null unless set.
     */
    public String ownerPluginId;

    /** Tags to describe the check */
    public List<String> tags = new ArrayList<>();
    /** Configuration parameters */
    public List<ParamDesc> parameters;
}
