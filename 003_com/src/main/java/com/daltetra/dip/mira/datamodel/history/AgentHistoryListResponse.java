/*
 * A page of history events, with hasMore and nextBeforeEventId for the following page and a
 * nullable anchorEntryFound flag.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class AgentHistoryListResponse {
    public List<AgentHistoryEvent> events = new ArrayList<>();
    public boolean hasMore;
    @UINullable
    public String nextBeforeEventId;
    @UINullable
    public Boolean anchorEntryFound;
}
