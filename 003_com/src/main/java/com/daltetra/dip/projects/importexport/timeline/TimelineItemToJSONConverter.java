/*
 * Converts timeline items to and from single-line JSON, so each item can take one line of a text
 * file. Before serializing, EscapedTimelineItem copies an item with newlines replaced by a marker
 * in user, objectId and top-level string values of details. Enums are stored by name. Reading
 * parses into that same shape, then restores newlines and looks up the enums by name.
 */
package com.daltetra.dip.projects.importexport.timeline;

import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class TimelineItemToJSONConverter {

    /**
     * Only "\n" is replaced. A "\r" stays as it is, so "a\r\nb" becomes "a\r_lbrk_b".
     */
    private static final String LINE_BREAK = "\n";
    private static final String ESCAPED_LINE_BREAK = "_lbrk_";

    public String convertToJSON(TimelineItem timelineItem) {
        return JSON.json(new EscapedTimelineItem(timelineItem));
    }

    /**
     * Package-private; used by the JSON timeline importer for each line it reads.
     */
    TimelineItem convertFromJSON(String timelineItemAsJSON) {
        return toTimelineItem(JSON.parse(timelineItemAsJSON, EscapedTimelineItem.class));
    }

    private TimelineItem toTimelineItem(EscapedTimelineItem escapedTimelineItem) {
        RestoreJsonObject converter = new RestoreJsonObject();
        TimelineItem result = new TimelineItem();
        result.user = converter.restoreLineBreaks(escapedTimelineItem.user);
        // valueOf throws IllegalArgumentException if the stored name matches no constant, so such
        // a line fails the whole import.
        result.action = TaggableObjectChangedEvent.ActionType.valueOf(escapedTimelineItem.action);
        // The project key is copied without line break restoring, unlike user and objectId.
        result.projectKey = escapedTimelineItem.projectKey;
        result.objectType = ITaggingService.TaggableType.valueOf(escapedTimelineItem.objectType);
        result.objectId = converter.restoreLineBreaks(escapedTimelineItem.objectId);
        result.details = converter.convert(escapedTimelineItem.details);
        result.time = escapedTimelineItem.time;
        return result;
    }

    private class EscapedTimelineItem {
        private final String user;
        private final String action;
        private final String projectKey;
        private final String objectType;
        private final String objectId;
        private final JsonObject details;
        private final long time;

        private EscapedTimelineItem(TimelineItem timelineItem) {
            EscapeJsonObject converter = new EscapeJsonObject();
            user = converter.escapeLineBreaks(timelineItem.user);
            // Enum names are stored as strings, so the action and object type must not be null.
            action = timelineItem.action.name();
            projectKey = timelineItem.projectKey;
            objectType = timelineItem.objectType.name();
            objectId = converter.escapeLineBreaks(timelineItem.objectId);
            details = converter.convert(timelineItem.details);
            time = timelineItem.time;
        }
    }

    private abstract class JsonObjectConverter {

        /**
         * Builds a new object and leaves the input unchanged. Only string values directly under
         * the top level are converted. For example, {"a":"x\ny","n":3,"o":{"b":"p\nq"}} escapes to
         * {"a":"x_lbrk_y","n":3,"o":{"b":"p\nq"}}. The nested object is kept as is, not copied.
         */
        JsonObject convert(JsonObject jsonObject) {
            JsonObject escapedJsonObject = new JsonObject();
            for(Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                escapedJsonObject.add(entry.getKey(), convertElement(entry.getValue()));
            }
            return escapedJsonObject;
        }

        private JsonElement convertElement(JsonElement fieldToProcess) {
            // Numbers, booleans, nulls, arrays and objects are returned as the same element.
            if (fieldToProcess.isJsonPrimitive() && fieldToProcess.getAsJsonPrimitive().isString()) {
                return new JsonPrimitive(convertValue(fieldToProcess.getAsString()));
            }
            return fieldToProcess;
        }

        abstract String convertValue(String value);
    }

    private class EscapeJsonObject extends JsonObjectConverter {

        @Override
        String convertValue(String value) {
            return escapeLineBreaks(value);
        }

        private String escapeLineBreaks(String fieldToEscape) {
            return fieldToEscape.replace(LINE_BREAK, ESCAPED_LINE_BREAK);
        }
    }

    private class RestoreJsonObject extends JsonObjectConverter {

        @Override
        String convertValue(String value) {
            return restoreLineBreaks(value);
        }

        private String restoreLineBreaks(String fieldToRestore) {
            return fieldToRestore.replace(ESCAPED_LINE_BREAK, LINE_BREAK);
        }
    }
}
