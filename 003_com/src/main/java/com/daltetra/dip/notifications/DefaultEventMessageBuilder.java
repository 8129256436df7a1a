/*
 * Renders an event as a string for notifications. Events that can describe themselves use their
 * own text, built with the formatter registered for the requested markup, and anything else is
 * serialized as JSON. The formatter service is fetched from the Spring context on each call, so
 * the class can be built with new but needs a running context.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.MarkupFormattersService;
import com.daltetra.dip.server.notifications.backend.EventWithHumanReadableString;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.utils.JSON;

public class DefaultEventMessageBuilder {

    public String build(DSSEvent event, Markup markup) {
        MarkupFormattersService markupFormattersService = SpringUtils.getBean(MarkupFormattersService.class);
        MarkupFormatter links = markupFormattersService.getMarkupFormatter(markup);
        // TimelineItemEvent is tested first, so an event that is also an
        // EventWithHumanReadableString gets the timeline rendering.
        if (event instanceof TimelineItemEvent) {
            TimelineItemEvent ti = (TimelineItemEvent) event;
            return ti.toHumanReadableString(links);
        } else if (event instanceof EventWithHumanReadableString) {
            EventWithHumanReadableString ee = (EventWithHumanReadableString) event;
            return ee.toHumanReadableString(links);
        } else {
            // Fallback for all other events: their JSON form, with the formatter left unused.
            return JSON.json(event);
        }
    }
}
