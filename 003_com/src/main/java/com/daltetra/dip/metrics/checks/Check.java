/*
 * Base for data-quality checks, carrying metadata, builder-style setters and a Gson adapter that
 * picks the concrete class from the "type" field. Ids and display names fall back to a
 * subclass-provided legacy id when blank. registerJsonAdapters installs the adapter in JSON so
 * that Check values are read and written through it.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

public abstract class Check extends DataQualityRule {
    /**
     * Ordinary check types resolve through this polymorphic mapping; Python types are routed
     * separately by the adapter below.
     */
    @PolyJSON({
        @Mapping(value=MetricInNumericRangeCheck.class, type="numericRange"),
        @Mapping(value=MetricInValueSetCheck.class, type="valueSet"),
        @Mapping(value=ExternalCheck.class, type="external")})
    public static abstract class AbstractPolyJsonableCheck extends Check {
    }

    public CheckMetadata meta = new CheckMetadata();

    public CheckMetadata getMeta() {
        return meta;
    }

    /**
     * Each setter returns this so calls can be chained.
     */
    public Check withType(String type) {
        this.type = type;
        return this;
    }

    public Check withMeta(CheckMetadata meta) {
        this.meta = meta;
        return this;
    }

    public Check withComputeOnBuildMode(Probe.ComputeMode computeOnBuildMode) {
        this.computeOnBuildMode = computeOnBuildMode;
        return this;
    }

    public abstract Check trimForSave();

    protected abstract String getLegacyDatabaseId();

    @Override
    public void updateDisplayName() {
        // Only fills a blank display name; an existing one is kept.
        if (StringUtils.isBlank(this.displayName)) {
            this.displayName = getLegacyDatabaseId();
        }
    }

    @Override
    public String getId() {
        final String id = super.getId();
        // A blank id from the parent falls back to the legacy id.
        return StringUtils.isNotBlank(id) ? id : getLegacyDatabaseId();
    }

    public static void registerJsonAdapters() {
        JSON.registerAdapter(Check.class, getAdapter());
    }

    public static JSON.Adapter<Check> getAdapter() {
        return new JSON.Adapter<Check>() {
            @Override
            public Check deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                JsonObject jsonObj = json.getAsJsonObject();
                // The "type" member must exist; Gson returns null for a missing member, so
                // getAsString would throw a NullPointerException.
                String checkType = jsonObj.get("type").getAsString();
                // Any type beginning with "custom_python" becomes a CustomPythonCheck, and
                // loadCheckType then looks up the registered CheckType by the full type string, so
                // that type must be registered before deserialization or checkType stays null.
                if (checkType.startsWith("custom_python")) {
                    CustomPythonCheck check = ctx.deserialize(json, CustomPythonCheck.class);
                    check.loadCheckType();
                    return (AbstractPythonCheck)check;
                } else if (checkType.equals("python")) {
                    // Only the exact string "python" reaches PythonCheck.
                    return (AbstractPythonCheck) ctx.deserialize(json, PythonCheck.class);
                } else {
                    return ctx.deserialize(json, Check.AbstractPolyJsonableCheck.class);
                }
            }

            @Override
            public JsonElement serialize(Check check, Type type, JsonSerializationContext ctx) {
                // Each branch serializes against a concrete class so subclass fields are written;
                // a check of any other class serializes to null.
                if (check instanceof CustomPythonCheck) {
                    return ctx.serialize((CustomPythonCheck) check, CustomPythonCheck.class);
                } else if(check instanceof PythonCheck) {
                    return ctx.serialize((PythonCheck) check, PythonCheck.class);
                } else if(check instanceof AbstractPolyJsonableCheck) {
                    return ctx.serialize((AbstractPolyJsonableCheck) check, AbstractPolyJsonableCheck.class);
                }
                return null;
            }
        };
    }
}
