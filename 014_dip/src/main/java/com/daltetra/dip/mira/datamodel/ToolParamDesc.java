package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ToolParamDesc extends ParamDesc {
    /**
     * Changing this makes instances written with Java serialization under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    public ToolParamDesc() {
        super();
    }

    public ToolParamDesc(String name, Type t) {
        super(name, t);
    }

    /**
     * Defaults to true, so every parameter is considered for inference unless a caller clears it.
     */
    public boolean eligibleForInference = true;  // i.e. a connection candidate can be inferred for this param

    public String section;  // a parameter can be grouped using 'section' name

    public String icon;  // for MEMORY is the Daltetra app icon name. E.G. fa-folder-open-o
                         // for ASK_FOR_CONFIRMATION I will use this icon for the confirmation operation button
}
