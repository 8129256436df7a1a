/*
 * Groups display field changes under an optional category and label. changes starts as an empty
 * list, not null.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
@PartOfPublicAPI
public class AgentHistoryFieldChangeGroup {
    @UINullable
    public AgentHistoryFieldCategory category;
    @UINullable
    public String label;
    public List<AgentHistoryFieldChange> changes = new ArrayList<>();
}
