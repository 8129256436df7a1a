/*
 * One field change prepared for display: its path and label, plus display values before and after,
 * each with its kind.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public class AgentHistoryFieldChange {
    public String fieldPath;
    public String fieldLabel;
    public AgentHistoryDisplayValue previousDisplayValue;
    public AgentHistoryDisplayValue newDisplayValue;
}
