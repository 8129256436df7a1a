/*
 * Display value kinds: regular, empty or missing, or unreadable.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentHistoryDisplayValueKind {
    REGULAR,
    EMPTY_OR_MISSING,
    UNREADABLE
}
