/*
 * Base of partitioning dimensions: a named axis that turns an id into one DimensionValue or a
 * pattern into many, with equality left to each subclass. registerJsonAdapter installs three Gson
 * adapters in the shared JSON registry. One covers the abstract Dimension type and dispatches on
 * the JSON "type" field, and two handle the concrete TimeDimension and ExactValueDimension types
 * directly. Only these two concrete kinds can be read or written. The registration must happen
 * before any Dimension is converted.
 */
package com.daltetra.dip.partitioning;

import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;

public abstract class Dimension {

    protected String name;

    public Dimension(String name) {
        // Guava's checkNotNull throws NullPointerException for a null name, so every dimension has
        // a name.
        this.name = Preconditions.checkNotNull(name);
    }

    public String getName() {
        return name;
    }

    public abstract String getType();

    public abstract DimensionValue getValueFromId(String id);

    public abstract List<DimensionValue> getValuesFromPattern(String pattern);

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();


    public static void registerJsonAdapter() {

        // The polymorphic adapter uses the "type" discriminator to choose a subclass: "time" goes
        // to TimeDimension and "value" to ExactValueDimension. Any other string throws
        // IllegalArgumentException. A missing "type" key makes json.get return null, so
        // getAsString throws a NullPointerException.
        JSON.registerAdapter(Dimension.class, new JSON.Adapter<Dimension>(){

            @Override
            public Dimension deserialize(JsonElement elt, Type type, JsonDeserializationContext ctx) {
                JsonObject json = elt.getAsJsonObject();

                String dtype = json.get("type").getAsString();
                switch (dtype) {
                    case "time":
                        return TimeDimension.deserialize(json);
                    case "value":
                        return ExactValueDimension.deserialize(json);
                    default:
                        throw new IllegalArgumentException("Unhandled dimension type : " + dtype);
                }
            }

            @Override
            public JsonElement serialize(Dimension dimension, Type type, JsonSerializationContext ctx) {
                JsonObject json;

                // On the write side, the choice is made by runtime class rather than by getType,
                // so a subclass of either class is serialized by its parent's static serializer.
                if (dimension instanceof TimeDimension) {
                    json = TimeDimension.serialize((TimeDimension) dimension);
                } else if (dimension instanceof ExactValueDimension) {
                    json = ExactValueDimension.serialize((ExactValueDimension) dimension);
                } else {
                    throw new IllegalArgumentException("Unhandled dimension type : " + dimension.getClass().getCanonicalName());
                }

                // The type is added after the subclass fills its fields, and addProperty
                // overwrites any "type" key already present. A round trip only works if getType
                // returns "time" or "value" to match the read-side switch.
                json.addProperty("type", dimension.getType());
                return json;
            }
        });

        JSON.registerAdapter(TimeDimension.class, new JSON.Adapter<TimeDimension>(){

            @Override
            public TimeDimension deserialize(JsonElement elt, Type type, JsonDeserializationContext ctx) {
                JsonObject json = elt.getAsJsonObject();
                String dtype = json.get("type").getAsString();
                // This typed adapter applies when TimeDimension is requested explicitly. It still
                // checks the discriminator, so JSON for a value dimension is rejected instead of
                // being misparsed.
                if (dtype.equals("time")) {
                    return TimeDimension.deserialize(json);
                } else {
                    throw new IllegalArgumentException("Unexpected dimension type : " + dtype + " instead of " + "time");
                }
            }

            @Override
            public JsonElement serialize(TimeDimension dimension, Type type, JsonSerializationContext ctx) {
                JsonObject json = TimeDimension.serialize(dimension);

                json.addProperty("type", dimension.getType());
                return json;
            }
        });

        JSON.registerAdapter(ExactValueDimension.class, new JSON.Adapter<ExactValueDimension>(){

            @Override
            public ExactValueDimension deserialize(JsonElement elt, Type type, JsonDeserializationContext ctx) {
                JsonObject json = elt.getAsJsonObject();
                String dtype = json.get("type").getAsString();
                // The same guard as the time adapter, but it accepts only "value".
                if (dtype.equals("value")) {
                    return ExactValueDimension.deserialize(json);
                } else {
                    throw new IllegalArgumentException("Unexpected dimension type : " + dtype + " instead of " + "value");
                }
            }

            @Override
            public JsonElement serialize(ExactValueDimension dimension, Type type, JsonSerializationContext ctx) {
                JsonObject json = ExactValueDimension.serialize(dimension);

                json.addProperty("type", dimension.getType());
                return json;
            }
        });
    }
}
