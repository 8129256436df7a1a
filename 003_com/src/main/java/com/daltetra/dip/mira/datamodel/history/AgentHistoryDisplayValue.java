/*
 * A display text paired with a kind that says how to present it.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public class AgentHistoryDisplayValue {
    public String text;
    public AgentHistoryDisplayValueKind kind;
}
