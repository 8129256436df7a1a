/*
 * importAllFrom resolves PREPROCESSING_FILE against the given URL, parses the whole file into a
 * JSON tree, then hands each array element to importStep, keeping file order. Most step types map
 * straight onto their class through Gson. PCA, ICA and HashingVectorizer first go into private
 * holders whose fields are passed to constructors, and FeatureSelectionDrop ignores its fields. A
 * custom deserializer picks the Interaction subclass from its "type". A missing file gives an
 * empty list, while malformed JSON or an unknown step gives an IOException.
 */
package com.daltetra.scoring.builders;

import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.GsonBuilder;
import com.daltetra.dss.shadelib.com.google.gson.JsonDeserializer;
import com.daltetra.dss.shadelib.com.google.gson.JsonElement;
import com.daltetra.dss.shadelib.com.google.gson.JsonObject;
import com.daltetra.dss.shadelib.com.google.gson.JsonParseException;
import com.daltetra.dss.shadelib.com.google.gson.JsonParser;
import com.daltetra.scoring.pipelines.Binarizer;
import com.daltetra.scoring.pipelines.CategoricalEncoder;
import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder;
import com.daltetra.scoring.pipelines.DropRow;
import com.daltetra.scoring.pipelines.Dummifier;
import com.daltetra.scoring.pipelines.FeatureSelection;
import com.daltetra.scoring.pipelines.Flagger;
import com.daltetra.scoring.pipelines.HashingVectorizer;
import com.daltetra.scoring.pipelines.ImputeWithValue;
import com.daltetra.scoring.pipelines.Interactions;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.Rescaler;
import com.daltetra.scoring.pipelines.Tokenizer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the preprocessing steps of an exported model from PREPROCESSING_FILE: a JSON array of
 * steps, in order, each an object whose "type" names the step (Rescaler, ImputeWithValue,
 * Dummifier, Flagger, Binarizer, DropRow, CategoricalEncoder, DatetimeCyclicalEncoder,
 * Interactions, PCA, ICA, FeatureSelectionDrop, HashingVectorizer) and whose other fields are the
 * step's own. The interactions of an Interactions step each have a "type" too:
 * NUMERICAL_NUMERICAL, NUMERICAL_CATEGORICAL or CATEGORICAL_CATEGORICAL. A model without the file
 * has no preprocessing steps.
 */
public class Processors {

    public static final String PREPROCESSING_FILE = "dss_pipeline_preprocessing.json";

    /**
     * The adapter applies wherever an Interaction is read, such as the interactions inside an
     * Interactions step.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Interactions.Interaction.class, (JsonDeserializer<Interactions.Interaction>) (json, t, ctx) -> {
                String type = json.getAsJsonObject().get("type").getAsString();
                // The adapter is registered for Interaction itself, not its subclasses, so
                // deserializing a concrete subclass uses Gson's reflective reading and does not
                // come back here.
                switch (type) {
                    case "NUMERICAL_NUMERICAL":
                        return ctx.deserialize(json, Interactions.NumericalNumericalInteraction.class);
                    case "NUMERICAL_CATEGORICAL":
                        return ctx.deserialize(json, Interactions.NumericalCategoricalInteraction.class);
                    case "CATEGORICAL_CATEGORICAL":
                        return ctx.deserialize(json, Interactions.CategoricalCategoricalInteraction.class);
                    default:
                        // Propagates to importAllFrom, which turns it into an IOException.
                        throw new JsonParseException("Unknown interaction type " + type);
                }
            })
            .create();

    private Processors() {
    }

    /**
     * Field names match the JSON keys of the step; Gson fills them reflectively and then ignores
     * keys it has no field for.
     */
    private static class PCAData {
        boolean sparse;
        double[][] rot;
        double[] explainedVariance;
        double[] shift;
        String[] inputFeatures;
    }

    private static class ICAData {
        double[][] mixing;
        double[] means;
        String[] inputFeatures;
    }

    private static class HashingData {
        String[] columns;
        /**
         * Stays MLLIB when the step has no "method" key.
         */
        HashingVectorizer.Method method = HashingVectorizer.Method.MLLIB;
        int[] numFeatures;
    }

    public static List<Processor> importAllFrom(URL resources) throws IOException {
        List<Processor> ret = new ArrayList<>();
        // Resolved relatively: a base ending in ".../model/" gives
        // ".../model/dss_pipeline_preprocessing.json", while ".../model" without the slash
        // replaces the last segment and gives ".../dss_pipeline_preprocessing.json".
        URL url = new URL(resources, PREPROCESSING_FILE);
        JsonElement steps;
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            steps = JsonParser.parseReader(reader);
        } catch (FileNotFoundException e) {
            // A missing file means the model has no preprocessing, so the list is empty.
            return ret;
        } catch (JsonParseException e) {
            throw new IOException("Could not parse " + url + ": " + e.getMessage(), e);
        }
        try {
            // getAsJsonArray and getAsJsonObject throw IllegalStateException when the root is not
            // an array or a step is not an object; the catch below turns that into an IOException.
            for (JsonElement step : steps.getAsJsonArray()) {
                ret.add(importStep(step.getAsJsonObject()));
            }
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid preprocessing step in " + url + ": " + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Dispatches on the step's "type" value and passes the whole object, "type" key included, to
     * the chosen reader.
     */
    private static Processor importStep(JsonObject step) {
        String type = step.get("type").getAsString();
        switch (type) {
            case "Rescaler":
                return gson.fromJson(step, Rescaler.class);
            case "ImputeWithValue":
                return gson.fromJson(step, ImputeWithValue.class);
            case "Dummifier":
                return gson.fromJson(step, Dummifier.class);
            case "Flagger":
                return gson.fromJson(step, Flagger.class);
            case "Binarizer":
                return gson.fromJson(step, Binarizer.class);
            case "DropRow":
                return gson.fromJson(step, DropRow.class);
            case "CategoricalEncoder":
                return gson.fromJson(step, CategoricalEncoder.class);
            case "DatetimeCyclicalEncoder":
                return gson.fromJson(step, DatetimeCyclicalEncoder.class);
            case "Interactions":
                return gson.fromJson(step, Interactions.class);
            case "FeatureSelectionDrop":
                // Drop takes no data from the step.
                return new FeatureSelection.Drop();
            case "PCA": {
                PCAData d = gson.fromJson(step, PCAData.class);
                return new FeatureSelection.PCA(d.sparse, d.rot, d.explainedVariance, d.shift, d.inputFeatures);
            }
            case "ICA": {
                ICAData d = gson.fromJson(step, ICAData.class);
                return new FeatureSelection.ICA(d.mixing, d.means, d.inputFeatures);
            }
            case "HashingVectorizer": {
                HashingData d = gson.fromJson(step, HashingData.class);
                // One new Tokenizer per column, so the arrays line up: two columns give two
                // tokenizers.
                Tokenizer[] tokenizers = new Tokenizer[d.columns.length];
                for (int i = 0; i < tokenizers.length; i++) {
                    tokenizers[i] = new Tokenizer();
                }
                return new HashingVectorizer(d.columns, d.method, tokenizers, d.numFeatures);
            }
            default:
                // Propagates to importAllFrom, which turns it into an IOException.
                throw new JsonParseException("Unknown preprocessing step " + type);
        }
    }
}
