/*
 * Contract for processors that expose a report held as a Gson JsonObject.
 */
package com.daltetra.dip.shaker;

import com.google.gson.JsonObject;

public interface ProcessorWithRecordedReport {

    public static class ProcessorRecordedReport {
        /**
         * Starts as an empty object, so it is non-null unless reassigned.
         */
        public JsonObject report = new JsonObject();
    }

    ProcessorRecordedReport getRecordedReport();
}
