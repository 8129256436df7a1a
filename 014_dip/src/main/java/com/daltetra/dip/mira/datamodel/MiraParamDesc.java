/*
 * Agent dynamic field description: ParamDesc plus default display flags for header, facet list and
 * inventory views, a UI section and an icon.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class MiraParamDesc extends ParamDesc {
    public boolean defaultDisplayInAgentHeader;
    public boolean defaultDisplayInFacetList;
    public boolean defaultDisplayInInventoryListView;
    public boolean defaultDisplayInInventoryCardView;
    public String section;
    public String icon;
}
