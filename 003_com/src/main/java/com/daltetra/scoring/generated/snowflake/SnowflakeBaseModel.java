package com.daltetra.scoring.generated.snowflake;

import com.daltetra.dss.shadelib.com.google.gson.stream.JsonReader;
import com.daltetra.scoring.Observation;

import java.io.File;
import java.io.StringReader;
import java.util.Scanner;

/**
 * Base class for models scored in Snowflake
 */
public class SnowflakeBaseModel {

    /**
     * Uses the first line of daltetra-app-str.txt in the import directory as the partner
     * attribution property. A missing file, or an empty one where nextLine throws, leaves the
     * property unset.
     */
    public SnowflakeBaseModel() {
        final File importDirectory = new File(System.getProperty("com.snowflake.import_directory"));
        try (Scanner applicationStringScanner = new Scanner(new File(importDirectory, "daltetra-app-str.txt"))) {
            System.setProperty("com.snowflake.partner_attribution", applicationStringScanner.nextLine());
        } catch (Exception ignored) {
            // Missing or unreadable attribution file: continue without it
        }
    }

    /**
     * Reads a JSON object of column values into the given builder and builds the Observation.
     * Numbers are passed as doubles, booleans as strings, other values are skipped.
     * @param input The serialized (JSON) entity whose keys are the input column names
     * @param obsBuilder An Observation Builder
     */
    protected Observation observationFromInput(final String input, final Observation.Builder obsBuilder) throws Exception {
        // Unlike scoreJsonStream, numbers are always passed as doubles whatever the column type.
        // The reader is closed by try-with-resources.
        try (final JsonReader reader = new JsonReader(new StringReader(input))) {
            // Workaround to make parser accept NaN & infinity values
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (reader.peek()) {
                    case NUMBER:
                        obsBuilder.with(name, reader.nextDouble());
                        break;
                    case STRING:
                        obsBuilder.with(name, reader.nextString());
                        break;
                    case BOOLEAN:
                        obsBuilder.with(name, Boolean.toString(reader.nextBoolean()));
                        break;
                    case NULL:
                        obsBuilder.with(name, (String) null);
                        reader.nextNull();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        }
        // Anything after the closing brace of the first object is never read.
        return obsBuilder.build();
    }
}
