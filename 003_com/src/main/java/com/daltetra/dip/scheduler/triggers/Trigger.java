/*
 * Holds one scheduler trigger's settings, set through chainable `with` setters that return the
 * same instance, and registers a Gson adapter that converts it to and from JSON. The concrete
 * class of the trigger's parameters is not fixed: both directions ask
 * `TriggerRegistry.getMeta(trigger)` for it. That lookup receives the trigger itself, so
 * deserialization assigns `type` before it reads `params`.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class Trigger {
    public String id;
    public String type;
    public String name;
    public String description;
    public int delay;
    public boolean active;
    public GraceDelaySettings graceDelaySettings;

    public TriggerParams params;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getDelay() {
        return delay;
    }

    public GraceDelaySettings getGraceDelaySettings() {
        if (graceDelaySettings == null) {
            // When no settings are stored, a new default object is built on each call and is not
            // kept. Its first value is half the delay, with the delay raised to at least 1 and
            // divided as an integer. For example, delay 9 gives 4, and delay 0 gives 1 / 2 = 0.
            return new GraceDelaySettings(Math.max(1, getDelay()) / 2, false);
        } else {
            return graceDelaySettings;
        }
    }

    public boolean isActive() {
        return active;
    }

    public TriggerParams getParams() {
        return params;
    }

    public <T extends TriggerParams> T getParamsAs(Class<T> clazz) {
        // Throws `ClassCastException` if the stored params are not of the requested class. A null
        // params value is returned as null.
        return clazz.cast(params);
    }

    public Trigger withId(String id) {
        this.id = id;
        return this;
    }

    public Trigger withType(String type) {
        this.type = type;
        return this;
    }

    public Trigger withName(String name) {
        this.name = name;
        return this;
    }

    public Trigger withDescription(String description) {
        this.description = description;
        return this;
    }

    public Trigger withDelay(int delay) {
        this.delay = delay;
        return this;
    }

    /**
     * Sets the grace delay settings of this trigger.
     * @see GraceDelaySettings
     */
    public Trigger withGraceDelaySettings(GraceDelaySettings graceDelaySettings) {
        this.graceDelaySettings = graceDelaySettings;
        return this;
    }

    public Trigger withActive(boolean active) {
        this.active = active;
        return this;
    }

    public Trigger withParams(TriggerParams params) {
        this.params = params;
        return this;
    }

    public void notifyUpdate() {
        // Params must be set first, because this call is forwarded to them without a null check.
        params.notifyUpdate();
    }

    public static void registerAdapter() {
        JSON.registerAdapter(Trigger.class, new JSON.Adapter<Trigger>() {

            public Trigger deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                JsonObject jsonObj = json.getAsJsonObject();
                Trigger trigger = new Trigger();

                JsonElement jsonId = jsonObj.get("id");
                if (jsonId != null && !jsonId.isJsonNull())
                    trigger = trigger.withId(jsonId.getAsString());

                // `type` is read with no presence check, so it is mandatory in the input. It must
                // also be set before `params` below, which look up their class through the
                // trigger.
                trigger = trigger.withType(jsonObj.get("type").getAsString());

                JsonElement jsonName = jsonObj.get("name");
                if (jsonName != null && !jsonName.isJsonNull())
                    trigger = trigger.withName(jsonName.getAsString());

                JsonElement jsonDescription = jsonObj.get("description");
                if (jsonDescription != null && !jsonDescription.isJsonNull())
                    trigger = trigger.withDescription(jsonDescription.getAsString());

                JsonElement jsonDelay = jsonObj.get("delay");
                // Unlike the string fields, `delay` and `active` are only checked for absence. If
                // missing, they keep the defaults 0 and false.
                if (jsonDelay != null)
                    trigger = trigger.withDelay(jsonDelay.getAsInt());

                JsonElement jsonActive = jsonObj.get("active");
                if (jsonActive != null)
                    trigger = trigger.withActive(jsonActive.getAsBoolean());

                JsonElement jsonParams = jsonObj.get("params");
                if (jsonParams != null) {
                    // The params class comes from the registry entry for the type set above. A
                    // missing `params` field leaves `params` null.
                    trigger = trigger.withParams(ctx.<TriggerParams> deserialize(jsonParams, TriggerRegistry.getMeta(trigger).paramsClass()));
                }
                JsonElement jsonGraceDelaySettings = jsonObj.get("graceDelaySettings");
                if (jsonGraceDelaySettings != null)
                    trigger = trigger.withGraceDelaySettings(ctx.<GraceDelaySettings> deserialize(jsonGraceDelaySettings, GraceDelaySettings.class));
                return trigger;
            }

            @Override
            public JsonElement serialize(Trigger trigger, Type type, JsonSerializationContext ctx) {
                JsonObject jsonObj = new JsonObject();

                // String getters may return null. Gson then writes a JSON null, which the
                // deserializer skips for `id`, `name` and `description`.
                jsonObj.addProperty("id", trigger.getId());
                jsonObj.addProperty("type", trigger.getType());
                jsonObj.addProperty("name", trigger.getName());
                jsonObj.addProperty("delay", trigger.getDelay());
                jsonObj.addProperty("description", trigger.getDescription());
                jsonObj.addProperty("active", trigger.isActive());
                if (trigger.getParams() != null)
                    jsonObj.add("params", ctx.serialize(trigger.getParams(), TriggerRegistry.getMeta(trigger).paramsClass()));
                // The field is tested directly rather than through the getter, so computed default
                // grace settings are never written out. A trigger without stored settings
                // therefore reads back without them and keeps its delay-based default.
                if (trigger.graceDelaySettings != null)
                    jsonObj.add("graceDelaySettings", ctx.serialize(trigger.getGraceDelaySettings(), GraceDelaySettings.class));

                return jsonObj;
            }
        });
    }
}
