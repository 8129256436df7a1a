/*
 * Builds Kafka format objects from a format type string and a JSON parameter object. Each method
 * returns null for a null or blank type, throws Error for an unknown type, and otherwise turns the
 * JsonObject into JSON text and parses that text into the matching params class. The types
 * "single" and "json" are supported everywhere, while "avro" is accepted only when building a
 * deserializer or serializer. Matching is exact and case-sensitive, so "JSON" counts as unknown.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class KafkaFormatsFactory {
    /**
     * Returns only the parsed params object, cast to clazz; asking for the wrong class, such as
     * JSON params with type "single", throws ClassCastException. Type "avro" falls to default here
     * and throws Error.
     */
    public static <T> T getParamsAs(String formatType, JsonObject formatParams, Class<? extends T> clazz) {
        if (!StringUtils.isBlank(formatType)) {
            switch(formatType) {
                case "single":
                    // Round-trips through text so that the generic JSON tree is bound onto the
                    // typed params class.
                    SingleValueKafkaFormat.SingleValueKafkaFormatParams fparams = JSON.parse(JSON.json(formatParams), SingleValueKafkaFormat.SingleValueKafkaFormatParams.class);
                    return clazz.cast(fparams);
                case "json":
                    JSONKafkaFormat.JSONKafkaFormatParams jfparams = JSON.parse(JSON.json(formatParams), JSONKafkaFormat.JSONKafkaFormatParams.class);
                    return clazz.cast(jfparams);
                // Error, not Exception, so a catch (Exception) around these calls will not
                // intercept an unknown type.
                default: throw new Error("invalid format");
            }
        } else {
            return null;
        }
    }

    /**
     * Each call parses fresh params and returns a new deserializer, not yet initialised.
     */
    public static KafkaFormatDeserializer getDeserializer(String formatType, JsonObject formatParams) {
        if (!StringUtils.isBlank(formatType)) {
            switch(formatType) {
                case "single":
                    SingleValueKafkaFormat.SingleValueKafkaFormatParams fparams = JSON.parse(JSON.json(formatParams), SingleValueKafkaFormat.SingleValueKafkaFormatParams.class);
                    return new SingleValueKafkaFormat.SingleValueKafkaFormatDeserializer(fparams);
                case "json":
                    JSONKafkaFormat.JSONKafkaFormatParams jfparams = JSON.parse(JSON.json(formatParams), JSONKafkaFormat.JSONKafkaFormatParams.class);
                    return new JSONKafkaFormat.JSONKafkaFormatDeserializer(jfparams);
                case "avro":
                    AvroKafkaFormat.AvroKafkaFormatParams afparams = JSON.parse(JSON.json(formatParams), AvroKafkaFormat.AvroKafkaFormatParams.class);
                    return new AvroKafkaFormat.AvroKafkaFormatDeserializer(afparams);
                default: throw new Error("invalid format");
            }
        } else {
            return null;
        }
    }

    /**
     * Mirrors getDeserializer case by case, returning the serializer of the same format built from
     * freshly parsed params.
     */
    public static KafkaFormatSerializer getSerializer(String formatType, JsonObject formatParams) {
        if (!StringUtils.isBlank(formatType)) {
            switch(formatType) {
                case "single":
                    SingleValueKafkaFormat.SingleValueKafkaFormatParams fparams = JSON.parse(JSON.json(formatParams), SingleValueKafkaFormat.SingleValueKafkaFormatParams.class);
                    return new SingleValueKafkaFormat.SingleValueKafkaFormatSerializer(fparams);
                case "json":
                    JSONKafkaFormat.JSONKafkaFormatParams jfparams = JSON.parse(JSON.json(formatParams), JSONKafkaFormat.JSONKafkaFormatParams.class);
                    return new JSONKafkaFormat.JSONKafkaFormatSerializer(jfparams);
                case "avro":
                    AvroKafkaFormat.AvroKafkaFormatParams afparams = JSON.parse(JSON.json(formatParams), AvroKafkaFormat.AvroKafkaFormatParams.class);
                    return new AvroKafkaFormat.AvroKafkaFormatSerializer(afparams);
                default: throw new Error("invalid format");
            }
        } else {
            return null;
        }
    }
}
