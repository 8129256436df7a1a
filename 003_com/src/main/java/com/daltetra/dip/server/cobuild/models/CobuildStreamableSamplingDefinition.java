/*
 * Translates a dataset selection's sampling settings to and from a JSON form made of a method name
 * and a payload. The Gson adapter validates the payload's keys against each method's mandatory and
 * optional field lists and checks the range of the ratio and, for methods that mandate it, the
 * record count. toDefinition builds a definition from a selection, and updateWithDefinition writes
 * a definition back onto a selection, filling defaults for absent values. The seed is copied back
 * only when the parsed JSON contained a "seed" key. validateAgainstInputSchema checks the sampling
 * column against a schema for the methods that require one.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.google.common.base.Preconditions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@JsonAdapter(CobuildStreamableSamplingDefinition.SamplingAdapter.class)
public class CobuildStreamableSamplingDefinition {

    public Method method;

    public Payload payload;

    public static CobuildStreamableSamplingDefinition toDefinition(StreamableDatasetSelection selection) {
        CobuildStreamableSamplingDefinition result = new CobuildStreamableSamplingDefinition();

        // Enum.valueOf throws IllegalArgumentException if the selection's sampling method has no
        // constant of the same name in Method.
        result.method = Method.valueOf(selection.samplingMethod.name());
        result.payload = toDefinition(result.method, selection);

        return result;
    }

    /**
     * Copies into the payload only the selection fields relevant to the method; FULL gets an empty
     * payload.
     */
    private static Payload toDefinition(Method method,
                                        StreamableDatasetSelection selection) {
        Payload payload;

        switch (method) {
            case FULL -> payload = new Payload();
            case HEAD_SEQUENTIAL -> payload = new Payload()
                    .withNbRecords(selection.maxRecords);
            case RANDOM_FIXED_NB -> payload = new Payload()
                    .withNbRecordsRandom(selection.maxRecords, selection.seed);
            case RANDOM_FIXED_RATIO -> payload = new Payload()
                    .withRatioRandom(selection.targetRatio, selection.seed);
            case COLUMN_BASED, CLASS_REBALANCE_TARGET_NB_APPROX -> payload = new Payload()
                    .withNbRecordsRandom(selection.maxRecords, selection.seed)
                    .withColumn(selection.column);
            case CLASS_REBALANCE_TARGET_RATIO_APPROX -> payload = new Payload()
                    .withRatioRandom(selection.targetRatio, selection.seed)
                    .withColumn(selection.column);
            case COLUMN_ORDERED -> payload = new Payload()
                    .withNbRecordsRandom(selection.maxRecords, selection.seed)
                    .withColumn(selection.column)
                    .withAscending(selection.ascending);
            default -> throw new IncompatibleClassChangeError();
        }

        return payload;
    }

    public void updateWithDefinition(StreamableDatasetSelection selection) {
        // Every method, FULL included, sets the method; FULL then falls into the default branch
        // and changes nothing else.
        selection.samplingMethod = SamplingParam.SamplingMethod.valueOf(method.name());

        switch (method) {
            case HEAD_SEQUENTIAL -> {
                // When targetRecords is absent, -1 is written instead.
                selection.maxRecords = payload.targetRecords != null ? payload.targetRecords : -1L;
            }
            case RANDOM_FIXED_NB -> {
                selection.maxRecords = payload.targetRecords != null ? payload.targetRecords : -1L;
                // A definition built by toDefinition never has seedWasSpecified set, because only
                // deserialize sets it, so its seed is never copied back.
                updateSeedIfNeeded(selection);
            }
            case RANDOM_FIXED_RATIO -> {
                // When targetRatio is absent, 0.02 is written instead; for RANDOM_FIXED_RATIO
                // targetRatio is optional, so this default can apply to parsed input.
                selection.targetRatio = payload.targetRatio != null ? payload.targetRatio : 0.02d;
                updateSeedIfNeeded(selection);
            }
            case COLUMN_BASED, CLASS_REBALANCE_TARGET_NB_APPROX -> {
                selection.maxRecords = payload.targetRecords != null ? payload.targetRecords : -1L;
                updateSeedIfNeeded(selection);
                selection.column = payload.column;
            }
            case CLASS_REBALANCE_TARGET_RATIO_APPROX -> {
                selection.targetRatio = payload.targetRatio != null ? payload.targetRatio : 0.02d;
                updateSeedIfNeeded(selection);
                selection.column = payload.column;
            }
            case COLUMN_ORDERED -> {
                selection.maxRecords = payload.targetRecords != null ? payload.targetRecords : -1L;
                updateSeedIfNeeded(selection);
                selection.column = payload.column;
                // When ascending is absent, the selection's order becomes descending (false).
                selection.ascending = payload.ascending != null ? payload.ascending : false;
            }
            default -> {}
        }
    }

    private void updateSeedIfNeeded(StreamableDatasetSelection selection) {
        // An explicit JSON null seed also counts as specified and sets the selection's seed to
        // null.
        if (this.payload.seedWasSpecified) {
            selection.seed = this.payload.seed;
        }
    }

    // Each method lists the payload fields it requires and those it accepts optionally
    public enum Method {
        FULL,
        HEAD_SEQUENTIAL(List.of("targetRecords")),
        RANDOM_FIXED_NB(List.of("targetRecords"), List.of("seed")),
        RANDOM_FIXED_RATIO(null, List.of("targetRatio", "seed")),
        COLUMN_BASED(List.of("column"), List.of("targetRecords", "seed")),
        CLASS_REBALANCE_TARGET_NB_APPROX(List.of("targetRecords", "column"), List.of("seed")),
        CLASS_REBALANCE_TARGET_RATIO_APPROX(List.of("column"), List.of("targetRatio", "seed")),
        COLUMN_ORDERED(List.of("column", "targetRecords"), List.of("ascending", "seed"));

        private final List<String> mandatoryFields;
        private final List<String> optionalFields;

        Method() {
            this(null, null);
        }

        Method(List<String> mandatoryFields) {
            this(mandatoryFields, null);
        }

        Method(List<String> mandatoryFields, List<String> optionalFields) {
            this.mandatoryFields = mandatoryFields == null ? Collections.emptyList() : mandatoryFields;
            this.optionalFields = optionalFields == null ? Collections.emptyList() : optionalFields;
        }

        /**
         * Missing mandatory fields are checked before unknown fields, and each check throws on its
         * first failure. For example, HEAD_SEQUENTIAL with keys targetRecords and seed fails on
         * "seed" as an invalid field.
         */
        public void checkFields(Set<String> fields) {
            mandatoryFields.stream()
                    .filter(field -> !fields.contains(field))
                    .forEach(field -> {
                        throw new JsonParseException("Missing required field '" + field + "' in config.sampling node when method is " + name());
                    });

            fields.stream()
                    .filter(field -> !mandatoryFields.contains(field) && !optionalFields.contains(field))
                    .forEach(field -> {
                        throw new JsonParseException("Invalid field '" + field + "' in config.sampling node when method is " + name());
                    });
        }

        /**
         * True only for HEAD_SEQUENTIAL, RANDOM_FIXED_NB, CLASS_REBALANCE_TARGET_NB_APPROX and
         * COLUMN_ORDERED.
         */
        public boolean requiresTargetRecords() {
            return mandatoryFields.contains("targetRecords");
        }

        /**
         * True for COLUMN_BASED, both CLASS_REBALANCE methods and COLUMN_ORDERED.
         */
        public boolean requiresColumn() {
            return mandatoryFields.contains("column");
        }
    }

    /**
     * Boxed fields let a parsed payload tell an absent value (null) from a given one, which the
     * defaults in updateWithDefinition rely on.
     */
    public static class Payload {
        public Long targetRecords;

        public Double targetRatio;

        public String column;

        public Long seed;

        public Boolean ascending;

        /**
         * Transient, so Gson neither reads nor writes it; it is set by the adapter from the raw
         * JSON keys.
         */
        private transient boolean seedWasSpecified;

        public Payload withNbRecords(long targetRecords) {
            this.targetRecords = targetRecords;
            return this;
        }

        public Payload withNbRecordsRandom(long targetRecords, Long seed) {
            this.targetRecords = targetRecords;
            this.seed = seed;
            return this;
        }

        public Payload withRatioRandom(double targetRatio, Long seed) {
            this.targetRatio = targetRatio;
            this.seed = seed;
            return this;
        }

        public Payload withColumn(String column) {
            this.column = column;
            return this;
        }

        public Payload withAscending(boolean ascending) {
            this.ascending = ascending;
            return this;
        }
    }

    /**
     * Returns at most one message; an empty list means the method needs no column or the column
     * exists in the schema.
     */
    public List<String> validateAgainstInputSchema(Schema inputSchema) {
        if (method == null || !method.requiresColumn()) {
            return List.of();
        }

        if (inputSchema == null) {
            return List.of("Input dataset schema is required to validate the sampling column.");
        }

        String column = payload == null ? null : payload.column;
        if (column == null || column.isBlank()) {
            return List.of("Sampling column is required for method %s.".formatted(method));
        }

        if (!inputSchema.hasColumn(column)) {
            return List.of("Sampling column '%s' does not exist in the input dataset schema.".formatted(column));
        }

        return List.of();
    }

    public static class SamplingAdapter implements JsonDeserializer<CobuildStreamableSamplingDefinition>, JsonSerializer<CobuildStreamableSamplingDefinition> {

        @Override
        public CobuildStreamableSamplingDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }

            // A non-object sampling node makes getAsJsonObject throw instead of producing a parse
            // error message.
            JsonObject obj = json.getAsJsonObject();

            CobuildStreamableSamplingDefinition config = new CobuildStreamableSamplingDefinition();

            JsonElement methodElement = obj.get("method");
            if (methodElement == null) {
                throw new JsonParseException("Missing required field 'method' in sampling node");
            } else if (methodElement.isJsonNull()) {
                throw new JsonParseException("Invalid null value for field 'method' in sampling node");
            }
            config.method = context.deserialize(methodElement, Method.class);
            // A null result is reported as an invalid method instead of continuing with a null
            // method.
            if (config.method == null) {
                throw new JsonParseException("Invalid value for field 'method' in sampling node");
            }

            // For FULL the payload key is never read, so any payload given with it is ignored.
            if (config.method != Method.FULL) {
                JsonElement payloadElement = obj.get("payload");
                if (payloadElement == null) {
                    throw new JsonParseException("Missing required field 'payload' in sampling node");
                } else if (payloadElement.isJsonNull()) {
                    throw new JsonParseException("Invalid null value for field 'payload' in sampling node");
                }

                JsonObject payloadObject = payloadElement.getAsJsonObject();
                config.method.checkFields(payloadObject.keySet());
                config.payload = context.deserialize(payloadElement, Payload.class);
                // Recorded from the raw keys because, once deserialized, an absent seed and a null
                // seed both appear as null.
                config.payload.seedWasSpecified = payloadObject.has("seed");

                if (config.payload.targetRatio != null) {
                    // The negated comparisons also reject NaN, which fails every comparison.
                    if (!(config.payload.targetRatio >= 0) || !(config.payload.targetRatio <= 1)) {
                        throw new JsonParseException("Invalid value for field 'targetRatio' in config.sampling node: expected a number in [0, 1]");
                    }
                }
                // Only methods that mandate targetRecords get this positivity check; where
                // targetRecords is optional, its value is not range-checked.
                if (config.method.requiresTargetRecords()) {
                    if (config.payload.targetRecords == null || config.payload.targetRecords <= 0) {
                        throw new JsonParseException("Invalid value for field 'targetRecords' in config.sampling node: expected a positive integer");
                    }
                }

            } else {
                // Both FULL field lists are empty, so this call passes.
                config.method.checkFields(Collections.emptySet());
            }

            return config;
        }

        @Override
        public JsonElement serialize(CobuildStreamableSamplingDefinition src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return JsonNull.INSTANCE;
            }

            JsonObject obj = new JsonObject();

            Method method = Preconditions.checkNotNull(src.method, "Sampling method is null");
            obj.add("method", context.serialize(method));

            // Mirrors deserialize: FULL is written without a payload, while every other method
            // must carry one or checkNotNull throws.
            if (method != Method.FULL) {
                Payload payload = Preconditions.checkNotNull(src.payload, "Sampling payload is null");
                obj.add("payload", context.serialize(payload, Payload.class));
            }

            return obj;
        }
    }
}
