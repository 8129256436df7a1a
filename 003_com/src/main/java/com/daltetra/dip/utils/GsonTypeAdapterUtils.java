package com.daltetra.dip.utils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * Helpers for hand-written Gson type adapters.
 */
public class GsonTypeAdapterUtils {

    /** False (and the null is consumed) if the next value is null */
    public static boolean nextTokenIsNotNull(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return false;
        }
        return true;
    }

    /** The next string, or null if the next value is null */
    public static String nullSafeNextString(JsonReader in) throws IOException {
        return nextTokenIsNotNull(in) ? in.nextString() : null;
    }
}
