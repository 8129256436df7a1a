/*
 * Holds the criteria for listing agent history: an optional time range, event types, triggers, an
 * updater selection and a field query. getLoggableIdentifiers reports only the criteria that are
 * set, in a fixed order. getFormattedLoggableIdentifier shortens that report's string form to 96
 * characters.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@UIModel
public class AgentHistoryListFilter implements LoggableAPIResource {
    @UIData
    public static final int MAX_FIELD_QUERY_LENGTH = 256;
    private static final int MAX_LOGGABLE_IDENTIFIER_LENGTH = 96;

    @UINullable
    public Long fromTimestamp;
    @UINullable
    public Long toTimestamp;

    public List<AgentHistoryEventType> eventTypes = new ArrayList<>();

    public List<AgentHistoryTrigger> triggers = new ArrayList<>();

    /**
     * When true, the logged identifiers show this flag and leave out updaterLogin even if it is
     * set.
     */
    public boolean scheduledScanWithoutUpdaterLogin;
    @UINullable
    public String updaterLogin;

    @UINullable
    public String fieldQuery;

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // LinkedHashMap keeps insertion order, so entries always appear as from, to, types,
        // triggers, updater, field. Null or empty criteria are skipped, so with nothing set the
        // map is empty.
        Map<String, Object> identifiers = new LinkedHashMap<>();
        if (fromTimestamp != null)
            identifiers.put("from", fromTimestamp);
        if (toTimestamp != null)
            identifiers.put("to", toTimestamp);
        if (eventTypes != null && !eventTypes.isEmpty())
            identifiers.put("types", eventTypes);
        if (triggers != null && !triggers.isEmpty())
            identifiers.put("triggers", triggers);
        if (scheduledScanWithoutUpdaterLogin)
            identifiers.put("scheduledScanWithoutUpdaterLogin", true);
        else if (updaterLogin != null)
            identifiers.put("updater", updaterLogin);
        // A blank query, such as only spaces, counts as unset.
        if (StringUtils.isNotBlank(fieldQuery))
            identifiers.put("field", fieldQuery);
        return identifiers;
    }

    @Override
    public String getFormattedLoggableIdentifier() {
        // abbreviate caps the map's string form at 96 characters and ends it with an ellipsis when
        // cut. A short form such as {from=1, to=2} passes through unchanged.
        return StringUtils.abbreviate(getLoggableIdentifiers().toString(), MAX_LOGGABLE_IDENTIFIER_LENGTH);
    }
}
