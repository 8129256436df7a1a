/*
 * Maps event type names to event classes and installs a Gson deserializer that turns JSON of the
 * form {"type": ..., "event": {...}} into a Notification. The built-in registrations and the
 * adapter are set up in the static initializer, so they exist once the class is initialized;
 * loadClass triggers that. register can add more types later, and the deserializer looks up the
 * map at parse time, so later registrations are honoured.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.server.notifications.frontend.BroadcastEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.LogEvent;
import com.daltetra.dip.server.notifications.frontend.PingEvent;
import com.daltetra.dip.server.notifications.frontend.TimeoutableTaskKeepAlive;
import com.daltetra.dip.server.notifications.frontend.UIIdleStateChangedEvent;
import com.daltetra.dip.server.notifications.frontend.UIStateChangedEvent;
import com.daltetra.dip.server.notifications.frontend.WatchListChangedEvent;
import com.daltetra.dip.util.GPUMonitoringService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EventRegistry {
    /**
     * Plain HashMap: registering a name twice replaces the earlier class.
     */
    private static Map<String, Class<? extends DSSEvent>> map = new HashMap<>();

    static {
        register("ping", PingEvent.class);
        register("ui-broadcast", BroadcastEvent.class);
        register("ui-state-changed", UIStateChangedEvent.class);
        register("ui-idle-state-changed", UIIdleStateChangedEvent.class);
        register("watch-list-changed", WatchListChangedEvent.class);
        register("cobuild-frontend-update", CobuildFrontendUpdateEvent.class);
        register("log-event", LogEvent.class);
        register("timeoutable-task-keepalive", TimeoutableTaskKeepAlive.class);
        register("gpu-monitoring-start", GPUMonitoringService.GpuStatsStartEvent.class);

        // The deserializer reads "type" to pick the class, deserializes the "event" member as that
        // class and wraps the result with Notification.of. A missing "type" raises
        // RuntimeException, and an unknown type raises IllegalArgumentException from
        // getClassForType.
        JSON.registerAdapter(Notification.class, new JsonDeserializer<Notification>() {
            @Override
            public Notification deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                if (jsonObj.has("type")) {
                    Class<? extends DSSEvent> clazz = getClassForType(jsonObj.getAsJsonPrimitive("type").getAsString());
                    DSSEvent evt = jsonDeserializationContext.deserialize(jsonObj.get("event"), clazz);
                    return Notification.of(evt);
                } else {
                    throw new RuntimeException("Unable to deserialize invalid event.");
                }
            }
        });
    }

    public static void register(String type, Class<? extends DSSEvent> eventClass) {
        map.put(type, eventClass);
    }

    /**
     * Throws instead of returning null, so callers never get a null class.
     */
    public static Class<? extends DSSEvent> getClassForType(String type) {
        Class<? extends DSSEvent> clazz = map.get(type);
        if (clazz == null) {
            throw new IllegalArgumentException("The event type " + type + " doesn't exist.");
        }
        return clazz;
    }

    /**
     * Lets callers test a type name before deserializing, so they can avoid the exception thrown
     * by getClassForType.
     */
    public static boolean canBeDeserialized(String type) {
        return map.containsKey(type);
    }

    /**
     * Forces class loading so that the static registrations run
     */
    public static void loadClass() { }
}
