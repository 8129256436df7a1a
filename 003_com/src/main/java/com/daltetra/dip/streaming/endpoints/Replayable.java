/*
 * Declares a source whose position is held as JSON: current offsets can be read, sought back to,
 * and two states compared as an int.
 */
package com.daltetra.dip.streaming.endpoints;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public interface Replayable {

    public int compareOffsets(JsonElement state1, JsonElement state2);

    public static final JsonElement EOS = new JsonPrimitive("EOS");
    public static final JsonElement BOS = new JsonPrimitive("BOS");

    public JsonElement getCurrentOffsets();

    public void seekTo(JsonElement state);

}
